/*
 * getItemCount follows the title list. For each title, onBindViewHolder takes the child list at
 * the same index, if one exists, and sets a new DeviceSelectDetailsAdapter on that row's inner
 * list, passing along the station flag and UID.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

/**
 * The sections of the device-type picker: one row per title, holding the section's device types
 * in an inner list run by DeviceSelectDetailsAdapter. The titles decide the sections; a child list
 * beyond the last title (the empty station list under a station) is not shown.
 */
public class RecyclerViewDeviceAdapter extends RecyclerView.Adapter<RecyclerViewDeviceAdapter.TitleViewHolder>
{
    private Context mContext;
    private ArrayList<String> mTitleList;
    private ArrayList<ArrayList<DeviceSelectItemInfo>> mChildrenList;
    private boolean mIsStationDev;
    private String mStationUID;

    public RecyclerViewDeviceAdapter(Context context, ArrayList<String> titles,
                                     ArrayList<ArrayList<DeviceSelectItemInfo>> children,
                                     boolean isStationDev, String stationUID)
    {
        mContext = context;
        mTitleList = titles;
        // Keeps references to the caller's lists rather than copies.
        mChildrenList = children;
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    @NonNull
    @Override
    public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_title_item, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TitleViewHolder holder, int position)
    {
        holder.mTxTitle.setText(mTitleList.get(position));
        ArrayList<DeviceSelectItemInfo> devices = null;
        // A null or shorter child list gives the inner adapter null for this section.
        if (mChildrenList != null && position < mChildrenList.size())
        {
            devices = mChildrenList.get(position);
        }
        // A new inner adapter is made on each bind, so a recycled row never shows another
        // section's devices.
        holder.mDeviceList.setAdapter(new DeviceSelectDetailsAdapter(mContext, devices, mIsStationDev, mStationUID));
    }

    @Override
    public int getItemCount()
    {
        // A null title list shows no sections at all.
        return mTitleList == null ? 0 : mTitleList.size();
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder
    {
        TextView mTxTitle;
        RecyclerView mDeviceList;

        TitleViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mTxTitle = itemView.findViewById(R.id.tx_device_select_section_title);
            mDeviceList = itemView.findViewById(R.id.rv_device_select_section_list);
            mDeviceList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            // Nested scrolling is turned off so that the outer list scrolls, not each section.
            mDeviceList.setNestedScrollingEnabled(false);
        }
    }
}
