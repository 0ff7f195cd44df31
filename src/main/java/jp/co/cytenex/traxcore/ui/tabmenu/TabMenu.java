/*
 * Builds the tabs of a TabHost from a list of pages, each a list of TabItem, and can replace the
 * host's own tab strip with a ViewPager that shows one page of tab views at a time. initTabs adds
 * the items that have both a key name and a content to the host. setCustomTabWidget(true) then
 * builds one LinearLayout per page, joins neighbouring pages with left and right arrow images that
 * scroll the pager, and attaches the pager next to the host's tab widget. The host reports tab
 * changes to onTabChanged, which focuses the matching TabItemView and forwards the id to an
 * optional outer listener. Pages must be in mTabPageList before initTabs and
 * setCustomTabWidget(true), since both read it when called.
 */
package jp.co.cytenex.traxcore.ui.tabmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

/**
 * Manages TabHost, Tabs and the view for any Tab menus. <br/>
 * Please refer to {@link TabMenuActivity} for how to use it with an ActionBar.
 */
public class TabMenu implements TabHost.OnTabChangeListener {
    protected final Logger log = new Logger(TabMenu.class.getSimpleName(), true);

    private TabPagerAdapter mTabPagerAdapter;
    /**
     * One LinearLayout per page, in page order, so a page's index here is its pager index; stays
     * null until showCustomTabWidget runs.
     */
    private ArrayList<View> mTabPageViewList;
    /**
     * Null until showCustomTabWidget runs, which is why the arrow listeners and setCustomTabWidget
     * check it before use.
     */
    private ViewPager tabbar_viewpager;
    protected Context mContext;
    protected TabHost mTabHost;
    protected ArrayList<ArrayList<TabItem>> mTabPageList = new ArrayList<>();
    /**
     * Chooses whether setCurrentTabByTag goes through the pager views or directly through the
     * host.
     */
    private boolean isScrollTabWidgetShown;
    /**
     * Receives each tab change after onTabChanged has handled focus.
     */
    private TabHost.OnTabChangeListener mOnTabChangedListener;

    public TabMenu(Context context, TabHost tabHost) {
        this.mContext = context;
        this.mTabHost = tabHost;
        // Registers this object with the host so every tab change reaches onTabChanged.
        setOnTabChangedListener();
    }

