package jp.co.cytenex.traxcore;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Delegate class to via main app ActionBarActivity to handle menu actions
 */

public interface MenuDelegate {
    /**
     * Called with the activity that received the menu selection, so the delegate can act on that
     * activity.
     */
    boolean onOptionsItemSelected(Activity callbackActivity, MenuItem item);
}
