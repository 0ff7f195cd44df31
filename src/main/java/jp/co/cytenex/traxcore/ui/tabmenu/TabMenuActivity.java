/*
 * Base activity that runs child activities as tabs in a TabHost and keeps its action bar title in
 * step with the selected tab. onCreate sets up the action bar helper, a LocalActivityManager and
 * the host from the activity_tab layout. onPostCreate then asks the subclass for a TabMenu, fills
 * the host, hides the default tab strip in favour of the paged one and registers this activity for
 * tab changes. Pause, resume, stop and destroy are passed to the manager so the child activities
 * follow this activity's state.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ActionBarHelper;
import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * An activity containing tabs. <br/>
 * <br/>
 * To use this class, extend it and override {@link #createTabMenu()} to
 * provide the tabs.
 */
public abstract class TabMenuActivity extends BaseActivity implements TabHost.OnTabChangeListener {
    private final Logger log = new Logger(TabMenuActivity.class.getSimpleName(), true);

    /**
     * Activity of the previously selected tab.
     */
    private Activity mLastActivity;

    /**
     * Handle activity life cycles.
     */
    private LocalActivityManager mLocalActivityManager;

    protected TabActionBarHelper mActionBarHelper;
    protected TabHost mTabHost;
    protected TabMenu mTabMenu;

    /**
     * Initialize the {@link TabMenu} and adds the tabs.
     */
    private void initTabs() {
        // setCustomTabWidget(true) reads the tabs and the current tab tag, so it must follow
        // initTabs.
        mTabMenu = createTabMenu();
        mTabMenu.initTabs();
        mTabMenu.setDefaultTabWidget(false);
        mTabMenu.setCustomTabWidget(true);
        mTabMenu.setOnTabChangedListener(this);
    }

    /**
     * Create the actionbar helper for this activity.
     */
    public TabActionBarHelper createActionBarHelper() {
        return new TabActionBarHelper(this);
    }

    protected abstract TabMenu createTabMenu();

    /**
     * Get the actionbar helper for this activity.
     */
    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    /**
     * Get the local activity's manager.
     *
     * @return the {@link LocalActivityManager} needed for the child Activity.
     */
    public LocalActivityManager getLocalActivityManager() {
        return mLocalActivityManager;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBarHelper = createActionBarHelper();
        mActionBarHelper.onCreate(savedInstanceState);

        // With single mode off, the manager can keep several child activities at once.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState); /*restore the state*/

        View view = getLayoutInflater().inflate(R.layout.activity_tab, null);

        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // Setting up with the manager lets tab contents be started as child activities.
        mTabHost.setup(mLocalActivityManager);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the manager whether the children are being finished for good.
        mLocalActivityManager.dispatchDestroy(this.isFinishing());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(this.isFinishing());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActionBarHelper.onPostCreate(savedInstanceState);

        // Runs after onCreate has built mTabHost, so createTabMenu can use it.
        initTabs();

        mActionBarHelper.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    public void onTabChanged(String s) {
        // The previous tab's activity is returned to normal mode before the title is taken from
        // the new tab's child activity, found in the manager under the tab id.
        if (mLastActivity != null && mLastActivity instanceof ActionBarActivity) {
            ((ActionBarActivity)mLastActivity).switchToNormalMode();
        }

        Activity activity = mLocalActivityManager.getActivity(s);
        log.i("[onTabChanged] > " + s);
        log.e("[Activity] > " + activity + " [Title] > " + activity.getTitle());

        // setTitle leads to onTitleChanged, which passes the title on to the action bar helper.
        setTitle(activity.getTitle());
        mLastActivity = activity;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        log.i("[onTitleChanged] > " + title);

        super.onTitleChanged(title, color);
        mActionBarHelper.onTitleChanged(title, color);
    }

    public void setProgress(boolean progress) {
        // Progress is shown through the action bar's refresh item state.
        mActionBarHelper.setRefreshActionItemState(progress);
    }
}
