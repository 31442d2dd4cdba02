/*
 * Binds a list of DeviceItemInfo rows into a swipe-menu list, with one row per camera, doorbell or
 * station. Each row button sends a DEV_LIST_BTN_* code to the DeviceListOnClickListener and leaves
 * the row index in the button's tag. Rows of type 14 are stations. For these the thumbnail is
 * swapped for a StationGridView of paired devices, parsed with Gson from the row's mPairedDevList
 * JSON. A tap on a grid cell parses that JSON again and reports to the
 * StationDeviceOnClickListener. The parsed list lives in the single shared mStationList field, so
 * every bind and every grid tap replaces it.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.widget.StationGridView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseSwipListAdapter {
	/**
	 * These codes arrive as the second argument of DeviceListOnClickListener.OnClick. The row index
	 * must be read from v.getTag().
	 */
	public static final int DEV_LIST_BTN_THUMBNAIL = 0;
	public static final int DEV_LIST_BTN_DELETE = 1;
	public static final int DEV_LIST_BTN_SETTING = 2;
	public static final int DEV_LIST_BTN_REMOTE_PLAYBACK = 3;
	public static final int DEV_LIST_BTN_ALARM = 4;
	public static final int DEV_LIST_BTN_DISTURB = 5;
	public static final int DEV_LIST_BTN_LIGHT_SETTING = 6;
	public static final int DEV_LIST_BTN_ADD_STATION = 7;

	private Context mContext;
	private Gson mGson;
	private List<DeviceItemInfo> mDeviceList;
	private DeviceListOnClickListener mOnClickListener;
	private StationDeviceOnClickListener mStationDeviceOnClickListener;
	/**
	 * Only the grid adapter built during the latest station-row bind is kept here; each bind
	 * replaces it.
	 */
	private DeviceGridViewAdapter deviceGridViewAdapter;
	/**
	 * A single list shared by all station rows. It is cleared and reassigned whenever a station
	 * row is bound or one of its grid cells is tapped.
	 */
	private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();

	/**
	 * The device list is held by reference, and getCount and getView read it on every call, so the
	 * caller must notify the adapter after it changes the list.
	 */
	public DeviceListAdapter(Context context, List<DeviceItemInfo> dev_list,
							 DeviceListOnClickListener onClickListener) {
		mContext = context;
		mDeviceList = dev_list;
		mOnClickListener = onClickListener;
		mGson = new Gson();
	}
	/**
	 * Must be set before the user taps a station grid cell, because the grid click handler calls
	 * this listener without a null check.
	 */
	public void setOnStationItemClickListener(
			StationDeviceOnClickListener stationDeviceOnClickListener){
		mStationDeviceOnClickListener = stationDeviceOnClickListener;
	}

	public int getCount() {
		return mDeviceList.size();
	}

	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	/**
	 * The id is just the position, so ids change when rows move.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		DrawerListItemHolder holder = null;

		// The holder is built once per inflated row and kept in the view tag; recycled rows reuse
		// it and skip the findViewById lookups.
		if (view == null) {
			holder = new DrawerListItemHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.device_list_item, null);

			holder.thumbnail = view.findViewById(R.id.layout_device_thumbnail);

			holder.img = view.findViewById(R.id.iv_device_list_item_img);

			holder.name = view.findViewById(R.id.tv_device_list_item_name);

			holder.uid = view.findViewById(R.id.tv_device_list_item_uid);

			holder.loading = view.findViewById(R.id.pb_dev_list_item_loading);

			holder.onlineStatus = view.findViewById(R.id.tv_dev_list_item_online_status);

			holder.btnDelete = view.findViewById(R.id.btn_device_delete);

			holder.btnSetting = view.findViewById(R.id.btn_device_setting);

			holder.btnRemotePlay = view.findViewById(R.id.btn_device_remote_play);

			holder.btnAlarm = view.findViewById(R.id.btn_device_alarm);

			holder.btnDisturb = view.findViewById(R.id.btn_device_disturb);

			holder.btnLightSetting = view.findViewById(R.id.btn_device_light_setting);

			holder.stationGridView = view.findViewById(R.id.GridView_device_list_item_station);

			holder.mTxStationName = view.findViewById(R.id.tx_station_name);

			view.setTag(holder);
		} else {
			holder = (DrawerListItemHolder) view.getTag();
		}

		// Listeners and position tags are set again on every bind, because a recycled row view may
		// now show a different position.
		holder.img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_THUMBNAIL);
			}
		});

		holder.img.setTag(position);

		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_DELETE);
			}
		});

		holder.btnDelete.setTag(position);

		holder.btnSetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_SETTING);
			}
		});

		holder.btnSetting.setTag(position);

		holder.btnRemotePlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_REMOTE_PLAYBACK);
			}
		});

		holder.btnRemotePlay.setTag(position);

		holder.btnAlarm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_ALARM);
			}
		});

		holder.btnAlarm.setTag(position);

		holder.btnDisturb.setTag(position);

		holder.btnDisturb.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_DISTURB);
			}
		});


		holder.btnLightSetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mOnClickListener.OnClick(v, DEV_LIST_BTN_LIGHT_SETTING);
			}
		});

		holder.btnLightSetting.setTag(position);

		// Type 14 marks a station row. It hides playback, alarm and thumbnail, and shows the
		// paired-device grid and the station name instead.
		if (mDeviceList.get(position).mDevType == 14){

				holder.btnRemotePlay.setVisibility(View.GONE);
				holder.btnAlarm.setVisibility(View.GONE);

				holder.img.setVisibility(View.GONE);

				holder.stationGridView.setVisibility(View.VISIBLE);

				holder.stationGridView.setTag(position);
				// Clears text that a recycled non-station row may have left in these views.
				holder.onlineStatus.setText("");
				holder.name.setText("");

				holder.loading.setVisibility(View.GONE);
				holder.mTxStationName.setVisibility(View.VISIBLE);
				holder.mTxStationName.setText(mDeviceList.get(position).mDevName);//设备名称
				holder.mTxStationName.setSelected(true);

				Log.e("TAN", "mPairedDevList " + mDeviceList.get(position).mPairedDevList);

				// The list is emptied first, so an empty mPairedDevList or a parse failure leaves
				// the grid with no cells rather than another station's devices.
				mStationList.clear();

				//开始转换json数据
				if (!TextUtils.isEmpty(mDeviceList.get(position).mPairedDevList)) {
					Log.d("TAN", "开始转换json" + mDeviceList.get(position).mPairedDevList);
					Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
					}.getType();
					try {
						//json转换成List<ESDevListParam.ESDevListInfo>类型数据
						mStationList = mGson.fromJson(mDeviceList.get(position).mPairedDevList, type);
					} catch (Exception e) {
						Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
					}
				}

				// A new grid adapter is made on every bind and given the list that was just parsed
				// for this row.
				deviceGridViewAdapter = new DeviceGridViewAdapter(mContext, mStationList, new DeviceGridViewAdapter.DeviceGridViewOnClickListener() {
					@Override
					public void OnClick(View view, int action) {

						// The cell index comes from the tapped grid view's tag, which the grid
						// adapter sets.
						int lv_position = (int) view.getTag();

						// The JSON is parsed again at tap time, because binding another station
						// row may have replaced mStationList since this grid was built.
						mStationList.clear();
						if (!TextUtils.isEmpty(mDeviceList.get(position).mPairedDevList)) {

							Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
							}.getType();

							try {
								//json转换成List<ESDevListParam.ESDevListInfo>类型数据
								mStationList = mGson.fromJson(mDeviceList.get(position).mPairedDevList, type);
							} catch (Exception e) {
								Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
							}
						}

						// Arguments are the tapped cell's tag, the button's action and this station's
						// row index.
						mStationDeviceOnClickListener.itemOnClick(lv_position,action,position,mStationList);


					}
				});

				holder.stationGridView.setAdapter(deviceGridViewAdapter);
				deviceGridViewAdapter.notifyDataSetChanged();

		}else {
			holder.btnRemotePlay.setVisibility(View.VISIBLE);

			holder.img.setVisibility(View.VISIBLE);

			holder.stationGridView.setVisibility(View.GONE);

			holder.mTxStationName.setVisibility(View.GONE);

			// When the row has no bitmap, a placeholder drawable is chosen by OEM_VENDOR, with a
			// generic default for any other vendor.
			if (mDeviceList.get(position).mImg != null) {
				holder.img.setImageBitmap(mDeviceList.get(position).mImg);
			} else {
				if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_ylt);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_angoo);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_purebell);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_nvdp);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_kodak);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_besthome);
				} else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
					holder.img.setImageResource(R.drawable.default_thumbnail_ace_viewer);
				} else {
					holder.img.setImageResource(R.drawable.default_thumbnail);
				}
			}

			// An mOnlineStatus of -1 shows the spinner, 1 shows the online text, and 0 or -3 show
			// the offline text. Any other value hides both the spinner and the status text.
			if (mDeviceList.get(position).mOnlineStatus == -1) {
				holder.loading.setVisibility(View.VISIBLE);
				holder.onlineStatus.setVisibility(View.INVISIBLE);
			}else if (mDeviceList.get(position).mOnlineStatus == 1) {
				holder.loading.setVisibility(View.INVISIBLE);
				holder.onlineStatus.setVisibility(View.VISIBLE);
				holder.onlineStatus.setText(R.string.doorbell_main_device_online);
				holder.onlineStatus.setTextColor(0xFF669900);
			} else if (mDeviceList.get(position).mOnlineStatus == 0 ||
					mDeviceList.get(position).mOnlineStatus == -3) {
				holder.loading.setVisibility(View.INVISIBLE);
				holder.onlineStatus.setVisibility(View.VISIBLE);
				holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
				holder.onlineStatus.setTextColor(0xFFCC0000);
			} else {
				holder.loading.setVisibility(View.INVISIBLE);
				holder.onlineStatus.setVisibility(View.INVISIBLE);
			}

			// For the Kodak vendor both the spinner and the status text are hidden, whatever the
			// status was.
			if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
				holder.loading.setVisibility(View.INVISIBLE);
				holder.onlineStatus.setVisibility(View.INVISIBLE);
			}

			if (mDeviceList.get(position).mDevName != null) {
				holder.name.setText(mDeviceList.get(position).mDevName);
			}


		}


		if (mDeviceList.get(position).mUid != null){
			holder.uid.setText(mDeviceList.get(position).mUid);
		}

		// A value of 1 shows the enabled-notification icon on the disturb button; any other value
		// shows the disabled icon.
		if (mDeviceList.get(position).mHasSetupDone == 1) {
			holder.btnDisturb.setImageResource(R.drawable.ic_notification_enabled);
		} else {
			holder.btnDisturb.setImageResource(R.drawable.ic_notification_disabled);
		}

		// A value of 1 puts the tip badge on the settings icon.
		if (mDeviceList.get(position).mNewFWCheckStatus == 1) {
			holder.btnSetting.setImageResource(R.drawable.ic_device_setting_tip);
		} else {
			holder.btnSetting.setImageResource(R.drawable.ic_device_setting_normal);
		}

		// Types 1, 8 and 2 hide alarm and light setting, type 14 hides only alarm, and every other
		// type shows alarm.
		if (mDeviceList.get(position).mDevType == 1
				|| mDeviceList.get(position).mDevType == 8) {
			holder.btnAlarm.setVisibility(View.GONE);
			holder.btnLightSetting.setVisibility(View.GONE);
		} else if (mDeviceList.get(position).mDevType == 2) {
			holder.btnAlarm.setVisibility(View.GONE);
			holder.btnLightSetting.setVisibility(View.GONE);
		}else if (mDeviceList.get(position).mDevType == 14) {
			holder.btnAlarm.setVisibility(View.GONE);
		} else {
			holder.btnAlarm.setVisibility(View.VISIBLE);
		}

		// This runs after the type checks, so light setting ends up hidden on every row.
		holder.btnLightSetting.setVisibility(View.GONE);

		// In the test-tool build, the row whose UID matches TEST_UUID cannot be deleted. Its
		// delete button is both hidden and disabled, and every other row gets the button back.
		if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)
				&& mDeviceList.get(position).mUid.equals(LinkBellSdkConfig.TEST_UUID)) {

			holder.btnDelete.setVisibility(View.INVISIBLE);
			holder.btnDelete.setEnabled(false);
		} else {
			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.btnDelete.setEnabled(true);
		}


		return view;
	}

	/**
	 * Caches the row's child views so a recycled view is not searched again.
	 */
	private class DrawerListItemHolder {
		private RelativeLayout thumbnail;
		private ImageView img;
		private TextView name;
		private TextView uid;
		private ProgressBar loading;
		private TextView onlineStatus;
		private ImageButton btnDelete;
		private ImageButton btnSetting;
		private ImageButton btnRemotePlay;
		private ImageButton btnAlarm;
		private ImageButton btnDisturb;
		private ImageButton btnLightSetting;
		private StationGridView stationGridView;
		private TextView mTxStationName;
	}

	public interface DeviceListOnClickListener {
		void OnClick(View v, int buttonId);
	}
	/**
	 * position is the cell tag, action the GRID_BTN_* code of the button, stationPosition the station's row
	 * here, and device the freshly parsed paired list.
	 */
	public interface StationDeviceOnClickListener {
		void itemOnClick(int position, int action,int stationPosition, List<ESDevListParam.ESDevListInfo> device);
	}

}
