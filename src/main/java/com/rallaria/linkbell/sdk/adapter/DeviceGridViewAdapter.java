/*
 * Holds its own copy of the station's device list, so getCount is the number of devices plus one
 * add cell. getView reuses a GridItemHolder for each recycled view, then either shows the add
 * layout or fills in a device's fields. setAction tags each button with its position and routes
 * its tap to the listener with that button's action.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of a station row: one per paired device (thumbnail, name, online state and its
 * buttons), then one "add device" cell. A tap calls OnClick(view, action) with the view tagged by
 * the device's index in the list and action GRID_BTN_* as DoorBellMainActivity reads it.
 */
public class DeviceGridViewAdapter extends BaseAdapter
{
    private static final int GRID_BTN_LIVE_VIEW = 0;
    private static final int GRID_BTN_DELETE = 1;
    private static final int GRID_BTN_SETTING = 2;
    private static final int GRID_BTN_REMOTE_PLAYBACK = 3;
    private static final int GRID_BTN_ALARM = 4;
    /**
     * The add cell has its own action, so the listener can tell it apart from the device cells.
     */
    private static final int GRID_BTN_ADD_DEVICE = 7;

    private Context mContext;
    private List<ESDevListParam.ESDevListInfo> mDeviceList;
    private DeviceGridViewOnClickListener mOnClickListener;
    private FileCache mThumbnailCache;

    public interface DeviceGridViewOnClickListener
    {
        void OnClick(View view, int action);
    }

    public DeviceGridViewAdapter(Context context, List<ESDevListParam.ESDevListInfo> devices,
                                 DeviceGridViewOnClickListener onClickListener)
    {
        mContext = context;
        // DeviceListAdapter hands every station row the same list and clears it on the next bind
        mDeviceList = devices == null ? null : new ArrayList<>(devices);
        mOnClickListener = onClickListener;
        mThumbnailCache = new FileCache(context);
    }

    private int getDeviceCount()
    {
        // With a null list this gives 0, so the grid still shows the single add cell.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public int getCount()
    {
        // For example, 3 devices give 4 cells: positions 0 to 2 are devices and 3 is the add cell.
        return getDeviceCount() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        // The add cell has no item, so it returns null.
        return position < getDeviceCount() ? mDeviceList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        GridItemHolder holder;
        // A recycled view already carries its holder in its tag, so the lookups run only when a
        // view is inflated.
        if (view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.station_grid_item, parent, false);
            holder = new GridItemHolder();
            holder.deviceLayout = view.findViewById(R.id.layout_station_grid_item_device);
            holder.img = view.findViewById(R.id.iv_station_grid_item_img);
            holder.name = view.findViewById(R.id.tv_station_grid_item_name);
            holder.onlineStatus = view.findViewById(R.id.tv_station_grid_item_online_status);
            holder.btnDelete = view.findViewById(R.id.btn_station_grid_item_delete);
            holder.btnSetting = view.findViewById(R.id.btn_station_grid_item_setting);
            holder.btnRemotePlay = view.findViewById(R.id.btn_station_grid_item_remote_play);
            holder.btnAlarm = view.findViewById(R.id.btn_station_grid_item_alarm);
            holder.addLayout = view.findViewById(R.id.layout_station_grid_item_add);
            view.setTag(holder);
        }
        else
        {
            holder = (GridItemHolder) view.getTag();
        }

        if (position >= getDeviceCount())
        {
            // The last cell adds a device to this station.
            holder.deviceLayout.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.VISIBLE);
            // The add cell's tag is the device count, not an index into the list.
            setAction(holder.addLayout, position, GRID_BTN_ADD_DEVICE);
            return view;
        }

        holder.deviceLayout.setVisibility(View.VISIBLE);
        holder.addLayout.setVisibility(View.GONE);

        ESDevListParam.ESDevListInfo info = mDeviceList.get(position);
        holder.name.setText(info.mDevName);
        // Only status 1 counts as online, and any other value shows as offline.
        if (info.mOnlineStatus == 1)
        {
            holder.onlineStatus.setText(R.string.doorbell_main_device_online);
            holder.onlineStatus.setTextColor(0xFF669900);
        }
        else
        {
            holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
            holder.onlineStatus.setTextColor(0xFFCC0000);
        }

        // The live view saves a station device's thumbnail under its serial number.
        Bitmap thumbnail = mThumbnailCache.getBitmap("Thumbnail_" + info.mDevSn + "_large");
        // A missing thumbnail falls back to the default image, so a recycled cell does not keep
        // the previous device's picture.
        if (thumbnail != null)
        {
            holder.img.setImageBitmap(thumbnail);
        }
        else
        {
            holder.img.setImageResource(R.drawable.default_thumbnail);
        }

        // 769 is a doorbell like the M6, which has no motion detection settings in the list.
        holder.btnAlarm.setVisibility(info.mDevType == 769 ? View.GONE : View.VISIBLE);

        setAction(holder.img, position, GRID_BTN_LIVE_VIEW);
        setAction(holder.btnDelete, position, GRID_BTN_DELETE);
        setAction(holder.btnSetting, position, GRID_BTN_SETTING);
        setAction(holder.btnRemotePlay, position, GRID_BTN_REMOTE_PLAYBACK);
        setAction(holder.btnAlarm, position, GRID_BTN_ALARM);
        return view;
    }

    private void setAction(View view, int position, final int action)
    {
        // The tag is set on each button, not on the root view, which holds the holder; the
        // listener reads the position from the clicked view.
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener, taps are ignored.
                if (mOnClickListener != null)
                {
                    mOnClickListener.OnClick(v, action);
                }
            }
        });
    }

    private static class GridItemHolder
    {
        private LinearLayout deviceLayout;
        private ImageView img;
        private TextView name;
        private TextView onlineStatus;
        private ImageButton btnDelete;
        private ImageButton btnSetting;
        private ImageButton btnRemotePlay;
        private ImageButton btnAlarm;
        private LinearLayout addLayout;
    }
}
