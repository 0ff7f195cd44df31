/*
 * Builds a two-track library and drives search two ways: through the platform's searchable lookup,
 * SearchManager suggestions and a SearchView, and through SearchableActivity started directly with
 * ACTION_SEARCH. Both paths are checked by following the intents they start, not by screen
 * navigation: an album hit must open that album's media page and a track hit must start a service
 * for the track. Each test depends on fill having run first, and settle lets the asynchronous
 * queries deliver rows before they are read.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static jp.co.cytenex.traxcore.library.LibraryFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.valrovex.musicplayer.SearchableActivity;
import com.valrovex.musicplayer.TangoLibraryActivity;

import java.util.List;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search from the action bar with the platform's suggestions, and the result page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Rebuilt for every test, so the assertions on id 1 refer to the first album and the first
     * track that fill adds.
     */
    private LibraryFixture lib;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
        lib.addTrack("Alpha", "Ann", "Albatross", null, "Rock", 1);
        // Gamma by Bob on Second contains no "al", so every "al" query must leave this track out.
        lib.addTrack("Gamma", "Bob", "Second", null, "Jazz", 1);
    }

    /** The searchable the platform finds for an activity: its own default_searchable, else the app's. */
    private SearchableInfo searchableFor(Class<?> activity) throws Exception {
        PackageManager pm = lib.app.getPackageManager();
        Bundle meta = pm.getActivityInfo(new ComponentName(lib.app, activity), PackageManager.GET_META_DATA).metaData;
        // The meta-data Bundle is null when the activity declares none, so it is checked before
        // the key is read.
        String name = meta == null ? null : meta.getString("android.app.default_searchable");
        // Falls back to the application's default_searchable, as the platform does for an activity
        // without its own entry.
        if (name == null) {
            meta = pm.getApplicationInfo(lib.app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            name = meta == null ? null : meta.getString("android.app.default_searchable");
        }
        assertNotNull("no searchable for " + activity.getSimpleName(), name);
        // The name found is resolved to the searchable activity's info with its meta-data, so
        // getActivityMetaData can read the searchable configuration.
        ActivityInfo searchable = pm.getActivityInfo(new ComponentName(lib.app, name), PackageManager.GET_META_DATA);
        return SearchableInfo.getActivityMetaData(lib.app, searchable, 0);
    }

    @Test
    public void theActionBarSearchSuggestsAndATappedSuggestionOpensItsAlbum() throws Exception {
        TangoLibraryActivity act = lib.open(new Intent().setData(AlbumsStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
        SearchableInfo info = searchableFor(TangoLibraryActivity.class);
        // The library screen's search must be handled by SearchableActivity.
        assertEquals(SearchableActivity.class.getName(), info.getSearchActivity().getClassName());

        // Queries the suggestion provider named in the searchable info with "al", which yields
        // album Albatross and then track Alpha.
        Cursor suggestions = ((SearchManager) lib.app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(info, "al");
        SearchView view = new SearchView(act);
        view.setSearchableInfo(info);
        ((CursorAdapter) view.getSuggestionsAdapter()).changeCursor(suggestions);
        // SearchView's API does not expose the query field, so find walks the view tree to reach
        // it.
        AutoCompleteTextView box = find(view);
        assertEquals(List.of("Albatross", "Alpha"), List.of(text(suggestions, 0), text(suggestions, 1)));

        // The listener is called directly with a null parent and view; position 0 selects the
        // Albatross suggestion.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent launch = shadowOf(act).getNextStartedActivity();
        // SearchableActivity shows no page for a suggestion: it forwards a new intent and finishes
        // at once.
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, launch).setup().get();
        assertTrue(search.isFinishing());
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchableActivity.ACTION_SEARCH_LOAD_RESULT, open.getAction());
        // Albatross is album 1, so the forwarded data is that album's media list, and the music
        // type is carried over.
        assertTrue(open.getDataString(), open.getDataString().endsWith("/audio/albums/1/media"));
        assertEquals(MediaStore.ItemType.MUSIC.get(), open.getIntExtra("type", -1));
    }

    @Test
    public void theResultPageListsMatchesOpensThemAndSaysWhenNothingMatches() {
        // Started the way the platform starts it for a typed query.
        SearchableActivity page = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "al")).setup().get();
        settle();
        assertEquals("Search al", page.getTitle().toString());
        // Rows read as title/artist: the album Albatross comes before the track Alpha.
        assertEquals(List.of("Albatross/Ann", "Alpha/Ann"), rows(page));

        // Row 0 is the album: tapping it starts an activity, and opening that intent in the
        // library puts AlbumMediaFragment on top.
        tap(page, 0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchableActivity.ACTION_SEARCH_LOAD_RESULT, open.getAction());
        TangoLibraryActivity album = lib.open(open).get();
        assertEquals(AlbumMediaFragment.class, top(album).getClass());

        // Row 1 is a track: tapping it starts a service for media 1 instead of an activity.
        tap(page, 1);
        Intent play = shadowOf(lib.app).getNextStartedService();
        assertTrue(play.getDataString(), play.getDataString().endsWith("/audio/media/1"));

        page = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zz")).setup().get();
        settle();
        // When nothing matches, the list is hidden and the text collected from the fragment's view
        // must quote the query.
        assertEquals(View.GONE, top(page).getListView().getVisibility());
        List<String> shown = new java.util.ArrayList<>();
        LibraryFixture.collect(top(page).getView(), shown);
        assertTrue(shown.toString(), shown.toString().contains("zz"));
    }

    @Test
    public void aKanaQueryFindsTitlesWrittenInAnyKanaForm() throws Exception {
        // Titles stored in half-width katakana and in hiragana.
        lib.addTrack("ｶﾒﾗ", "Ann", "Albatross", null, "Rock", 2);
        lib.addTrack("さくら", "Ann", "Albatross", null, "Rock", 3);
        for (String query : new String[]{"かめ", "ｻｸ"}) {
            SearchableActivity page = Robolectric.buildActivity(SearchableActivity.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
            settle();
            // Hiragana "かめ" finds the half-width title, which is listed as full-width "カメラ";
            // half-width "ｻｸ" finds hiragana "さくら". Each query must give exactly one row.
            assertEquals(query, List.of(query.equals("かめ") ? "カメラ/Ann" : "さくら/Ann"), rows(page));
        }
    }

    /**
     * Reads the first suggestion line of the given row, the text SearchView shows as the
     * suggestion's title.
     */
    private static String text(Cursor c, int row) {
        c.moveToPosition(row);
        return c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Depth-first search in child order that returns the first AutoCompleteTextView, or null when
     * the tree has none.
     */
    private static AutoCompleteTextView find(View v) {
        if (v instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AutoCompleteTextView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
