package jp.co.cytenex.traxcore.ui.tabmenu;

import android.app.Activity;

import jp.co.cytenex.traxcore.ui.ActionBarHelper;

public class TabMenuHelper {

    /**
     * Returns the {@link ActionBarHelper} as the current tab item of the
     * {@link TabMenuActivity}.
     */
    public static ActionBarHelper setActionBarAsTabItem(ActionBarHelper helper, Activity tabChildActivity) {
        // A tab child cannot request window features of its own, so that is turned off and the
        // helper is bound to the child.
        helper.allowRequestWindowFeature(false);
        helper.setOwnerActivity(tabChildActivity);

        return helper;
    }

    /**
     * Returns true if a tab menu is the parent of the activity.
     */
    public static boolean isTabChildActivity(Activity localActivity) {
        // True only when the direct parent is a TabMenuActivity; false when there is no parent.
        return TabMenuActivity.class.isInstance(localActivity.getParent());
    }
}
