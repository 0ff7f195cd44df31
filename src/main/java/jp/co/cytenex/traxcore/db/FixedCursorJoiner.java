package jp.co.cytenex.traxcore.db;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Merge join of two cursors, like android.database.CursorJoiner, but the key columns are compared
 * as numbers, so 9 comes before 10 as in "ORDER BY _ms_id ASC", and a null key comes first (as
 * SQLite sorts it) and never matches. Both cursors must be sorted ascending on their keys.
 * <p>
 * Each step of the iteration moves the cursors onto the rows of its result: LEFT, a left row
 * without a right partner; RIGHT, the other way round; BOTH, a pair with equal keys.
 */
public class FixedCursorJoiner implements Iterator<FixedCursorJoiner.Result>, Iterable<FixedCursorJoiner.Result> {

    public enum Result {
        RIGHT,
        LEFT,
        BOTH
    }

    private final Cursor mCursorLeft;
    private final Cursor mCursorRight;
    private final int[] mColumnsLeft;
    private final int[] mColumnsRight;

    private Result mCompareResult;
    private boolean mCompareResultIsValid = false;

    public FixedCursorJoiner(Cursor cursorLeft, String[] columnNamesLeft,
                             Cursor cursorRight, String[] columnNamesRight) {
        if (columnNamesLeft.length != columnNamesRight.length) {
            throw new IllegalArgumentException(
                    "you must have the same number of columns on the left and right, "
                            + columnNamesLeft.length + " != " + columnNamesRight.length);
        }

        mCursorLeft = cursorLeft;
        mCursorRight = cursorRight;

        // On an empty cursor this leaves it after the last row, so hasNext is false once both
        // cursors are empty.
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();

        mColumnsLeft = buildColumnIndiciesArray(cursorLeft, columnNamesLeft);
        mColumnsRight = buildColumnIndiciesArray(cursorRight, columnNamesRight);
    }

    @Override
    public Iterator<Result> iterator() {
        // Returns itself, so a joiner can be iterated only once.
        return this;
    }

    private static int[] buildColumnIndiciesArray(Cursor cursor, String[] columnNames) {
        int[] columns = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
        }
        return columns;
    }

    /**
     * True while either cursor has a row that no step has returned yet.
     */
    @Override
    public boolean hasNext() {
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case BOTH:
                    // After BOTH, both current rows have been returned, so another step needs a
                    // further row on either side.
                    return !mCursorLeft.isLast() || !mCursorRight.isLast();
                case LEFT:
                    // After LEFT the current right row is still unreturned, so it is enough that
                    // the right cursor is on a row.
                    return !mCursorLeft.isLast() || !mCursorRight.isAfterLast();
                case RIGHT:
                    return !mCursorLeft.isAfterLast() || !mCursorRight.isLast();
                default:
                    throw new IllegalStateException("bad value for mCompareResult, "
                            + mCompareResult);
            }
        } else {
            // Before the first step, both current rows are still unreturned.
            return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
        }
    }

    @Override
    public Result next() {
        if (!hasNext()) {
            throw new NoSuchElementException("you must only call next() when hasNext() is true");
        }
        // Cursors advance at the start of next, not at the end, so the caller can read the rows of
        // a result until it asks for the next one.
        incrementCursors();

        boolean hasLeft = !mCursorLeft.isAfterLast();
        boolean hasRight = !mCursorRight.isAfterLast();

        if (hasLeft && hasRight) {
            int compare = compareKeys();
            if (compare < 0) {
                mCompareResult = Result.LEFT;
            } else if (compare > 0) {
                mCompareResult = Result.RIGHT;
            } else {
                mCompareResult = Result.BOTH;
            }
        } else if (hasLeft) {
            mCompareResult = Result.LEFT;
        } else {
            // hasNext was true, so the right cursor is on a row here.
            mCompareResult = Result.RIGHT;
        }
        mCompareResultIsValid = true;
        return mCompareResult;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Moves past the rows the previous step returned.
     */
    private void incrementCursors() {
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case LEFT:
                    mCursorLeft.moveToNext();
                    break;
                case RIGHT:
                    mCursorRight.moveToNext();
                    break;
                case BOTH:
                    mCursorLeft.moveToNext();
                    mCursorRight.moveToNext();
                    break;
            }
            mCompareResultIsValid = false;
        }
    }

    /**
     * Compares the current rows key by key. A null key is lower than any number, and two null keys
     * count as left lower, so that null keys are never paired.
     */
    private int compareKeys() {
        // Key columns are compared in the given order; the first difference decides.
        for (int i = 0; i < mColumnsLeft.length; i++) {
            boolean leftNull = mCursorLeft.isNull(mColumnsLeft[i]);
            boolean rightNull = mCursorRight.isNull(mColumnsRight[i]);
            if (leftNull) {
                return -1;
            }
            if (rightNull) {
                return 1;
            }
            // Read as longs, so 9 sorts before 10, where a text comparison would put "10" first.
            long left = mCursorLeft.getLong(mColumnsLeft[i]);
            long right = mCursorRight.getLong(mColumnsRight[i]);
            if (left != right) {
                return left < right ? -1 : 1;
            }
        }
        return 0;
    }
}
