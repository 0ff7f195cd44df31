/*
 * Builds a six-row matrix cursor, wraps it with the query "ab", and checks that the count,
 * absolute positions and relative moves of the wrapper all address only the matching rows.
 */
package jp.co.cytenex.traxcore.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search cursor shows only the rows whose text holds the query, at their filtered positions. */
@RunWith(RobolectricTestRunner.class)
public class SearchCursorWrapperTest {

    @Test
    public void positionsAndMovesCountOnlyTheRowsThatHoldTheQuery() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "suggest_text_1", "suggest_text_2"});
        // Matches sit at source rows 1, 3 and 5, so filtered position 2 maps to row 5 ("ab3") and
        // position 1 to row 3.
        String[] texts = {"x", "ab1", "y", "ab2", "z", "ab3"};
        for (int i = 0; i < texts.length; i++) {
            rows.addRow(new Object[]{i, texts[i], ""});
        }
        SearchCursorWrapper cursor = new SearchCursorWrapper("ab", rows);

        assertEquals(3, cursor.getCount());
        assertTrue(cursor.moveToPosition(2));
        assertEquals("ab3", cursor.getString(1));
        assertTrue(cursor.moveToPosition(1));
        assertEquals("ab2", cursor.getString(1));
        assertTrue(cursor.moveToPosition(0));
        assertEquals("ab1", cursor.getString(1));
        // A relative move of 1 from filtered position 0 lands on filtered position 1, "ab2", not
        // on source row 1 "ab1" or row 2 "y".
        assertTrue(cursor.move(1));
        assertEquals("ab2", cursor.getString(1));
    }
}
