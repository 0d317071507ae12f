/*
 * Popup menu with an icon-font glyph beside each entry that passes the chosen position to a
 * Delegate instead of running a command. Icons are taken from the icons list at the same position
 * as the text.
 */
package com.taltabex.studio;

import android.view.View;
import android.widget.TextView;

import com.taltabex.common.utils.Font;

import java.util.ArrayList;

public class MainHelpMenu extends ListPopupMenuBase 
{
	public interface Delegate 
	{
		public void onItemSelected(int item);
	}
	
	Delegate delegate;
	public ArrayList<String> icons;
	public TransportFragment parent;
	
	@Override
	public int GetResourceId()
    {
    	return R.layout.popupmenu_icons;
    }
	
	public MainHelpMenu(View parentView) 
	{
		super(parentView);	
	}

	@Override
	public void SelectItem(int position) 
	{
		// Passes the raw position on; setDelegate must be called first.
		delegate.onItemSelected(position);
	}


	@Override
	public void SetupView(int position, View view)
	{
		TextView menuBulletRed = (TextView) view.findViewById(R.id.menu_icon);
		menuBulletRed.setTypeface(Font.Awesome(context));
		
		String iconText = null;
		// A missing or empty icon hides the glyph with INVISIBLE, which keeps its space so the
		// labels stay aligned.
		if (icons != null && position < icons.size())
			iconText = icons.get(position);
		
		if (iconText != null && iconText.length() > 0)
		{
			menuBulletRed.setText(iconText);
			menuBulletRed.setVisibility(View.VISIBLE);
		}
		else
			menuBulletRed.setVisibility(View.INVISIBLE);
	}
		
	public void setDelegate(Delegate d)
	{
		delegate = d;
	}

}
