package com.taltabex.stubs;

import android.os.Handler;
import android.os.Looper;

import com.taltabex.common.PerformActionOnThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's task queue (NativeUtility.PerformActionUIThread, a native method of the
 * C++ engine, which is not part of this project). The engine runs the action as its next task and
 * hands the action's result to the completion on the UI thread; the stand-in runs the action at
 * once and posts the completion to the main looper.
 */
@Implements(className = "com.taltabex.common.NativeUtility")
public class ShadowNativeUtility {
	@Implementation
	public static void PerformActionUIThread(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName) {
		boolean result = action.Run();
		if (completion != null)
			new Handler(Looper.getMainLooper()).post(() -> completion.Continue(result));
	}
}
