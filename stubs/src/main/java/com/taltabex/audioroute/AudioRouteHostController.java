// Stand-in for com.taltabex.audioroute.AudioRouteHostController (the maker's audio-routing SDK, not
// served here): hosts modules of other apps. With no module app present nothing is instantiated,
// no module-created callback comes, the engine reference is 0 and packages have no icon.
package com.taltabex.audioroute;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AudioRouteHostController {
	public interface OnModuleCreatedListener {
		void onModuleCreated(ModuleRuntimeInfo moduleRuntimeInfo);
	}

	public static class ModuleRuntimeInfo {
		public String packagename;
		public int moduleindex;
		public int instanceId;
		public long engineref;
	}

	public void instantiateAudiorouteModule(Context context, String packageName, OnModuleCreatedListener listener) { }

	public void resuscitateApp(Context context, OnModuleCreatedListener listener, ModuleRuntimeInfo moduleRuntimeInfo) { }

	public void releaseModuleInstance(ModuleRuntimeInfo moduleRuntimeInfo) { }

	public void showUserInterface(Context context, ModuleRuntimeInfo moduleRuntimeInfo) { }

	public long getNativeEngineReference() { return 0; }

	public Drawable getPackageIcon(String packageName) { return null; }
}
