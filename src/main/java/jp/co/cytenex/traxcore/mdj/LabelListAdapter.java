/*
 * Wraps a ListAdapter and inserts a one-character label row before each run of child items whose
 * names reduce to the same index character. Labels come from a LabelProvider iterator that the
 * child adapter may implement. calculateLabels reduces each name's first character to an ASCII
 * digit, a capital letter, '#', or one of the HIRAGANA_* constants, and records the label's list
 * position in labelPositions alongside labelCharacters. Most position-based calls first run
 * getLabelIndex's binary search, then either serve the label or map to a child index through
 * getChildIndex. Child data-set events rebuild the labels before being forwarded to this adapter's
 * own observers.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import jp.co.cytenex.traxcore.library.ViewHolder;
import jp.co.cytenex.traxcore.ui.cursoradapters.MenuCursorAdapter;

public class LabelListAdapter extends BaseAdapter {

    /**
     * Supplies label strings from a Cursor, one row per next() call; construction moves the cursor
     * to its first row, so a cursor shared with other code is repositioned. next() returns null,
     * not an exception, when the cursor is null, closed or past the end, and calculateLabels then
     * skips that row. remove() does nothing.
     */
    public abstract static class LabelCursorIterator implements Iterator<String> {
        private final Cursor cursor;

        public LabelCursorIterator(Cursor cursor) {
            this.cursor = cursor;
            if (this.cursor != null) {
                this.cursor.moveToFirst();
            }
        }

        @Override
        public boolean hasNext() {
            return (cursor != null && !cursor.isAfterLast());
        }

        @Override
        public String next() {
            if (cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
                return null;
            }
            String ret = getLabel(cursor);
            cursor.moveToNext();
            return ret;
        }

        @Override
        public void remove() {
        }

        /**
         * Reads the label text for the cursor's current row; next() advances the cursor only after
         * this returns.
         */
        public abstract String getLabel(Cursor cursor);
    }

    /**
     * Implemented by a child adapter to supply one name per non-menu row, in child order;
     * initLabels builds labels only when the child implements it.
     */
    public interface LabelProvider {
        Iterator<String> getLabelIterator();
    }

    protected ListAdapter childAdapter;
    /**
     * Sorted list positions of label rows, already shifted by the labels before them; entry k
     * pairs with labelCharacters entry k.
     */
    protected ArrayList<Integer> labelPositions = new ArrayList<Integer>();
    protected ArrayList<Character> labelCharacters = new ArrayList<Character>();
    /**
     * Observers of this adapter, kept here because registration is overridden, so they are
     * notified only through mDataSetObserver.
     */
    private final LinkedList<DataSetObserver> observers
            = new LinkedList<DataSetObserver>();
    /**
     * Labels are recomputed before forwarding, so observers that re-query getCount or positions
     * see the new layout.
     */
    protected DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            initLabels();
            for (final Iterator<DataSetObserver> iter = observers.iterator(); iter.hasNext();) {
                final DataSetObserver observer = iter.next();
                observer.onChanged();
            }
        }

        public void onInvalidated() {
            initLabels();
            for (final Iterator<DataSetObserver> iter = observers.iterator(); iter.hasNext();) {
                final DataSetObserver observer = iter.next();
                observer.onInvalidated();
            }
        }
    };
    protected Context context;

    private static final char HIRAGANA_A = 0x3042;
    private static final char HIRAGANA_KA = 0x304b;
    private static final char HIRAGANA_SA = 0x3055;
    private static final char HIRAGANA_TA = 0x305f;
    private static final char HIRAGANA_NA = 0x306a;
    private static final char HIRAGANA_HA = 0x306f;
    private static final char HIRAGANA_MA = 0x307e;
    private static final char HIRAGANA_YA = 0x3084;
    private static final char HIRAGANA_RA = 0x3089;
    private static final char HIRAGANA_WA = 0x308f;

    /**
     * Labels stay empty, and every position maps straight through, until the child first reports
     * onChanged or onInvalidated.
     */
    public LabelListAdapter(Context context, ListAdapter childAdapter) {
        super();
        this.context = context;
        this.childAdapter = childAdapter;
        childAdapter.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Turns a child index into the number of label rows before it: each label at or before the
     * running position pushes the child one row down, so the position grows with the count.
     * Example with labels [0, 3] and child 2: label 0 moves it to 3, label 3 then also counts,
     * giving 2 labels and list position 4. The loop condition consumes next() and stops at the
     * first label beyond.
     */
    private int countLabelsBefore(int realPos) {
        int labels = 0;
        for (final Iterator<Integer> iter = labelPositions.iterator(); iter.hasNext() && iter.next() <= realPos;) {
            labels++;
            realPos++;
        }
        return labels;
    }
    /**
     * Maps a half-width katakana character to a HIRAGANA_* constant by range; anything else yields
     * 0, which calculateLabels treats as no label.
     */
    private char halfwidthKatakanaToAkasatana(char c) {
        if (c >= 0xFF66 && c <= 0xFF75) // ｦ-ｵ
            return HIRAGANA_A;
        if (c >= 0xFF76 && c <= 0xFF7A) // ｶ-ｺ
            return HIRAGANA_KA;
        if (c >= 0xFF7B && c <= 0xFF7F) // ｻ-ｿ
            return HIRAGANA_SA;
        if (c >= 0xFF80 && c <= 0xFF84) // ﾀ-ﾄ
            return HIRAGANA_TA;
        if (c >= 0xFF85 && c <= 0xFF89) // ﾅ-ﾉ
            return HIRAGANA_NA;
        if (c >= 0xFF8A && c <= 0xFF8E) // ﾊ-ﾎ
            return HIRAGANA_HA;
        if (c >= 0xFF8F && c <= 0xFF93) // ﾏ-ﾓ
            return HIRAGANA_MA;
        if (c >= 0xFF94 && c <= 0xFF96) // ﾔ-ﾖ
            return HIRAGANA_YA;
        if (c >= 0xFF97 && c <= 0xFF9B) // ﾗ-ﾛ
            return HIRAGANA_RA;
        if (c == 0xFF9C) // ﾜ
            return HIRAGANA_WA;
        return 0;
    }

    /**
     * Same range mapping for hiragana; characters outside every range return 0 and get no label.
     */
    private char hiraganaToAkasatana(char c) {
        if (c >= 0x3041 && c <= 0x304A)
            return HIRAGANA_A;
        if (c >= 0x304B && c <= 0x3054)
            return HIRAGANA_KA;
        if (c >= 0x3055 && c <= 0x305E)
            return HIRAGANA_SA;
        if (c >= 0x305F && c <= 0x3069)
            return HIRAGANA_TA;
        if (c >= 0x306A && c <= 0x306E)
            return HIRAGANA_NA;
        if (c >= 0x306F && c <= 0x307D)
            return HIRAGANA_HA;
        if (c >= 0x307E && c <= 0x3082)
            return HIRAGANA_MA;
        if (c >= 0x3083 && c <= 0x3088)
            return HIRAGANA_YA;
        if (c >= 0x3089 && c <= 0x308D)
            return HIRAGANA_RA;
        if (c >= 0x308E && c <= 0x3092)
            return HIRAGANA_WA;

        return 0;
    }

    /**
     * Same range mapping for full-width katakana, also returning 0 outside the listed ranges.
     */
    private char katakanaToAkasatana(char c) {
        if (c >= 0x30A1 && c <= 0x30AA)
            return HIRAGANA_A;
    	if (c >= 0x30AB && c <= 0x30B4)
            return HIRAGANA_KA;
    	if (c >= 0x30B5 && c <= 0x30BE)
            return HIRAGANA_SA;
    	if (c >= 0x30BF && c <= 0x30C9)
            return HIRAGANA_TA;
    	if (c >= 0x30CA && c <= 0x30CE)
            return HIRAGANA_NA;
    	if (c >= 0x30CF && c <= 0x30DD)
            return HIRAGANA_HA;
    	if (c >= 0x30DE && c <= 0x30E2)
            return HIRAGANA_MA;
    	if (c >= 0x30E3 && c <= 0x30E8)
            return HIRAGANA_YA;
    	if (c >= 0x30E9 && c <= 0x30ED)
            return HIRAGANA_RA;
    	if (c >= 0x30EE && c <= 0x30F2)
            return HIRAGANA_WA;

    	return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Label rows are never enabled, so not every item is.
        return false;
    }

    /**
     * Calls next() once per non-menu child row, so the iterator must yield names in that order;
     * menu rows consume nothing. A label is added whenever the index character changes, at list
     * position i plus the labels already added. Example: names "apple", "Avocado", "berry" give
     * 'A', 'A', 'B', so labels sit at 0 and 3 and the list reads [A, apple, Avocado, B, berry]. A
     * '\0' row is skipped without resetting lastCharacter.
     */
    protected void calculateLabels(Iterator<String> iter) {
        labelPositions.clear();
        labelCharacters.clear();

        char lastCharacter = '\0';
        char character;
        for (int i = 0; i < childAdapter.getCount(); i++) {
            if ((childAdapter instanceof MenuCursorAdapter) && (((MenuCursorAdapter)childAdapter).isMenuPosition(i)))
                continue;

            character = filterChar(iter.next());
            if (character == '\0')
                continue;

            if (character != lastCharacter) {
                labelPositions.add(i + labelPositions.size());
                labelCharacters.add(Character.valueOf(character));
                lastCharacter = character;
            }
        }
    }



    protected LabelViewHolder createNewLabelHolder(View row) {
        return new LabelViewHolder(row);
    }

    /**
     * Looks only at the first char: null or empty gives '\0', full-width digits become ASCII,
     * Latin letters of either width become uppercase ASCII, kana go through the three range
     * helpers, and anything else gives '#'.
     */
    protected char filterChar(String name) {
        if (name == null || name.length() == 0)
            return '\0';

        char firstChar = name.charAt(0);
        if (firstChar >= '０' && firstChar <= '９')
            return (char)(firstChar - '０' + '0');
        else if (firstChar >= 'A' && firstChar <= 'Z')
            return firstChar;
        else if (firstChar >= 'a' && firstChar <= 'z')
            return (char)((firstChar - 'a') + 'A');
        else if (firstChar >= 'Ａ' && firstChar <= 'Ｚ')
            return (char)((firstChar - 'Ａ') + 'A');
        else if (firstChar >= 'ａ' && firstChar <= 'ｚ')
            return (char)((firstChar - 'ａ') + 'A');
        else if ((firstChar >= '\u30a0' && firstChar <= 'ヿ') || (firstChar >= 'ㇰ' && firstChar <= 'ㇿ'))
            return katakanaToAkasatana(firstChar);
        else if (firstChar >= '\u3040' && firstChar <= 'ゟ')
            return hiraganaToAkasatana(firstChar);
        else if (firstChar >= 'ｦ' && firstChar <= 'ﾝ')
            return halfwidthKatakanaToAkasatana(firstChar);
        else
            return '#';
    }



    ListAdapter getChildAdapter() {
        return childAdapter;
    }

    /**
     * Maps a non-label list position to a child index, given labelNr from getLabelIndex. Rows
     * before the first label are unshifted; otherwise labelNr + 1 labels are subtracted. Example
     * with labels [0, 3]: position 1 gives 0, and position 4 gives 4 - 1 - 1 = 2.
     */
    protected int getChildIndex(int realPos, int labelNr) {
        if (labelPositions.size() == 0) {
            return realPos;
        }
        final int labelAt = labelPositions.get(labelNr);
        if (labelNr == 0 && labelAt > realPos) {
            return realPos;
        } else if (labelNr == 0 && labelAt < realPos) {
            return realPos - 1;
        }
        return realPos - labelNr - 1;
    }

    /**
     * Returns -1 for a label row, otherwise the child index; isEnabled and LabelListView rely on
     * -1 to skip labels.
     */
    public int getChildPosition(int listPos) {
        if (labelPositions.size() == 0) {
            return listPos;
        }
        final int labelAt = getLabelIndex(listPos);
        if (labelPositions.size() > 0 && labelPositions.get(labelAt) == listPos) {
            return -1;
        }
        return getChildIndex(listPos, labelAt);
    }

    @Override
    public int getCount() {
        // Each label adds one row on top of the child count.
        return childAdapter.getCount() + labelPositions.size();
    }

    @Override
    public Object getItem(int listPos) {
        final int labelAt = getLabelIndex(listPos);
        if (labelPositions.size() > 0 && labelPositions.get(labelAt) == listPos) {
            return String.valueOf(labelCharacters.get(labelAt));
        } else {
            return childAdapter.getItem(getChildIndex(listPos, labelAt));
        }
    }

    @Override
    public long getItemId(int listPos) {
        final int labelAt = getLabelIndex(listPos);
        if (labelPositions.size() > 0 && labelPositions.get(labelAt) == listPos) {
            // A label's id is its index in labelPositions.
            return labelAt;
        } else {
            return childAdapter.getItemId(getChildIndex(listPos, labelAt));
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int labelAt = getLabelIndex(position);
        if (labelPositions.size() > 0 && labelPositions.get(labelAt) == position) {
            // Label rows use the one extra type added by getViewTypeCount, numbered just past the
            // child's own types.
            return childAdapter.getViewTypeCount();
        } else {
            return childAdapter.getItemViewType(getChildIndex(position, labelAt));
        }
    }

    /**
     * Binary search for the label at listPos or else the nearest one before it, clamped to 0 so
     * rows ahead of the first label report 0. max starts at size, one past the end, hence the
     * guard that returns the last index. Example with [0, 3] and listPos 2: probe 1 (3 > 2, so max
     * 0), probe 0 (0 < 2, so min 1), then the loop exits and yields min(1, 0) = 0.
     */
    protected int getLabelIndex(int listPos) {
        int labelAt = 0;

        if(labelPositions.size() > 0) {
            int min = 0;
            int max = labelPositions.size();

            while (max >= min) {
                labelAt = (min + max) / 2;

                if (labelAt == labelPositions.size()) {
                    return labelPositions.size() - 1;
                } else if (labelPositions.get(labelAt) < listPos) {
                    min = labelAt + 1;
                } else if (labelPositions.get(labelAt) > listPos) {
                    max = labelAt - 1;
                } else if (labelPositions.get(labelAt) == listPos) {
                    return labelAt;
                }
            }

            labelAt = Math.max(Math.min(Math.min(min, max), labelPositions.size() - 1), 0);
        }

        return labelAt;
    }

    protected int getLabelLayoutResourceId() {
        return LabelViewHolder.getResourceId();
    }

    /**
     * A recycled view is expected to carry a LabelViewHolder tag, as ListView passes back only
     * views of the same type. An out-of-range labelNr keeps the view's old text.
     */
    public View getLabelView(Context context, View view, int labelNr) {
        LabelViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(getLabelLayoutResourceId(), null);
            holder = createNewLabelHolder(view);
            view.setTag(holder);
        } else {
            holder = (LabelViewHolder) view.getTag();
        }

        if (labelNr < labelCharacters.size()) {
            holder.getLabel().setText(Character.toString(labelCharacters.get(labelNr)));
        }

        setHolderForLabelView (holder, view, context);

        return view;

    }

    /**
     * Inverse of getChildPosition: converts a child index to a list position that counts the
     * labels.
     */
    public int getRealPosition(int listPos) {
        if (labelPositions.size() == 0) {
            // no labels, just return the given value
            return listPos;
        }
        final int add = countLabelsBefore(listPos);
        return listPos + add;
    }

    @Override
    public View getView(int listPos, View convertView, ViewGroup parent) {
        final int labelAt = getLabelIndex(listPos);
        if (this.labelPositions.size() > 0 && this.labelPositions.get(labelAt) == listPos) {
            return getLabelView(this.context, convertView, labelAt);
        } else {
            try {
                int position = getChildIndex(listPos, labelAt);

                // Clamping keeps the child call within 0..count-1.
                if (position < 0)
                    position = 0;
                else if (position >= childAdapter.getCount())
                    position = childAdapter.getCount()-1;

                View result = childAdapter.getView(position, convertView, parent);
                // Visibility is reset because a recycled view may have been hidden by the fallback
                // below.
                result.setVisibility(View.VISIBLE);
                return result;
            }
            catch (Exception e){
                // Any exception falls back to child row 0, hidden with GONE so the slot shows
                // nothing.
                View result =  childAdapter.getView(0, convertView, parent);
                result.setVisibility(View.GONE);
                return result;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return childAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return childAdapter.hasStableIds();
    }

    /**
     * Runs only when the child is a LabelProvider with a non-null iterator; otherwise the previous
     * labels remain.
     */
    protected void initLabels() {
        if (childAdapter instanceof LabelProvider) {
            Iterator<String> iter = ((LabelProvider)childAdapter).getLabelIterator();
            if (iter != null) {
                calculateLabels(iter);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty only when there are no labels and no child rows.
        return (labelPositions.size() == 0 && childAdapter.isEmpty());
    }

    @Override
    public boolean isEnabled(int position) {
        final int real = getChildPosition(position);
        if (real == -1) {
            return false;
        }
        return childAdapter.isEnabled(real);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    /**
     * Hook for subclasses to adjust a label row; it does nothing here.
     */
    protected void setHolderForLabelView(ViewHolder holder, View row, Context context){
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Detaches from the child; LabelListView calls it when replacing the adapter so the old
     * wrapper stops receiving child events.
     */
    void unregisterDatasetObserver() {
        this.childAdapter.unregisterDataSetObserver(this.mDataSetObserver);
    }
}
