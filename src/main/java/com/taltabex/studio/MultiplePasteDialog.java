/*
 * Asks how many times to repeat a paste in a piano roll and whether to snap to the grid, then
 * passes both to native code along with the piano roll pointer. The constructor builds and shows
 * the dialog itself. The positive button calls onClick, which reads the spinner and checkbox and
 * performs the paste. The checkbox state is kept in a static field, so the next dialog starts from
 * the last choice.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;

public class MultiplePasteDialog implements DialogInterface.OnClickListener
{
    private AlertDialog dialog;
    private long nativePianorollPtr;
    Spinner spinner;
    private CheckBox check;

    /**
     * Static, so it is shared by every instance and survives between dialogs for the life of the
     * process; it starts out true.
     */
    private static boolean lastSnapGrid = true;

    public MultiplePasteDialog(Context context, long nativePianorollPtr)
    {
        dialog = null;
        this.nativePianorollPtr = nativePianorollPtr;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(nString.get(767));
        builder.setPositiveButton(nString.get(40331), this);

        // The entries are the strings 1 to 100, so position i shows i + 1.
        String[] spinnerArray = new String[100];
        for (int i = 0; i < spinnerArray.length; ++i)
        {
            spinnerArray[i] = Integer.toString(i + 1);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);

        spinner = new Spinner(context);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        spinner.setLayoutParams(lp);
        spinner.setAdapter(spinnerArrayAdapter);

        check = new CheckBox(context);
        check.setText(nString.get(835));
        check.setChecked(lastSnapGrid);

        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        int dip = RenderingUtils.DipToPix(20);

        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerLp.setMarginStart (RenderingUtils.DipToPix(10));
        innerLayout.setLayoutParams(spinnerLp);
        innerLayout.setPadding(dip, dip, dip, dip);

        innerLayout.addView(spinner);
        innerLayout.addView(check);
        builder.setView(innerLayout);

        dialog = builder.create();
        dialog.show();
    }

    static public void CreateAndShow(Context context, long pianorollPtr)
    {
        if (context == null)
        {
            Log.e("MultiplePaste","context null");
        }
        else
        {
            // The instance is not stored here; the dialog keeps it alive as its button listener.
            new MultiplePasteDialog(context, pianorollPtr);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Falls back to one paste when the selection does not parse as a number, including when
        // nothing is selected and valueOf receives null.
        int count = 1;
        String sel = null;
        try
        {
            sel = (String)spinner.getSelectedItem();
            count = Integer.valueOf(sel);
        } catch (NumberFormatException e)
        {
        }
        // Saved before the paste so the next dialog opens with this choice.
        lastSnapGrid = check.isChecked();
        PerformMultiplePaste(nativePianorollPtr, count, lastSnapGrid);
    }

    private static native void PerformMultiplePaste(long nativePianorollPtr,int n, boolean snap_to_grid);
}
