/*
 * Shows a pattern-settings dialog whose values live in a native settings object reached through
 * the handle in nativeSettings, and closes it on dismiss. Show builds and displays the dialog;
 * onShow then fills in the text, listeners, spinner lists and current values in that order.
 * Buttons, spinners and the name box write each change to the native object at once, and
 * RefreshView reads the values back, since the native side may adjust them. OK applies the
 * settings, and any dismissal destroys the native object and clears the handle. Selection events
 * caused by the code itself are skipped through the IGNORE_SELECTION tag, so only user picks reach
 * the setters.
 */
package com.taltabex.studio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;

import java.util.ArrayList;
import java.util.List;

public class PatternSettingsDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener, AdapterView.OnItemSelectedListener, TextWatcher
{
	/**
	 * Marker stored as a spinner tag just before a selection made in code; onItemSelected skips
	 * the one event that has this tag and clears the tag.
	 */
	private static final Object IGNORE_SELECTION = new Object();
	/**
	 * Scale-mode index for which the scale key spinner is disabled, as it is for mode 0.
	 */
	private static final int CUSTOMIZED = 6;
	String TAG="Pattern settings Dialog";

    private Dialog dialog;
    /**
     * Zero after onDismiss; every native call passes this handle, so none should run after
     * dismissal.
     */
    private long nativeSettings = 0;	// pointer to native dialog handler

    /**
     * Private so that dialogs are made through the static Show, which sets the native handle
     * before display.
     */
    private PatternSettingsDialog(Context context)
    {
    	dialog = new Dialog(context);
    	dialog.setCanceledOnTouchOutside(false);

    	dialog.setOnDismissListener(this);
    	dialog.setContentView(R.layout.pattern_settings);
    	dialog.setOnDismissListener(this);
    	dialog.setOnShowListener(this);
		dialog.setTitle(nString.get(65455));
    }

    /**
     * The handle must be set before Show, because showing runs onShow, which reads every value
     * from the native object.
     */
    public static void Show(Context ctx, long hDialog)
    {
    	PatternSettingsDialog dlg = new PatternSettingsDialog(ctx);
    	dlg.nativeSettings = hDialog;
    	dlg.Show();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Frees the native object on any dismissal, whether it came from OK, Close or elsewhere.
		DestroySettings(nativeSettings);
		nativeSettings = 0;
	}

	public static void Dismiss(PatternSettingsDialog dlg)
	{
		dlg.Dismiss();
	}


	private Button GetBtn(int id)
	{
		return (Button)dialog.findViewById(id);
	}

	private Spinner GetSpinner(int id)
	{
		return (Spinner)dialog.findViewById(id);
	}

	private TextView GetTextView(int id)
	{
		return (TextView)dialog.findViewById(id);
	}

