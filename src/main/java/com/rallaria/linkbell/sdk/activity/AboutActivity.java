/*
 * Shows the app name and the installed package's version name on a toolbar screen with an up
 * arrow. The version is read from the PackageManager once, in onCreate, and is shown as an empty
 * string when the package lookup throws.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

import java.util.Locale;

/**
 * The app's name and version.
 */
public class AboutActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private TextView mTextAppName;
    private TextView mTextVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mToolbar = findViewById(R.id.toolbar);
        mTextAppName = findViewById(R.id.tv_about_app_name);
        mTextVersion = findViewById(R.id.tv_about_version);

        mToolbar.setTitle(R.string.about_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTextAppName.setText(R.string.app_name);
        // Stays empty when the lookup below throws, so the version label is still filled in.
        String versionName = "";
        try
        {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d("LinkBell", "Get version name failed:" + e);
        }
        // The version name goes into the about_version string as its format argument, using the
        // device's default locale.
        mTextVersion.setText(String.format(Locale.getDefault(), getString(R.string.about_version), versionName));
    }
}
