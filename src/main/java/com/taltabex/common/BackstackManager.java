package com.taltabex.common;

import java.util.ArrayList;

public abstract class BackstackManager {
    private ArrayList<BackstackData> backStack = new ArrayList<>();

    /**
     * Adds the data parameter to the backstack. Null data is ignored.
     */
    public void AddToBackStack(BackstackData data) {
        if (data == null)
            return;
        backStack.add(data);
    }

    /**
     * Reloads current backstack head, returns true if was able to reload backstack,
     * otherwise false indicates that the reload wasn't successful.
     */
    public boolean CheckReloadBackStackHead() {
        if (backStack.isEmpty()) {
            //Stack is empty
            return false;
        }

        return ReloadView(backStack.get(backStack.size() - 1));
    }

    /**
     * Method called when User wants to return to previous BackStack. It assumes that the backstack
     * has current page stored, so on the first back button press it will remove current page and display
     * the previous one.
     *
     * @return true if activity handled the backstack and the host shouldn't do anything extra.
     */
    public boolean OnBackPressed() {
        BackstackData data = GoBack();
        if (data == null)
            return false;

        return ReloadView(data);
    }

    public void ClearBackStack() {
        backStack.clear();
    }

    public BackstackData GoBack() {
        if (backStack.size() <= 1)
            return null;

        //We remove the current entry
        backStack.remove(backStack.size() - 1);
        return backStack.get(backStack.size() - 1);
    }

    public abstract boolean ReloadView(BackstackData data);
}
