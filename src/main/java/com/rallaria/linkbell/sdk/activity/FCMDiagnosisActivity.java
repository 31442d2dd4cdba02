/*
 * Reads two stored push tokens from private shared preferences and shows each one in its own text
 * view, or a placeholder string when a token is missing. Nothing is written back. The values are
 * read once in onCreate, so a token that changes while the screen is open shows only after the
 * screen is recreated.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * Shows the push tokens stored for subscribing notifications: FCM_INFO/FCM_TOKEN_LACS and
 * DPS_INFO/DPS_TOKEN.
 */
public class FCMDiagnosisActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private TextView mTextFcmToken;
    private TextView mTextDpsToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_diagnosis);
        mToolbar = findViewById(R.id.toolbar);
        mTextFcmToken = findViewById(R.id.tv_fcm_diagnosis_fcm_token);
        mTextDpsToken = findViewById(R.id.tv_fcm_diagnosis_dps_token);

        mToolbar.setTitle(R.string.fcm_diagnosis_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each token lives in its own preferences file; a missing key reads as "", which showToken
        // treats as no token.
        SharedPreferences fcmSpf = getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
        showToken(mTextFcmToken, fcmSpf.getString("FCM_TOKEN_LACS", ""));
        SharedPreferences dpsSpf = getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
        showToken(mTextDpsToken, dpsSpf.getString("DPS_TOKEN", ""));
    }

    private void showToken(TextView textView, String token)
    {
        // isEmpty is true for both null and "", so either case shows the placeholder.
        if (TextUtils.isEmpty(token))
        {
            textView.setText(R.string.fcm_diagnosis_no_token);
        }
        else
        {
            textView.setText(token);
        }
    }
}
