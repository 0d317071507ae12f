package com.taltabex.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/** Implements {@link Tristate} states as visuals
 */
public class TristateImageButton extends AppCompatImageButton implements Tristate
{
	private State      state = State.Normal;
	/**
	 * Indexed by State ordinal, with one drawable per state.
	 */
	private Drawable[] stateDrawables =
	        new Drawable[State.values().length];

	public TristateImageButton(Context context)
	{
		super(context, null);
		Init();
	}

	public TristateImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public TristateImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	/**
	 * Every state starts with the drawable set at construction, so changing state shows the same
	 * image until SetDrawable is called for that state.
	 */
	private void Init()
	{
		// Default state drawables to current
		for (State state : State.values())
			stateDrawables[state.ordinal()] = getDrawable();
	}

	private void Refresh()
	{
		setImageDrawable(stateDrawables[state.ordinal()]);
	}

	/** Set this button as checked. Here, checked corresponds to {@link
	 * Tristate.State#Checked}
	 * @param checked checked state
	 */
	@Override
	public void SetChecked(boolean checked)
	{
		SetState(checked ? State.Checked : State.Normal);
		// SetState redraws only when the state changes, so this call reapplies the drawable even
		// if the state stays the same.
		Refresh();
	}

	@Override
	public State GetState()
	{
		return state;
	}

	/**
	 * Set the {@link Tristate.State} to display
	 */
	@Override
	public void SetState(State state)
	{
		boolean refresh = this.state != state;
		this.state = state;
		if (refresh) Refresh();
	}

	@Override
	public boolean IsChecked()
	{
		return state == State.Checked;
	}

	@Override
	public boolean IsWaiting()
	{
		return state == State.Waiting;
	}

	/** Set the {@link Drawable} to be used for a specific state.
	 *  If the current button state is the same, it is refreshed using the
	 *  new drawable
	 * @param state     state to change drawable of
	 * @param drawable  new drawable for state
	 */
	public void SetDrawable(State state, Drawable drawable)
	{
		// Only the current state's drawable is shown at once. Drawables for other states take
		// effect when the button switches to them.
		stateDrawables[state.ordinal()] = drawable;
		if (state == this.state)
			Refresh();
	}

	/** Set the drawable to be used for a specific state
	 * @param state          state to change drawable of
	 * @param drawableResId  drawable resource id for state
	 */
	public void SetDrawableResource(State state, int drawableResId)
	{
		SetDrawable(state, getResources().getDrawable(drawableResId));
	}
}
