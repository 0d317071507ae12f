package com.taltabex.studio;

import android.app.Fragment;
import android.view.View;
import android.view.ViewParent;

/**
 * Told by an nTrackFragment when its view has been created and destroyed.
 */
public interface FragmentViewListener {
	void OnFragmentViewCreated(Fragment f, View fragmentView, ViewParent container);

	void OnFragmentViewDestroyed(Fragment f);
}
