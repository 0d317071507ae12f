/*
 * Lets the user choose between merging all recorded takes and using a single take. SetupSpinner
 * lists a merge entry followed by one entry per take and preselects from
 * RecorderActivity.mergeMode or the currently selected take; its listener applies the choice and
 * redraws the timeline. The static dismiss flag makes the first selection after a rebuild only arm
 * the flag, while later selections close the dialog. onDismiss unregisters from AudioDevice and
 * saves Configuration.
 */
package com.taltabex.common;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.taltabex.songtree.RecorderActivity;
import com.taltabex.songtree.SongtreeUtils;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

public class TakeModeDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, AudioDevice.AudioDeviceListener
{


    /**
     * Returns null until onCreateView has inflated theView.
     */
    private View FindView(int id)
    {
        if(theView !=null)
        {
            return theView.findViewById(id);
        }else
        {
            return null;
        }
    }


    /**
     * Reapplied from onStart and onConfigurationChanged; the dialog window wraps its content and
     * is flagged fullscreen.
     */
    public void SetSize()

    {
        if(getDialog()==null)return;

        int minDialogWidth = (int)(600.f * RenderingUtils.GetDip());

        if(RenderingUtils.GetScreenWidth()<(minDialogWidth+20))
        {
            RenderingUtils.GetScreenWidth();
        }

        getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Spinner position 0 is merge and position n is take n-1, e.g. three takes give four entries,
     * and a selected take index 2 preselects position 3.
     */
    private void SetupSpinner()
    {
        Spinner spinner = (Spinner)FindView(R.id.spinner_take_mode);
        List<String> outputList = new ArrayList<>();

        outputList.add("Merge all takes");

        int numTakes = SongtreeUtils.GetNumUserTrackTakes();
        if(numTakes!=0)
        {
            for (int c = 0; c < numTakes; ++c)
            {
                outputList.add("Single take: "+Integer.toString(c+1));

            }
        }

        ArrayAdapter<String> outputSpinnAdapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_spinner_item, outputList);

        spinner.setAdapter(outputSpinnAdapter);


        if(outputList.size()>0) {

            if(RecorderActivity.mergeMode)
            {
                spinner.setSelection(0);
            }
            else
            {
                // Clamped to the last entry, e.g. take index 5 with three takes becomes position
                // 3.
                int selectedTake = SongtreeUtils.GetSelectedUserTrackTake()+1;
                if(selectedTake >=outputList.size())
                {
                    selectedTake = outputList.size()-1;
                }

                spinner.setSelection(selectedTake);
            }

        }


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {

                // Position 0 turns take mode off and sets merge mode; any other position selects
                // take position-1. Both paths redraw before deciding whether to close.
                if(position==0)
                {
                    SongtreeUtils.SetTakeMode(false);
                    RecorderActivity.mergeMode=true;
                    SongtreeUtils.redrawTimeLine();

                    // The first selection after dismiss was reset only arms the flag, so the
                    // selection the spinner reports for its initial position does not close the
                    // dialog.
                    if(dismiss)
                    {
                        Dismiss();

                    }
                    else {
                        dismiss = true;
                    }

                }else {
                    SongtreeUtils.SelectUserTrackTake(position-1);
                    RecorderActivity.mergeMode=false;
                    SongtreeUtils.redrawTimeLine();

                    if(dismiss)
                    {
                        Dismiss();

                    }else
                    {
                        dismiss=true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    private View theView = null;

    public TakeModeDialog(){}


    private void RefreshViews()
    {
        SetupSpinner();


    }

    /**
     * Static, so it is shared by every instance; Dismiss, onDismiss and OnDeviceChanged reset it.
     */
    private static boolean dismiss = false;
    private void Dismiss()
    {
        dismiss = false;
        dismiss();
    }

    public static TakeModeDialog newInstance()
    {
        TakeModeDialog cd = new TakeModeDialog();

        return cd;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {

    }

    /**
     * The rebuild is posted to the UI thread of the dialog's owner activity, so getDialog() must
     * be non-null here; resetting dismiss first keeps the rebuilt spinner's first selection from
     * closing the dialog.
     */
    @Override
    public void OnDeviceChanged(int audioDeviceIndex)
    {
        getDialog().getOwnerActivity().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AudioDevice.InitializeNextSettings();
                        dismiss = false;
                        RefreshViews();
                    }
                }
        );
    }


    @Override
    public void onClick(View v)
    {
        final int viewId = v.getId();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newCfg)
    {
        super.onConfigurationChanged(newCfg);
        SetSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        setStyle(style, theme);


        // AudioDevice settings are initialized at creation and again on each device change.
        AudioDevice.InitializeNextSettings();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle("Select take");
        // theView must be set before RefreshViews, because FindView reads it.
        theView = inflater.inflate(R.layout.take_mode_selection,container, false);
        RefreshViews();
        return theView;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Reset so a reopened dialog again ignores its first selection.
        dismiss = false;
        AudioDevice.RemoveListener(this);
        Configuration.Save();
        super.onDismiss(dialog);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }


    @Override
    public void onStart()
    {
        super.onStart();
        SetSize();
    }

    /**
     * volatileParametersOnly is ignored; the spinner is always rebuilt.
     */
    public void Update(boolean volatileParametersOnly)
    {
        RefreshViews();

    }
}
