/*
 * Exposes static native entry points for startup work, song and trash folder paths, file deletion,
 * and running PerformActionOnThread callbacks through native task queues. The Java overloads only
 * fill in defaults before calling a native method: the shared task name from nString.get(58089)
 * and order priority 0. EnqueStartupTask adapts a plain Runnable into an Action that always
 * reports true.
 */
package com.taltabex.common;

public class NativeUtility {

    public static native void InitStartupStaticStuff();
    public static native void CheckShowSingleTrackUI();
    public static native void ClearStartupTasks();

    public static native String GetSongFolder();
    public static native String GetTrashFolderPath();

    public static native void SerializeActionUIThread(PerformActionOnThread.SerializeAction action);

    public static native void PerformActionUIThread(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName);

    public static native void EnqueAsyncStartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName, int orderPriority);

    /**
     * Same default task name as PerformActionOnThread.Perform; priority is 0 unless given.
     */
    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion){ EnqueAsyncStartupTask(action, completion, nString.get(58089), 0); }
    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, int orderPriority){ EnqueAsyncStartupTask(action, completion, nString.get(58089), orderPriority); }
    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action, PerformActionOnThread.Result completion, String taskName){ EnqueAsyncStartupTask(action, completion, taskName, 0); }

    public static void EnqueStartupTask(Runnable runnable) {
        EnqueStartupTask(runnable, 0);
    }

    public static void EnqueStartupTask(Runnable runnable, int orderPriority)
    {
        // The lambda runs the Runnable and then returns true, so the action always reports that it
        // ran.
        DoEnqueStartupTask(() -> { runnable.run(); return true; }, orderPriority);
    }
    private static native void DoEnqueStartupTask(PerformActionOnThread.Action action, int orderPriority);

    public static native boolean DeleteFileToRecycleBin(String path);
    public static native boolean DeleteFolderWithContents(String path, boolean deleteFolder, boolean recursive);

    public static native void WaitUIAsyncTask();
}
