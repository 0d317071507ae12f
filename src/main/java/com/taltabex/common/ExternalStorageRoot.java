package com.taltabex.common;

/**
 * A storage folder the user can pick as home: its path and the name shown for it.
 */
public class ExternalStorageRoot {
    public String name;
    public String readableName;
    public boolean isRemovable;
}