    private void setOnTabChangedListener() {
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Add outer list items must be pages' item.
     * Inner list items must be tab item in one page.
     */
    public void addTabPage(ArrayList<TabItem> tabPageItems) {
        mTabPageList.add(tabPageItems);
    }

    /**
     * Adds the tab only when it has both a key name and a content.
     */
    protected void addTabToHost(TabItem tabItem) {
        // Such items get no host tab, yet showCustomTabWidget still builds a view for them.
        if (tabItem.getKeyName() == null || tabItem.getContent() == null) {
            return;
        }
        // The key name becomes the tab tag that getCurrentTabTag returns and setCurrentTabByTag
        // selects by.
        mTabHost.addTab(mTabHost.newTabSpec(tabItem.getKeyName())
                .setIndicator(tabItem.getDisplayName())
                .setContent(tabItem.getContent()));
    }

    public void clearAllTabs() {
        mTabHost.clearAllTabs();
    }

    public void focusCurrentTabItem() {
        // Only a TabItemView can take focus; a missing view or any other view type is just logged.
        View tabView = this.getCurrentCustomTabView();

        if (tabView != null && TabItemView.class.isInstance(tabView)) {
            ((TabItemView)tabView).gainFocus();
        } else {
            log.i("[focusCurrentTabItem] failed. tabView is null or is not a TabItemView's instance!");
        }
    }

    public Context getContext() {
        return mContext;
    }

    public View getCurrentCustomTabView() {
        // Returns null when no view under the host carries the current tab tag.
        String tab = getTabHost().getCurrentTabTag();
        return getTabHost().findViewWithTag(tab);
    }

    public TabHost getTabHost() {
        return mTabHost;
    }

    /**
     * Get a list of tab page. You can customize one ArrayList of pages by
     * adding them into {@link #mTabPageList} elements.
     */
    public ArrayList<ArrayList<TabItem>> getTabItemsPageList() {
        return mTabPageList;
    }

    public void initTabs() {
        // Clearing first keeps repeated calls from adding the tabs twice. Host indexes follow the
        // flattened page order: pages [[A,B],[C]] give A=0, B=1, C=2 when all three have key and
        // content.
        clearAllTabs();

        for(ArrayList<TabItem> tabPageItem : getTabItemsPageList()) {
            for(TabItem tabItem : tabPageItem) {
                addTabToHost(tabItem);
            }
        }

        focusCurrentTabItem();
    }

    public boolean isCustomTabWidgetShown() {
        return isScrollTabWidgetShown;
    }
    protected ImageView makeImageView(Context context) {
        ImageView iv = new ImageView(context);
        // Width wraps the arrow drawable while height fills the bar, so the arrow spans the page
        // height.
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setPadding(0, 0, 0, 0);

        return iv;
    }

    protected View makeLeftArrow(Context context) {
        ImageView imageview = this.makeImageView(context);
        imageview.setBackgroundResource(R.drawable.ic_tab_left_arrow);
        imageview.setOnClickListener(mOnClickListenerPageScrollLeft);

        return imageview;
    }

    protected LinearLayout makeOnePageContainer(Context context) {
        LinearLayout layout_ll = new LinearLayout(context);
        layout_ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout_ll.setBackgroundResource(R.drawable.bg_tabbar);

        return layout_ll;
    }

    protected ImageView makeRightArrow(Context context) {
        ImageView imageview = this.makeImageView(context);
        imageview.setBackgroundResource(R.drawable.ic_tab_right_arrow);
        imageview.setOnClickListener(mOnClickListenerPageScrollRight);

        return imageview;
    }

    @Override
    public void onTabChanged(String tabId) {
        // A null lookup is ignored, and only a view that is already selected is given focus.
        TabItemView tabItemView = (TabItemView)this.getTabHost().findViewWithTag(tabId);

        if (tabItemView != null && tabItemView.isSelected()) {
            tabItemView.gainFocus();
        }

        if (mOnTabChangedListener != null) {
            mOnTabChangedListener.onTabChanged(tabId);
        }
    }

    public void setCurrentTabByTag (String tabTag) {
        // In pager mode the tab is reached through its view: a tag found on the second page has
        // that page's layout as parent, which is index 1 in mTabPageViewList, so the pager moves
        // to page 1 and performClick runs the view's click listener (a TabClickListener for
        // generated views). An unknown tag changes nothing.
        if (isScrollTabWidgetShown) {
            View currentTab = tabbar_viewpager.findViewWithTag(tabTag);
            if (currentTab == null) {
                return;
            }
            View completeView = (View)currentTab.getParent();
            int index = mTabPageViewList.indexOf(completeView);

            tabbar_viewpager.setCurrentItem(index);
            currentTab.performClick();

        } else {
            mTabHost.setCurrentTabByTag(tabTag);
        }
    }

    /**
     * Shows the paged tab bar with arrow buttons, or hides it.
     */
    public void setCustomTabWidget(boolean showCustomTabWidget) {
        // Builds only when not already shown, so a second true call does nothing; hiding just sets
        // the pager GONE, and showing again after that builds and attaches a fresh pager.
        if (showCustomTabWidget && !isScrollTabWidgetShown) {
            // Draw a new tab layout by customizing TabItem
            showCustomTabWidget(getContext());
            // Redraws the host with the inserted pager and focuses the current tab among the new
            // views.
            getTabHost().invalidate();
            focusCurrentTabItem();

        } else if (!showCustomTabWidget && tabbar_viewpager != null) {
            tabbar_viewpager.setVisibility(View.GONE);
        }

        // Updated on every call, including a hide when no pager was ever built.
        isScrollTabWidgetShown = showCustomTabWidget;
    }

    public void setDefaultTabWidget(boolean showDefaultTabWidget) {
        // Affects only the host's built-in TabWidget, not the pager.
        mTabHost.getTabWidget().setVisibility(showDefaultTabWidget ? View.VISIBLE : View.GONE);
    }

    public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
        // Registering this object with the host again makes onTabChanged the entry point even if
        // another listener was set on the host directly; the given listener only receives
        // forwarded calls.
        setOnTabChangedListener();

        if (mOnTabChangedListener != this) {
            mOnTabChangedListener = l;
        }
    }

    public void setTabPageList(ArrayList<ArrayList<TabItem>> tabPageList) {
        // Keeps the caller's list itself, so later addTabPage calls add to that list.
        this.mTabPageList = tabPageList;
    }

