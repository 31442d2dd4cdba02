package com.rallaria.linkbell.sdk.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the setting and add-device screens: the toolbar's back arrow closes the screen.
 */
public class SwipeBackBaseActivity extends AppCompatActivity
{
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
