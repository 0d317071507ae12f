/*
 * Runs callbacks once a window's decor view exists. If the decor view is already there, the
 * callback runs at once. Otherwise the callback is queued, and the first queued callback swaps the
 * window's callback for a forwarding wrapper. On the next content change, the wrapper runs the
 * whole queue, forwards the event and puts the original callback back. The queue and the saved
 * callback are static, so all windows share a single pending state.
 */
package com.taltabex.common;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

public class WindowDelegateCallback
{
	public interface CallbackInterface { void action(); }
	// While the decor view does not exist yet, the window callback is replaced so that
	// the queued callbacks run on the next content change, then the original is restored
	static Window.Callback callbackReplaced;
	/**
	 * Holds callbacks in the order they were added. A non-empty queue tells onDecorViewReady that
	 * a wrapper is already installed.
	 */
	static ArrayList<CallbackInterface> onContentChangedCallbacks = new ArrayList<>();
	
	public static void doOnContentChanged()
	{
		ArrayList<CallbackInterface> callbacks = new ArrayList<>();
		
		// Callbacks run in the order they were queued.
		for (CallbackInterface cb : onContentChangedCallbacks)
			cb.action();
		
		// Clearing only after the loop leaves the queue empty. The next call made without a decor
		// view then installs a fresh wrapper instead of returning early.
		onContentChangedCallbacks.clear();
	}
	
	public static void onDecorViewReady(Window window, CallbackInterface cb)
	{
		// peekDecorView returns null rather than creating the decor view, as getDecorView would.
		// The check therefore does not force the view into existence.
		if (window.peekDecorView() == null)
		{
			onContentChangedCallbacks.add(cb);
			// The wrapper is already installed while earlier callbacks wait.
			if (onContentChangedCallbacks.size() > 1)
				return;
			// Saved before the swap so that every wrapper method, and the final restore, reach the
			// original callback.
			callbackReplaced = window.getCallback();
			
			window.setCallback(
				new Window.Callback()
				{
					// Every method apart from onContentChanged forwards unchanged to the saved
					// callback, so the window behaves as before while the wrapper is in place.
					public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) { return callbackReplaced.dispatchGenericMotionEvent(motionEvent); }
					public boolean dispatchKeyEvent(KeyEvent keyEvent) { return callbackReplaced.dispatchKeyEvent(keyEvent); }
					public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) { return callbackReplaced.dispatchKeyShortcutEvent(keyEvent); }
					public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) { return callbackReplaced.dispatchPopulateAccessibilityEvent(accessibilityEvent); }
					public boolean dispatchTouchEvent(MotionEvent motionEvent) { return callbackReplaced.dispatchTouchEvent(motionEvent); }
					public boolean dispatchTrackballEvent(MotionEvent motionEvent) { return callbackReplaced.dispatchTrackballEvent(motionEvent); }
					public void onActionModeFinished(ActionMode actionMode) { callbackReplaced.onActionModeFinished(actionMode); }
					public void onActionModeStarted(ActionMode actionMode) { callbackReplaced.onActionModeStarted(actionMode); }
					public void onAttachedToWindow() { callbackReplaced.onAttachedToWindow(); }
					public void onDetachedFromWindow() { callbackReplaced.onDetachedFromWindow(); }
					public boolean onCreatePanelMenu(int i, Menu menu) { return callbackReplaced.onCreatePanelMenu(i, menu); }
					public View onCreatePanelView(int i) { return callbackReplaced.onCreatePanelView(i); }
					public boolean onMenuItemSelected(int i, MenuItem menuItem) { return callbackReplaced.onMenuItemSelected(i, menuItem); }
					public boolean onMenuOpened(int i, Menu menu) { return callbackReplaced.onMenuOpened(i, menu); }
					public void onPanelClosed(int i, Menu menu) { callbackReplaced.onPanelClosed(i, menu); }
					public boolean onPreparePanel(int i, View view, Menu menu) { return callbackReplaced.onPreparePanel(i, view, menu); }
					public boolean onSearchRequested() { return callbackReplaced.onSearchRequested(); }
					public boolean onSearchRequested(SearchEvent searchEvent) { return callbackReplaced.onSearchRequested(searchEvent); }
					public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) { callbackReplaced.onWindowAttributesChanged(layoutParams); }
					public void onWindowFocusChanged(boolean b) { callbackReplaced.onWindowFocusChanged(b); }
					public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return callbackReplaced.onWindowStartingActionMode(callback); }
					public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) { return callbackReplaced.onWindowStartingActionMode(callback, i); }

					@Override
					public void onContentChanged()
					{
						// Queued callbacks run before the original's onContentChanged. Restoring
						// the original afterwards makes the wrapper fire only once.
						doOnContentChanged();
						callbackReplaced.onContentChanged();
						window.setCallback(WindowDelegateCallback.callbackReplaced);
					}
				}
			);
		}
		else
			cb.action();
	}
}
