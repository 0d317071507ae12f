package com.taltabex.studio;

/**
 * Told when the user picks a tool in the ToolModeSelector.
 */
public interface ToolChangedDelegate {
	// The order gives the value sent to the engine (see ToolModeSelector.GetCurrentMode).
	enum Mode {
		ENVELOPE, MOVE, SELECT, PAN, FLEXTIME
	}

	void OnToolChanged(Mode mode);
}
