/*
 * Sends debug and info messages to a native logger, and also to an optional CrashLogger set once
 * through setCrashLogger and shared by every static call. ASSERT turns a false condition into an
 * AssertionError, which goes to the crash logger if one is set and is thrown otherwise. Assert
 * does nothing.
 */
package com.taltabex.common;

public class nTrackLog
{
	final boolean toNative;

	CrashLogger logger;

	public nTrackLog()
	{
		toNative = true;
	}

	public static void Assert(boolean condition, String message)
	{
	}

	public static void ASSERT(boolean condition, String message)
	{
		if (!condition)
		{
		    AssertionError e = new AssertionError(message);

			if (crashLogger != null)
            {
                crashLogger.recordException(e);
            }
			else
            {
                throw e;
            }
		}
	}

    public interface CrashLogger
    {
        void log(boolean info, String tag, String message);
        void recordException(Throwable t);
    }

    static public void d(String tag, String message)
    {
        // A native method whose library is not loaded throws UnsatisfiedLinkError, so the native
        // call is skipped after a load failure; level 0 here and 1 in i mark debug and info.
        if (!NativeLibraries.libraryLoadingError)
            LogNative(0, tag, message);
        if (crashLogger != null)
        {
            // The first argument tells the crash logger whether the message is info (true) or
            // debug (false).
            crashLogger.log(false, tag, message);
        }
    }

    static public void i(String tag, String message)
    {
        if (!NativeLibraries.libraryLoadingError)
            LogNative(1, tag, message);
        if (crashLogger != null)
        {
            crashLogger.log(true, tag, message);
        }
    }

    static public void setCrashLogger(CrashLogger crashLogger)
    {
        nTrackLog.crashLogger = crashLogger;
    }

    static CrashLogger crashLogger;

    static public native void LogNative(int level, String tag, String message);
}
