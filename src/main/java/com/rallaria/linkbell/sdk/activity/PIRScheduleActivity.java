/*
 * Reads the handle and an ECPIRInfoParam from the intent and loads its start and end minutes into
 * two 24-hour pickers. An all-day checkbox hides the pickers. On Save it writes either 0 and 0 or
 * the pickers' values back into the same object before returning it.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.linkbell.sdk.R;

/**
 * Edits the detection time window of the motion settings (minutes after midnight; the same start
 * and end mean all day). Started for a result with UID, HANLDE, PIR_PARAM, DEV_TYPE and DEV_MAC;
 * Save returns the handle it received as HANDLE and the edited parameters as PIR_PARAM. The
 * settings screen's Save sends them to the device.
 */
public class PIRScheduleActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private CheckBox mCbAllDay;
    private LinearLayout mLayoutTime;
    private TimePicker mStartTimePicker;
    private TimePicker mEndTimePicker;
    private Button mBtnSave;

    /**
     * Set to -1 when the intent lacks the HANLDE extra; it is passed back as it is.
     */
    private int mHandle;
    private ECPIRInfoParam mPIRInfoParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_schedule);
        mToolbar = findViewById(R.id.toolbar);
        mCbAllDay = findViewById(R.id.cb_pir_schedule_all_day);
        mLayoutTime = findViewById(R.id.layout_pir_schedule_time);
        mStartTimePicker = findViewById(R.id.tp_pir_schedule_start);
        mEndTimePicker = findViewById(R.id.tp_pir_schedule_end);
        mBtnSave = findViewById(R.id.btn_pir_schedule_save);
        mToolbar.setTitle(R.string.label_detection_schedule);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mHandle = getIntent().getIntExtra("HANLDE", -1);
        // A missing PIR_PARAM gives a fresh ECPIRInfoParam, so the screen still opens and Save
        // returns a new object.
        mPIRInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
        if (mPIRInfoParam == null) {
            mPIRInfoParam = new ECPIRInfoParam();
        }
        Log.d("LinkBell", "PIRScheduleActivity uid:" + getIntent().getStringExtra("UID") + ",handle:" + mHandle
                + ",start:" + mPIRInfoParam.getStartTime() + ",end:" + mPIRInfoParam.getEndTime());

        mStartTimePicker.setIs24HourView(true);
        mEndTimePicker.setIs24HourView(true);
        // Splitting minutes: a start of 570 sets the picker to hour 9 (570 / 60) and minute 30
        // (570 % 60).
        mStartTimePicker.setCurrentHour(mPIRInfoParam.getStartTime() / 60);
        mStartTimePicker.setCurrentMinute(mPIRInfoParam.getStartTime() % 60);
        mEndTimePicker.setCurrentHour(mPIRInfoParam.getEndTime() / 60);
        mEndTimePicker.setCurrentMinute(mPIRInfoParam.getEndTime() % 60);

        mCbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mLayoutTime.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
        // Equal start and end are read as all day, whether they are 0 and 0 or, say, 480 and 480.
        mCbAllDay.setChecked(mPIRInfoParam.getStartTime() == mPIRInfoParam.getEndTime());
        // setChecked fires the listener only when the state changes, so an initial false would
        // leave the visibility untouched; this line sets it either way.
        mLayoutTime.setVisibility(mCbAllDay.isChecked() ? View.GONE : View.VISIBLE);

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All day is stored as 0 to 0, whatever the pickers show.
                if (mCbAllDay.isChecked()) {
                    mPIRInfoParam.setStartTime(0);
                    mPIRInfoParam.setEndTime(0);
                } else {
                    // Back to minutes: 21:15 becomes 21 * 60 + 15 = 1275. An end earlier than the
                    // start is passed through as entered.
                    mPIRInfoParam.setStartTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute());
                    mPIRInfoParam.setEndTime(mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                }
                Intent data = new Intent();
                data.putExtra("HANDLE", mHandle);
                data.putExtra("PIR_PARAM", mPIRInfoParam);
                // Returns the result and closes; backing out instead leaves RESULT_CANCELED with
                // no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
