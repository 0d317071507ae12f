package com.taltabex.stubs;

import android.os.Handler;
import android.os.Looper;

import com.taltabex.common.PerformActionOnThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the engine's task queues (NativeUtility.PerformActionUIThread,
 * SerializeActionUIThread, DoEnqueStartupTask, EnqueAsyncStartupTask and ClearStartupTasks, native
 * methods of the C++ engine, which is not part of this project). PerformActionUIThread runs the
 * action at once and posts the completion to the main looper. Serialized actions are posted to the
 * main looper in their order. Startup tasks wait until the engine would be ready, that is until the
 * main looper is next idle after the activity step that queued them; then they run on the UI
 * thread, the highest order priority first and equal priorities in their order, each completion
 * right after its action. A cleared queue drops the tasks that have not run.
 */
@Implements(className = "com.taltabex.common.NativeUtility")
public class ShadowNativeUtility {
	private static final class StartupTask {
		final PerformActionOnThread.Action action;
		final PerformActionOnThread.Result completion;
		final int orderPriority;

		StartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, int orderPriority) {
			this.action = action;
			this.completion = completion;
			this.orderPriority = orderPriority;
		}
	}

	private static final List<StartupTask> startupTasks = new ArrayList<>();
	/** The app the queue belongs to: tasks queued under an earlier test's app never run. */
	private static Object owner;

	@Implementation
	public static void PerformActionUIThread(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName) {
		boolean result = action.Run();
		if (completion != null)
			new Handler(Looper.getMainLooper()).post(() -> completion.Continue(result));
	}

	@Implementation
	public static void SerializeActionUIThread(PerformActionOnThread.SerializeAction action) {
		new Handler(Looper.getMainLooper()).post(action::Run);
	}

	@Implementation
	protected static void DoEnqueStartupTask(PerformActionOnThread.Action action, int orderPriority) {
		EnqueAsyncStartupTask(action, null, null, orderPriority);
	}

	@Implementation
	public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName, int orderPriority) {
		if (owner != RuntimeEnvironment.getApplication()) {
			startupTasks.clear();
			owner = RuntimeEnvironment.getApplication();
		}
		startupTasks.add(new StartupTask(action, completion, orderPriority));
		new Handler(Looper.getMainLooper()).post(ShadowNativeUtility::RunStartupTasks);
	}

	@Implementation
	public static void ClearStartupTasks() {
		startupTasks.clear();
	}

	private static void RunStartupTasks() {
		List<StartupTask> tasks = new ArrayList<>(startupTasks);
		startupTasks.clear();
		tasks.sort(Comparator.comparingInt(task -> -task.orderPriority));
		for (StartupTask task : tasks) {
			boolean result = task.action.Run();
			if (task.completion != null)
				task.completion.Continue(result);
		}
	}
}
