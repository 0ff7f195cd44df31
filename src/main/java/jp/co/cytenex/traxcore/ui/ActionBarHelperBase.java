/*
 * Builds a compatibility action bar out of plain views inside a custom window title, and places
 * the activity's menu items on it as buttons or in popup overflow lists. A wrapped MenuInflater
 * reads each menu resource before inflating it and records the showAsAction flags of the items in
 * the main_actions and contextual_actions groups. onPostCreate sets the title layout, sets up the
 * bar views and both overflow popups, then builds the options menu and sorts its items between bar
 * and overflow against per-layout slot limits. Creating a context menu moves the bar into
 * contextual mode, and switchToNormalMode restores the main bar.
 */
package jp.co.cytenex.traxcore.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.common.SystemUtils;
import jp.co.cytenex.traxcore.mdj.ArtistSettingModeFragment;
import jp.co.cytenex.traxcore.widget.QuickAction;
import jp.co.cytenex.traxcore.widget.QuickActionItem;
import jp.co.cytenex.traxcore.widget.SpinnerCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * View lookups go through the inherited findViewById, so every getter below returns null until
 * onPostCreate has installed the actionbar_compat layout.
 */
@SuppressLint("NewApi")
public class ActionBarHelperBase extends ActionBarHelper {

    private static final Logger log = new Logger(ActionBarHelperBase.class.getSimpleName(), true);

    /**
     * Maps a menu item id to the showAsAction flags read from the main_actions group of an
     * inflated menu resource; classifyActions only places items whose id is a key here.
     */
    protected SparseIntArray mMainActionsIds = new SparseIntArray();
    /**
     * Same mapping for items in the contextual_actions group, used when a context menu is created.
     */
    protected SparseIntArray mContextualActionsIds = new SparseIntArray();

    /**
     * Keeps the MenuItem behind each overflow row, keyed by item id, so a popup click that reports
     * only an action id can dispatch the real item.
     */
    protected SparseArray<MenuItem> mMainOverflowItems = new SparseArray<MenuItem>();
    protected SparseArray<MenuItem> mContextualOverflowItems = new SparseArray<MenuItem>();

    /**
     * Attribute namespace for the android: prefix used by id and showAsAction in menu XML.
     */
    private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String MENU_ATTR_ID = "id";
    private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
    /**
     * Tag value marking a view as a menu-derived button, so removeAllActions can strip buttons and
     * leave the up layout and title in place.
     */
    private static final Integer ACTIONBAR_ACTION = 1;

    /**
     * Menu built by createMenu; refreshMenu replaces it with a new one.
     */
    private SimpleMenu mActionsMenu;

    /**
     * Popup for contextual overflow items; stays null if the overflow_contextual view is not found
     * during onPostCreate.
     */
    private SpinnerCompat mContextualOverflow;
    /**
     * Popup for main overflow items; initMainOverflow always creates it, even when the overflow
     * icon is missing.
     */
    private SpinnerCompat mMainOverflow;

    /**
     * Set by switchToContextualMode and cleared by switchToNormalMode; onCreateContextMenu reads
     * it so only the first context menu fills the contextual bar.
     */
    private boolean mContextualMode = false;
    /**
     * Dropdown shown when the title area is tapped; while it is null the title gets TitleListener
     * instead of a spinner wrapper.
     */
    private QuickAction mTitleSpinner;

    protected ActionBarHelperBase(Activity activity) {
        super(activity);
    }

    /**
     * Delegates real inflation to the activity's own inflater, but first scans the same menu
     * resource so the showAsAction maps are filled before the items exist.
     */
    private class WrappedMenuInflater extends MenuInflater {

        MenuInflater mInflater;

        public WrappedMenuInflater(Context context, MenuInflater inflater) {
            super(context);
            mInflater = inflater;
        }

