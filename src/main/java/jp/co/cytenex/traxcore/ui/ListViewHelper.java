package jp.co.cytenex.traxcore.ui;

import android.util.SparseBooleanArray;
import android.widget.ListView;

/**
 * Reads a list view's checked state through getCheckedItemPositions(), so list views that
 * override it (such as LabelListView) are counted by their own answer.
 */
public class ListViewHelper {

    private final ListView mListView;

    /**
     * getInstance makes a new helper on every call; nothing is cached between calls.
     */
    private ListViewHelper(ListView listView) {
        mListView = listView;
    }

    public static ListViewHelper getInstance(ListView listView) {
        return new ListViewHelper(listView);
    }

    /**
     * Number of true entries; 0 when the list has no choice mode.
     */
    public int getCheckedCount() {
        final SparseBooleanArray checked = mListView.getCheckedItemPositions();
        if (checked == null) {
            return 0;
        }
        int count = 0;
        // The array can hold false entries for unchecked positions, so size() alone overcounts:
        // entries {0:true, 3:false, 5:true} give 2.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                count++;
            }
        }
        return count;
    }
}
