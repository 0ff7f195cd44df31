/*
 * Keeps menu items in one list that all adds, lookups, removals and group calls work on directly.
 * Each add goes through addInternal, which builds a SimpleMenuItem tied back to this menu so the
 * item can resolve string and icon resources through getContext. Group calls walk the whole list
 * and change each item whose group id matches, and removals walk it backwards so deletions do not
 * skip entries. getItem indexes the sorted list, so a position reflects the order value, not the
 * call sequence. Shortcuts, intent options and identifier actions are not handled.
 */
package jp.co.cytenex.traxcore.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A Menu held in memory, for the action bar helper to have the activity fill it (MenuInflater
 * included) and then read the items back. Items are kept sorted by their order value, items of
 * equal order in the order they were added. Sub-menus are not supported.
 */
public class SimpleMenu implements Menu {

    /**
     * Resolves title resources here, and through getContext the titles and icons of the items.
     */
    private final Context mContext;
    /**
     * Kept sorted by order; getItem and size read it directly, so an index is a position in that
     * sorted order.
     */
    private final ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

    public SimpleMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Example: with orders [0, 0, 2], adding order 1 stops at i = 2 because 2 > 1, giving [0, 0,
     * 1, 2]; adding another 0 also stops at i = 2, so it lands after both existing zeros. The
     * group id goes into the package-visible field because the item's constructor does not take
     * it.
     */
    private MenuItem addInternal(int groupId, int itemId, int order, CharSequence title) {
        final SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
        item.mGroupId = groupId;
        // Appends when no item has a greater order.
        int index = mItems.size();
        // Inserted before the first item with a greater order.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getOrder() > order) {
                index = i;
                break;
            }
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Group, id and order are all Menu.NONE, so such items share order 0 and follow earlier
        // order-0 items.
        return addInternal(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return addInternal(NONE, NONE, NONE, mContext.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addInternal(groupId, itemId, order, mContext.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Sub-menu calls throw instead of returning null, so inflating a menu definition that
        // nests a menu fails here.
        throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("SimpleMenu has no sub-menus");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("SimpleMenu has no intent options");
    }

    @Override
    public void removeItem(int id) {
        // Walking backwards keeps the indices still to visit unshifted by a removal; every item
        // with the id is removed, not only the first.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getItemId() == id) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Same backward walk; all items of the group go.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getGroupId() == groupId) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // Only items already in the menu change; items added to the group later keep their own
        // defaults.
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // False on an empty menu.
        for (SimpleMenuItem item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        // Returns the first match in sorted order, or null when none has the id.
        for (SimpleMenuItem item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // An index outside 0 to size() - 1 throws, as ArrayList.get does.
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcut keys and identifier actions are never handled here, so these report false.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
