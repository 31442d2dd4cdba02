/*
 * Shows short feedback: a brief toast, or an alert whose single button closes it because the
 * button's listener is null.
 */
package com.rallaria.linkbell.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil
{
    public static void openToast(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A message box with one button that closes it. */
    public static void showAlert(Context context, String title, String msg, String btn)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btn, null)
                .show();
    }
}
