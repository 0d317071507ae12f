package com.taltabex.common;

/**
 * A control with three states: normal, waiting (for a request to finish) and checked.
 */
public interface Tristate
{
	enum State { Normal, Waiting, Checked }

	State GetState();
	void SetState(State state);
	void SetChecked(boolean checked);
	boolean IsChecked();
	boolean IsWaiting();
}
