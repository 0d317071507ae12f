/*
 * Links one Spinner, found by id under a parent view, to an int entry named name in a
 * SharedPreferences store. LoadValue selects the stored index and SaveValue writes the current one
 * back. The setters return this so calls can be chained, and previousValue is only stored for
 * callers to read.
 */
package com.taltabex.common;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerData {

	public final String name;
	public final int defaultValue;
	private int previousValue;
	public final int id;
	private SharedPreferences prefs;

	private View parent;
	public SpinnerData(final int settings, final String identifier, final View layout, int index, SharedPreferences sharedPrefs)
	{
		id = settings;
		name = identifier;
		defaultValue = index;
		previousValue = -1;
		prefs = sharedPrefs;
		parent=layout;
	}
	/**
	 * Calls the current item-selected listener directly with the present position, a null view and
	 * id 0, so the listener must accept a null view.
	 */
	public SpinnerData FireListener() {
		Spinner sp = ((Spinner)parent.findViewById(id));
		if( sp.getOnItemSelectedListener() != null ) {
			sp.getOnItemSelectedListener().onItemSelected(sp, null, sp.getSelectedItemPosition(), 0);
		}
		return this;
	}

	public int GetPreferencesValue() {
			return prefs.getInt(name, defaultValue);
	}

	public int GetPreviousValue() {
		return previousValue;
	}

	public int GetSelection() {
		return ((Spinner)parent.findViewById(id)).getSelectedItemPosition();
	}

	public Spinner GetSpinner() {
		return (Spinner)parent.findViewById(id);
	}

	public int GetSpinnerId() {
		return id;
	}

	/**
	 * Clamps the stored index to the adapter's range: with five items, 7 selects 4 and -3 selects
	 * 0. With no parent, no adapter or an empty adapter, nothing changes.
	 */
	public SpinnerData LoadValue()
	{
		if (parent != null)
		{
			Spinner spin = ((Spinner) parent.findViewById(id));

			if ((spin.getAdapter() != null)&&(spin.getAdapter().getCount() != 0))
			{
				int Spinnerchoice;

				int count = spin.getAdapter().getCount() - 1;

				Spinnerchoice = GetPreferencesValue();

				if (Spinnerchoice >= count)
					Spinnerchoice = count;

				if (Spinnerchoice < 0)
					Spinnerchoice = 0;

				spin.setSelection(Spinnerchoice);
			}
		}

		return this;
	}

	public void SaveValue()
	{
		SharedPreferences.Editor spinEditor = prefs.edit();
		int index = ((Spinner) parent.findViewById(id)).getSelectedItemPosition();
		spinEditor.putInt(name, index);
		spinEditor.apply();
	}


	/**
	 * The button_temperament spinner never gets a listener here. For any other spinner, attaching
	 * a listener also resets previousValue to -1.
	 */
	public SpinnerData SetListener(AdapterView.OnItemSelectedListener listener)
	{
		if (parent != null)
		{
			if (id != com.taltabex.studio.R.id.button_temperament)
			{
				((Spinner) parent.findViewById(id)).setOnItemSelectedListener(listener);
				previousValue = -1;
			}
		}

		return this;
	}

	public SpinnerData SetParent(View layout)
	{

		parent = layout;

		return this;
	}

	public void SetPreviousValue(int value){
		previousValue = value;
	}
}
