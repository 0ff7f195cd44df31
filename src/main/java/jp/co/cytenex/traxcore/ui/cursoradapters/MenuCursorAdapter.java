/*
 * Shows fixed menu rows at chosen adapter positions, mixed in with the cursor's rows. getCount
 * adds the menu rows to the cursor count. getItem and getItemId map a list position back to a
 * cursor row by subtracting the menu rows before it. getItemViewType sends menu rows down the menu
 * path and all other rows down the usual bind path. The menu positions must stay sorted, because
 * the lookups use binary search and an early exit. Subclasses supply the menu holder, its layout
 * and how it is filled.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import jp.co.cytenex.traxcore.library.ViewHolder;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.viewholders.ButtonItemHolder;

/**
 * MenuCursorAdapter is a generic implementation of the {@link android.widget.Adapter} interface to
 * provide support for theach menu holders.
 *
 * @see android.widget.Adapter
 */
public abstract class MenuCursorAdapter extends SimpleCursorAdapter {
    /**
     * Positions in the combined list (menus plus cursor rows) that hold menu rows. Kept sorted for
     * isMenuPosition's binary search and the early break in
     * getCountOfPreviousUncheckablePositions.
     */
    protected int[] mMenuPositons;
    /**
     * Menu positions that may still be checked; null until setCheckableMenuPositions is called,
     * and sorted there for binary search.
     */
    protected int[] mCheckableMenuPositons;

    public MenuCursorAdapter(ExtendedListFragment listFragment, Context context, Cursor c, int flags, int[] menuPositons) {
        super(listFragment, context, c, flags);
        // Arrays.sort reorders the caller's array in place, and that same array is then kept as
        // the field.
        Arrays.sort(menuPositons); //Ensure that menu items's array is sorted
        mMenuPositons = menuPositons;
    }

    /**
     * Walks positions until it has passed superCount non-menu slots, letting the bound grow by one
     * for each menu met. With menus {0,5} and 4 cursor rows: i=0 is a menu (bound 5), i=1..4 are
     * rows, and the loop stops at 5.
     */
    private int getCompleteCount(int superCount) {
        int i = 0;

        int menuAdded = 0;
        for (; i < superCount + menuAdded; i++) {
            if (isMenuPosition(i)) {
                menuAdded++;
            }
        }

        // menu positions directly following the last item
        int trailingMenus = 0;
        // Menus right after the last cursor row are counted too; in the {0,5} example position 5
        // is one, so the total is 6.
        while (isMenuPosition(i + trailingMenus)) {
            trailingMenus++;
        }

        return i + trailingMenus;
    }