        /**
         * Walks the menu XML with a pull parser. A group tag selects the target map by its id,
         * each item inside that group adds an entry, and the group's end tag drops the target. For
         * example, an item menu_refresh with showAsAction always inside main_actions ends up as
         * mMainActionsIds[menu_refresh] = SHOW_AS_ACTION_ALWAYS.
         */
        private void loadActionBarMetadata(int menuRes) {
            XmlResourceParser parser = null;
            try {
                parser = mActivity.getResources().getXml(menuRes);

                int eventType = parser.getEventType();
                int itemId;
                SparseIntArray actions = null;
                boolean eof = false;

                while (!eof) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:

                        // A group start tag always resets the target, so a group with any other id
                        // turns recording off until its end tag.
                        if (parser.getName().equals("group")) {
                            itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
                            if (itemId == R.id.main_actions) {
                                actions = mMainActionsIds;
                            } else if (itemId == R.id.contextual_actions) {
                                actions = mContextualActionsIds;
                            } else {
                                actions = null;
                            }
                        }

                        // Item tags outside the two known groups are skipped, so those items are
                        // never placed on the bar or in an overflow.
                        if (actions != null) {
                            if (parser.getName().equals("item")) {
                                itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
                                // Items without an android:id cannot be matched to a MenuItem
                                // later, so they are skipped.
                                if (itemId != 0) {
                                    // Items without the attribute default to IF_ROOM; a repeated
                                    // id overwrites the earlier entry, and entries persist across
                                    // inflations.
                                    actions.put(itemId, parser.getAttributeIntValue(MENU_RES_NAMESPACE, MENU_ATTR_SHOW_AS_ACTION, MenuItem.SHOW_AS_ACTION_IF_ROOM));
                                }
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        // Closing the group stops recording, so later items outside any group are
                        // not credited to it.
                        if (parser.getName().equals("group")) {
                            actions = null;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        eof = true;
                        break;
                    }

                    // Advances after every event, including unhandled ones such as text, so the
                    // loop only stops at END_DOCUMENT.
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Parse and read errors surface as InflateException, the same type the platform
                // uses for bad menu XML.
                throw new InflateException("Error inflating menu XML", e);
            } catch (IOException e) {
                throw new InflateException("Error inflating menu XML", e);
            } finally {
                // The parser is closed on every path, including after a wrapped exception.
                if (parser != null) {
                    parser.close();
                }
            }
        }

        @Override
        public void inflate(int menuRes, Menu menu) {
            // Metadata must be loaded before the wrapped inflater runs; the maps are read later
            // when the filled menu is classified.
            loadActionBarMetadata(menuRes);
            mInflater.inflate(menuRes, menu);
        }
    }

    @Override
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        // A new wrapper is made on each call, but all of them write into the same two id maps of
        // this helper.
        return new WrappedMenuInflater(mActivity, superMenuInflater);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.e(mActivity.getClass().getSimpleName() + ".[onCreate] " + canRequestWindowFeature());
        // requestWindowFeature only takes effect before the activity sets its content view, so
        // this call belongs in onCreate.
        if (canRequestWindowFeature()) {
            mActivity.requestWindowFeature(getWindowFeature());
        }
    }

    /**
     * The window feature requested in onCreate; onPostCreate sets the bar layout for it.
     */
    protected int getWindowFeature() {
        return Window.FEATURE_CUSTOM_TITLE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        log.e(mActivity.getClass().getSimpleName() + ".[onPostCreate]");
        if (canRequestWindowFeature()) {
            // Installs the actionbar_compat layout as the custom title; the bar views looked up
            // below come from it.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
        }
        // Bar views are set up first, then both overflows, and only then createMenu, because
        // placing overflow items calls into mMainOverflow and mContextualOverflow.
        initMainActionBar();
        initMainContextualBar();
        initAdditionalActionBar();
        initContextualOverflow();
        initMainOverflow();
        createMenu();
        // Marks setup as finished only after the menu has been placed.
        isCreated = true;
    }

    /**
     * Passes the menu straight to the activity, which may change item state before the items are
     * placed.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        mActivity.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        // Only the text is applied; the color argument is not used here.
        TextView mainActionBarTitle = (TextView) findViewById(R.id.actionbar_compat_title);
        if (mainActionBarTitle != null) {
            mainActionBarTitle.setText(title);
        }
    }

    @SuppressWarnings("deprecation")
    private void initMainActionBar() {
        ViewGroup mainActionBar = getMainActionBar();
        if (mainActionBar == null) {
            log.e("initMainActionBar Failed");
            return;
        }

        log.i("initMainActionBar OK");
        // A zero width with weight 1 makes the title take whatever width is left after the up
        // layout and the action buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1.0f;

        // Added before the title so the up arrow sits first in the bar.
        addUpLayout(mainActionBar);

        TextView title = (TextView) findViewById(R.id.actionbar_compat_title);
        // The title is created only once; a later call finds it by id and just refreshes the text.
        if (title == null) {
            title = new TextView(mActivity, null, R.attr.TextActionBarTitle);
            title.setId(R.id.actionbar_compat_title);
            title.setLayoutParams(params);
            title.setText(mActivity.getTitle());

            // with spinner using LinearLayout
            if (mTitleSpinner == null) {
                // Without a dropdown the title is added directly and tapping it goes to
                // TitleListener.
                mainActionBar.addView(title);
                title.setOnClickListener(TitleListener.getInstance());
            }
            else {
                // When a dropdown was set before this runs, the title goes inside a clickable
                // wrapper that opens it.
                ViewGroup spinnerLayout = getSpinnerLayout();
                spinnerLayout.addView(title);
                mainActionBar.addView(spinnerLayout);
            }
        }
        else {
            title.setText(mActivity.getTitle());
        }
    }

    private void initMainContextualBar() {
        ViewGroup mainContextualActionBar = getMainContextualActionBar();
        if (mainContextualActionBar == null) {
            log.e("initMainContextualBar Failed");
            return;
        }
        log.i("initMainContextualBar OK");

        // The select-all button is optional in the layout; without it no listener is set up.
        View selectAllButton = mainContextualActionBar.findViewById(R.id.select_all_button);
        final SimpleContextMenu menu = new SimpleContextMenu(mActivity);
        // Synthetic item with id actionbar_select_all, dispatched as if it came from a context
        // menu, so activities handle select-all in onContextItemSelected.
        final SimpleMenuItem selectAllActionItem = new SimpleMenuItem(menu, R.id.actionbar_select_all, 0, mActivity.getString(R.string.select_all));
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onContextItemSelected(selectAllActionItem);
                }
            });
            // Long-press listener built by ViewInitHelper from the select_all string.
            selectAllButton.setOnLongClickListener(ViewInitHelper.getLongClickToastDisplayer(mActivity, R.string.select_all));
        }
    }

    @SuppressWarnings("deprecation")
    private ViewGroup getSpinnerLayout() {
        // Builds a new weighted wrapper each call, sized like the title, whose click opens
        // mTitleSpinner.
        LinearLayout spinnerLayout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
        linearLayoutParams.weight = 1.0f;
        spinnerLayout.setLayoutParams(linearLayoutParams);
        spinnerLayout.setOnClickListener(onSpinnerClickListener);

        return spinnerLayout;
    }

    /**
     * Moves an existing title into a spinner wrapper at the title's old position, so the bar's
     * child order is kept.
     */
    private void replaceTitleBySpinner(TextView title) {
        ViewGroup mainActionBar = getMainActionBar();
        if (mainActionBar == null) {
            return;
        }

        int i = 0;
        // Finds the title's index; if it is not a direct child, i ends at the child count and the
        // wrapper is appended at the end.
        while (i < mainActionBar.getChildCount()) {
            if (mainActionBar.getChildAt(i).getId() == title.getId()) {
                break;
            }
            i++;
        }

        ViewGroup spinnerLayout = getSpinnerLayout();

        // The title must leave its parent before addView, since a view can have only one parent.
        mainActionBar.removeView(title);
        title.setOnClickListener(null);
        // Leaving the title non-clickable lets taps fall through to the wrapper's listener, which
        // opens the dropdown.
        title.setClickable(false);
        spinnerLayout.addView(title);
        // add the spinner on the main actionbar
        mainActionBar.addView(spinnerLayout, i);
    }

