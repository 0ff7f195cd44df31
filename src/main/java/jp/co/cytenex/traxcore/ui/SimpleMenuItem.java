/*
 * Holds the state of one menu item in plain fields that setters write and getters return, each
 * setter returning the item for chaining. The owning SimpleMenu supplies the context for turning
 * string and drawable resource ids into values, and sets the group id after construction. Id and
 * order are fixed at construction, which keeps the menu's sorted position valid. Each icon setter
 * clears the other icon form, and getIcon turns a resource id into a drawable on demand. Click
 * listeners, action providers and show-as-action flags are accepted but not kept.
 */
package jp.co.cytenex.traxcore.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A MenuItem of a SimpleMenu; it only keeps what is set on it. The icon given as a resource is
 * loaded through the menu's context when first asked for.
 */
public class SimpleMenuItem implements MenuItem {

    /**
     * Source of the context for setTitle(int) and getIcon.
     */
    private final SimpleMenu mMenu;
    private final int mId;
    /**
     * Final, so the position SimpleMenu picked on insertion stays correct.
     */
    private final int mOrder;
    /**
     * Set by SimpleMenu when the item is added to a group.
     */
    int mGroupId;

    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    /**
     * Either set directly or cached from mIconResId by getIcon; a resource id of 0 means none.
     */
    private Drawable mIconDrawable;
    private int mIconResId = 0;
    private Intent mIntent;
    /**
     * Both shortcuts are the zero char until set.
     */
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    /**
     * Items start visible and enabled, so hasVisibleItems is true for any non-empty menu until
     * something is hidden.
     */
    private boolean mVisible = true;
    private boolean mEnabled = true;
    /**
     * Only a view set directly is kept; setActionView(int) inflates nothing.
     */
    private View mActionView;

    public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
        mMenu = menu;
        mId = id;
        mOrder = order;
        mTitle = title;
    }

    @Override
    public int getItemId() {
        return mId;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // The string is looked up once and stored, so later reads return that text.
        return setTitle(mMenu.getContext().getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title, e.g. after only setTitle("Settings") this also returns
        // "Settings".
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        // Clearing the resource id keeps getIcon from replacing this drawable with a resource.
        mIconResId = 0;
        mIconDrawable = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // Dropping the drawable makes the next getIcon load this resource instead of returning the
        // old one.
        mIconDrawable = null;
        mIconResId = iconRes;
        return this;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable getIcon() {
        // Loads on the first call and caches in mIconDrawable, so later calls return the same
        // drawable until an icon setter runs; with no icon set the result is null.
        if (mIconDrawable == null && mIconResId != 0) {
            mIconDrawable = mMenu.getContext().getResources().getDrawable(mIconResId);
        }
        return mIconDrawable;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        // Replaces both shortcuts at once.
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Kept apart from mChecked, so setChecked(true) on a non-checkable item still reads back
        // true.
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean hasSubMenu() {
        // No sub-menus exist in SimpleMenu, so these always report none.
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        // The listener is dropped, so nothing here ever calls it.
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * Show-as-action flags are not kept.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        mActionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        // Nothing is inflated or stored; getActionView returns whatever view was set before.
        return this;
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    /**
     * Action views never expand, so these three report false.
     */
    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