    /**
     * Default holder for menu rows; it must match the layout returned by getMenuLayoutResourceId,
     * since getMenuView builds this holder on that layout.
     */
    protected ViewHolder createNewMenuHolder(View view, int position) {
        return new ButtonItemHolder(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {

        return getCompleteCount(super.getCount());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountOfPreviousUncheckablePositions(int adapterPosition) {
        int i = 0;

        // Counts menu positions strictly below adapterPosition and stops at the first one that is
        // not, which relies on the sorted order. With menus {0,3}, position 4 gives 2.
        for (int position : mMenuPositons) {
            if (adapterPosition > position) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountOfUncheckablePositions() {
        // Counts every listed menu position, whether or not getCount reaches it.
        return mMenuPositons.length;
    }

    public Object getItem(int position) {
        // Turns a list position into a cursor row: with menus {0,3}, position 4 minus 2 earlier
        // menus gives cursor row 2, and position 1 gives row 0.
        position -= getCountOfPreviousUncheckablePositions(position);
        Object object = super.getItem(position);

        return object;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        position -= getCountOfPreviousUncheckablePositions(position);
        return super.getItemId(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {

        // Menu rows and cursor rows get different view types, so the list hands each kind only
        // convertViews of its own kind.
        if (isMenuPosition(position)) {
            return ItemViewType.MENU_VIEW;
        } else {
            return ItemViewType.TRACK_VIEW;
        }
    }

    protected int getMenuLayoutResourceId(int position) {
        return ButtonItemHolder.getResourceId();
    }

    public View getMenuView(Context context, View convertView, int position) {
        ViewHolder menuHolder;

        // check to see if view is null (no recycled view) if so then inflate one
        if (convertView == null) {
            // A new menu row is built from the per-position layout, and its holder is stored as
            // the view's tag so a recycled row can get it back below.
            convertView = LayoutInflater.from(context).inflate(getMenuLayoutResourceId(position), null);
            // Create a ViewHolder and store references to all the views you have in your layout file
            menuHolder = createNewMenuHolder(convertView, position);
            convertView.setTag(menuHolder);
        } else {
            menuHolder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled rows, so subclasses refill every field each time.
        setHolderForMenuView(menuHolder, convertView, context, position);

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int adapterPosition, View convertView, ViewGroup parent) {
        View view;

        int holderType = getItemViewType(adapterPosition);

        switch (holderType) {
            case ItemViewType.MENU_VIEW:
                view = getMenuView(mContext, convertView, adapterPosition);
                break;
            case ItemViewType.TRACK_VIEW:
            default:
                // Follows CursorAdapter.getView, but with the position first mapped through
                // getItem so menu rows are skipped.
                if (!mDataValid) {
                    throw new IllegalStateException("this should only be called when the cursor is valid");
                }
                // CursorAdapter.getItem moves the shared cursor to the mapped row and returns it,
                // so bindView reads that row.
                Cursor cursor = (Cursor) getItem(adapterPosition);
                if (cursor == null) {
                    throw new IllegalStateException("couldn't move cursor to position " + adapterPosition);
                }
                if (convertView == null) {
                    convertView = newView(mContext, cursor, parent);
                }
                bindView(convertView, mContext, cursor);
                view = convertView;
                break;
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // Two types, one per ItemViewType value, so that the type numbers 0 and 1 are in range.
        return ItemViewType.VIEW_COUNT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCheckablePosition(int adapterPosition) {
        if (isMenuPosition(adapterPosition)) {
            // A menu row is checkable only if it is also listed in the checkable positions; a null
            // or empty list makes every menu row uncheckable, while cursor rows are always
            // checkable.
            return mCheckableMenuPositons != null && mCheckableMenuPositons.length != 0 && Arrays
                    .binarySearch(mCheckableMenuPositons, adapterPosition) >= 0;

        } else {
            return true;
        }
    }

    /**
     * Check if this is one of the menu positions against the track positions.
     */
    public boolean isMenuPosition(int position) {
        return (Arrays.binarySearch(mMenuPositons, position) >= 0);
    }

    /**
     * Sorts the given array in place for binary search, then refreshes the list so checkability is
     * read again.
     */
    public void setCheckableMenuPositions(int[] positions) {
        Arrays.sort(positions); //Ensure that array is sorted
        mCheckableMenuPositons = positions;
        notifyDataSetChanged();
    }

    /**
     * No-op hook called from getMenuView; subclasses fill the menu holder here.
     */
    protected void setHolderForMenuView(ViewHolder holder, View convertView, Context context, int position) {
    }

    /**
     * Replaces the menu positions after sorting them in place; notifyDataSetChanged makes the list
     * ask for the new count and view types.
     */
    public void setMenuPositions(int[] menuPositons) {
        Arrays.sort(menuPositons); //Ensure that menu items's array is sorted
        mMenuPositons = menuPositons;
        notifyDataSetChanged();
    }

    /**
     * View-type numbers used by getItemViewType; VIEW_COUNT must stay one greater than the largest
     * type.
     */
    public static class ItemViewType {
        public static final int MENU_VIEW = 0;
        public static final int TRACK_VIEW = 1;
        public static final int VIEW_COUNT = 2;
    }
}
