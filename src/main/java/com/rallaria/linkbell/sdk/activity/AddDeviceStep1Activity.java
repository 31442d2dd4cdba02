/*
 * Collects a new device's UID and password and, when they are needed, the Wi-Fi name and password.
 * It checks that the required fields are filled and then starts AddDeviceStep2_4Activity with
 * them. The DEV_TYPE and NET_CONFIG extras it is started with decide whether the Wi-Fi fields
 * appear. isWifiNeeded() makes that one decision for hiding the layout, for checking the fields
 * and for the AP_CONFIG flag, so the three always agree. isStationDev and StationUID are read only
 * for the log line.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/**
 * First add-device step: the device's UID and password and the Wi-Fi the device should join.
 * Next hands them to AddDeviceStep2_4Activity.
 */
public class AddDeviceStep1Activity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private EditText mEditUid;
    private EditText mEditDevPassword;
    private EditText mEditWifiSsid;
    private EditText mEditWifiPassword;
    private Switch mSwitchAPConfig;
    private LinearLayout mLayoutWifi;
    private Button mBtnNext;
    /**
     * Passed on unchanged to step 2; with 14, the station type, the Wi-Fi fields are never asked
     * for.
     */
    private int mDevType;
    private boolean mNeedNetConfig;
    private boolean mIsStationDev;
    private String mStationUID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);
        mToolbar = findViewById(R.id.toolbar);
        mEditUid = findViewById(R.id.et_add_device_step1_uid);
        mEditDevPassword = findViewById(R.id.et_add_device_step1_dev_password);
        mEditWifiSsid = findViewById(R.id.et_add_device_step1_wifi_ssid);
        mEditWifiPassword = findViewById(R.id.et_add_device_step1_wifi_password);
        mSwitchAPConfig = findViewById(R.id.sw_add_device_step1_ap_config);
        mLayoutWifi = findViewById(R.id.layout_add_device_step1_wifi);
        mBtnNext = findViewById(R.id.btn_add_device_step1_next);

        mToolbar.setTitle(R.string.add_device_step1_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to 0 when the starter sets no DEV_TYPE; 0 is not 14, so such a device is asked
        // for Wi-Fi whenever network setup is wanted.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // NET_CONFIG comes only from StationAddModeSelActivity; every other starter means a device
        // whose network is set up in step 2.
        mNeedNetConfig = getIntent().getBooleanExtra("NET_CONFIG", true);
        mIsStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mStationUID = getIntent().getStringExtra("StationUID");
        Log.d("LinkBell", "Add device, type:" + mDevType + ", netConfig:" + mNeedNetConfig
                + ", isStationDev:" + mIsStationDev + ", stationUID:" + mStationUID);

        // Step 2 sends the Wi-Fi name and password (by sound or AP mode) only when it sets up the
        // network of a device other than a station, so only then are they asked for.
        if (!isWifiNeeded())
        {
            mLayoutWifi.setVisibility(View.GONE);
        }

        mBtnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toNextStep();
            }
        });
    }

    /**
     * True only when network setup is wanted and the device is not a station; for example
     * NET_CONFIG false, or DEV_TYPE 14, gives false, which hides the Wi-Fi fields and skips their
     * checks.
     */
    private boolean isWifiNeeded()
    {
        return mNeedNetConfig && mDevType != 14;
    }

    private void toNextStep()
    {
        // Only the UID is trimmed; the passwords and the SSID keep any spaces as typed.
        String uid = mEditUid.getText().toString().trim();
        String devPassword = mEditDevPassword.getText().toString();
        String wifiSsid = mEditWifiSsid.getText().toString();
        String wifiPassword = mEditWifiPassword.getText().toString();

        // The checks run in field order and return at the first empty field, so each tap shows at
        // most one toast.
        if (TextUtils.isEmpty(uid))
        {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step1_uid_empty));
            return;
        }
        if (TextUtils.isEmpty(devPassword))
        {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step1_dev_password_empty));
            return;
        }
        // The Wi-Fi fields are checked only while they are shown; otherwise their values, possibly
        // empty strings, are passed on unchecked.
        if (isWifiNeeded())
        {
            if (TextUtils.isEmpty(wifiSsid))
            {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step1_wifi_ssid_empty));
                return;
            }
            if (TextUtils.isEmpty(wifiPassword))
            {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step1_wifi_password_empty));
                return;
            }
        }

        Log.d("LinkBell", "Add device step1 next, uid:" + uid);
        Intent intent = new Intent(AddDeviceStep1Activity.this, AddDeviceStep2_4Activity.class);
        intent.putExtra("UID", uid);
        intent.putExtra("PASSWORD", devPassword);
        intent.putExtra("WIFI_SSID", wifiSsid);
        intent.putExtra("WIFI_PWD", wifiPassword);
        intent.putExtra("DEV_TYPE", mDevType);
        intent.putExtra("NET_CONFIG", mNeedNetConfig);
        // AP mode is asked for only when Wi-Fi is needed and the switch is on; the switch is
        // ignored while the Wi-Fi layout is hidden.
        intent.putExtra("AP_CONFIG", isWifiNeeded() && mSwitchAPConfig.isChecked());
        // This screen is not finished here, so Back from step 2 returns to it.
        startActivity(intent);
    }
}
