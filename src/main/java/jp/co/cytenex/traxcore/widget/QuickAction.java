package jp.co.cytenex.traxcore.widget;

import android.content.Context;

/**
 * The title drop-down of the action bar: a SpinnerCompat list of actions that
 * ActionBarHelperBase shows below the title when it is tapped.
 */
public class QuickAction extends SpinnerCompat {

    /**
     * Adds nothing to SpinnerCompat; the type only marks the title drop-down.
     */
    public QuickAction(Context context) {
        super(context);
    }
}
