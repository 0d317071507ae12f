// Stand-in for com.taltabex.audioroute.AudiorouteActivityController (the maker's audio-routing SDK,
// not served here). It keeps the module's label, image and listener, but no host app is present to
// route audio, so the route never connects and the listener is never called.
package com.taltabex.audioroute;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public class AudiorouteActivityController {
	public interface Listener {
		AudioModule createAudioModule();

		void onRouteConnected();

		void onRouteDisconnected();
	}

	private static AudiorouteActivityController instance;

	private String moduleLabel;
	private Bitmap moduleImage;
	private Listener listener;

	public static synchronized AudiorouteActivityController getInstance() {
		if (instance == null)
			instance = new AudiorouteActivityController();
		return instance;
	}

	public void setModuleLabel(String label) { moduleLabel = label; }

	public void setModuleImage(Bitmap image) { moduleImage = image; }

	public void setListener(Listener listener) { this.listener = listener; }

	public void onActivityCreated(Activity activity, boolean fromHost) { }

	public void onNewIntent(Intent intent) { }

	public void onResume() { }
}
