/*
 * Menu whose items and submenus live in native code and are addressed by long command ids.
 * Selecting an item passes its id to native code and then releases every submenu still listed.
 * Opening a submenu reads its entries from native code by id, releases the old submenus and swaps
 * the new lists in before refreshing the adapter.
 */
package com.taltabex.studio;

import android.view.View;

import java.util.ArrayList;

public class ListPopupMenuNative extends ListPopupMenuBase {

	public ListPopupMenuNative(View parent) 
	{
		super(parent);
	}
	
    private native int SelectItemNative(long commandId);
    
	private static native String GetSubmenuItemText(long submenuId, int position);    
	private static native int GetSubmenuItemFlag(long submenuId, int position);
	private static native long GetSubmenuItemCommandID(long submenuId, int position);
    private static native int GetSubmenuSize(long submenuId);
    private static native void DestroySubmenu(long submenuId);
    
    // calls DestroySubmenu for each submenu
    void DestroyAllSubmenus()
    {
	   	// Each id is set to 0 after release, so a later call skips it and never destroys the same
	   	// submenu twice.
	   	for (int i=0; i < commandIds.size(); i++)
			if (IsItemSubmenu(i))
			{
				if (0!=commandIds.get(i))
					DestroySubmenu(commandIds.get(i));
				commandIds.set(i, new Long(0));
			}    	
    }
	
    @Override
	public void SelectItem(int position) 
    {    	
    	// A negative position sends command id 0.
    	if (position<0)
    	{
    		SelectItemNative(0);
    	}
    	else
    		SelectItemNative(commandIds.get(position));
    	    		    	
		DestroyAllSubmenus();
	}

    @Override
	public void ShowSubmenu (int position) 
	{
		long submenuId = commandIds.get(position);
    	ArrayList<String> items = new ArrayList<String>();
	    ArrayList<Integer> flags = new ArrayList<Integer>();
	    ArrayList<Long> commandIds = new ArrayList<Long>();

		// All entries are read before DestroyAllSubmenus, which also releases this submenu. That
		// call still works on the old field list, because the local lists only shadow it until
		// SetItems.
		int numSubitems = GetSubmenuSize(submenuId);
	
		for (int i=0; i<numSubitems; ++i)
		{
			int flag = GetSubmenuItemFlag(submenuId, i);
			flags.add(flag);
			String itemText = GetSubmenuItemText(submenuId, i);
			items.add(itemText);
			long cmdid = GetSubmenuItemCommandID(submenuId, i);
			commandIds.add(cmdid);		
		}        

		DestroyAllSubmenus();		
		this.SetItems(items, flags, commandIds);
		
		RefreshAdapter();		
		return;
	}

}
