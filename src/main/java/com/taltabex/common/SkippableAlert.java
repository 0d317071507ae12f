/*
 * Shows an alert with a never-show-again checkbox whose state is stored under prefKey in the
 * common preferences. Each button first writes "checked" or "NOT checked", then calls its
 * callback. Show displays the dialog only while the stored value is not "checked".
 */
package com.taltabex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class SkippableAlert {
    /**
     * When the dialog is suppressed, neither onOk nor onCancel runs, so callers must handle that
     * case themselves. If onCancel is null, the dialog has only the Ok button.
     */
    public static void Show(Context ctx, String msg, String title, final String prefKey, final DialogInterface.OnClickListener onOk, final DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View qu_chb = inflater.inflate(com.taltabex.studio.R.layout.message_never_show, null);
        final CheckBox skip = qu_chb.findViewById(com.taltabex.studio.R.id.skip);
        alert.setView(qu_chb);

        alert.setIcon(android.R.drawable.stat_notify_error);
        alert.setTitle(title);
        alert.setMessage(msg);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = null;
                String checkBoxResult = "NOT checked";
                if (skip.isChecked()) checkBoxResult = "checked";
                editor = PrefManager.GetCommonPreferences().edit();
                editor.putString(prefKey, checkBoxResult);
                editor.apply();
                if (onOk != null)
                    onOk.onClick(dialog, which);
            }
        });

        if (onCancel != null) {
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = null;
                    String checkBoxResult = "NOT checked";
                    if (skip.isChecked()) checkBoxResult = "checked";
                    editor = PrefManager.GetCommonPreferences().edit();
                    editor.putString(prefKey, checkBoxResult);
                    editor.apply();

                    if (onCancel != null)
                        onCancel.onClick(dialog, which);
                }
            });
        }

        SharedPreferences settings = null;
        settings = PrefManager.GetCommonPreferences();
        // A missing key reads as "NOT checked", so the first call for a key shows the dialog. Once
        // a button is pressed with the box ticked, the dialog stays hidden for that key.
        String skipMessage = settings.getString(prefKey, "NOT checked");
        if (!skipMessage.equals("checked")) {
            alert.show();
        }
    }
}