    /**
     * Shows the dropdown anchored on the tapped wrapper; only wrappers made after a dropdown is
     * set use it.
     */
    View.OnClickListener onSpinnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTitleSpinner.show(v);
        }
    };

    @Override
    public void setDropDownMenu(QuickAction mTitleSpinner) {
        // Stores the dropdown first so the wrapper's click listener can reach it.
        this.mTitleSpinner = mTitleSpinner;
        TextView title = (TextView) findViewById(R.id.actionbar_compat_title);
        // If the bar is not built yet, initMainActionBar wraps the title itself later because
        // mTitleSpinner is already set.
        if (title != null) {
            replaceTitleBySpinner(title);
        }

    }

    @SuppressWarnings("deprecation")
    private View addUpLayout(ViewGroup mainActionBar) {
        // Reuses an up container already in the layout; otherwise inflates one, sized to one
        // button width and full height.
        ViewGroup upView = (ViewGroup) getUpLayout();
        if (upView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            upView = (ViewGroup) inflater.inflate(R.layout.actionbar_compat_up, null);
            // A freshly inflated up layout starts with the arrow hidden and no click handling.
            setDisplayHomeAsUpEnabled(upView, false);
            upView.setLayoutParams(new ViewGroup.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.widget_actionbar_button_width), ViewGroup.LayoutParams.FILL_PARENT));
            mainActionBar.addView(upView);
        }
        return upView;
    }

    /**
     * Convenience method to use with the old ActionBar compatibility to show or
     * hide the "Up" arrow within the action bar compat.
     * 
     * @param enable
     *            Enable or disable the arrow
     */
    public void setDisplayHomeAsUpEnabled(boolean enable) {
        // Public form that looks up the up container by id and applies the same state.
        View upView = getUpContainer();
        setDisplayHomeAsUpEnabled(upView, enable);
    }

    /**
     * Enabling shows the arrow and, only when isHomeClickable is true, wires a click that sends a
     * synthetic android.R.id.home item through onMenuItemSelected on the options panel. Disabling
     * removes the listener and clickability.
     */
    private void setDisplayHomeAsUpEnabled(View upView, boolean enable) {
        boolean enableArrow;

        if (enable) {
            final SimpleMenu menu = new SimpleMenu(mActivity);
            final SimpleMenuItem item = new SimpleMenuItem(menu, android.R.id.home, 0, "Menu");
            enableArrow = true;
            // When home is not clickable the arrow can still show, but taps do nothing.
            if (isHomeClickable()) {
                upView.setClickable(true);
                upView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    }
                });
                upView.setOnLongClickListener(ViewInitHelper.getLongClickToastDisplayer(mActivity, R.string.up));
            }
        } else {
            // Clearing both listener and clickable state keeps a disabled up area from swallowing
            // or passing taps.
            upView.setOnClickListener(null);
            upView.setClickable(false);
            enableArrow = false;
        }
        // The arrow's final visibility also depends on the always-hidden flag checked in
        // enableArrow.
        enableArrow(upView, enableArrow);
    }

    /**
     * An overflow icon is shown only on devices without a hardware menu key.
     */
    public boolean hasShowableOverflowIcon() {
        return !SystemUtils.hasHardwareMenuKey(mActivity);
    }

    @Override
    public ImageView getUpIcon() {
        return (ImageView) findViewById(R.id.actionbar_up_icon);
    }

    public View getUpLayout() {
        return findViewById(R.id.actionbar_up_container);
    }

    @Override
    public void setUpArrowAlwaysHidden(boolean alwaysHide) {
        // The flag is stored first so enableArrow sees it when the state is applied again.
        super.setUpArrowAlwaysHidden(alwaysHide);
        setDisplayHomeAsUpEnabled(!alwaysHide);
    }

    protected void enableArrow(View upView, boolean enable) {
        // The arrow shows only when enabled and not forced hidden; INVISIBLE keeps its space, so
        // the bar layout does not shift.
        getUpArrow(upView).setVisibility((!isUpArrowAlwaysHidden() && enable) ? View.VISIBLE : View.INVISIBLE);
    }

    private ImageView getUpArrow(View upView) {
        // With a null container it falls back to a lookup across the whole bar.
        return (ImageView) (upView == null ? findViewById(R.id.actionbar_up_arrow) : upView.findViewById(R.id.actionbar_up_arrow));
    }

    private View getUpContainer() {
        return findViewById(R.id.actionbar_up_container);
    }

    @Override
    public void switchToContextualMode() {
    	// Swaps the main bar and its overflow icon for the contextual bar and shows the additional
    	// bar that holds contextual buttons; there is no null check on the views after the
    	// additional bar.
    	mContextualMode = true;
        ViewGroup additionalActionBar = getAdditionalActionBar();
        if (additionalActionBar != null) {
            additionalActionBar.setVisibility(View.VISIBLE);
        }
        getMainContextualActionBar().setVisibility(View.VISIBLE);
        getMainActionBar().setVisibility(View.GONE);
        getMainOverflow().setVisibility(View.GONE);
        getAdditionalContextualContainer().setVisibility(View.VISIBLE);
    }

    @Override
    public void switchToNormalMode() {
    	// Reverses contextual mode; the main overflow icon returns only if there are main overflow
    	// items and no hardware menu key.
    	mContextualMode = false;
        getMainContextualActionBar().setVisibility(View.GONE);
        getMainActionBar().setVisibility(View.VISIBLE);
        showMainOverflow();
        getAdditionalContextualContainer().setVisibility(View.GONE);
        // Contextual buttons and overflow entries are thrown away, so the next context menu builds
        // them again.
        clearAdditionalActionBar();
        // Runs after the contextual container is hidden, so the additional bar hides unless the
        // custom container is still showing.
        hideAdditionalActionBar();
    }

    @Override
	public boolean isInContextualMode() {
		return mContextualMode;
	}

	private void clearAdditionalActionBar() {
        // Removes contextual buttons, empties the contextual popup and hides its icon;
        // mContextualOverflowItems keeps its entries and later puts overwrite them by id.
        getAdditionalContextualContainer().removeAllViews();
        mContextualOverflow.clear();
        getContextualOverflow().setVisibility(View.GONE);
    }

    @Override
    public void showCustomContainer() {
        // The additional bar is shown only in split layouts, that is in portrait or in a video
        // activity.
        if (isActionBarSplit(mActivity)) {
            getAdditionalActionBar().setVisibility(View.VISIBLE);
        }
        getAdditionalCustomContainer().setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCustomContainer() {
        getAdditionalCustomContainer().setVisibility(View.GONE);
        // Hiding the custom container first lets hideAdditionalActionBar find nothing visible and
        // hide the bar.
        hideAdditionalActionBar();
    }

    public void hideAdditionalActionBar() {
        ViewGroup additionalActionBar = getAdditionalActionBar();
        // The bar is hidden only when neither the custom nor the contextual container is still
        // visible.
        if (additionalActionBar != null && getAdditionalCustomContainer().getVisibility() != View.VISIBLE && getAdditionalContextualContainer().getVisibility() != View.VISIBLE) {
            additionalActionBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContextualTitle(CharSequence title) {
        TextView contextualTitle = getContextualTitle();
        if (contextualTitle != null) {
            contextualTitle.setText(title);
        }
    }

    @Override
    public boolean setActionEnabled(int resId, boolean enabled) {
    	// Tries the contextual popup first and falls back to the main one; the result says whether
    	// either popup took the change.
    	if(mContextualOverflow.setEnabledAction(resId, enabled)) {
    		return true;
    	}
    	return mMainOverflow.setEnabledAction(resId, enabled);
    }

    @Override
    public void showMenu() {
        // Anchors the main popup on its overflow icon, or on the bottom_of_activity view when the
        // layout has no icon.
        View overflow = getMainOverflow();
        if (overflow != null) {
            mMainOverflow.show(overflow);
        } else {
            mMainOverflow.show(getBottomOfActivity());
        }
    }

    @Override
    public void hideMenu() {
        mMainOverflow.dismiss();
    }

    @Override
    public boolean isMenuVisible() {
        return mMainOverflow.isShowing();
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // Only the first context menu while in normal mode fills the contextual bar, using the
        // contextual id map and the additional slot limit; later calls in contextual mode only
        // clear the menu.
        if (!isInContextualMode()) {
            switchToContextualMode();
            // Limits come from a cache keyed by split or joined layout.
            ActionBarLimits limits = ActionBarLimits.getInstance(mActivity);
            classifyActions(menu, mContextualActionsIds, limits.additional, new ClassifyCallback() {
                @Override
                public void addToOverflow(MenuItem item) {
                    addContextualOverflowAction(item);
                }

                @Override
                public void addToActionBar(MenuItem item) {
                    addContextualAction(item);
                }
            });
        }

        // The menu is always emptied; placed buttons and the overflow map still hold the MenuItem
        // objects they dispatch.
        menu.clear();
    }

    public void onCreatePanelMenu(int featureId, final Menu menu) {
        mActivity.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
    	
        // called in onPostCreate
        boolean result = true;
        // Returns true without filling the menu; the bar's menu is built by createMenu during
        // onPostCreate.
        return result;
    }

    /**
     * Builds a new menu, lets the activity fill it and prepare it, then places its items on the
     * main bar and overflow.
     */
    private void createMenu() {
        log.i("createMenu");
        mActionsMenu = new SimpleMenu(mActivity);
        // The activity fills the menu through its panel callback; when it inflates with the
        // inflater from getMenuInflater, this also fills the showAsAction maps read during
        // placement.
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, mActionsMenu);
        onPrepareOptionsMenu(mActionsMenu);

        // Placement must come after preparation so items the activity changes in
        // onPrepareOptionsMenu are placed with that state.
        createMainActionsMenu();
    }

    @Override
    public boolean refreshMenu() {
        // Rebuilds only when the main bar exists and has children; otherwise returns false and
        // nothing changes.
        ViewGroup mainActionBar = getMainActionBar();
        if (mainActionBar != null && mainActionBar.getChildCount() > 0) {
            // Strips only tagged action buttons; the up layout and title stay.
            removeAllActions(mainActionBar);
            if (mContextualOverflow != null) {
                mContextualOverflow.clear();
            }
            if (mMainOverflow != null) {
                mMainOverflow.clear();
            }
            // The rebuilt menu is placed with the same limits and maps as on the first build.
            createMenu();
            return true;
        } else {
            return false;
        }
    }

    private void removeAllActions(ViewGroup actionBarParent) {
        Integer tag;
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int i = actionBarParent.getChildCount() - 1; i >= 0; i--) {
            View view = actionBarParent.getChildAt(i);
            tag = (Integer) view.getTag(R.id.actionbar_compat_view_type);
            if (tag != null) {
                // This compares Integer objects by reference; it matches because addMainAction
                // stores this same ACTIONBAR_ACTION object as the tag.
                if (tag == ACTIONBAR_ACTION) {
                    actionBarParent.removeViewAt(i);
                }
            }
        }
    }

    private void createMainActionsMenu() {
        log.e("[createMainActionsMenu] for " + mActivity.getClass().getSimpleName());
        // Main items use the main slot limit from the cached layout limits.
        classifyActions(mActionsMenu, mMainActionsIds, ActionBarLimits.getInstance(mActivity).main, new ClassifyCallback() {
            @Override
            public void addToOverflow(MenuItem item) {
                addMainOverflowAction(item);
            }

            @Override
            public void addToActionBar(MenuItem item) {
                addMainAction(item, getMainActionBar());
            }
        });
    }

    /**
     * Sends each menu item that has an entry in actionsIds to the bar or the overflow. With main
     * limit 1 and items A and B both IF_ROOM, checkIfShowOverflow counts 2 > 1, so an overflow is
     * needed; count < 0 is false, so A and B both go to the overflow. With only A as IF_ROOM there
     * is no overflow and A goes to the bar. Items are handled in menu order.
     */
    private void classifyActions(Menu menu, SparseIntArray actionsIds, int limit, ClassifyCallback callback) {
        int count = 0;
        MenuItem menuItem;
        boolean isOverflowNecessary = checkIfShowOverflow(menu, actionsIds, limit);
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            if (actionsIds.indexOfKey(menuItem.getItemId()) >= 0) {
                int value = actionsIds.get(menuItem.getItemId());
                // Any value other than ALWAYS or NEVER, including flags combined with WITH_TEXT,
                // falls to the first branch and is placed like IF_ROOM.
                switch (value) {
                case MenuItem.SHOW_AS_ACTION_IF_ROOM:
                case MenuItem.SHOW_AS_ACTION_WITH_TEXT:
                default:
                    if (isOverflowNecessary) {
                        // One slot is held back for the overflow icon, so at most limit - 1 items
                        // fill slots this way.
                        if (count < limit - 1) {
                            callback.addToActionBar(menuItem);
                            count++;
                        } else {
                            callback.addToOverflow(menuItem);
                        }
                    } else {
                        callback.addToActionBar(menuItem);
                    }
                    break;
                // ALWAYS items go on the bar even past the limit; they still use up a slot that
                // IF_ROOM items could have taken.
                case MenuItem.SHOW_AS_ACTION_ALWAYS:
                    callback.addToActionBar(menuItem);
                    if (isOverflowNecessary) {
                        count++;
                    }
                    break;
                // NEVER items always go to the overflow.
                case MenuItem.SHOW_AS_ACTION_NEVER:
                    callback.addToOverflow(menuItem);
                    break;
                }
            }
        }
    }

    public interface ClassifyCallback {
        void addToOverflow(MenuItem item);

        void addToActionBar(MenuItem item);
    }

    /**
     * Returns true as soon as a NEVER item is found or the IF_ROOM and ALWAYS items, with or
     * without WITH_TEXT, exceed the limit. For limit 1, one ALWAYS item alone returns false, and a
     * second placeable item makes the count 2 and returns true.
     */
    private boolean checkIfShowOverflow(Menu menu, SparseIntArray actionsIds, int limit) {
        int count = 0;
        MenuItem menuItem;
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);

            if (actionsIds.indexOfKey(menuItem.getItemId()) >= 0) {
                int value = actionsIds.get(menuItem.getItemId());
                switch (value) {
                case MenuItem.SHOW_AS_ACTION_NEVER:
                    return true;
                case MenuItem.SHOW_AS_ACTION_IF_ROOM:
                case MenuItem.SHOW_AS_ACTION_ALWAYS:
                // WITH_TEXT on its own is not counted toward the limit.
                case MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT:
                case MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT:
                    if (++count > limit) {
                        return true;
                    }
                break;
                }
            }
        }
        return false;
    }

    private void addMainOverflowAction(final MenuItem menuItem) {
        log.w("[addMainOverflowAction] > " + menuItem.getTitle());

        // The popup row is keyed by the item id, which is the actionId its click listener later
        // uses to look the MenuItem up.
        mMainOverflow.add(new QuickActionItem(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon()));
        mMainOverflowItems.put(menuItem.getItemId(), menuItem);

        showMainOverflow();
    }

    private void showMainOverflow() {
        View overflow = getMainOverflow();
        if (overflow != null) {
            if (overflow.getVisibility() != View.VISIBLE) {
                // The icon appears only once at least one item exists and there is no hardware
                // menu key.
                if (hasShowableOverflowIcon() && mMainOverflowItems.size() > 0) {
                    overflow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unlike the main overflow, the contextual icon is shown without checking for a hardware menu
     * key.
     */
    private void addContextualOverflowAction(final MenuItem menuItem) {
        log.w("[addContextualOverflowAction] > " + menuItem.getTitle());
        final ImageView actionItem = getContextualOverflow();
        actionItem.setVisibility(View.VISIBLE);

        mContextualOverflow.add(new QuickActionItem(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon()));
        mContextualOverflowItems.put(menuItem.getItemId(), menuItem);
    }

    /**
     * Adds an icon button to the contextual container that dispatches the item through
     * onContextItemSelected; returns null when the container is missing.
     */
    @SuppressWarnings("deprecation")
    private View addContextualAction(final MenuItem menuItem) {
        final int id = menuItem.getItemId();

        ViewGroup actionBar = getAdditionalContextualContainer();
        if (actionBar == null) {
            log.w("[addContextualAction] > " + menuItem.getTitle() + "Failed. actionBar was null");
            return null;
        }

        log.i("[addContextualAction] > " + menuItem.getTitle());
        ImageButton actionView = new ImageButton(mActivity, null, R.attr.WidgetActionBarItem);

        actionView.setLayoutParams(new ViewGroup.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.widget_actionbar_button_width), ViewGroup.LayoutParams.FILL_PARENT));
        // The refresh item gets the fixed refresh id so setRefreshActionItemState can find its
        // button.
        if (id == R.id.menu_refresh) {
            actionView.setId(R.id.actionbar_compat_item_refresh);
        } else {
            actionView.setId(id);
        }
        actionView.setImageDrawable(menuItem.getIcon());
        actionView.setScaleType(ImageView.ScaleType.CENTER);
        // Content description is the resource entry name of the item id; getResourceEntryName
        // throws if the id is not a resource.
        actionView.setContentDescription(mActivity.getResources().getResourceEntryName(id));

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onContextItemSelected(menuItem);
            }
        });

        // Long press uses the same description text.
        actionView.setOnLongClickListener(ViewInitHelper.getLongClickToastDisplayer(mActivity, actionView.getContentDescription()));

        actionBar.addView(actionView);

        return actionView;
    }

    /**
     * Turns one main menu item into a bar view. The home id configures the up container, the
     * progress id adds only an indicator, and any other id becomes a tagged icon button that
     * dispatches through onMenuItemSelected. Returns null when the bar is missing.
     */
    @SuppressWarnings("deprecation")
    private View addMainAction(final MenuItem menuItem, ViewGroup actionBar) {

        log.d("[addMainAction] > " + menuItem.getTitle());

        final int id = menuItem.getItemId();

        if (actionBar == null) {
            return null;
        }

        // Home does not get its own button; it turns on the up arrow and its click dispatch.
        if (id == android.R.id.home) {
            View upView = getUpContainer();
            setDisplayHomeAsUpEnabled(upView, true);
            setUpIcon(menuItem.getIcon());
            return upView;
        }
        else if (id == android.R.id.progress) {
        	// A progress item adds an untagged indicator, so removeAllActions leaves it in place.
        	return addProgressIcon(actionBar);
        }

        int widgetWidth = (int) mActivity.getResources().getDimension(R.dimen.widget_actionbar_button_width);
        // Both artist switch items take their natural width instead of a fixed button width.
        if (id == R.id.switch_artist_text || id == R.id.switch_artist) {
            widgetWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The switch icon shows the saved artist mode when the button is built.
            if (id == R.id.switch_artist)
                menuItem.setIcon(ArtistSettingModeFragment.getArtistMode(mActivity) ? R.drawable.switch_on : R.drawable.switch_off);
        }
        final ImageButton actionView = new ImageButton(mActivity, null, R.attr.WidgetActionBarItem);
        actionView.setLayoutParams(new ViewGroup.LayoutParams(widgetWidth, ViewGroup.LayoutParams.FILL_PARENT));

        if (id == R.id.menu_refresh) {
            actionView.setId(R.id.actionbar_compat_item_refresh);
        }
        actionView.setImageDrawable(menuItem.getIcon());
        actionView.setScaleType(ImageView.ScaleType.CENTER);

        actionView.setContentDescription(mActivity.getResources().getResourceEntryName(id));
        // The tag lets refreshMenu remove this button before rebuilding.
        actionView.setTag(R.id.actionbar_compat_view_type, ACTIONBAR_ACTION);

        // disable clickable image when it's Artist Text, to make sure that it clickable it should be Text
        if (menuItem.getItemId() == R.id.switch_artist_text) {
            // The text variant is disabled, so it does not take taps as an image button.
            actionView.setEnabled(false);
        }

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle artist mode if R.id.switch_artist was clicked
                if (menuItem.getItemId() == R.id.switch_artist) {
                    // The saved artist mode is flipped and the icon updated before the activity is
                    // told, so the activity sees the new mode.
                    final boolean isArtistMode = ArtistSettingModeFragment.getArtistMode(mActivity);
                    ArtistSettingModeFragment.saveArtistMode(mActivity, !isArtistMode);
                    menuItem.setIcon(!isArtistMode ? R.drawable.switch_on : R.drawable.switch_off);
                    actionView.setImageDrawable(menuItem.getIcon());
                    log.d("onOptionsItemSelected onClick " + menuItem.getTitle());
                }

                // Every button, including the switch, dispatches its item on the options panel.
                mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem);
            }
        });

        actionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.getContentDescription().toString();
                return true;
            }
        });

        actionBar.addView(actionView);
        // A progress indicator follows the refresh button so setRefreshActionItemState can swap
        // the two.
        if (menuItem.getItemId() == R.id.menu_refresh) {
            addProgressIcon(actionBar);
        }
        return actionView;
    }

    /**
     * Adds a hidden square indicator, half a button wide, centered across a button's width and
     * down the bar's height. With width 48 and height 56 it is 24 by 24 with side margins (48 -
     * 24) / 2 = 12 and top margin (56 - 24) / 2 = 16.
     */
    protected View addProgressIcon(ViewGroup actionBar) {
        final ProgressBar progress = new ProgressBar(mActivity, null, R.attr.WidgetActionBarProgressIndicator);
        int widthOfIcon = mActivity.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_button_width);
        int heightOfIcon = mActivity.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthOfIcon / 2, widthOfIcon / 2);
        lp.setMargins((widthOfIcon - widthOfIcon / 2) / 2, (heightOfIcon - widthOfIcon / 2) / 2, (widthOfIcon - widthOfIcon / 2) / 2, 0);
        progress.setLayoutParams(lp);
        // It starts hidden and only shows once setRefreshActionItemState(true) runs.
        progress.setVisibility(View.GONE);
        progress.setId(R.id.actionbar_compat_item_refresh_progress);
        actionBar.addView(progress);
        return progress;
    }

    /**
     * The refresh button and the progress indicator added after it take turns: the indicator shows
     * while refreshing.
     */
    @Override
    public void setRefreshActionItemState(boolean refreshing) {
        View refreshButton = findViewById(R.id.actionbar_compat_item_refresh);
        View refreshIndicator = findViewById(R.id.actionbar_compat_item_refresh_progress);
        // Either view may be absent when the menu has no refresh item, so each is changed only if
        // found.
        if (refreshButton != null) {
            refreshButton.setVisibility(refreshing ? View.GONE : View.VISIBLE);
        }
        if (refreshIndicator != null) {
            refreshIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    private void setUpIcon(Drawable drawable) {
        // TODO set the icon
    }

    /** Helper methods */

    private static boolean isActionBarSplit(Context context) {
        // Split means portrait orientation or a video activity; this choice selects the limits
        // cache and whether showCustomContainer shows the additional bar.
        return SystemUtils.isPortraitOriented(context) || Utils.isVideoActivity(context);
    }

    /** ActionBar views */

    @Override
    public ViewGroup getCustomAdditionalActionBar() {
        // Exposes the custom container inside the additional bar for callers to fill.
        return getAdditionalCustomContainer();
    }

    private ViewGroup getMainActionBar() {
        return (ViewGroup) findViewById(R.id.actionbar_compat_main_container);
    }

    private ViewGroup getMainContextualActionBar() {
        return (ViewGroup) findViewById(R.id.actionbar_compat_main_contextual_container);
    }

    private ViewGroup getAdditionalActionBar() {
        return (ViewGroup) findViewById(R.id.actionbar_compat_additional);
    }

    private FrameLayout getAdditionalCustomContainer() {
        return (FrameLayout) findViewById(R.id.actionbar_compat_additional_custom_container);
    }

    @Override
    public ImageView getArrowIcon() {
        return (ImageView) mActivity.findViewById(R.id.actionbar_up_arrow);
    }

    protected TextView getContextualTitle() {
        return (TextView) findViewById(R.id.contextual_title);
    }

    private ViewGroup getAdditionalContextualContainer() {
        return (ViewGroup) findViewById(R.id.actionbar_compat_additional_contextual_container);
    }

    /**
     * Main and contextual overflows
     */

    private void initContextualOverflow() {
        // Sets up the contextual popup and its icon; if the icon is missing, mContextualOverflow
        // stays null.
        ImageView overflow = getContextualOverflow();
        if (overflow == null) {
            log.e("initContextualOverflow Failed");
            return;
        }
        log.i("initContextualOverflow OK");
        mContextualOverflow = new SpinnerCompat(mActivity);
        mContextualOverflow.setOnActionItemClickListener(new SpinnerCompat.OnActionItemClickListener() {
            @Override
            public void onItemClick(SpinnerCompat quickAction, int pos, int actionId) {
                // The popup reports the item id, which is mapped back to the stored MenuItem
                // before going to the activity.
                mActivity.onContextItemSelected(mContextualOverflowItems.get(actionId));
            }
        });
        overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContextualOverflow.show(v);
            }
        });
        // The icon stays hidden until addContextualOverflowAction adds a first entry.
        overflow.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    private void initMainOverflow() {
        // The popup is made before the icon lookup so showMenu can still anchor it on the bottom
        // view when the icon is missing.
        mMainOverflow = new SpinnerCompat(mActivity);
        Drawable popupBackground = mActivity.getResources().getDrawable(R.drawable.bg_mainoverflow);
        mMainOverflow.setBackgroundDrawable(popupBackground);
        mMainOverflow.setOnActionItemClickListener(new SpinnerCompat.OnActionItemClickListener() {
            @Override
            public void onItemClick(SpinnerCompat quickAction, int pos, int actionId) {
                // Clicks dispatch the stored MenuItem for the reported id on the options panel.
                mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mMainOverflowItems.get(actionId));
            }
        });
        ImageView overflow = getMainOverflow();
        if (overflow == null) {
            log.e("initMainOverflow Failed");
            return;
        }
        log.i("initMainOverflow OK");
        overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainOverflow.show(v);
            }
        });
        // Hidden until showMainOverflow finds items to show.
        overflow.setVisibility(View.GONE);
    }

    private View getBottomOfActivity() {
        // Fallback anchor for the main popup when there is no overflow icon.
        return findViewById(R.id.bottom_of_activity);
    }

    private ImageView getMainOverflow() {
        return (ImageView) findViewById(R.id.overflow_main);
    }

    private ImageView getContextualOverflow() {
        return (ImageView) findViewById(R.id.overflow_contextual);
    }

    /**
     * Inits visibility of additional action bar
     */
    private void initAdditionalActionBar() {
        // The additional bar starts hidden; contextual mode or showCustomContainer brings it back.
        ViewGroup additionalActionBar = getAdditionalActionBar();
        if (additionalActionBar != null) {
            log.i("initAdditionalActionBar OK");
            additionalActionBar.setVisibility(View.GONE);
        } else {
            log.e("initAdditionalActionBar Failed");
        }
    }
    /**
     * Slot limits for the main and additional bars, cached once per process for each layout kind
     * in static fields, so later calls return the first values computed for that kind.
     */
    private static class ActionBarLimits {
        public int main;
        public int additional;

        public ActionBarLimits(int mainItems, int additionalItems) {
            main = mainItems;
            additional = additionalItems;
        }

        private static ActionBarLimits sSplit;
        private static ActionBarLimits sJoined;

        /**
         * The layout kind is checked on every call, so turning the device reads the other cache
         * entry instead of recomputing.
         */
        public static ActionBarLimits getInstance(Context context) {
            if (isActionBarSplit(context)) {
                if (sSplit == null) {
                    sSplit = getSplitLimits(context);
                }
                return sSplit;
            } else {
                if (sJoined == null) {
                    sJoined = getJoinedLimits(context);
                }
                return sJoined;
            }
        }

        private static ActionBarLimits getJoinedLimits(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            int widgetWidth = (int) context.getResources().getDimension(R.dimen.widget_actionbar_button_width);
            int widthOfCustomContainer = (int) context.getResources().getDimension(R.dimen.widget_actionbar_custom_container_width);

            int main = (widthPixels - widthOfCustomContainer) / widgetWidth;
            int additional = (widthPixels - heightPixels) / widgetWidth;
            // Joined layouts get one main slot and five additional slots.
            return new ActionBarLimits(1, 5);
        }

        private static ActionBarLimits getSplitLimits(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int widthPixels = dm.widthPixels;
            int widgetWidth = (int) context.getResources().getDimension(R.dimen.widget_actionbar_button_width);
            int titleWidth = (int) context.getResources().getDimension(R.dimen.widget_actionbar_main_title_width);
            int main = (widthPixels - titleWidth) / widgetWidth;
            int additional = widthPixels / widgetWidth;
            // Split layouts get the same fixed limits, one main and five additional.
            return new ActionBarLimits(1, 5);
        }

    }

}
