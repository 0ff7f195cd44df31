/*
 * Handles the main menu's search and crash items for any activity; other items return false so the
 * caller handles them.
 */
package com.valrovex.musicplayer;

import android.app.Activity;
import android.view.MenuItem;

import jp.co.cytenex.traxcore.MenuDelegate;

public class TangoMenuDelegate implements MenuDelegate
{

	@Override
	public boolean onOptionsItemSelected( Activity source, MenuItem item )
	{
		switch (item.getItemId())
		{
			case R.id.menu_search:
			{
				source.onSearchRequested();
				return true;
			}
			case R.id.menu_crash:
			{
				// Thrown on purpose so crash reporting can be checked.
				throw new RuntimeException("crash requested (not a bug)");
			}
		}
		return false;
	}

}
