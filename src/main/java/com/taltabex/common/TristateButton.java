/*
 * Button whose text color follows a three-valued Tristate state. A per-state color table, indexed
 * by the State ordinal, starts filled with the button's default text color. Every color change,
 * and every actual state change, rewrites the text color from the entry of the current state.
 * SetState repaints only when the state differs, while the color setters always repaint.
 */
package com.taltabex.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class TristateButton extends AppCompatButton implements Tristate
{
	private State state = State.Normal;
	/**
	 * One color per State, indexed by ordinal; sized from State.values() so it matches however
	 * many states the enum has.
	 */
	int [] stateColors = new int [State.values().length];

	public TristateButton(Context context)
	{
		super(context, null);
		Init();
	}

	public TristateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public TristateButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	private void Init()
	{
		// Every state starts with the text color the button had after construction, so changing
		// state alone shows no visible change until colors are set.
		for (State state : State.values())
			stateColors[state.ordinal()] = getTextColors().getDefaultColor();
	}

	private void Refresh()
	{
		setTextColor(stateColors[state.ordinal()]);
	}

	@Override
	public State GetState()
	{
		return state;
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

	@Override
	public void SetChecked(boolean isChecked)
	{
		SetState(isChecked ? State.Checked : State.Normal);
		Refresh();
	}

	public void SetColor(int color)
	{
		SetColors(color, color, color);
	}

	public void SetColorIds(int normalColorId, int waitingColorId, int checkedColorId)
	{
		SetColors(getResources().getColor(normalColorId),
		          getResources().getColor(waitingColorId),
		          getResources().getColor(checkedColorId));
		Refresh();
	}

	public void SetColors(int normalColor, int waitingColor, int checkedColor)
	{
		stateColors[State.Normal.ordinal()] = normalColor;
		stateColors[State.Waiting.ordinal()] = waitingColor;
		stateColors[State.Checked.ordinal()] = checkedColor;
		Refresh();
	}

	@Override
	public void SetState(State state)
	{
		// Compare before assigning so the old state is still known; setting the current state
		// again skips the repaint.
		boolean refresh = this.state != state;
		this.state = state;
		if (refresh)
			Refresh();
	}
}
