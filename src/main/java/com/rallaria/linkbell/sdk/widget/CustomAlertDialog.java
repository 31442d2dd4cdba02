/*
 * Builds a dialog from an inflated layout. The Builder collects text, an optional view, and button
 * texts with their listeners. setUp fills the layout's title, message, content and two button
 * slots, hiding each one left unset. Nothing reaches a dialog until create() runs, so builder
 * calls made afterwards do not change a dialog already made. Subclasses pass their own dialog type
 * through setUp.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;

/**
 * The app's message box: a title, a message or a view of the caller's, and up to two buttons.
 * Built with CustomAlertDialog.Builder; a button's listener gets the dialog (which it dismisses
 * itself) and DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class CustomAlertDialog extends Dialog
{
    public CustomAlertDialog(Context context)
    {
        super(context);
    }

    /**
     * Each setter returns the builder so calls can chain; string ids are resolved against the
     * builder's context when the setter is called.
     */
    public static class Builder
    {
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private View mContentView;
        private String mPositiveText;
        private String mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setTitle(int titleId)
        {
            mTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setMessage(int messageId)
        {
            mMessage = mContext.getString(messageId);
            return this;
        }

        public Builder setMessage(String message)
        {
            mMessage = message;
            return this;
        }

        /** A view shown below the title in place of the message. */
        public Builder setContentView(View view)
        {
            mContentView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            mPositiveText = mContext.getString(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            mNegativeText = mContext.getString(textId);
            mNegativeListener = listener;
            return this;
        }

        /**
         * Each call inflates a fresh layout, so one builder can make several dialogs.
         */
        public CustomAlertDialog create()
        {
            return setUp(new CustomAlertDialog(mContext));
        }

        /** Puts the built content into the dialog. */
        protected <T extends Dialog> T setUp(final T dialog)
        {
            // Dropping the window title has to come before setContentView, as Android requires for
            // window features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = View.inflate(mContext, R.layout.dialog_custom_alert_builder, null);

            TextView titleView = layout.findViewById(R.id.dialog_custom_alert_title);
            // An unset title hides its view, so the layout closes up instead of keeping an empty
            // line.
            if (mTitle != null)
            {
                titleView.setText(mTitle);
            }
            else
            {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = layout.findViewById(R.id.dialog_custom_alert_message);
            if (mMessage != null)
            {
                messageView.setText(mMessage);
            }
            else
            {
                messageView.setVisibility(View.GONE);
            }

            FrameLayout contentLayout = layout.findViewById(R.id.dialog_custom_alert_content);
            // The content view is shown or hidden on its own, independent of the message; each is
            // hidden only when unset.
            if (mContentView != null)
            {
                // A view can have only one parent, and addView rejects a view that already has
                // one. So the view is taken from any earlier parent, which lets create() run again
                // with the same view.
                if (mContentView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) mContentView.getParent()).removeView(mContentView);
                }
                contentLayout.addView(mContentView);
            }
            else
            {
                contentLayout.setVisibility(View.GONE);
            }

            // Both slots are set up the same way; a listener learns which one was pressed through
            // BUTTON_POSITIVE or BUTTON_NEGATIVE.
            setUpButton(layout.findViewById(R.id.dialog_custom_alert_positive), dialog,
                    mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            setUpButton(layout.findViewById(R.id.dialog_custom_alert_negative), dialog,
                    mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);

            dialog.setContentView(layout);
            return dialog;
        }

        private void setUpButton(Button button, final Dialog dialog, String text,
                                 final DialogInterface.OnClickListener listener, final int which)
        {
            // A slot with no text stays hidden and gets no click handler.
            if (text == null)
            {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With a listener, the dialog stays open until the listener dismisses it;
                    // without one, the click just closes it.
                    if (listener != null)
                    {
                        listener.onClick(dialog, which);
                    }
                    else
                    {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
