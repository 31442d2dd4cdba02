/*
 * Lists the kinds of device a user can add, each shown with its image, name and optional subtitle,
 * in a RecyclerView. A tap on an item starts the add flow. Type 14 opens the station mode
 * selection screen with only DEV_TYPE. Any other type opens AddDeviceStep1Activity with DEV_TYPE,
 * the station flag and the station UID. Those last two values are read when the tap happens, so
 * setUpdateData changes where later taps lead without a rebind.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.StationAddModeSelActivity;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class DeviceSelectDetailsAdapter extends RecyclerView.Adapter<DeviceSelectDetailsAdapter.MyViewHolder> {


	private Context mContext;
	private ArrayList<DeviceSelectItemInfo> mDeviceList;
	private boolean mIsStationDev = false;
	private String mStationUID = "";


	public DeviceSelectDetailsAdapter(Context context, ArrayList<DeviceSelectItemInfo> devices, boolean isStationDev, String stationUID) {
		mContext = context;
		mDeviceList = devices;
		mIsStationDev = isStationDev;
		mStationUID = stationUID;
	}

	/**
	 * No notify is needed, since these values are not shown and are only read by the click
	 * handler.
	 */
	public void setUpdateData(boolean isStationDev, String stationUID) {
		mIsStationDev = isStationDev;
		mStationUID = stationUID;
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_information, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

		// A recycled holder shows no image or name of an earlier item.
		if (mDeviceList.get(position).img != null)
			holder.mDeviceIma.setImageDrawable(mDeviceList.get(position).img);
		else
			holder.mDeviceIma.setImageDrawable(null);

		if (mDeviceList.get(position).name != null)
			holder.mTxDeviceName.setText(mDeviceList.get(position).name);
		else
			holder.mTxDeviceName.setText("");

		// A null subtitle collapses its view, so the row takes no space for it.
		if (mDeviceList.get(position).subTitle != null) {
			holder.mDeviveDescribe.setVisibility(View.VISIBLE);
			holder.mDeviveDescribe.setText(mDeviceList.get(position).subTitle);
		} else {
			holder.mDeviveDescribe.setVisibility(View.GONE);
		}

		// The click listener set in the holder reads this tag, so a recycled holder always reports
		// the item it currently shows.
		holder.itemView.setTag(position);
	}

	@Override
	public int getItemCount() {
		// A null list shows as empty instead of throwing.
		return mDeviceList == null ? 0 : mDeviceList.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {

		TextView mTxDeviceName;
		ImageView mDeviceIma;
		TextView mDeviveDescribe;


		public MyViewHolder(@NonNull View itemView) {
			super(itemView);
			mTxDeviceName = itemView.findViewById(R.id.tx_device_name);
			mDeviceIma = itemView.findViewById(R.id.image_device_photo);
			mDeviveDescribe = itemView.findViewById(R.id.tx_device_describe);
			// The listener is attached once per holder rather than on every bind, and reads the
			// current position from the tag set in onBindViewHolder.
			itemView.setOnClickListener(v -> {

				int position = (int) itemView.getTag();

				// Type 14 goes to the station flow, which is given no station flag or station UID.
				if (mDeviceList.get(position).devType == 14){
					Intent intent = new Intent(mContext, StationAddModeSelActivity.class);
					intent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
					mContext.startActivity(intent);
				}else {
					Intent intent = new Intent(mContext, AddDeviceStep1Activity.class);
					intent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
					intent.putExtra("isStationDev", mIsStationDev);
					intent.putExtra("StationUID", mStationUID);
					mContext.startActivity(intent);
				}

			});
		}
	}
}
