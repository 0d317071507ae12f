/*
 * Opens the tool grid anchored on the mixer button, with a delegate that records the mode it
 * receives. The popup's content view holds the grid as its first child, and each of its five cells
 * has a label as its second child. The test finds the cell labelled "Move clips mode", clicks it,
 * and expects MOVE to reach the delegate and the popup to be closed.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tool grid: picking a tool tells the delegate which one and closes the grid. */
@RunWith(RobolectricTestRunner.class)
public class ToolModeSelectorTest {
	@Test
	public void pickingMoveClipsSelectsMoveAndCloses() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		ToolModeSelector s = new ToolModeSelector(a, a.findViewById(R.id.button_togglemixer));
		// A one-element array lets the lambda store the mode for the assertions.
		ToolChangedDelegate.Mode[] picked = new ToolChangedDelegate.Mode[1];
		s.SetToolChangedDelegate(mode -> picked[0] = mode);
		s.Show(true, 0, 0);
		PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		// The grid is the first child of the popup's content view.
		ViewGroup grid = (ViewGroup) ((ViewGroup) p.getContentView()).getChildAt(0);
		assertEquals(5, grid.getChildCount());
		View move = null;
		for (int i = 0; i < grid.getChildCount(); i++)
			if ("Move clips mode".equals(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString()))
				move = grid.getChildAt(i);
		move.performClick();
		assertEquals(ToolChangedDelegate.Mode.MOVE, picked[0]);
		// Picking a tool closes the popup at once, with no idle.
		assertFalse(p.isShowing());
	}
}
