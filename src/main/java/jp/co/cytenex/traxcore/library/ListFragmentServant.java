/*
 * Helper attached to a ListFragment that turns the ListView's checked positions into cursor ids or
 * column values. Offsets or a MenuCursorAdapter account for rows that are not cursor rows.
 * Positions are read from the list at call time and mapped through Utils and DbUtils.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;

import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.ui.FragmentServant;
import jp.co.cytenex.traxcore.ui.cursoradapters.MenuCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;

public class ListFragmentServant extends FragmentServant {

    /**
     * Taken from the host once, in the constructor, so the host's list view must already exist
     * when this object is created.
     */
    private final ListView mListView;
    
    public ListFragmentServant(ListFragment host) {
        super(host);
        mListView = host.getListView();
    }

    /**
     * A MenuCursorAdapter decides for itself which positions are menu rows. For other adapters,
     * positions at or past the offset count as cursor rows, e.g. with offset 1, position 0 is not
     * a cursor row but position 1 is.
     */
    public static boolean isCursorItemPosition(CursorAdapter adapter, int position, int offset) {
        if (adapter instanceof MenuCursorAdapter) {
            return !((MenuCursorAdapter) adapter).isMenuPosition(position);
        }
        else {
            return position >= offset;
        }
    }

    /**
     * Only finishes the given activity.
     */
    public static void showInvalidMessageAndFinish(Activity activity) {
        activity.finish();
    }

    /**
     *
     * @param cursor corresponding Cursor
     * @return checked ids
     */
    public long[] getCheckedIds(Cursor cursor) {
        // Offset 0 treats every checked list position as a cursor position.
        return getCheckedIds(cursor, 0);
    }

    /**
     *
     * @param cursor corresponding Cursor
     * @param offset if has uncheckable view
     * @return checked ids
     */
    public long[] getCheckedIds(Cursor cursor, int offset) {
        return DbUtils.getIdsFromPositions(cursor,
                Utils.getTruesFromSparseBooleanArray(mListView.getCheckedItemPositions(), offset));
    }

    /**
     *
     * @param cursor     corresponding Cursor
     * @param offset     if has uncheckable view
     * @param columnName column name of cursor
     * @return values of the column for the checked rows
     */
    public long[] getCheckedIds(Cursor cursor, int offset, String columnName) {
        return DbUtils.getLongArrayFromPositions(cursor,
                Utils.getTruesFromSparseBooleanArray(mListView.getCheckedItemPositions(), offset),
                columnName);
    }

    public long[] getCheckedIds(MenuCursorAdapter adapter) {
        // The adapter maps checked positions past its menu rows to cursor positions.
        return DbUtils.getIdsFromPositions(
                adapter.getCursor(), getCheckedPositions(adapter));
    }

    public long[] getCheckedIds(SimpleCursorAdapter adapter) {
        // Uses the adapter's uncheckable count, negated, as the offset, so checked positions are
        // shifted by its info rows before the ids are looked up.
        return DbUtils.getIdsFromPositions(adapter.getCursor(),
                Utils.getTruesFromSparseBooleanArray(mListView.getCheckedItemPositions(),
                        0 - adapter.getCountOfUncheckablePositions()));
    }

    public int[] getCheckedPositions() {
        return getCheckedPositions(0);
    }
    
    protected int[] getCheckedPositions(int offset) {
        return Utils.getTruesFromSparseBooleanArray(
                mListView.getCheckedItemPositions(), offset);
    }
    
    protected int[] getCheckedPositions(MenuCursorAdapter adapter) {
        return Utils.getTruesFromSparseBooleanArray(
                mListView.getCheckedItemPositions(), adapter);
    }

    public boolean isCheckedRealPosition(int position) {
        return Utils.isCheckedRealPosition(mListView.getCheckedItemPositions(), position);
    }
}
