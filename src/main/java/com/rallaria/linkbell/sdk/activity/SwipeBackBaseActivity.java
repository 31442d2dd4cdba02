package com.rallaria.linkbell.sdk.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the setting and add-device screens.
 */
public class SwipeBackBaseActivity extends AppCompatActivity
{
}
