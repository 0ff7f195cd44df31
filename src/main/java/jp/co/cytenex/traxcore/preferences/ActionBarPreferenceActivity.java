/*
 * Preference screen activity built on ListActivity that hands its action bar to an
 * ActionBarHelper, forwarding lifecycle, options-menu and title callbacks to it, and registers
 * broadcast receivers through LocalBroadcastManager. The helper is created in onCreate before the
 * superclass runs, and most other methods use the field directly, so they assume onCreate has
 * already happened.
 */
package jp.co.cytenex.traxcore.preferences;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.ui.ActionBarHelper;
import jp.co.cytenex.traxcore.ui.SaveBroadcastContext;

public abstract class ActionBarPreferenceActivity extends ListActivity implements
        SaveBroadcastContext {

    private final Logger log = new Logger(
            ActionBarPreferenceActivity.class.getSimpleName(), true);
    ActionBarHelper mActionBarHelper;

    /**
     * Factory hook used once by getActionBarHelper; subclasses can override it to supply a
     * different helper.
     */
    public ActionBarHelper createActionBarHelper() {
        return ActionBarHelper.createInstance(this);
    }

    /**
     * Creates the helper on the first call and returns the cached instance afterwards.
     */
    public ActionBarHelper getActionBarHelper() {
        if (mActionBarHelper == null) {
            mActionBarHelper = createActionBarHelper();
        }
        return mActionBarHelper;
    }

    public ViewGroup getCustomAdditionalActionBar() {
        return mActionBarHelper.getCustomAdditionalActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is obtained and given the saved state before super.onCreate and
        // setContentView run.
        mActionBarHelper = getActionBarHelper();
        mActionBarHelper.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = mActionBarHelper.onCreateOptionsMenu(menu);
        // Non-short-circuit OR, so the superclass is always called and the menu counts as handled
        // if either side returns true.
        retValue |= super.onCreateOptionsMenu(menu);
        return retValue;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActionBarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        mActionBarHelper.onTitleChanged(title, color);
        super.onTitleChanged(title, color);
    }

    public void refreshOptionsMenu() {
        // Skips the refresh until the helper reports that it has been created.
        if (mActionBarHelper.isCreated())
            mActionBarHelper.refreshMenu();
    }

    @Override
    public void registerReceiverSave(BroadcastReceiver receiver,
            IntentFilter filter) {
        // Receivers are registered with the in-process LocalBroadcastManager, not with the
        // system-wide context registration.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, filter);

    }

    public void setCustomAdditionalActionBarVisibility(boolean isVisible) {
        if (isVisible) {
            mActionBarHelper.showCustomContainer();
        }
        else {
            mActionBarHelper.hideCustomContainer();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void unregisterReceiverSave(BroadcastReceiver receiver) {
        // Any exception from unregistering is logged as a warning and not passed on to the caller.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        catch (Exception e) {
            log.w("Unable to unregister receiver: "+e.getMessage());
        }
    }

}
