/*
 * Keeps an ordered list of FragmentViewListener objects with no duplicates, and passes a
 * fragment's view-created and view-destroyed events to each one in the order they were added.
 */
package com.taltabex.studio;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The listeners of one nTrackFragment.
 */
public class FragmentViewListenerHandler {
	private final ArrayList<FragmentViewListener> listeners = new ArrayList<>();

	public boolean AddListener(FragmentViewListener lis) {
		if (listeners.contains(lis))
			return false;
		return listeners.add(lis);
	}

	public boolean RemoveListener(FragmentViewListener lis) {
		return listeners.remove(lis);
	}

	public void ClearListeners() {
		listeners.clear();
	}

	public void CallOnFragmentViewCreated(Fragment f, View v, ViewGroup container) {
		// Walks a copy of the list, so a listener that adds or removes listeners during its call
		// does not cause a ConcurrentModificationException.
		for (FragmentViewListener lis : new ArrayList<>(listeners))
			lis.OnFragmentViewCreated(f, v, container);
	}

	public void CallOnFragmentViewDestroyed(Fragment f) {
		for (FragmentViewListener lis : new ArrayList<>(listeners))
			lis.OnFragmentViewDestroyed(f);
	}
}
