/*
 * TextView that draws one tab from a TabItem, with the icon above a small bold label. The selected
 * and unselected looks are applied by gainFocus and loseFocus, which swap the background and text
 * colours and the selected state; a new view starts unselected.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

public class TabItemView extends TextView
{
	protected final Logger log = new Logger(TabItemView.class.getSimpleName(), true);

	public TabItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TabItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TabItemView(final Context context, final TabItem item)
	{
		super(context);
		// Only this constructor applies the TabItem styling; the XML constructors leave the view
		// unstyled.
		init(item);
	}

	public void gainFocus()
	{
		setBackgroundColor(getResources().getColor(R.color.dark_background_tab_selected));
		setTextColor(getResources().getColor(R.color.dark_primary));
		setSelected(true);
	}

	protected void init(final TabItem item)
	{
		// drawable above the text
		setCompoundDrawablesWithIntrinsicBounds(0, item.getImageResource(), 0, 0);

		// Weight 1 with full size lets every tab take an equal share of a horizontal LinearLayout.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		setLayoutParams(params);

		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		setText(item.getDisplayName());

		// The single-argument setTextSize uses scaled pixels, so the label follows the user's font
		// size.
		setTextSize(11);
		setTypeface(null, Typeface.BOLD);

		// The key name becomes the view tag, so a tab's view can be found by its key.
		setTag(item.getKeyName());

		// Focus is disabled, so the tab highlight comes only from gainFocus/loseFocus and not from
		// view focus.
		setFocusable(false);
		setFocusableInTouchMode(false);

		loseFocus();
	}

	public void loseFocus()
	{
		setBackgroundColor(getResources().getColor(R.color.dark_background_tab));
		setTextColor(getResources().getColor(R.color.dark_standard));
		setSelected(false);
	}
}
