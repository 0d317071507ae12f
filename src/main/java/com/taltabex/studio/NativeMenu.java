/*
 * Backs a popup menu with a native menu context. The base popup's queries for item count, names,
 * check state and intervals, and its selection calls, are each forwarded to a native method along
 * with that context. Show creates the context for a given menu type. Toggle opens the menu when no
 * dialog is showing and dismisses it otherwise.
 */
package com.taltabex.studio;

import android.view.View;

/**
 * A popup whose items come from a native context, which Show creates and every dismissal frees.
 */
public class NativeMenu extends nTrackPopupMenu
{
    /**
     * Zero while no menu is shown; it is valid only between Show and onDismiss.
     */
    private long nativeContext;

    public NativeMenu(View v)
    {
        super(v);
        nativeContext = 0;
    }

    public static NativeMenu CreateAndShow (View v, int menu_type)
    {
        NativeMenu m = new NativeMenu(v);
        m.Show(menu_type);
        return m;
    }

    @Override
    public void onDismiss()
    {
        // Every dismissal ends here: the native menu gets its -1 selection first, then its
        // context is freed and zeroed so no later call uses the old pointer.
        super.onDismiss();
        NativeDestroyMenu(nativeContext);
        nativeContext = 0;
    }

    @Override
    public int GetIntervalsNumber()
    {
        return GetIntervalsNumber(nativeContext);
    }

    @Override
    public String GetItemName(int pos)
    {
        return GetItemName(nativeContext, pos);
    }

    @Override
    public int GetNumItems()
    {
        return GetItemsNumber(nativeContext);
    }

    @Override
    public boolean IsItemChecked(int pos)
    {
        return IsItemChecked(nativeContext, pos);
    }

    @Override
    public boolean IsItemDisabled(int pos)
    {
        // These menus have no disabled, grayed, separator or submenu items, so each of these
        // queries reports false.
        return false;
    }

    @Override
    public boolean IsItemGrayed(int pos)
    {
        return false;
    }

    @Override
    public boolean IsItemGrayedClickable(int pos)
    {
        return false;
    }

    @Override
    public boolean IsItemSeparator(int pos)
    {
        return false;
    }

    @Override
    public boolean IsItemSubmenu(int pos)
    {
        return false;
    }

    @Override
    public void SelectItem(int index)
    {
        SelectItem(nativeContext, index);
    }

    public void Show(int menu_type)
    {
        // Assigned before super.Show so any item query the base popup makes while showing uses the
        // new context.
        nativeContext = NativeCreateMenu (menu_type);
        // Only menu type 0 turns on the base popup's setMenuResultOnButton flag; every other type
        // clears it.
        setMenuResultOnButton = menu_type == 0;
        super.Show(false);
    }

    public void Toggle(int menu_type)
    {
        // A null or hidden dialog counts as closed, so this call opens a fresh menu with a new
        // native context.
        if (dialog == null || !dialog.isShowing())
        {
            Show(menu_type);
        }
        else
        {
            Dismiss();
        }
    }

    // Static methods
    public static native String GetCurrentIntervalName();

    // Instance methods
    private native void NativeDestroyMenu(long nativeContext);
    private native long NativeCreateMenu(int id);
    private native void SelectItem(long ctx, int index);
    private native String GetItemName(long ctx, int pos);
    private native boolean IsItemChecked(long ctx, int pos);
    private native int GetItemsNumber(long ctx);
    private native int GetIntervalsNumber(long ctx);
}
