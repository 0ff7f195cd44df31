/*
 * Filters a wrapped cursor so that only rows whose column 1 text contains the query string are
 * visible, and reports three column names. getCount scans every underlying row and then puts the
 * cursor back where it was. moveToPosition maps a filtered position to an underlying row using two
 * fields: internalIndex, the number of non-matching rows skipped so far, and actualPosition, the
 * last filtered position reached. move and moveToNext skip non-matching rows by stepping one more
 * row in the same direction, recursively, until a row matches or the wrapped cursor runs out.
 */
package jp.co.cytenex.traxcore.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import jp.co.cytenex.traxcore.Logger;

public class SearchCursorWrapper extends CursorWrapper implements Cursor {

    private final Logger log = new Logger(SearchCursor.class.getSimpleName(), true);


    /**
     * getColumnIndex searches only these three names, so any other name returns -1.
     */
    String[] culumnNames = new String[]{"_id", "suggest_text_1", "suggest_text_2"};

    String query = null;

    /**
     * internalIndex is added to a filtered position to get the underlying row; actualPosition is
     * -1 until a first match.
     */
    int internalIndex = 0;
    int actualPosition = -1;

    Cursor cursor = null;

    public SearchCursorWrapper(String query, Cursor c) {
        super(c);

        this.query = query;
        this.cursor = c;

    }


    @Override
    public int getColumnIndex(String arg0) {
        log.i("columnName=" + arg0);
        for (int i = 0; i < culumnNames.length; i++) {
            if (culumnNames[i].equals(arg0)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String[] getColumnNames() {
        log.i("getColumnNames");
        return culumnNames;
    }

    /**
     * For example, filtered position 2 with 3 skipped rows maps to underlying row 5.
     */
    public int getPosition(int position) {
        return position + this.internalIndex;
    }

    /**
     * Counts only the wrapped rows whose column 1 text contains the query.
     */
    @Override
    public int getCount() {
        // The scan moves the wrapped cursor, so its position is saved first and restored
        // afterwards; with rows "ab", "c", "abc" and the query "b", the count is 2.
        int saved = super.getPosition(), count = 0;
        for (int i = 0; super.moveToPosition(i); i++) {
            if (getString(1).contains(query))
                count++;
        }
        super.moveToPosition(saved);
        return count;
    }

    @Override
    public boolean move(int offset) {
        log.i("offset=" + offset);
        // If the row reached does not match, the call steps one row in the direction of the offset
        // until a match is found or the move fails.
        boolean retVal = super.move(offset);

        if (!retVal)
            return false;

        String text = getString(1);

        if (!text.contains(query))
            retVal = move(offset < 0 ? -1 : 1);

        return retVal;
    }

    @Override
    public boolean moveToNext() {
        log.i("moving=");
        // Recurses one row at a time past non-matching rows; the call returns false when the end
        // is reached before a match.
        boolean retVal = super.moveToNext();

        if (!retVal)
            return false;

        String text = getString(1);

        if (!text.contains(query))
            retVal = moveToNext();

        return retVal;
    }

    @Override
    public boolean moveToPosition(int position) {

        // Skips rows whose text does not contain the query, tracking the skipped count in internalIndex
        while (true) {
            log.i("Position: " + getPosition(position) + "[" + position + "]");

            // On a backward move the skip count is dropped, and counting starts again from the
            // first row.
            if (position < actualPosition) {
                log.i(position + " < " + actualPosition);
                log.i(" reset internal index ");
                internalIndex = 0;
                actualPosition = -1;
            }

            // Each filtered position before this one is found first, so the rows skipped between
            // them are counted.
            while (actualPosition < position - 1) {
                // Each earlier filtered position is resolved by recursion, which updates
                // internalIndex and actualPosition on the way.
                if (!moveToPosition(actualPosition + 1))
                    return false;
            }

            // The mapped row lies past the end of the wrapped cursor, so the requested filtered
            // position does not exist.
            if (getPosition(position) >= super.getCount()) {

                log.i(" koncime ");
                return false;
            }


            if (!super.moveToPosition(getPosition(position))) {
                return false;
            }

            String tmp = getString(1);
            log.i(tmp + " obsahuje? " + query);

            // A match records the filtered position. A miss increments internalIndex, and the loop
            // tries the next underlying row for the same position.
            if (tmp.contains(query)) {
                log.i(" obsahuje ");
                actualPosition = position;
                return true;
            } else {
                internalIndex++;
                log.i("neobsahuje posouvam dal na " + getPosition(position) + " z " + super.getCount());
            }

        }
    }
}
