/*
 * Supplies the action bar helper for the sidebar screens, overriding the base class hook so the up
 * arrow is not forced hidden.
 */
package com.valrovex.musicplayer.ui.actionbar;

import android.app.Activity;

import jp.co.cytenex.traxcore.ui.ActionBarHelperBase;

public class ActionBarHelperTango extends ActionBarHelperBase {

    public ActionBarHelperTango(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean isUpArrowAlwaysHidden() {
        return false;
    }

}
