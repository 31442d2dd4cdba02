/*
 * onCreate fills the fields from the TEST_TOOL preferences, and the save button writes them back
 * under the same keys. The radio group maps to FW_SRC as 0 or 1, and both text fields are trimmed
 * before they are saved.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

/**
 * Test tool settings, stored in the TEST_TOOL preferences the live view reads:
 * UID_BURN_FILE_PATH (the UID burn file), FW_SRC (0 firmware server, 1 custom URL) and
 * FW_CUSTOM_SRC_URL.
 */
public class TestToolConfigActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private EditText mEtUidBurnFilePath;
    private RadioGroup mRgFWSrc;
    private EditText mEtFWCustomUrl;
    private Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_tool_config);
        mToolbar = findViewById(R.id.toolbar);
        mEtUidBurnFilePath = findViewById(R.id.et_test_tool_uid_burn_file_path);
        mRgFWSrc = findViewById(R.id.rg_test_tool_fw_src);
        mEtFWCustomUrl = findViewById(R.id.et_test_tool_fw_custom_url);
        mBtnSave = findViewById(R.id.btn_test_tool_save);

        mToolbar.setTitle(R.string.label_menu_test_tool);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Missing keys fall back to an empty path and URL and FW_SRC 0.
        SharedPreferences preferences = getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE);
        mEtUidBurnFilePath.setText(preferences.getString("UID_BURN_FILE_PATH", ""));
        // Any stored value other than 1, including a missing key, selects the server option.
        if (preferences.getInt("FW_SRC", 0) == 1) {
            mRgFWSrc.check(R.id.rb_test_tool_fw_src_custom);
        } else {
            mRgFWSrc.check(R.id.rb_test_tool_fw_src_server);
        }
        mEtFWCustomUrl.setText(preferences.getString("FW_CUSTOM_SRC_URL", ""));

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything other than the custom option is saved as 0, matching the default read
                // above.
                int fwSrc = 0;
                if (mRgFWSrc.getCheckedRadioButtonId() == R.id.rb_test_tool_fw_src_custom) {
                    fwSrc = 1;
                }
                // apply() writes in the background; the keys must match those read in onCreate and
                // by the live view.
                getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE).edit()
                        .putString("UID_BURN_FILE_PATH", mEtUidBurnFilePath.getText().toString().trim())
                        .putInt("FW_SRC", fwSrc)
                        .putString("FW_CUSTOM_SRC_URL", mEtFWCustomUrl.getText().toString().trim())
                        .apply();
                Log.d("LinkBell", "Test tool config saved, FW_SRC:" + fwSrc);
                // The screen stays open after saving, so more edits can be made.
                ActivtyUtil.openToast(TestToolConfigActivity.this, getString(R.string.test_tool_config_saved));
            }
        });
    }
}
