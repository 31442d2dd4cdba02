package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.linkbell.sdk.R;

/**
 * Edits the detection area of the motion settings: nine zones of a 3x3 grid, bit i of the area
 * being zone i row by row. Started for a result with UID, HANLDE, PIR_PARAM, DEV_TYPE and DEV_MAC;
 * Save returns the handle it received as HANDLE and the edited parameters as PIR_PARAM. The
 * settings screen's Save sends them to the device.
 */
public class PIRAreaSettingActivity extends SwipeBackBaseActivity {

    private static final int ZONE_COUNT = 9;

    private Toolbar mToolbar;
    private GridLayout mGridZones;
    private Button mBtnSave;
    private CheckBox[] mZones = new CheckBox[ZONE_COUNT];

    private int mHandle;
    private ECPIRInfoParam mPIRInfoParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_area_setting);
        mToolbar = findViewById(R.id.toolbar);
        mGridZones = findViewById(R.id.grid_pir_area_setting_zones);
        mBtnSave = findViewById(R.id.btn_pir_area_setting_save);
        mToolbar.setTitle(R.string.label_detection_area);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mHandle = getIntent().getIntExtra("HANLDE", -1);
        mPIRInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
        if (mPIRInfoParam == null) {
            mPIRInfoParam = new ECPIRInfoParam();
        }
        Log.d("LinkBell", "PIRAreaSettingActivity uid:" + getIntent().getStringExtra("UID") + ",handle:" + mHandle + ",area:" + mPIRInfoParam.getArea());

        int area = mPIRInfoParam.getArea();
        for (int i = 0; i < ZONE_COUNT; i++) {
            mZones[i] = new CheckBox(this);
            mZones[i].setText(String.valueOf(i + 1));
            mZones[i].setChecked(area > 0 && (area & (1 << i)) != 0);
            mGridZones.addView(mZones[i]);
        }

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int area = 0;
                for (int i = 0; i < ZONE_COUNT; i++) {
                    if (mZones[i].isChecked()) {
                        area |= 1 << i;
                    }
                }
                mPIRInfoParam.setArea(area);
                Intent data = new Intent();
                data.putExtra("HANDLE", mHandle);
                data.putExtra("PIR_PARAM", mPIRInfoParam);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
