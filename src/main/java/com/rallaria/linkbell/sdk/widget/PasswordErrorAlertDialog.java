package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.view.WindowManager;

/**
 * The box that asks again for a device password after a wrong one: the CustomAlertDialog layout
 * with the caller's password field, and the keyboard shown with it.
 */
public class PasswordErrorAlertDialog extends CustomAlertDialog
{
    public PasswordErrorAlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder extends CustomAlertDialog.Builder
    {
        private Context mContext;

        public Builder(Context context)
        {
            super(context);
            mContext = context;
        }

        @Override
        public PasswordErrorAlertDialog create()
        {
            PasswordErrorAlertDialog dialog = setUp(new PasswordErrorAlertDialog(mContext));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return dialog;
        }
    }
}
