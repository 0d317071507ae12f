/*
 * Builds a dialog with three integer fields filled in with a tempo change's tempo, beats per
 * measure and beat value. OK parses them and calls the native ApplyTempoChange, while Cancel sends
 * nothing.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltabex.common.QuickAlert;

/**
 * Edits the tempo and time signature of a tempo change. The values go back to the engine, with
 * the position and the three other parameters as they came.
 */
public class TempoChangeProperties {
	private static native void ApplyTempoChange(long position, int numerator, int denominator, int tempo, int param1, int param2, int param3);

	/**
	 * Appends a label and then a numeric-keyboard EditText to the vertical layout, and returns the
	 * field so that OK can read its text later.
	 */
	private static EditText AddField(LinearLayout layout, String label, int value) {
		TextView text = new TextView(layout.getContext());
		text.setText(label);
		layout.addView(text);
		EditText edit = new EditText(layout.getContext());
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setText(Integer.toString(value));
		layout.addView(edit);
		return edit;
	}

	public static void ShowTempoChangeProperties(Activity activity, final long position, int numerator, int denominator, int tempo, final int param1, final int param2, final int param3) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText tempoEdit = AddField(layout, "Tempo (BPM)", tempo);
		final EditText numeratorEdit = AddField(layout, "Beats per measure", numerator);
		final EditText denominatorEdit = AddField(layout, "Beat value", denominator);
		new AlertDialog.Builder(activity)
				.setTitle("Tempo change")
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// All three fields are parsed before the call, so one empty or non-integer
					// field, e.g. "120.5", cancels the whole update and only shows a toast.
					try {
						// The arguments go numerator, denominator, tempo, which is not the order
						// of the fields on screen; position and param1-param3 pass through
						// unchanged.
						ApplyTempoChange(position, Integer.parseInt(numeratorEdit.getText().toString()),
								Integer.parseInt(denominatorEdit.getText().toString()),
								Integer.parseInt(tempoEdit.getText().toString()), param1, param2, param3);
					} catch (NumberFormatException e) {
						QuickAlert.Toast("Please enter whole numbers");
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
