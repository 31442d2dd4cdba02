/*
 * Both buttons share one listener, which tells them apart by the clicked view and starts the next
 * step with the matching NET_CONFIG flag. This screen stays open underneath it.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * Asks how a station (type 14) is added: with its network set up by the app, or already on the
 * network. Both open AddDeviceStep1Activity, with NET_CONFIG true or false.
 */
public class StationAddModeSelActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private Button mBtnNetConfig;
    private Button mBtnNoNetConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_mode_sel);
        mToolbar = findViewById(R.id.toolbar);
        mBtnNetConfig = findViewById(R.id.btn_station_add_mode_net_config);
        mBtnNoNetConfig = findViewById(R.id.btn_station_add_mode_no_net_config);

        mToolbar.setTitle(R.string.station_add_mode_sel_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sharing one listener keeps the DEV_TYPE and intent building in a single place.
        mBtnNetConfig.setOnClickListener(mOnClickListener);
        mBtnNoNetConfig.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Any view other than mBtnNetConfig, which here can only be mBtnNoNetConfig, gives
            // false.
            boolean needNetConfig = (v == mBtnNetConfig);
            Log.d("LinkBell", "Station add mode, netConfig:" + needNetConfig);
            Intent intent = new Intent(StationAddModeSelActivity.this, AddDeviceStep1Activity.class);
            intent.putExtra("DEV_TYPE", 14);
            intent.putExtra("NET_CONFIG", needNetConfig);
            startActivity(intent);
        }
    };
}
