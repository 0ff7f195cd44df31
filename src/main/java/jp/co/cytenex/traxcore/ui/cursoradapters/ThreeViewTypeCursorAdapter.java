/*
 * Sorts list rows into three view types (unknown, menu and track) and builds each kind a different
 * way. getItemViewType asks the subclass's isUnknownPosition first, then the inherited
 * isMenuPosition, and treats every other position as a cursor-backed track row. getView dispatches
 * on that type. Menu rows go to the inherited getMenuView. Unknown rows are inflated here, with a
 * ContextImageRowHolder kept in the view's tag. Track rows follow the usual newView/bindView path
 * against the cursor.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.cytenex.traxcore.library.ViewHolder;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public abstract class ThreeViewTypeCursorAdapter extends MenuCursorAdapter {

    public ThreeViewTypeCursorAdapter(ExtendedListFragment listFragment, Context context, Cursor c,
            int flags, int[] menuPosition) {
        super(listFragment, context, c, flags, menuPosition);
    }

    /**
     * Subclasses decide which positions show the unknown row; this check runs before the menu
     * check, so a position that is both is rendered as unknown.
     */
    abstract protected boolean isUnknownPosition(int position);

    @Override
    public int getItemViewType(int position) {
        if (isUnknownPosition(position)) {
            return ItemViewType.UNKNOWN_VIEW;
        } else if (isMenuPosition(position)) {
            return ItemViewType.MENU_VIEW;
        } else {
            return ItemViewType.TRACK_VIEW;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == ItemViewType.MENU_VIEW) {
            return getMenuView(mContext, convertView, position);
        } else if (itemViewType == ItemViewType.UNKNOWN_VIEW) {
            return getUnknownView(mContext, convertView, position);
        } else if (!mDataValid) {
            throw new IllegalStateException("this should only be called " + "when the cursor is valid");
        } else {
            // Relies on getItem returning the cursor moved to this row; a null result is treated
            // as a failed move.
            Cursor cursor = (Cursor) getItem(position);
            if (null == cursor) {
                throw new IllegalStateException("couldn't move cursor to " + "position " + position);
            }
            View v;
            if (convertView == null) {
                v = newView(mContext, cursor, parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, cursor);
            return v;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 to 2), so that ListView keeps a
        // separate recycling pool for each type.
        return ItemViewType.VIEW_COUNT;
    }

    /**
     * The holder is created once per inflated view and stored in its tag, so recycled views reuse
     * it; setHolderForUnknownView still runs on every call to fill it for the position.
     */
    private View getUnknownView(Context context, View convertView, int position) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(getUnknownLayoutResourceId(position), null);

            holder = createNewUnknownHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setHolderForUnknownView(holder, convertView, context, position);

        return convertView;
    }

    /**
     * Ignores position and returns the ContextImageRowHolder layout, which matches the holder
     * built in createNewUnknownHolder.
     */
    private int getUnknownLayoutResourceId(int position) {
        return ContextImageRowHolder.getLayout();
    }

    protected ViewHolder createNewUnknownHolder(View v, int position) {
        return new ContextImageRowHolder(v);
    }

    /**
     * The default leaves the unknown row exactly as inflated; subclasses override this to fill in
     * its views.
     */
    protected void setHolderForUnknownView(ViewHolder holder, View convertView, Context context, int position) {
        // do nothing
    }

    /**
     * The constants are private, so only this adapter's code reads them even though the class is
     * public.
     */
    public static class ItemViewType {
        private static final int MENU_VIEW = 0;
        private static final int TRACK_VIEW = 1;
        private static final int UNKNOWN_VIEW = 2;
        private static final int VIEW_COUNT = 3;
    }

}
