/*
 * Builds the list of device models a user can pick when adding a device, shows it in a ListView,
 * and opens the matching add flow when a row is tapped. onCreate reads the isStationDev flag and
 * StationUID from the launching intent and fills mDevTypeList in exactly one vendor branch. It
 * then hands that same list to the inner DeviceSelectAdapter, which renders each entry through a
 * view holder. The click listener looks up the tapped position in that list and starts
 * StationAddModeSelActivity for the station entry, or AddDeviceStep1Activity for any other entry,
 * passing along the device type and the station extras. The toolbar's up button finishes the
 * screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private ListView mDeviceTypeListView;
    private DeviceSelectAdapter mDeviceTypeSelectAdapter;
    /**
     * Read from the intent in onCreate. When true, the fallback branch leaves out the C1, C2 and
     * station entries, and the value is forwarded to AddDeviceStep1Activity.
     */
    private boolean isStationDev = false;
    /**
     * The empty-string default is overwritten in onCreate by getStringExtra, which yields null
     * when the intent has no StationUID extra. The value is passed on to the next screen
     * unchanged.
     */
    private String mStationUID = "";

    /**
     * Backing list shared by reference with DeviceSelectAdapter and the click listener, so a
     * position means the same entry for the row shown and the flow launched. It is filled once, in
     * onCreate, before the adapter is created.
     */
    private List<DeviceSelectItemInfo> mDevTypeList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        mToolbar = findViewById(R.id.toolbar);
        mDeviceTypeListView = findViewById(R.id.lv_device_select);

        // Must be read before the vendor branches, because the fallback branch uses it to decide
        // which entries to add.
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mStationUID = getIntent().getStringExtra("StationUID");

        // Exactly one branch runs: OEM_VENDOR is compared with each vendor constant in turn, the
        // first match wins, and the final else covers any vendor not listed. Rows appear in the
        // order entries are added.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_YIETE_SMOKE_DETECTOR_CAM;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.dev_sel_yieye_smoke_detector_cam);
            // devType is the value the click listener sends as the DEV_TYPE extra, so it decides
            // what the next screen sets up. An entry with no subTitle shows no second line in its
            // row.
            deviceSelectItemInfo3.devType = 15;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_PHOTO_FRAME;
            deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.dev_sel_yieye_photoframe);
            deviceSelectItemInfo4.devType = 3;
            mDevTypeList.add(deviceSelectItemInfo4);

            DeviceSelectItemInfo deviceSelectItemInfo5 = new DeviceSelectItemInfo();
            deviceSelectItemInfo5.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_WALL_CLOCK;
            deviceSelectItemInfo5.img = getResources().getDrawable(R.drawable.dev_sel_yieye_wallclock);
            deviceSelectItemInfo5.devType = 4;
            mDevTypeList.add(deviceSelectItemInfo5);

            DeviceSelectItemInfo deviceSelectItemInfo6 = new DeviceSelectItemInfo();
            deviceSelectItemInfo6.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_DIGITAL_CLOCK;
            deviceSelectItemInfo6.img = getResources().getDrawable(R.drawable.dev_sel_yieye_digital_clock);
            deviceSelectItemInfo6.devType = 5;
            mDevTypeList.add(deviceSelectItemInfo6);

            DeviceSelectItemInfo deviceSelectItemInfo7 = new DeviceSelectItemInfo();
            deviceSelectItemInfo7.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_OTHER_CAM;
            deviceSelectItemInfo7.img = getResources().getDrawable(R.drawable.dev_sel_yieye_other_cam);
            deviceSelectItemInfo7.devType = 7;
            mDevTypeList.add(deviceSelectItemInfo7);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_DOORBELL;
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.nvdp_doorbell_off);
            deviceSelectItemInfo1.devType = 8;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_CAM1;
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.nvdp_cam1_off);
            deviceSelectItemInfo2.devType = 9;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_CAM2;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.nvdp_cam2_off);
            deviceSelectItemInfo3.devType = 10;
            mDevTypeList.add(deviceSelectItemInfo3);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)){
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101;
            // Entries in this and later branches that carry a subTitle show it as a second line
            // under the name.
            deviceSelectItemInfo1.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101SP;
            deviceSelectItemInfo3.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo3.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo3);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)){

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6_PUREBELL;
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo2.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo2);
        }else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)){
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
            deviceSelectItemInfo1.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo22 = new DeviceSelectItemInfo();
            // Same name as the entry above, so only the subtitle, image and devType tell these two
            // rows apart.
            deviceSelectItemInfo22.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
            deviceSelectItemInfo22.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo22.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo22.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo22);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_D1;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo3.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo3);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)){
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_IPLINK_123985;
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)) {
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_VDM8;
            // These subtitles are string literals rather than string resources, so they are shown
            // as written whatever the device language.
            deviceSelectItemInfo1.subTitle = "alle Modelle";
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.dev_sel_vdm8_two);
            deviceSelectItemInfo1.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_BAT;
            deviceSelectItemInfo2.subTitle = "batteriebetrieben";
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo2.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_SOLAR;
            deviceSelectItemInfo3.subTitle = "Solarpanel";
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo3.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_Li;
            deviceSelectItemInfo4.subTitle = "kabelgebunden";
            deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo4.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo4);

        }else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)){
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            // The three entries built here share one name and differ only in subtitle, image and
            // devType.
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo2.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo2.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo3.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo3.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
            deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
            deviceSelectItemInfo4.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo4);

            DeviceSelectItemInfo deviceSelectItemInfo5 = new DeviceSelectItemInfo();
            deviceSelectItemInfo5.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
            deviceSelectItemInfo5.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo5.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo5);
        } else {

            // Worked count for this branch: with isStationDev false it adds 8 entries (C1, C2,
            // three A6 variants, M8, M6, station). With it true only the 5 middle entries are
            // added, because the C1 and C2 entries here and the station entry below are skipped.
            if(!isStationDev){
                DeviceSelectItemInfo deviceSelectItemInfo0 = new DeviceSelectItemInfo();
                deviceSelectItemInfo0.name = LinkBellSdkConfig.PRODUCT_NAME_C1;
                deviceSelectItemInfo0.img = getResources().getDrawable(R.drawable.camera_c1);
                deviceSelectItemInfo0.devType = 16;
                mDevTypeList.add(deviceSelectItemInfo0);

                DeviceSelectItemInfo deviceSelectItemInfo00 = new DeviceSelectItemInfo();
                deviceSelectItemInfo00.name = LinkBellSdkConfig.PRODUCT_NAME_C2;
                deviceSelectItemInfo00.img = getResources().getDrawable(R.drawable.camera_c2);
                deviceSelectItemInfo00.devType = 17;
                mDevTypeList.add(deviceSelectItemInfo00);
            }

            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo2.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo2.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo3.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo3.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
            deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
            deviceSelectItemInfo4.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo4);

            DeviceSelectItemInfo deviceSelectItemInfo5 = new DeviceSelectItemInfo();
            deviceSelectItemInfo5.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
            deviceSelectItemInfo5.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo5.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo5);

            // The station entry goes last, and only when not already adding a device under a
            // station.
            if(!isStationDev){
                DeviceSelectItemInfo deviceSelectItemInfo6 = new DeviceSelectItemInfo();
                deviceSelectItemInfo6.name = LinkBellSdkConfig.PRODUCT_NAME_STATION;
                deviceSelectItemInfo6.img = getResources().getDrawable(R.drawable.linkbell_station_s1);
                deviceSelectItemInfo6.devType = 14;
                mDevTypeList.add(deviceSelectItemInfo6);
            }

        }

        // The adapter keeps this same list object, so the click listener's
        // mDevTypeList.get(position) matches the tapped row.
        mDeviceTypeSelectAdapter = new DeviceSelectAdapter(DeviceSelectActivity.this, mDevTypeList);
        mDeviceTypeListView.setAdapter(mDeviceTypeSelectAdapter);
        // The listener field is initialised when the activity is constructed, but it reads
        // mDevTypeList only when a click happens, after onCreate has filled the list.
        mDeviceTypeListView.setOnItemClickListener(mDevTypeListItemClickListener);

        mToolbar.setTitle(R.string.device_select_title);
        setSupportActionBar(mToolbar);
        // Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, and it finishes the activity. For every item, including
        // that one, the result of super is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * ListView adapter over the shared device list. getItemId returns the position, so ids stay
     * meaningful only while the list is unchanged.
     */
    private class DeviceSelectAdapter extends BaseAdapter {

        private Context mContext;
        private List<DeviceSelectItemInfo> mDevTypeList;

        DeviceSelectAdapter(Context ctx, List<DeviceSelectItemInfo> devTypeList) {
            mContext = ctx;
            mDevTypeList = devTypeList;
        }

        @Override
        public int getCount() {
            return mDevTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            DeviceTypeSelectHolder holder = null;

            // A recycled row comes with its holder stored as the view tag, so findViewById runs
            // only when a row is first inflated.
            if(convertView == null) {
                holder = new DeviceTypeSelectHolder();
                // Inflated with a null parent, so the inflater does not apply layout params from
                // the item layout's root.
                view = LayoutInflater.from(mContext).inflate(R.layout.device_type_select_list_item, null);
                holder.mDevImg = view.findViewById(R.id.device_type_select_img);
                holder.mDevName = view.findViewById(R.id.device_type_select_name);
                holder.mSubTitle = view.findViewById(R.id.device_type_select_sub_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DeviceTypeSelectHolder) convertView.getTag();
            }

            // The image and name are set only when non-null.
            if(mDevTypeList.get(position).img != null) {
                holder.mDevImg.setImageDrawable(mDevTypeList.get(position).img);
            }

            if(mDevTypeList.get(position).name != null) {
                holder.mDevName.setText(mDevTypeList.get(position).name);
            }

            // Visibility is set in both cases because a recycled row may still show the previous
            // entry's subtitle. GONE also removes the space the subtitle would take.
            if(mDevTypeList.get(position).subTitle != null){
                holder.mSubTitle.setText(mDevTypeList.get(position).subTitle);
                holder.mSubTitle.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitle.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches a row's three child views so getView can rebind them without looking them up
         * again.
         */
        private class DeviceTypeSelectHolder {
            ImageView mDevImg;
            TextView mDevName;
            TextView mSubTitle;
        }
    }

    // Device type 14 is the station, which has its own add flow
    private AdapterView.OnItemClickListener mDevTypeListItemClickListener = (parent, view, position, id) -> {
        // The entry is found by the tapped position in the same list the adapter renders, so the
        // row and its devType always agree.
        if(mDevTypeList.get(position).devType == 14){
            Intent toStationAdd = new Intent(DeviceSelectActivity.this, StationAddModeSelActivity.class);
            // The station flow receives only DEV_TYPE; it gets neither the isStationDev flag nor
            // the StationUID.
            toStationAdd.putExtra("DEV_TYPE", mDevTypeList.get(position).devType);
            startActivity(toStationAdd);
        } else {
            Intent toAddDeviceStep1 = new Intent(DeviceSelectActivity.this, AddDeviceStep1Activity.class);
            toAddDeviceStep1.putExtra("DEV_TYPE", mDevTypeList.get(position).devType);
            // isStationDev and StationUID are forwarded only on this path, so the next step knows
            // whether the device is added under a station, and which one.
            toAddDeviceStep1.putExtra("isStationDev", isStationDev);
            toAddDeviceStep1.putExtra("StationUID", mStationUID);
            startActivity(toAddDeviceStep1);
        }
    };
}
