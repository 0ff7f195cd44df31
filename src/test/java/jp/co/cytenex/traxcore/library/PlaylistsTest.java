/*
 * Drives the playlists screen and the playlist items lists: creating, renaming and removing
 * playlists and sub-playlists, adding tracks, reordering by drag and drop, and dialogs that
 * survive recreation. Each test starts from Alpha and Beta, two synced tracks by Ann. Some tests
 * build playlists straight through the DAOs and then open TangoLibraryActivity on the playlists
 * URI or on one playlist's items URI. The public select and action helpers are shared with
 * ContextActionsTest. answer fills the name dialogs, drag drops rows through TouchListView's
 * listener, and titles reads play order back from the provider.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static jp.co.cytenex.traxcore.library.LibraryFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlists made and filled from the playlists screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Rebuilt in fill before each test.
     */
    private LibraryFixture lib;
    /**
     * App media ids, used to put tracks into playlists directly.
     */
    private long alpha;
    private long beta;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
        alpha = lib.addTrack("Alpha", "Ann", "First", null, null, 1);
        beta = lib.addTrack("Beta", "Ann", "First", null, null, 2);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void createRefusesAnEmptyNameThenListsThePlaylist() {
        // The playlists screen; the create item is sent through onMenuItemSelected, the way the
        // options menu would deliver it.
        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        act.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.create_playlist));
        settle();
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("create_new_playlist");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled for an empty name and for a name of only spaces, and it becomes
        // enabled once the name has non-blank text.
        assertFalse(ok.isEnabled());
        EditText name = dialog.findViewById(R.id.playlist_name);
        name.setText("   ");
        assertFalse(ok.isEnabled());
        name.setText("Mix");
        assertTrue(ok.isEnabled());
        ok.performClick();
        settle();
        List<String> rows = rows(act);
        // Row 6 is the new playlist in the All playlists group, with no tracks yet.
        assertEquals("Mix/Empty", rows.get(6));
        try (android.database.Cursor c = act.getContentResolver().query(PlaylistsStore.CONTENT_URI, null,
                "name=?", new String[] {"Mix"}, null)) {
            // Exactly one row is named Mix, so one press of OK saved one playlist.
            assertEquals(1, c.getCount());
        }
        tap(act, 6);
        // Tapping the playlist opens its items fragment, whose list is the drag-and-drop
        // TouchListView.
        assertEquals(PlaylistItemsFragment.class, top(act).getClass());
        assertTrue(top(act).getListView() instanceof jp.co.cytenex.traxcore.widget.TouchListView);
    }

    /** Long-presses a row to start the contextual action bar, then checks the other rows as the user taps them. */
    public static void select(TangoLibraryActivity act, int... positions) {
        // Positions are adapter positions, with headers and the shuffle row included.
        android.widget.ListView list = top(act).getListView();
        for (int i = 0; i < positions.length; i++) {
            int pos = positions[i];
            View row = list.getAdapter().getView(pos, null, list);
            // The first position starts action mode through the long-click listener; later
            // positions are plain item clicks made while action mode is on.
            if (i == 0) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getAdapter().getItemId(pos));
            } else {
                list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
            }
        }
        settle();
    }

    /** Taps the contextual action bar's button for the action. */
    public static void action(TangoLibraryActivity act, int id) {
        // Looks the button up by id anywhere in the activity; findViewById returns null when no
        // such view is shown, and performClick then throws.
        act.findViewById(id).performClick();
        settle();
    }

    @Test
    public void tracksAddedFromTheListAreReorderedAndRemoved() throws Exception {
        TangoLibraryActivity act = lib.open(new Intent().setData(jp.co.cytenex.traxcore.db.store.MediaStore.CONTENT_URI)
                .putExtra("type", jp.co.cytenex.traxcore.db.store.MediaStore.ItemType.MUSIC.get())).get();
        // Rows 2 and 4 are Alpha and Beta.
        select(act, 2, 4);
        action(act, R.id.add_to_playlist);
        DialogFragment add = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("add_to_playlist");
        android.widget.ListView choices = add.getDialog().findViewById(android.R.id.list);
        // Choice 0 leads to the create-playlist dialog, which is filled in next.
        choices.getAdapter().getView(0, null, choices).performClick();
        settle();
        DialogFragment create = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("create_new_playlist");
        AlertDialog dialog = (AlertDialog) create.getDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        long pid;
        // Looks up the new playlist's id by name so its items screen can be opened.
        try (android.database.Cursor c = act.getContentResolver().query(PlaylistsStore.CONTENT_URI, null,
                "name=?", new String[] {"Mix"}, null)) {
            c.moveToFirst();
            pid = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        TangoLibraryActivity items = lib.open(new Intent().setData(PlaylistsStore.Items.getContentUri(pid))).get();
        // The tracks were added in list order, Alpha then Beta.
        assertEquals(List.of("Shuffle all", "Alpha/Ann/1:00", "Beta/Ann/1:00"), rows(items));

        // the user drags Beta (list row 2) above Alpha (row 1)
        drag(items, 2, 1);
        // The drop rewrote play order in the provider, not just on screen.
        assertEquals(List.of("Beta", "Alpha"), titles(items, pid));

        // After the drag, row 2 is Alpha, so Alpha is the track removed.
        select(items, 2);
        action(items, R.id.remove);
        AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The provider and the screen both show that only Beta remains.
        assertEquals(List.of("Beta"), titles(items, pid));
        assertEquals(List.of("Shuffle all", "Beta/Ann/1:00"), rows(items));
    }

    @Test
    public void tracksOfAPlaylistHoldingASubPlaylistAreReordered() throws Exception {
        // Mix holds Alpha and Beta, plus Inner, a playlist whose parent is Mix.
        jp.co.cytenex.traxcore.db.domain.Playlist mix = new jp.co.cytenex.traxcore.db.domain.Playlist();
        mix.setTitle("Mix");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, mix, true);
        jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao.insert(lib.app, mix, new jp.co.cytenex.traxcore.db.domain.Media(alpha));
        jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao.insert(lib.app, mix, new jp.co.cytenex.traxcore.db.domain.Media(beta));
        jp.co.cytenex.traxcore.db.domain.Playlist inner = new jp.co.cytenex.traxcore.db.domain.Playlist();
        inner.setTitle("Inner");
        inner.setParentId(mix.getId());
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, inner, true);

        TangoLibraryActivity items = lib.open(new Intent().setData(PlaylistsStore.Items.getContentUri(mix.getId()))).get();
        // Rows 1 and 2 are the two tracks; dragging one way and then back checks that play order
        // is rewritten in both directions.
        drag(items, 2, 1);
        assertEquals(List.of("Shuffle all", "Beta/Ann/1:00", "Alpha/Ann/1:00"), rows(items));
        assertEquals(List.of("Beta", "Alpha"), titles(items, mix.getId()));
        drag(items, 1, 2);
        assertEquals(List.of("Alpha", "Beta"), titles(items, mix.getId()));
    }

    /** Drops list row from onto row to, as the list's drag and drop does. */
    private static void drag(TangoLibraryActivity act, int from, int to) throws Exception {
        // Calls the list's private drop listener directly instead of simulating touch events; from
        // and to are list rows, with row 0 being Shuffle all.
        java.lang.reflect.Field drop = jp.co.cytenex.traxcore.widget.TouchListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((jp.co.cytenex.traxcore.widget.TouchListView.DropListener) drop.get(top(act).getListView())).drop(from, to);
        settle();
    }

    /** The playlist's track titles in play order, as the provider gives them. */
    private static List<String> titles(TangoLibraryActivity act, long pid) {
        List<String> out = new java.util.ArrayList<>();
        // Sorted by play_order in the provider query, so the result is the stored order, not the
        // screen's.
        try (android.database.Cursor c = act.getContentResolver().query(PlaylistsStore.Items.getContentUri(pid),
                new String[] {"title"}, null, null, "play_order")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void aSubPlaylistIsMadeInsideAPlaylistWhichIsThenRenamed() {
        jp.co.cytenex.traxcore.db.domain.Playlist mix = new jp.co.cytenex.traxcore.db.domain.Playlist();
        mix.setTitle("Mix");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, mix, true);

        TangoLibraryActivity items = lib.open(new Intent().setData(PlaylistsStore.Items.getContentUri(mix.getId()))).get();
        // Creating from a playlist's items screen makes the new playlist a child of that playlist.
        items.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.create_playlist));
        settle();
        answer(items, "create_new_playlist", "Inner");
        try (android.database.Cursor c = lib.app.getContentResolver().query(PlaylistsStore.CONTENT_URI, null,
                "name=?", new String[] {"Inner"}, null)) {
            assertTrue(c.moveToFirst());
            // Inner's parent_id is Mix's id.
            assertEquals((long) mix.getId(), c.getLong(c.getColumnIndexOrThrow("parent_id")));
        }

        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        // "All playlists" lists the sub-playlist too: the pressed row, not the cursor's, is renamed
        assertEquals(List.of("All playlists", "Favourite songs/Empty", "Inner/Empty", "Mix/1 playlist"),
                rows(act).subList(4, 8));
        // Row 7 is Mix, the pressed row.
        select(act, 7);
        action(act, R.id.rename_playlist);
        answer(act, "rename_playlist", "Party");
        // The provider now holds the new name for Mix's id.
        assertEquals("Party", jp.co.cytenex.traxcore.db.dao.PlaylistDao.getPlaylistName(lib.app, mix.getId()));
        // The list is re-read, and the renamed playlist now shows at row 8.
        assertEquals("Party/1 playlist", rows(act).get(8));
    }

    @Test
    public void deletingASubPlaylistDeletesThatOne() {
        jp.co.cytenex.traxcore.db.domain.Playlist mix = new jp.co.cytenex.traxcore.db.domain.Playlist();
        mix.setTitle("Mix");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, mix, true);
        jp.co.cytenex.traxcore.db.domain.Playlist inner = new jp.co.cytenex.traxcore.db.domain.Playlist();
        inner.setTitle("Inner");
        inner.setParentId(mix.getId());
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, inner, true);

        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        // Row 6 is Inner, the sub-playlist, and row 7 is its parent, Mix.
        assertEquals(List.of("Inner/Empty", "Mix/1 playlist"), rows(act).subList(6, 8));
        select(act, 6);
        action(act, R.id.remove);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        try (android.database.Cursor c = lib.app.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                new String[] {"name"}, "name=? OR name=?", new String[] {"Mix", "Inner"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Mix", c.getString(0));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void aPressedPlaylistsTracksAreAddedToAnother() {
        jp.co.cytenex.traxcore.db.domain.Playlist one = new jp.co.cytenex.traxcore.db.domain.Playlist();
        one.setTitle("One");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, one, true);
        jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao.insert(lib.app, one, new jp.co.cytenex.traxcore.db.domain.Media(alpha));
        jp.co.cytenex.traxcore.db.domain.Playlist two = new jp.co.cytenex.traxcore.db.domain.Playlist();
        two.setTitle("Two");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, two, true);
        jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao.insert(lib.app, two, new jp.co.cytenex.traxcore.db.domain.Media(beta));

        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        // Rows 7 and 9 are the two user playlists; Two holds only Beta.
        assertEquals(List.of("One/1 track", "Recently played songs/Empty", "Two/1 track"), rows(act).subList(7, 10));
        // Row 9 is Two.
        select(act, 9);
        action(act, R.id.add_to_playlist);
        DialogFragment add = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("add_to_playlist");
        android.widget.ListView choices = add.getDialog().findViewById(android.R.id.list);
        // Choice 0 leads to the create-playlist dialog, answered below with Target.
        choices.getAdapter().getView(0, null, choices).performClick();
        settle();
        answer(act, "create_new_playlist", "Target");
        try (android.database.Cursor c = lib.app.getContentResolver().query(PlaylistsStore.CONTENT_URI, null,
                "name=?", new String[] {"Target"}, null)) {
            assertTrue(c.moveToFirst());
            // Target receives the pressed playlist's tracks, which is Beta only.
            assertEquals(List.of("Beta"), titles(act, c.getLong(c.getColumnIndexOrThrow("_id"))));
        }
    }

    @Test
    public void theAddToPlaylistDialogStillAddsAfterTheScreenIsRecreated() {
        jp.co.cytenex.traxcore.db.domain.Playlist one = new jp.co.cytenex.traxcore.db.domain.Playlist();
        one.setTitle("One");
        jp.co.cytenex.traxcore.db.dao.PlaylistDao.insert(lib.app, one, true);
        org.robolectric.android.controller.ActivityController<TangoLibraryActivity> screen = lib.open(new Intent()
                .setData(jp.co.cytenex.traxcore.db.store.MediaStore.CONTENT_URI)
                .putExtra("type", jp.co.cytenex.traxcore.db.store.MediaStore.ItemType.MUSIC.get()));
        // Row 2 is Alpha.
        select(screen.get(), 2);
        action(screen.get(), R.id.add_to_playlist);
        // the system rebuilds the activity (e.g. on rotation) with the dialog still open
        TangoLibraryActivity act = screen.recreate().get();
        settle();
        DialogFragment add = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("add_to_playlist");
        android.widget.ListView choices = add.getDialog().findViewById(android.R.id.list);
        // The rebuilt dialog's row for One is found by its text and clicked through the dialog
        // list's item handler.
        int row = LibraryFixture.texts(choices).indexOf("One");
        choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, choices.getAdapter().getItemId(row));
        settle();
        // Alpha, selected before the rebuild, lands in One, so the selection survived recreation.
        assertEquals(List.of("Alpha"), titles(act, one.getId()));
    }

    @Test
    public void theSpecialGroupListsFavouriteAndTopRankingWhenRecentlyPlayedIsGone() {
        // A first open comes before the recently_playlist preference is read; that preference
        // holds the id of the recently played playlist, with -1 read when unset.
        lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI));
        long recently = androidx.preference.PreferenceManager.getDefaultSharedPreferences(lib.app)
                .getLong("recently_playlist", -1);
        // Deletes that playlist through the provider by its id.
        lib.app.getContentResolver().delete(PlaylistsStore.getItemContentUri(recently), null, null);

        TangoLibraryActivity act = lib.open(new Intent().setData(PlaylistsStore.CONTENT_URI)).get();
        // With it gone, the special group lists only Favourite songs and Most played songs before
        // All playlists.
        assertEquals(List.of("Special playlists", "Favourite songs/Empty", "Most played songs/Empty", "All playlists"),
                rows(act).subList(0, 4));
    }

    /** Types the name into the name dialog shown under the tag and confirms it. */
    private static void answer(TangoLibraryActivity act, String tag, String name) {
        // The dialog is found by fragment tag, so the same helper serves both the create and the
        // rename dialogs, which share the playlist_name field.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
