/*
 * onCreate shows whether the active network is Wi-Fi, mobile or absent, and lists the device UIDs
 * passed in the uidList extra. Only when a network is connected does it start a background HTTP
 * request, whose outcome fills in the internet line. The task is held in a field so onDestroy can
 * cancel it, and onPostExecute checks isFinishing before it touches any view. Without a connection
 * the request is skipped and the failure text is shown at once.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Opened from the main screen's network-error bar. It shows the phone's network type, checks the
 * internet the way the main screen does, and lists the devices of the uidList extra.
 */
public class NetworkDetectActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private TextView mTextNetworkType;
    private TextView mTextInternet;
    private ListView mDeviceListView;
    private ArrayList<String> mUidList;
    private InternetCheckTask mInternetCheckTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_detect);
        mToolbar = findViewById(R.id.toolbar);
        mTextNetworkType = findViewById(R.id.tv_network_detect_type);
        mTextInternet = findViewById(R.id.tv_network_detect_internet);
        mDeviceListView = findViewById(R.id.lv_network_detect_devices);

        mToolbar.setTitle(R.string.network_detect_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The extra may be absent; an empty list keeps the adapter from getting null, and the list
        // then simply stays empty.
        mUidList = getIntent().getStringArrayListExtra("uidList");
        if (mUidList == null)
        {
            mUidList = new ArrayList<String>();
        }
        mDeviceListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mUidList));

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetwork = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        if (activeNetwork == null || !activeNetwork.isConnected())
        {
            Log.d("LinkBell", "Network detect: not connected");
            mTextNetworkType.setText(R.string.network_detect_type_none);
            mTextInternet.setText(R.string.network_detect_internet_fail);
        }
        else
        {
            // Any connected type other than Wi-Fi, such as Ethernet, is shown as mobile.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                mTextNetworkType.setText(R.string.network_detect_type_wifi);
            }
            else
            {
                mTextNetworkType.setText(R.string.network_detect_type_mobile);
            }
            mTextInternet.setText(R.string.network_detect_internet_checking);
            mInternetCheckTask = new InternetCheckTask();
            mInternetCheckTask.execute();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mInternetCheckTask != null)
        {
            // cancel(true) interrupts the worker thread if it is running, and a cancelled
            // AsyncTask calls onCancelled instead of onPostExecute, so no result reaches the
            // destroyed views.
            mInternetCheckTask.cancel(true);
        }
    }

    /**
     * Requests the same page as the main screen's network check, with 5-second timeouts. Only
     * whether a response code arrives counts.
     */
    private class InternetCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Declared outside the try so the finally block can disconnect whether the request
            // succeeded or threw.
            HttpURLConnection urlConnection = null;
            try
            {
                URL url = new URL("https://www.apple.com");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                // getResponseCode blocks until the status line arrives or a timeout fires; any
                // code, even 404 or 500, counts as reachable.
                int response = urlConnection.getResponseCode();
                Log.d("LinkBell", "Network detect, RespCode:" + response);
                return true;
            }
            catch (Exception e)
            {
                // Any exception, such as a timeout or a host that cannot be resolved, maps to
                // false.
                Log.d("LinkBell", "Network detect, request www.apple.com failed:" + e);
                return false;
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean isInternetNormal)
        {
            // Skips the update when the screen is already closing as the result arrives.
            if (isFinishing())
            {
                return;
            }
            // The Boolean is unboxed here; doInBackground only ever returns true or false, never
            // null.
            if (isInternetNormal)
            {
                mTextInternet.setText(R.string.network_detect_internet_ok);
            }
            else
            {
                mTextInternet.setText(R.string.network_detect_internet_fail);
            }
        }
    }
}