	@Override
	public void onClick(View is)
	{
		switch (is.getId())
		{
			case R.id.patt_sett_btn_close:
			OnCancel();
				break;

			case R.id.patt_sett_btn_ok:
			OnApplyPatternSettings();
				break;

			case R.id.btn_numsteps_minus:
				OnNumStepsChange(-1);
				break;

			case R.id.btn_numsteps_plus:
				OnNumStepsChange(1);
				break;

			case R.id.btn_numnotes_minus:
				OnNumNotesChange(-1);
				break;

			case R.id.btn_numnotes_plus:
				OnNumNotesChange(1);
				break;

			case R.id.btn_startnote_minus:
				OnStartNoteChange(-1);
				break;

			case R.id.btn_startnote_plus:
				OnStartNoteChange(1);
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// A non-null tag means the selection came from SetupSpinner or SetSpinnerValue. Clearing
		// it lets the next user selection on this spinner through.
		if(parent.getTag()!=null)
		{
			Log.d("","IGNORING selected "+position+" on spinner "+parent);
			parent.setTag(null);
		}
		else
		{
			switch (parent.getId())
			{
				case R.id.spinner_notenames: OnNoteNamesetSelected(position); break;
				case R.id.spinner_scale_key: OnScaleKeySelected(position); break;
				case R.id.spinner_scale_mode: OnScaleModeSelected(position); break;
				case R.id.spinner_stepmode: OnStepModeSelected(position); break;
				case R.id.spinner_stepunit: OnStepUnitSelected(position); break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}

	@Override
	public void onShow(DialogInterface dlg)
	{
		// Order matters: spinners need their adapters and listeners before PopulateView selects
		// values. Listeners are added before the name box is filled, so filling it also fires
		// onTextChanged and writes the name back to the native side.
		SetupLocalizedStrings();
		SetupListeners();
		SetupSpinners();
		PopulateView();
	}

	private void PopulateView()
	{
		if(dialog==null)
			return;

		// paging
		final Button stepstab = (Button) dialog.findViewById(R.id.button_steps_tab);
		final Button notestab = (Button) dialog.findViewById(R.id.button_notes_tab);
		stepstab.setSelected(true);
		notestab.setSelected(false);
		// Each tab button swaps which panel is visible and records the mode that OK passes to
		// ApplySettings.
		stepstab.setOnClickListener(v -> showStepsTab(stepstab, notestab, v));
		notestab.setOnClickListener(v -> showNotesTab(stepstab, notestab, v));

		// advanced tab
		GetNameBox().setText(GetName(nativeSettings));

		// steps tab
		GetTextView(R.id.display_numsteps).setText(Integer.toString(GetNumSteps(nativeSettings)));

		SetStepUnitSpinnerValue(GetStepBeatUnit(nativeSettings));
		SetStepModeSpinnerValue(GetStepBeatMode(nativeSettings));

		// notes tab
		GetTextView(R.id.display_numnotes).setText(Integer.toString(GetNumNotes(nativeSettings)));
		GetTextView(R.id.display_startnote).setText(GetNoteName(nativeSettings, GetStartNote(nativeSettings)));

		// scale spinners
		SetSpinnerValue(R.id.spinner_scale_key, GetScaleKey(nativeSettings));
		SetSpinnerValue(R.id.spinner_scale_mode, GetScaleMode(nativeSettings));
		int currscalemode = GetScaleMode(nativeSettings);
		// The key has no effect for mode 0 or the customised mode, so the key spinner is greyed
		// out for them.
		GetSpinner(R.id.spinner_scale_key).setEnabled(! (currscalemode==CUSTOMIZED || currscalemode==0) );

		SetSpinnerValue(R.id.spinner_notenames, GetNoteNameSet(nativeSettings));
	}

	/**
	 * Re-reads the values that a step, note, key or scale change can affect. The name box and the
	 * step unit and mode spinners are not reset here, so a user's typing or selection there is
	 * left alone.
	 */
	private void RefreshView()
	{
		if(dialog==null)
			return;

		GetTextView(R.id.display_numsteps).setText(Integer.toString(GetNumSteps(nativeSettings)));

		GetTextView(R.id.display_numnotes).setText(Integer.toString(GetNumNotes(nativeSettings)));
		GetTextView(R.id.display_startnote).setText(GetNoteName(nativeSettings, GetStartNote(nativeSettings)));

		SetSpinnerValue(R.id.spinner_scale_key, GetScaleKey(nativeSettings));
		SetSpinnerValue(R.id.spinner_scale_mode, GetScaleMode(nativeSettings));

		SetSpinnerValue(R.id.spinner_notenames, GetNoteNameSet(nativeSettings));

		int currscalemode = GetScaleMode(nativeSettings);
		GetSpinner(R.id.spinner_scale_key).setEnabled(! (currscalemode==CUSTOMIZED || currscalemode==0) );
	}

	private void SetupSpinners()
	{
		SetupStepUnitSpinner();
		SetupStepModeSpinner();
		SetupScaleSpinners();
		SetupNoteNamesSpinner();
	}

	private void SetupStepModeSpinner()
	{
		Spinner spinner = GetSpinner(R.id.spinner_stepmode);
		ArrayList<String> values = new ArrayList<String>();

		// Positions 0 to 5 here map to beat modes 2, 3, 5, 7, 9 and 10 in OnStepModeSelected and
		// back in SetStepModeSpinnerValue.
		values.add(nString.get(564));
		values.add(GetTupletString(3));
		values.add(GetTupletString(5));
		values.add(GetTupletString(7));
		values.add(GetTupletString(9));
		values.add(nString.get(565));

		SetupSpinner(spinner, values);
	}

	private void SetupStepUnitSpinner()
	{
		Spinner spinner = GetSpinner(R.id.spinner_stepunit);
		ArrayList<String> values = new ArrayList<String>();

		// Produces 1/2, 1/4, 1/8, 1/16 and 1/32, so position p means unit 2 shifted left by p, as
		// OnStepUnitSelected computes.
		int unit = 2; while(unit<=32) { values.add("1/"+unit); unit*=2; }

		SetupSpinner(spinner, values);
	}

	private void SetupScaleSpinners()
	{
		Spinner spinner = GetSpinner(R.id.spinner_scale_mode);
		ArrayList<String> values = new ArrayList<String>();
		// The mode count and names come from the native object, so the spinner position equals the
		// native scale mode index.
		for(int m=0;m<GetNumScaleModes(nativeSettings);++m)
			values.add(GetScaleModeName(nativeSettings, m));
		SetupSpinner(spinner, values);

		spinner = GetSpinner(R.id.spinner_scale_key);
		values = new ArrayList<String>();
		// Twelve keys, one per semitone; the position is passed as the key number to SetScaleKey.
		for(int k=0;k<12;++k)
			values.add(GetKeyNoteName(nativeSettings, k));
		SetupSpinner(spinner, values);
	}

	private void SetupNoteNamesSpinner()
	{
		Spinner spinner = GetSpinner(R.id.spinner_notenames);
		ArrayList<String> values = new ArrayList<String>();

		int numsets = GetNumberOfNameSets();
		for(int set=0; set<numsets; ++set)
			values.add(GetNoteNamesetName(set));

		SetupSpinner(spinner, values);
	}


	private void SetupSpinner(Spinner spinner, List<String> values)
	{
		Context ctx = dialog.getContext();
		ArrayAdapter<String> timeUnitsAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, values);
		timeUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(timeUnitsAdapter);
		// Tagged first so that the selection made on the next line is skipped and not sent to the
		// native object.
		spinner.setTag(IGNORE_SELECTION); // ignore the selection event fired by the initial selection
		// A placeholder position; PopulateView sets the real value afterwards.
		spinner.setSelection(1);
		// The listener is set after the initial selection. The tag still guards in case the event
		// arrives later, which happens when the layout is drawn.
		spinner.setOnItemSelectedListener(this);
	}

	private void SetupLocalizedStrings()
	{
		nString.Button(dialog, R.id.patt_sett_btn_close, 304);
		nString.Button(dialog, R.id.patt_sett_btn_ok, 994);

		nString.Button(dialog, R.id.button_steps_tab, 2251);
		nString.Button(dialog, R.id.button_notes_tab, 2250);

		nString.Text(dialog, R.id.label_name, 40586);
		nString.Text(dialog, R.id.label_color, 308);

		nString.Text(dialog, R.id.label_numsteps, 2251);
		nString.Text(dialog, R.id.label_stepunit, 789);
		nString.Text(dialog, R.id.label_stepmode, 65457);

		nString.Text(dialog, R.id.label_scale, 65473);

		nString.Text(dialog, R.id.label_startnote, 2132);
		nString.Text(dialog, R.id.label_numnotes, 2250);
		nString.Text(dialog, R.id.label_notenames, 826);
	}



	private void SetupListeners()
	{
		GetBtn(R.id.btn_numsteps_minus).setOnClickListener(this);
		GetBtn(R.id.btn_numsteps_plus).setOnClickListener(this);

		GetBtn(R.id.btn_numnotes_minus).setOnClickListener(this);
		GetBtn(R.id.btn_numnotes_plus).setOnClickListener(this);

		GetBtn(R.id.btn_startnote_minus).setOnClickListener(this);
		GetBtn(R.id.btn_startnote_plus).setOnClickListener(this);

		GetSpinner(R.id.spinner_scale_mode).setOnItemSelectedListener(this);

		// Every keystroke sends the full text to SetName, so the native name always matches the
		// box.
		GetNameBox().addTextChangedListener(this);

		GetBtn(R.id.patt_sett_btn_close).setOnClickListener(this);
		GetBtn(R.id.patt_sett_btn_ok).setOnClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int after, int count)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Called for each edit, including the setText in PopulateView.
		SetName(nativeSettings, s.toString());
	}

	@Override
	public void afterTextChanged(Editable s)
	{}



	public String GetTupletString(int i)
	{
		// Puts the tuplet count into the localised template in place of the {NUMBER} placeholder.
		return nString.get(65492).replace("{NUMBER}", Integer.toString(i));
	}


	/** Shows the dialog */
	public void Show()
	{
		// show triggers onShow, which fills the views. The window size is set after the dialog is
		// shown.
		if(dialog!=null)
			dialog.show();

		// The target size is 600 by 400 dip, shrunk to fit a small screen. Example: with a density
		// of 2 the width is 1200; on a 1000-pixel-wide screen 1200+20 exceeds 1000, so the width
		// becomes 980.
		int width = (int)(600* RenderingUtils.GetDip());
		int height = (int)(400* RenderingUtils.GetDip());

		if(RenderingUtils.GetScreenWidth() < width+20) width=RenderingUtils.GetScreenWidth()-20;
		if(RenderingUtils.GetScreenHeight() < height+10) height=RenderingUtils.GetScreenHeight()-10;

		dialog.getWindow().setLayout(width, height);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Dismisses the dialog */
	public void Dismiss()
	{
		if(dialog!=null)
			dialog.dismiss();
	}


	private void showStepsTab(Button stepst, Button notest, View v)
	{
		stepst.setSelected(true);
		notest.setSelected(false);
		dialog.findViewById(R.id.steps_tab).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.notes_tab).setVisibility(View.GONE);
		currentMode = MODE_STEPS;
	}

	private void showNotesTab(Button stepst, Button notest, View v)
	{
		stepst.setSelected(false);
		notest.setSelected(true);
		dialog.findViewById(R.id.steps_tab).setVisibility(View.GONE);
		dialog.findViewById(R.id.notes_tab).setVisibility(View.VISIBLE);
		currentMode = MODE_NOTES;
	}

	private EditText GetNameBox()
	{
		return (EditText)dialog.findViewById(R.id.edit_name);
	}

	private SeekBar GetColorBar()
	{
		return (SeekBar)dialog.findViewById(R.id.seekbar_color);
	}

	private void OnApplyPatternSettings()
	{
		// Passes true when the notes tab was the last one shown, which the native side takes as
		// restarting from the start.
		ApplySettings(nativeSettings, currentMode==MODE_NOTES);
		dialog.dismiss();
	}

	private void OnCancel()
	{
		dialog.dismiss();
	}


	private void OnNumStepsChange(int i)
	{
		// Keeps the step count between 1 and MaxNumSteps. A press that would leave that range is
		// ignored with no refresh.
		int currnum = GetNumSteps(nativeSettings) + i;
		if(currnum>0 && currnum<=MaxNumSteps)
		{
			SetNumSteps(nativeSettings, currnum);
			RefreshView();
		}
	}

	private void OnStepUnitSelected(int position)
	{
		int u = 2;
		// Doubles once per position: position 0 gives 2, position 3 gives 16.
		for(int c=0;c<position;++c) u*=2;
		SetStepBeatUnit(nativeSettings, u);
	}

	private void OnStepModeSelected(int position)
	{
		int m=2;
		switch(position)
		{
			case 0: m=2; break;
			case 1: m=3; break;
			case 2: m=5; break;
			case 3: m=7; break;
			case 4: m=9; break;
			// The last entry, the non-tuplet label, stores mode 10.
			case 5: m=10; break;
		}

		SetStepBeatMode(nativeSettings, m);
	}

	private void SetStepModeSpinnerValue(int stepBeatMode)
	{
		int value=0;
		// Maps a native mode to its spinner position: 3, 5, 7 and 9 go to 1 to 4, and 10 or more
		// goes to 5. Any other value below 10, such as 2, 4, 6 or 8, gives 0, except that 8 falls
		// into the branch for 7 and gives 3.
		if(stepBeatMode<10)
			if(stepBeatMode>=9) value=4;
			else if(stepBeatMode<7)
			{
				if(stepBeatMode==5) value=2;	// 5-tuplets
				else if(stepBeatMode==3) value=1;	// 3-tuplets
			}
			else value=3;
		else value=5;
		GetSpinner(R.id.spinner_stepmode).setSelection(value);
	}

	private void SetStepUnitSpinnerValue(int stepBeatUnit)
	{
		int value=0;
		// Maps a unit to the nearest lower power-of-two position: 16 to 31 give 3, 8 to 15 give 2,
		// 4 to 7 give 1, and 32 or more give 4. Example: 12 gives position 2, which is 1/8.
		if(stepBeatUnit<32)
			if(stepBeatUnit>=16) value=3;
			else if(stepBeatUnit<8)
			{
				if(stepBeatUnit>=4) value=1;
				else if(stepBeatUnit>=2) value=0;
			}
			else value=2;
		else value=4;
		GetSpinner(R.id.spinner_stepunit).setSelection(value);
	}




	private void OnStartNoteChange(int i)
	{
		// Walks through the tonality's notes until it passes currnote+i, so one press moves one
		// scale degree, not one semitone. Example: with start 60 and next scale note 62, i=1 gives
		// 62.
		int currnote = GetStartNote(nativeSettings), note;

		note = currnote;

		if(i<0)
			while(note>currnote+i)
			{
				int j = GetPreviousNote(nativeSettings, note);
				// Stops when the native side returns a note that is not lower, meaning there is no
				// earlier note, so the loop cannot spin forever.
				if(j<note)
					note = j;
				else
					break;
			}
		else
			while(note<currnote+i)
			{
				int j = GetNextNote(nativeSettings, note);
				// Likewise stops when no higher note exists, leaving the start note at the last
				// one reached.
				if(j>note)
					note = j;
				else
					break;
			}
		SetStartNote(nativeSettings, note);
		RefreshView();
	}



	private void OnNumNotesChange(int i)
	{
		int currnum = GetNumNotes(nativeSettings) + i;
		// Limited to 1 to 127 notes; a press outside that range does nothing.
		if(currnum>0 && currnum<=127)
		{
			SetNumNotes(nativeSettings, currnum);
			RefreshView();
		}
	}

	private void OnNoteNamesetSelected(int set)
	{
		SetNoteNameSet(nativeSettings, set);
		RefreshView();
	}

	private void OnScaleKeySelected(int key)
	{
		SetScaleKey(nativeSettings, key);
		// The new key or mode may not contain the current start note, so it is moved onto the new
		// tonality before refreshing.
		AdjustStartNote();
		RefreshView();
	}

	private void OnScaleModeSelected(int mode)
	{
		SetScaleMode(nativeSettings, mode);
		AdjustStartNote();
		RefreshView();
	}

	private void AdjustStartNote()
	{
		int startNote = GetStartNote(nativeSettings);
		startNote = GetNextNote(nativeSettings, startNote);  // raises the note if the new tonality doesn't have it
		startNote = GetPreviousNote(nativeSettings, startNote); // drops the note back to the closest one below in the new tonality
		SetStartNote(nativeSettings, startNote);
	}

	private void SetSpinnerValue(int spinnerId, int currScaleMode)
	{
		Spinner spinner = GetSpinner(spinnerId);
		// Returns early if the spinner has no adapter or no items. The value is clamped into
		// 0..count-1 so a native value out of range cannot select a missing item.
		if(spinner.getAdapter()==null)
			return;
		int count = spinner.getAdapter().getCount();
		if(count==0)
			return;
		if(currScaleMode>=count) currScaleMode = count-1;
		if(currScaleMode<0) currScaleMode = 0;
		// The tag is set only when the position will actually change, so it is not left waiting
		// for an event that may never come.
		if(spinner.getSelectedItemPosition()==currScaleMode)
			return;
		spinner.setTag(IGNORE_SELECTION); // ignore selection event, we only want the user to select
		spinner.setSelection(currScaleMode);
	}

	final int MODE_STEPS = 0;
	final int MODE_NOTES = 1;

	/** This dialog can behave as 2 different modes: Step modes ans Note modes */
	int currentMode = MODE_STEPS;

	final int MaxNumSteps = 256;

	/************************************************
	 *  JNI INTEROP
	 ***********************************************/

	/** Native state change functions */
	private native void ApplySettings(long dialog, boolean restartFromStart);
	private native void DestroySettings(long dialog);


	/** Get/Set functions */
	private native void SetName(long dialog, String name);
	private native String GetName(long dialog);

	private native void SetColor(long dialog, int color);
	private native int GetColor(long dialog);


	private native void SetStepBeatUnit(long dialog, int unit);
	private native void SetStepBeatMode(long dialog, int mode);
	private native int GetStepBeatUnit(long dialog);
	private native int GetStepBeatMode(long dialog);



	private native void SetNumSteps(long dialog, int numSteps);
	private native int GetNumSteps(long dialog);


	private native void SetNumNotes(long dialog, int numnotes);
	private native int GetNumNotes(long dialog);

	/** Sets the start note. therotically, this function tries to find a keyboard pitch starting just above the given MIDI note. The final start note may be different that this */
	private native void SetStartNote(long dialog, int startnote);
	private native int GetStartNote(long dialog);


	/** Gets the next note pitch in the tonality */
	private native int GetNextNote(long dialog, int exactnote);
	/** Gets the previous note pitch in the tonality */
	private native int GetPreviousNote(long dialog, int exactnote);


	private native String GetNoteName(long dialog, int noteNumber);
	private native String GetKeyNoteName(long dialog, int key);


	/** Scale tonality */
	private native void SetScaleKey(long dialog, int key);
	private native int GetScaleKey(long dialog);
	private native void SetScaleMode(long dialog, int mode);
	private native int GetScaleMode(long dialog);
	private native String GetScaleModeName(long dialog, int mode);
	private native int GetNumScaleModes(long dialog);

	/** Note name sets */
	/** Gets the total number of note name sets available in the UI */
	private native int GetNumberOfNameSets();
	/** Gets the name of a name set */
	private native String GetNoteNamesetName(int index);
	/** Sets the name set to use in the UI */
	private native int SetNoteNameSet(long dialog, int index);
	/** Gets the name set to use in the UI */
	private native int GetNoteNameSet(long dialog);


}
