/*
 * Pins down helper rules the library lists and database depend on: reading normalisation and sort
 * groups in MdjJapaneseUtils, turning an intent into fragment arguments, mapping checked list rows
 * to cursor positions, and parsing and formatting release dates. The sorting helper combines
 * processReading and getSorting, as the sort test's comparator does.
 */
package jp.co.cytenex.traxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.ui.cursoradapters.MenuCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared-helper rules the library's lists and database rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Item-type codes passed to processReading; the tests show that ARTIST drops a leading "The"
     * and TRACK keeps it.
     */
    private static final int TRACK = 0;
    private static final int ARTIST = 2;

    @Test
    public void readingsLetOneNameSortTheSameInEveryKanaAndWidthForm() {
        // Hiragana, katakana and half-width katakana must give one reading, so the three forms of
        // a name sort together.
        String hiragana = MdjJapaneseUtils.processReading("あいう", null, TRACK);
        assertEquals(hiragana, MdjJapaneseUtils.processReading("アイウ", null, TRACK));
        assertEquals(hiragana, MdjJapaneseUtils.processReading("ｱｲｳ", null, TRACK));
        assertEquals(MdjJapaneseUtils.processReading("ABC", null, TRACK),
                MdjJapaneseUtils.processReading("ＡＢＣ", null, TRACK));
        // the yomigana of a kanji title is its reading; without one the 3-argument form gives
        // none and the database falls back to the name itself
        assertEquals(MdjJapaneseUtils.processReading("とうきょう", null, TRACK),
                MdjJapaneseUtils.processReading("東京", "トウキョウ", TRACK));
        // A kanji name with no reading given yields null from the three-argument form.
        assertNull(MdjJapaneseUtils.processReading("東京", null, TRACK));
        assertEquals("東京", MdjJapaneseUtils.processReading("東京", TRACK));
        // an artist sorts without "The", as sort_artist does; a title keeps it
        assertEquals(MdjJapaneseUtils.processReading("Beatles", null, ARTIST),
                MdjJapaneseUtils.processReading("The Beatles", null, ARTIST));
        assertNotEquals(MdjJapaneseUtils.processReading("Beatles", null, TRACK),
                MdjJapaneseUtils.processReading("The Beatles", null, TRACK));
        // Null in gives null out in both forms.
        assertNull(MdjJapaneseUtils.processReading(null, null, TRACK));
        assertNull(MdjJapaneseUtils.processReading(null, TRACK));
    }

    @Test
    public void sortGroupsKeepKanaLatinDigitsAndTheRestApartAndNoReadingLast() {
        // the lists order by mdj_sorting, then mdj_reading; 0 marks a row not computed yet
        List<String> names = new ArrayList<>(List.of("東京", "#1", "9 Lives", "Zoo", "Abba", "かきく", "アイウ"));
        // Orders by sort group first, then by reading, with a null reading compared as the empty
        // string.
        names.sort(Comparator.comparingInt((String n) -> sorting(n)).thenComparing(n -> {
            String reading = MdjJapaneseUtils.processReading(n, null, TRACK);
            return reading == null ? "" : reading;
        }));
        // Kana come before Latin letters, then digits, then symbols, and the kanji name without a
        // reading comes last.
        assertEquals(List.of("アイウ", "かきく", "Abba", "Zoo", "9 Lives", "#1", "東京"), names);
        assertEquals(sorting("Abba"), sorting("ａｂｂａ"));
        assertEquals(sorting("9"), sorting("９"));
        assertEquals(sorting("あ"), sorting("ｱ"));
        // Every input, null and empty included, must get a group above 0, because 0 marks a row
        // not yet computed.
        for (String name : new String[] {null, "", "東京", "#", "a", "1", "あ"}) {
            assertTrue(name, MdjJapaneseUtils.getSorting(MdjJapaneseUtils.processReading(name, null, TRACK)) > 0);
        }
    }

    @Test
    public void anIntentBecomesTheArgumentsTheListFragmentsRead() {
        Uri albums = AlbumsStore.CONTENT_URI;
        Bundle arguments = Utils.intentToFragmentArguments(new Intent(Intent.ACTION_VIEW, albums).putExtra("type", 3));
        assertEquals(albums, arguments.getParcelable("_uri"));
        assertEquals(3, arguments.getInt("type"));
        // An intent with no data and no extras gives an empty Bundle, with no _uri key at all.
        assertTrue(Utils.intentToFragmentArguments(new Intent()).isEmpty());
    }

    @Test
    public void checkedRowsBecomeCursorPositions() {
        SparseBooleanArray checked = new SparseBooleanArray();
        checked.put(1, true);
        checked.put(2, false);
        checked.put(3, true);
        checked.put(5, true);
        // one header row above the cursor rows
        assertArrayEquals(new int[] {0, 2, 4}, Utils.getTruesFromSparseBooleanArray(checked, -1));
        // A null array gives an empty result, not null.
        assertArrayEquals(new int[0], Utils.getTruesFromSparseBooleanArray(null, 0));

        // menu rows at adapter positions 0 and 3 are neither checkable nor cursor rows
        MenuCursorAdapter adapter = new MenuCursorAdapter(null, RuntimeEnvironment.getApplication(), null, 0, new int[] {3, 0}) {
        };
        // Position 1 has one menu row above it and becomes 0; 3 is itself a menu row and is
        // dropped; 5 has two menu rows above it and becomes 3.
        assertArrayEquals(new int[] {0, 3}, Utils.getTruesFromSparseBooleanArray(checked, adapter));
    }

    @Test
    public void aDecemberReleaseDateKeepsItsYearAndMonth() {
        // as the properties dialog reads a typed release date, in the en-US M/d/y order
        Application app = RuntimeEnvironment.getApplication();
        // A full date becomes yyyymmdd, here 20231225.
        assertEquals(Integer.valueOf(20231225), DateUtils.stringToYear(app, "12/25/2023"));
        // Month and year alone give day 00, and formatYearToSmartString turns 20231200 back into
        // month/year.
        assertEquals(Integer.valueOf(20231200), DateUtils.stringToYear(app, "12/2023"));
        assertEquals("12/2023", DateUtils.formatYearToSmartString(app, 20231200));
    }

    private static int sorting(String name) {
        return MdjJapaneseUtils.getSorting(MdjJapaneseUtils.processReading(name, null, TRACK));
    }
}
