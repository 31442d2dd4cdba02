/*
 * Lists the doorbell pushes held by the SDK singleton, one formatted line each, in reverse of
 * their stored order. The list is rebuilt in onResume, so pushes that arrive while another screen
 * is on top show when the user comes back. An empty-state text replaces the list when there are
 * none.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The doorbell presses pushed since the app started, newest first.
 */
public class MessagesActivity extends SwipeBackBaseActivity
{
    private Toolbar mToolbar;
    private TextView mTextEmpty;
    private ListView mMessageListView;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<String> mMessageList = new ArrayList<String>();
    private ArrayAdapter<String> mMessageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        mToolbar = findViewById(R.id.toolbar);
        mTextEmpty = findViewById(R.id.tv_messages_empty);
        mMessageListView = findViewById(R.id.lv_messages);

        mToolbar.setTitle(R.string.messages_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMessageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMessageList);
        mMessageListView.setAdapter(mMessageAdapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateMessageList();
    }

    private void updateMessageList()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The pushes are kept newest last.
        List<LinkBellSdk.DoorbellPush> pushes = LinkBellSdk.getInstance().getReceivedPushes();
        mMessageList.clear();
        // Walking from the last index down reverses the order: with pushes [A, B, C], the rows
        // read C, B, A.
        for (int i = pushes.size() - 1; i >= 0; i--)
        {
            LinkBellSdk.DoorbellPush push = pushes.get(i);
            // The messages_item format takes name, uid and time in that order; the time is treated
            // as epoch milliseconds and shown with the device's locale.
            mMessageList.add(String.format(Locale.getDefault(), getString(R.string.messages_item),
                    push.devName, push.uid, dateFormat.format(new Date(push.time))));
        }
        mMessageAdapter.notifyDataSetChanged();

        // Toggling both views keeps exactly one of them visible.
        if (mMessageList.size() > 0)
        {
            mTextEmpty.setVisibility(View.GONE);
            mMessageListView.setVisibility(View.VISIBLE);
        }
        else
        {
            mTextEmpty.setVisibility(View.VISIBLE);
            mMessageListView.setVisibility(View.GONE);
        }
    }
}
