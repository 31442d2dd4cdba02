package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * Light settings. The device list always hides the button that opens it, so it is only a titled
 * screen.
 */
public class LightSettingActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_setting);
        mToolbar = findViewById(R.id.toolbar);

        mToolbar.setTitle(R.string.light_setting_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
