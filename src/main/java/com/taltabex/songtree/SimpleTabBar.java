/*
 * A horizontal bar of equal-width buttons that work as single-choice tabs keyed by generic ids.
 * The first choice added starts selected. A click on a different id moves the selection and then
 * notifies the listener. Selection is shown only by background colour, via SetEnabled.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taltabex.studio.R;

import java.util.HashMap;
import java.util.Map;

public class SimpleTabBar<IdType> extends LinearLayout implements View.OnClickListener {

	public interface Listener<IdType> {
		void OnTabSelected(IdType id);
	}

	private Map<IdType, Button> choices = new HashMap<IdType, Button>();
	private IdType lastSelection;
	private Listener<IdType> listener = null;

	public SimpleTabBar(Context context) {
		super(context);
		Init();
	}

	public SimpleTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public SimpleTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	private void Init() {
		setOrientation(HORIZONTAL);
	}

	public void AddChoice(IdType id, String text) {
		Button c = new Button(getContext());

		// Zero width with weight 1 gives every button an equal share of the bar.
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);

		params.weight = 1;
		c.setLayoutParams(params);

		c.setPadding(0, 0, 0, 0);
		c.setGravity(Gravity.CENTER);

		c.setText(text);
		c.setTag(id);
		c.setOnClickListener(this);

		addView(c);

		choices.put(id, c);

		if (choices.size() == 1) {
			SetEnabled(id, true);
			lastSelection = id;
		} else {
			SetEnabled(id, false);
		}
	}

	/**
	 * "Enabled" here means drawn with the selected colour; an id never added has no button, and
	 * its lookup is null.
	 */
	public void SetEnabled(IdType id, boolean enabled) {
		if (!enabled) {
			choices.get(id).setBackgroundColor(getResources().getColor(R.color.songtree_background));
		} else {
			choices.get(id).setBackgroundColor(getResources().getColor(R.color.songtree_main));
		}
	}

	public void SetListener(Listener<IdType> listener) {
		this.listener = listener;
	}

	/**
	 * An unknown id returns false and changes nothing; the listener is not called from here.
	 */
	public boolean SetSelection(IdType id) {
		if (!choices.containsKey(id)) {
			return false;
		}

		for (IdType item : choices.keySet()) {
			SetEnabled(item, false);
		}

		SetEnabled(id, true);
		lastSelection = id;

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		IdType id = (IdType) v.getTag();
		// The reference test covers the same object and null, and equals covers distinct but equal
		// ids.
		if (id != lastSelection && (id == null || !id.equals(lastSelection))) {
			SetSelection(id);

			if (listener != null) {
				listener.OnTabSelected(id);
			}
		}
	}

}
