/*
 * Shows the same kind of device-model choices as a sectioned RecyclerView: cameras, doorbells and,
 * unless adding under a station, the station. onCreate sets up the toolbar and reads isStationDev
 * and StationUID from the intent, then calls initData. initData builds the entries, sorts them
 * into per-section lists, and hands the titles, the section lists and the station extras to
 * RecyclerViewDeviceAdapter. The up button finishes the activity.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RecyclerViewDeviceAdapter;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

/**
 * Grouped variant of the device picker. Section titles in mTitleList are paired by index with the
 * inner lists of mChildrenDeviceList, and both go to RecyclerViewDeviceAdapter.
 */
public class DeviceSelectTwoActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private RecyclerView mDeviceRecyclerView;
    private ArrayList<String> mTitleList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mCameraDevTypeList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mDoorbellTypeList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mStationDevTypeList = new ArrayList<>();
    /**
     * Always holds three section lists, in camera, doorbell and station order. With isStationDev
     * true the station list stays empty, while mTitleList has only two titles.
     */
    private ArrayList<ArrayList<DeviceSelectItemInfo>> mChildrenDeviceList = new ArrayList<>();
    private RecyclerViewDeviceAdapter mRecyclerViewDeviceAdapter;
    private boolean isStationDev = false;
    /**
     * Overwritten in onCreate by getStringExtra, which gives null when the intent has no
     * StationUID extra.
     */
    private String mStationUID = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select_two);
        mToolbar = findViewById(R.id.toolbar);
        mDeviceRecyclerView = findViewById(R.id.device_RecyclerView);
        mToolbar.setTitle(R.string.device_select_title);
        setSupportActionBar(mToolbar);

        // Must be read before initData, which uses isStationDev to choose both the section titles
        // and the list contents.
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mStationUID = getIntent().getStringExtra("StationUID");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initData();
    }

    private void initData() {
        // Only the outer lists are cleared here; the inner section lists are appended to without
        // clearing. initData is called once, from onCreate.
        mTitleList.clear();
        mTitleList.add(getString(R.string.device_select_camera));
        mTitleList.add(getString(R.string.device_select_doorbell));

        // The station section title is added only when not already adding a device under a
        // station.
        if(!isStationDev){
            mTitleList.add(getString(R.string.device_select_station));
        }

        // Entries are built first, and only some of them are added to the sections below. Each
        // keeps its devType as it goes to the adapter.
        DeviceSelectItemInfo selectItemC1 = new DeviceSelectItemInfo();
        selectItemC1.name = LinkBellSdkConfig.PRODUCT_NAME_C1;
        selectItemC1.img = getResources().getDrawable(R.drawable.camera_c1);
        selectItemC1.devType = 16;

        DeviceSelectItemInfo selectItemC2 = new DeviceSelectItemInfo();
        selectItemC2.name = LinkBellSdkConfig.PRODUCT_NAME_C2;
        selectItemC2.img = getResources().getDrawable(R.drawable.camera_c2);
        selectItemC2.devType = 17;

        DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
        deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        deviceSelectItemInfo1.subTitle = getString(R.string.a6_type_aa_battery);
        deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
        deviceSelectItemInfo1.devType = 0;

        DeviceSelectItemInfo deviceSelectItemInfo11 = new DeviceSelectItemInfo();
        deviceSelectItemInfo11.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        deviceSelectItemInfo11.subTitle = getString(R.string.a6_type_aa_battery);
        deviceSelectItemInfo11.img = getResources().getDrawable(R.drawable.camera_a6_aa);
        deviceSelectItemInfo11.devType = 0;

        DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
        deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        deviceSelectItemInfo2.subTitle = getString(R.string.a6_type_solar_panel);
        deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_a6_solar);
        deviceSelectItemInfo2.devType = 11;

        DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
        deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        deviceSelectItemInfo3.subTitle = getString(R.string.a6_type_built_in_battery);
        deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_led_off);
        deviceSelectItemInfo3.devType = 12;

        DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
        deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
        deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
        deviceSelectItemInfo4.devType = 1;

        DeviceSelectItemInfo deviceSelectItemInfo5 = new DeviceSelectItemInfo();
        deviceSelectItemInfo5.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
        deviceSelectItemInfo5.img = getResources().getDrawable(R.drawable.linkbell_m6);
        deviceSelectItemInfo5.devType = 2;

        DeviceSelectItemInfo deviceSelectStation = new DeviceSelectItemInfo();
        deviceSelectStation.name = LinkBellSdkConfig.PRODUCT_NAME_STATION;
        deviceSelectStation.img = getResources().getDrawable(R.drawable.linkbell_station_s1);
        deviceSelectStation.devType = 14;

        // Worked count: with isStationDev false, cameras get C1, C2 and three A6 variants (5
        // entries) and the station list gets 1 entry. With it true, cameras get the three A6
        // variants and the station list stays empty. Doorbells are M8 and M6 in both cases.
        if(!isStationDev){
            mCameraDevTypeList.add(selectItemC1);
            mCameraDevTypeList.add(selectItemC2);
            mCameraDevTypeList.add(deviceSelectItemInfo1);
            mCameraDevTypeList.add(deviceSelectItemInfo2);
            mCameraDevTypeList.add(deviceSelectItemInfo3);
            mStationDevTypeList.add(deviceSelectStation);
        } else {
            mCameraDevTypeList.add(deviceSelectItemInfo1);
            mCameraDevTypeList.add(deviceSelectItemInfo2);
            mCameraDevTypeList.add(deviceSelectItemInfo3);
        }

        mDoorbellTypeList.add(deviceSelectItemInfo4);
        mDoorbellTypeList.add(deviceSelectItemInfo5);

        // The order of sections added here must match mTitleList's order, because titles and lists
        // are paired by index.
        mChildrenDeviceList.clear();
        mChildrenDeviceList.add(mCameraDevTypeList);
        mChildrenDeviceList.add(mDoorbellTypeList);
        mChildrenDeviceList.add(mStationDevTypeList);

        Log.e("TAN", "mChildrenDeviceList 长度" + mChildrenDeviceList.size());
        // This activity sets no item click handling itself; the station extras go to the adapter
        // along with the data.
        mRecyclerViewDeviceAdapter = new RecyclerViewDeviceAdapter(this, mTitleList, mChildrenDeviceList, isStationDev, mStationUID);

        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        // A vertical linear layout stacks the sections from top to bottom.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDeviceRecyclerView.setLayoutManager(layoutManager);
        mDeviceRecyclerView.setAdapter(mRecyclerViewDeviceAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, and it finishes the activity. For every item, the result
        // of super is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
