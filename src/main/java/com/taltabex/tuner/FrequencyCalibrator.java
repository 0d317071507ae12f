/*
 * Builds a panel of five digit wheels for dialing a reference frequency in hertz with one decimal
 * place, and a spinner of 128 note names for choosing the calibration note. SetupPickers must run
 * first, because it finds the panel, creates the wheels and wires the buttons, and every other
 * method uses the panel it stores in inflated. Turning a wheel rebuilds the frequency into
 * lastFreq and reports it to listener, and the spinner keeps lastNote; the calibrate button hands
 * both to listener.doCalibrate. UpdateFrequencyPickers works the other way, splitting a frequency
 * into wheel digits.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.nString;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FrequencyCalibrator
{
    /**
     * Callbacks for the host; every call site checks listener for null, so leaving it unset only
     * silences events.
     */
    public interface Listener {
        void onCalibrationChanged(double newFreq);

        void doCalibrate(double lastFrequency, int root_note);

        void onClosing();
    }

    public Listener listener;

    /**
     * Index p holds the digit worth 10^(p-1): index 0 is tenths, 1 units, 2 tens, 3 hundreds and 4
     * thousands.
     */
    private NumberPicker[] freqPickers;
    /**
     * Five wheels give a range of 0.0 to 9999.9 Hz.
     */
    static final int NumPickers = 5;

    public static native String GetNoteName(int note, boolean bShowOctaveNumber);

    // this whole function is a hack in order to be able to set text color in picker
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        // Colors the wheel at the first EditText child, through the private selector-wheel Paint
        // reached by reflection and through the EditText itself, then returns true. A reflection
        // failure is logged and the loop goes on to later children; false means no child was
        // colored.
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText)
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                   numberPicker.invalidate();
                    return true;
                }
            catch(NoSuchFieldException e){
                Log.w("setNumberPickerTextCol", e);
            }
            catch(IllegalAccessException e){
                Log.w("setNumberPickerTextCol", e);
            }
            catch(IllegalArgumentException e){
                Log.w("setNumberPickerTextCol", e);
            }
        }
        return false;
    }

    private static native int GetCalibrationNote();

    /**
     * With a null view nothing is built, so inflated and freqPickers stay unset for the other
     * methods.
     */
    public void SetupPickers(View view, final Activity activity)
    {
        if (view == null)
            return;
        inflated = (LinearLayout)view.findViewById(R.id.spinners_panel_sub_layout);
        LinearLayout pickersLayout = (LinearLayout)view.findViewById(R.id.pickersLayout);

        if (!DiapasonApp.IsTunerStatic()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            inflated.setLayoutParams(layoutParams);
        }
        freqPickers = new NumberPicker[NumPickers];

        LinearLayout.LayoutParams pickerlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerlp.setMargins(0, 0, 0, 0);
        // Zero width with equal weights makes the LinearLayout share the row evenly among the
        // wheels.
        pickerlp.width = 0; // hack for uniform size
        pickerlp.weight = 17;

        // Wheels are created from the highest index down and appended, so the row reads thousands
        // on the left through tenths on the right, followed by the Hz label.
        for (int p=NumPickers-1; p>=0; p--) {
            freqPickers[p] = new NumberPicker(activity);
            freqPickers[p].setEnabled(true);
            // The id equals the digit index p and appears only in the change log line.
            freqPickers[p].setId(p);
            freqPickers[p].setMinValue(0);
            freqPickers[p].setMaxValue(9);
            freqPickers[p].setValue(0);

            freqPickers[p].setScaleX(0.8f);
            freqPickers[p].setScaleY(0.8f);


            // The tenths wheel shows ".0" to ".9" labels while its value stays 0 to 9.
            if (p == 0)
            {

                String values[] = {".0",".1",".2",".3",".4",".5",".6",".7",".8",".9"};
                freqPickers[p].setDisplayedValues( values );
            }

            freqPickers[p].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int old_val, int new_val) {
                    Log.d("Diapason", "Scroll: " + picker.getId() + " Value: " + picker.getValue() + " OLD: " + old_val + " NEW: " + new_val);
                    // The frequency is rebuilt from all five wheels, not only the changed one:
                    // wheels 4..0 at 0,4,4,0,5 give 0+400+40+0+0.5 = 440.5.
                    double newFreq = 0.0;
                    for (int p = 0; p < NumPickers; p++) {
                        newFreq += freqPickers[p].getValue() * Math.pow(10.0, p - 1);
                    }
                    Log.d("Diapason", "New Freq from pickers: " + newFreq);
                    lastFreq = newFreq;
                    if (listener != null)
                        listener.onCalibrationChanged(newFreq);
                }
            });

            // Tenths wheel is drawn gray, the integer wheels white.
            setNumberPickerTextColor(freqPickers[p],
                    p == 0 ? 0xFF888888 : 0xFFFFFFFF);

            pickersLayout.addView(freqPickers[p], pickerlp);
        }

        TextView t = new TextView(activity);
        t.setText("Hz");
        t.setTextSize(18);
        pickersLayout.addView(t);

        // Done hides the panel first, then tells the listener it is closing.
        Button close = (Button)inflated.findViewById(R.id.buttonDone);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflated.setVisibility(View.GONE);
                if (FrequencyCalibrator.this.listener != null)
                    FrequencyCalibrator.this.listener.onClosing();
            }});


        // Sends the last dialed frequency and the chosen note.
        Button calibrate = (Button)inflated.findViewById(R.id.buttonCalibrate);
        calibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FrequencyCalibrator.this.listener != null)
                    FrequencyCalibrator.this.listener.doCalibrate(FrequencyCalibrator.this.lastFreq, FrequencyCalibrator.this.lastNote);

            }});

        TextView rootnote = (TextView)inflated.findViewById(R.id.rootnotetext);
        rootnote.setText(nString.get(50562));

        Spinner spinner = (Spinner)inflated.findViewById(R.id.rootnotespinner);
        List<String> list = new ArrayList<String>();

        // Spinner position equals the note number passed to GetNoteName, so a selected position
        // can be stored directly as lastNote.
        for (int i=0; i<128; i++) {
            list.add(GetNoteName(i, true));
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The initial selection and lastNote both come from the native calibration note, which
        // must lie in 0..127 to be a valid position.
        spinner.setSelection(lastNote = GetCalibrationNote());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lastNote = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Rounds to whole tenths, clamped to what the wheels show, and gives each wheel its digit: 440.16
     * becomes 4401 tenths, so the wheels read 0,4,4,0,1. The shown value is also kept in lastFreq,
     * since setValue does not call the wheel listener.
     */
    public void UpdateFrequencyPickers(double newFreq) {

        long tenths = Math.round(Math.min(newFreq, 9999.9) * 10);
        lastFreq = tenths / 10.0;

        for (int p= NumPickers-1; p>=0; p--) {
            freqPickers[p].setValue((int)(tenths / (long)Math.pow(10.0, p) % 10));
        }
    }

    /**
     * Frequency the wheels show, set when they are turned or updated; read only by the calibrate
     * button.
     */
    double lastFreq;
    int lastNote;
    /**
     * Panel found in SetupPickers; its visibility is the open or closed state that the methods
     * below test.
     */
    LinearLayout inflated;

    public void hide() {
        inflated.setVisibility(View.GONE);

    }
    /**
     * Opening brings the panel to the front and refreshes the wheels and the note from current
     * values; closing only hides it.
     */
    public void togglePicker(double currentFreq) {
        if (inflated.getVisibility() == View.VISIBLE) {
            inflated.setVisibility(View.GONE);
        }
        else {
            inflated.setVisibility(View.VISIBLE);
            inflated.bringToFront();
            UpdateFrequencyPickers(currentFreq);
            updateNoteSpinner();
        }
    }

    /**
     * Re-reads the native calibration note, overwriting any spinner choice held in lastNote that
     * was not yet sent.
     */
    public void updateNoteSpinner() {
        final Spinner spinner = (Spinner) inflated.findViewById(R.id.rootnotespinner);
        spinner.setSelection(lastNote = GetCalibrationNote());

    }

    /**
     * Refreshes only while the panel is shown, so a hidden panel keeps its old values until
     * togglePicker opens it.
     */
    public void updatePickers(double currentFreq) {
        if (inflated.getVisibility() == View.VISIBLE) {
            UpdateFrequencyPickers(currentFreq);
            updateNoteSpinner();
        }
    }
}
