/*
 * Action-bar helper for activities that run as tabs inside TabMenuActivity. View lookups fall back
 * to the parent tab host when the activity's own views do not contain the id. Menu creation and
 * preparation run the base handling first, then pass the same menu to mChildActivity when it is
 * set, so the child can add or change items.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.ui.ActionBarHelperBase;

/**
 * Extending ActionBarHelperBase. Need reflect current child activity in tabmenu activity for menu etc. to work properly.
 */
public class TabActionBarHelper extends ActionBarHelperBase
{
	private final static Logger log = new Logger(TabActionBarHelper.class.getSimpleName(), true);

	public TabActionBarHelper(final Activity activity)
	{
		super(activity);
	}

	@Override
	public View findViewById(int viewId)
	{
		View v = super.findViewById(viewId);

		// The parent is searched only after the activity's own lookup fails and only for a tab
		// child, whose parent is cast to TabMenuActivity.
		if ((v == null) && (TabMenuHelper.isTabChildActivity(mActivity)))
		{
			TabMenuActivity activity = (TabMenuActivity)mActivity.getParent();
			v = activity.findViewById(viewId);
		}

		return v;
	}

	@Override
	public void onCreatePanelMenu(int featureId, Menu menu)
	{
		log.i("[onCreatePanelMenu] > " + mActivity.getClass().getSimpleName());
		super.onCreatePanelMenu(featureId, menu);

		if (mChildActivity != null)
		{
			log.i("[onCreatePanelMenu] > " + mChildActivity.getClass().getSimpleName());
			mChildActivity.onCreatePanelMenu(featureId, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		log.i("[onPrepareOptionsMenu] > " + mActivity.getClass().getSimpleName());
		super.onPrepareOptionsMenu(menu);

		if (mChildActivity != null)
		{
			log.i("[onPrepareOptionsMenu] > " + mChildActivity.getClass().getSimpleName());
			mChildActivity.onPrepareOptionsMenu(menu);
		}
	}
}
