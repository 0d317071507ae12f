/*
 * Menu base backed by three parallel lists passed to SetItems: item text, per-item bit flags and
 * command ids. The popup asks for count, text and state by position, and each state is one MF_*
 * bit tested in that item's flag. A position past the end gives "N/A" or false instead of
 * throwing.
 */
package com.taltabex.studio;

import android.view.View;

import java.util.ArrayList;

public abstract class ListPopupMenuBase extends nTrackPopupMenu
{
	protected ArrayList<String> menuItemsText = new ArrayList<String>();
	/**
	 * Null until SetItems runs, so SetItems must be called before any flag query.
	 */
	protected ArrayList<Integer> flags;
	protected ArrayList<Long> commandIds;
	
	final int MF_CHECKED = 8;
	final int MF_GRAYED = 1;
	final int MF_DISABLED = 2;
	final int MF_SUBMENU = 16;
	final int MF_SEPARATOR = 2048;
    
	public ListPopupMenuBase(View parentView) 
	{
		super(parentView);
    }
	
	@Override
	public int GetIntervalsNumber()
	{
		return GetNumItems();
	}
	
	@Override
	public String GetItemName(int position) 
	{
		if (position>=menuItemsText.size())
    		return "N/A";
		
		return menuItemsText.get(position);
	}

	@Override
	public int GetNumItems()
	{
		return menuItemsText.size();
	}

	@Override
	public boolean IsItemChecked(int position)
	{
		if (position>=flags.size())
    		return false;
		return ((flags.get(position) & MF_CHECKED)==MF_CHECKED); 
	}

	@Override
	public boolean IsItemDisabled(int position)
	{
		if (position>=flags.size())
			return false;
		return (flags.get(position) & MF_DISABLED) != 0; 
	}

	@Override
	public boolean IsItemGrayed(int position)
	{
		if (position>=flags.size())
			return false;
		return (flags.get(position) & MF_GRAYED)==MF_GRAYED; 	
	}

	/**
	 * True when the grayed bit is set and the disabled bit is clear: flag 1 gives true, flag 3
	 * (grayed and disabled) gives false.
	 */
	@Override
	public boolean IsItemGrayedClickable(int position)
	{
		if (position>=flags.size())
			return false;
		int f = flags.get(position);
	    return
	    		(((f & MF_GRAYED)==MF_GRAYED)
	    	&& ((f & MF_DISABLED)==0))	    
	    ;
	}

	@Override
	public boolean IsItemSeparator(int position)
	{
		if (position>=flags.size())
			return false;
		return ((flags.get(position) & MF_SEPARATOR)==MF_SEPARATOR); 
	}

	@Override
	public boolean IsItemSubmenu(int position) 
	{
		if (position>=flags.size())
			return false;
		return ((flags.get(position) & MF_SUBMENU)==MF_SUBMENU); 
	}
	
	/**
	 * Keeps the caller's lists themselves, not copies, so later changes to those lists show up in
	 * the menu.
	 */
	public void SetItems(ArrayList<String> items, ArrayList<Integer> flags, ArrayList<Long> commandIds)
	{
		this.menuItemsText = items;
		this.flags = flags;
		this.commandIds = commandIds;
	}


}