    protected void showCustomTabWidget(Context context) {
        log.i("[showCustomTabWidget] Start!");

        /* Make the tabs with pages. */
        LinearLayout layout_ll = this.makeOnePageContainer(context);
        // Rebuilt on every call, like the adapter and pager below.
        mTabPageViewList = new ArrayList<View>();
        ArrayList<ArrayList<TabItem>> tabPageList = getTabItemsPageList();
        TabHost tabHost = getTabHost();
        // Read once so the generated view of the current tab starts focused.
        String listenCurrentTab = tabHost.getCurrentTabTag();

        // Before every page after the first, a right arrow closes the previous layout and a new
        // layout opens with a left arrow. With three pages: page 0 is tabs plus right arrow, page
        // 1 is left arrow, tabs, right arrow, page 2 is left arrow plus tabs. An empty page list
        // adds no page at all.
        int i = 0;
        for(ArrayList<TabItem> tabPageItems : tabPageList) {
            if (i++ > 0) {
                layout_ll.addView(makeRightArrow(context));
                layout_ll = makeOnePageContainer(context);
                layout_ll.addView(makeLeftArrow(context));
            }

            for(TabItem tabItem : tabPageItems) {
                // An item's own custom view is used as is, with no click listener or initial focus
                // set here; otherwise a TabItemView is made that switches the host tab on click.
                View customTabView = tabItem.getCustomView();
                if (customTabView == null) {
                    TabItemView tabItemView = new TabItemView(context, tabItem);
                    tabItemView.setOnClickListener(new TabClickListener(tabItem
                            .getKeyName()));
                    customTabView = tabItemView;

                    if (tabItem.getKeyName() != null) {
                        if (tabItem.getKeyName().equals(listenCurrentTab)) {
                            tabItemView.gainFocus();
                        }
                    }
                }

                layout_ll.addView(customTabView);
            }
            // The right arrow added at the start of the next page still lands in this same layout,
            // since it is added before layout_ll is reassigned.
            mTabPageViewList.add(layout_ll);
        }

        mTabPagerAdapter = new TabPagerAdapter(mTabPageViewList);

        tabbar_viewpager = new ViewPager(context);
        tabbar_viewpager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                context.getResources().getDimensionPixelSize(R.dimen.tabbar_height))); //height
        tabbar_viewpager.setAdapter(mTabPagerAdapter);

        // The pager is appended to the parent of the host's tabs widget, after its existing
        // children.
        ViewGroup tabwidgetRootLayout = (ViewGroup)mTabHost.findViewById(android.R.id.tabs).getParent();
        tabwidgetRootLayout.addView(tabbar_viewpager);

        log.i("[showCustomTabWidget] End!");
    }

    /**
     * Holds the key name of one tab. Clicking a view other than the current tab's moves focus from
     * the current view to the clicked one and selects the tab on the host, which then calls
     * onTabChanged; clicking the current tab does nothing.
     */
    protected class TabClickListener implements View.OnClickListener {
        private final String mTabTag;

        private TabClickListener(String tabTag) {
            mTabTag = tabTag;
        }

        @Override
        public void onClick(View v) {
            String currentTag = getTabHost().getCurrentTabTag();
            log.d("[onClick] > " + currentTag + " to " + v.getTag());
            TabItemView currentTabView = (TabItemView)getCurrentCustomTabView();

            if (v != currentTabView) {
                currentTabView.loseFocus();
                ((TabItemView)v).gainFocus();

                mTabHost.setCurrentTabByTag(mTabTag);
            }
        }
    }
    /**
     * Scrolls one page back with animation; does nothing before the pager exists or on the first
     * page.
     */
    private final View.OnClickListener mOnClickListenerPageScrollLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tabbar_viewpager == null ||
                    (tabbar_viewpager.getCurrentItem() - 1) < 0) {
                return;
            }

            tabbar_viewpager.setCurrentItem(tabbar_viewpager.getCurrentItem() - 1, true);
        }
    };
    /**
     * Scrolls one page forward with animation; returns early when no pager exists or the next
     * index would exceed the pager's child count.
     */
    private final View.OnClickListener mOnClickListenerPageScrollRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tabbar_viewpager == null ||
                    (tabbar_viewpager.getCurrentItem() + 1) > tabbar_viewpager.getChildCount()) {
                return;
            }

            tabbar_viewpager.setCurrentItem(tabbar_viewpager.getCurrentItem() + 1, true);
        }
    };
}
