/*
 * Shows a fixed FAQ layout under a toolbar that is made the action bar so the up arrow appears;
 * nothing else is loaded or handled.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * Answers to common questions, as plain text.
 */
public class FAQActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        mToolbar = findViewById(R.id.toolbar);

        mToolbar.setTitle(R.string.faq_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
