/*
 * An ArrayAdapter that meets ExtendedAdapter by treating every position as checkable, so every
 * uncheckable count it reports is zero.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.co.cytenex.traxcore.ui.cursoradapters.ExtendedAdapter;

public class SimpleArrayAdapter<T> extends ArrayAdapter<T> implements ExtendedAdapter {
    public SimpleArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SimpleArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }


    @Override
    public int getCountOfPreviousUncheckablePositions(int checkedItemPosition) {
        return 0;
    }

    @Override
    public int getCountOfUncheckableItems() {
        return 0;
    }

    @Override
    public int getCountOfUncheckablePositions() {
        return 0;
    }

    /**
     * Each position returns true, matching the zero counts above, so no row is ever skipped as
     * uncheckable.
     */
    @Override
    public boolean isCheckablePosition(int position) {
        return true;
    }
}
