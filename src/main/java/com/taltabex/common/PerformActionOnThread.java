/*
 * Static front for NativeUtility's UI-thread helpers: Perform passes an Action, a Result
 * continuation and a caller name through, while Serialize and WaitUIAsyncTask forward directly.
 */
package com.taltabex.common;

import java.util.ArrayDeque;

public class PerformActionOnThread {
    
    public interface Action 
    {
        boolean Run();    
    }
    public interface SerializeAction 
    {
        void Run();    
    }
    public interface Result 
    {
        void Continue(boolean result);    
    }

    static ArrayDeque<Action> pendingActions = new ArrayDeque<Action>();
    
    static void ignoreResult(boolean result)
    {
        
    }
    
    /**
     * Overloads without a Result supply one that hands the boolean to the no-op ignoreResult, and
     * those without a caller name pass nString.get(58089).
     */
    public static void Perform(final Action action)
    {
        Result w = new Result() {
            @Override
            public void Continue(boolean result) {
                ignoreResult(result);
            }    
        };
                
        Perform(action, w, nString.get(58089));
    }
    
    public static void Perform(final Action action, final Result result)
    {
        Perform(action, result, nString.get(58089));
    }
    
    public static void Perform(final Action action, final Result result, final String callerName)
    {
        NativeUtility.PerformActionUIThread(action, result, callerName); 
    }
    
    public static void Serialize(final SerializeAction action)
    {
        NativeUtility.SerializeActionUIThread(action);
    }    
    
    public static void WaitUIAsyncTask()
    {
        NativeUtility.WaitUIAsyncTask();
    }    
}
