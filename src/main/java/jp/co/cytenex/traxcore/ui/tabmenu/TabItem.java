/*
 * Holds one tab's id, icon resource, key tag, label and the Intent it opens, all fixed at
 * construction. A custom view, null until setCustomView is called, can be attached later.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.content.Intent;
import android.view.View;

public class TabItem
{
	private final String display_name;
	private final String tag;
	private final Intent content;
	private final int image_res;
	private final int id;
	private View custom_view;

	public TabItem(int id, final int image_res, final String tag, final String name, final Intent content)
	{
		this.id = id;
		this.tag = tag;
		this.display_name = name;
		this.image_res = image_res;
		this.content = content;
	}

	public Intent getContent()
	{
		return content;
	}

	public View getCustomView()
	{
		return custom_view;
	}

	public String getDisplayName()
	{
		return display_name;
	}

	public int getId()
	{
		return id;
	}

	public int getImageResource()
	{
		return image_res;
	}

	/**
	 * Returns the tag given to the constructor; TabItemView sets it as the view tag.
	 */
	public String getKeyName()
	{
		return tag;
	}

	public void setCustomView(final View customView)
	{
		this.custom_view = customView;
	}
}
