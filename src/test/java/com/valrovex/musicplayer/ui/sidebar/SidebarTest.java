/*
 * Checks the main screen's sidebar, starting from an albums page opened directly by intent. Each
 * tap goes through the list's item click and then onDrawerClosed. page() names the fragment in the
 * root container, and the saved page is read back from the default SharedPreferences under
 * ISidebar.CURRENT_PAGE_TAG. The purchased row depends on a session in DiscasClient's preferences:
 * without one it asks for a login, and a saved purchased page falls back to albums. Rows that
 * start other screens save no page, and back must be pressed twice within two seconds to exit.
 */
package com.valrovex.musicplayer.ui.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.TangoLibraryActivity;
import com.valrovex.musicplayer.TangoLoginActivity;
import com.valrovex.musicplayer.cloud.CloudActivity;
import com.valrovex.musicplayer.settings.TangoSettingsActivity;
import com.valrovex.musicplayer.store.DiscasClient;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/** The sidebar of the main screen: its rows, the saved page, the double back. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the sidebar writes its current page to.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<TangoLibraryActivity> controller;
    private TangoLibraryActivity library;

    @Before
    public void setUp() {
        SyncTestSupport.grantedDevice(app);
        // the albums page, as TangoStartActivity opens it when no page is saved
        Intent intent = new Intent(app, TangoLibraryActivity.class).setData(AlbumsStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get());
        // setup() takes the activity through create, start and resume; idle then runs the fragment
        // work posted meanwhile.
        controller = Robolectric.buildActivity(TangoLibraryActivity.class, intent).setup();
        library = controller.get();
        idle();
    }

    @Test
    public void eachRowOpensItsPageAndSavesIt() {
        assertEquals("AlbumsFragment", page());
        // Row 3, purchased, is left out because it needs a login. Row 1 comes last so the loop
        // ends back on albums. The saved number is not always the row: row 5 saves 9 and row 6
        // saves 5.
        String[][] pages = {
                // row, fragment shown, saved page
                {"0", "MediaFragment", "0"},
                {"2", "ArtistsFragment", "2"},
                {"4", "PlaylistsFragment", "4"},
                {"5", "MediaChakuFragment", "9"},
                {"6", "VideoFragment", "5"},
                {"1", "AlbumsFragment", "1"},
        };
        for (String[] p : pages) {
            tap(Integer.parseInt(p[0]));
            assertEquals("row " + p[0], p[1], page());
            // The -1 default makes a missing save fail instead of matching by chance.
            assertEquals("row " + p[0], Integer.parseInt(p[2]), prefs.getInt(ISidebar.CURRENT_PAGE_TAG, -1));
        }
    }

    @Test
    public void purchasedAsksForLoginWhenLoggedOutAndOpensTheListWhenLoggedIn() {
        tap(3);
        Intent login = shadowOf(library).getNextStartedActivity();
        assertEquals(TangoLoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of 1 lets this pass whether the page is unsaved or still albums; either way,
        // purchased is not saved before a login.
        assertEquals(1, prefs.getInt(ISidebar.CURRENT_PAGE_TAG, 1));

        // the login screen stores the store session and answers OK
        app.getSharedPreferences(DiscasClient.PREFERENCES, 0).edit().putString("session", "s1").commit();
        // RESULT_OK arrives with a session already present, as after a real login.
        shadowOf(library).receiveResult(login, android.app.Activity.RESULT_OK, null);
        library.onDrawerClosed(null);
        idle();
        assertEquals("MdjLibraryFragment", page());
        // Only after the login does the purchased page get saved.
        assertEquals(ISidebar.SIDEBAR_PURCHASED, prefs.getInt(ISidebar.CURRENT_PAGE_TAG, -1));
    }

    @Test
    public void savedPurchasedPageFallsBackToAlbumsWhenLoggedOut() {
        prefs.edit().putInt(ISidebar.CURRENT_PAGE_TAG, ISidebar.SIDEBAR_PURCHASED).commit();
        // Pausing and resuming, then closing the drawer, makes the activity act on the saved page.
        // With no session stored, it must switch to albums and overwrite the saved value.
        controller.pause().resume();
        library.onDrawerClosed(null);
        idle();
        assertEquals(ISidebar.SIDEBAR_ALBUMS, prefs.getInt(ISidebar.CURRENT_PAGE_TAG, -1));
        assertEquals("AlbumsFragment", page());
    }

    @Test
    public void cloudSettingsAndCartOpenTheirScreens() {
        // Rows 7, 8 and 9 start other screens or a link instead of showing a page.
        tap(7);
        assertEquals(CloudActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        tap(8);
        assertEquals(TangoSettingsActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        tap(9);
        Intent cart = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cart.getAction());
        assertEquals(app.getString(R.string.cart_link_valrovex_musico), cart.getDataString());
        // The -1 default shows that nothing was saved, including by the albums page opened in
        // setUp.
        assertEquals("none of them is saved as the page", -1, prefs.getInt(ISidebar.CURRENT_PAGE_TAG, -1));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        back();
        assertFalse(library.isFinishing());
        assertEquals(app.getString(R.string.back_home_screen_warning), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts as a first press again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        back();
        assertFalse("the count resets after 2 s", library.isFinishing());
        // A third press, within two seconds of the second, finishes the activity.
        back();
        assertTrue(library.isFinishing());
    }

    private void back() {
        // A full press, both down and up, as a hardware key arrives.
        library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the sidebar row as the user does; the page switches once the drawer has closed. */
    private void tap(int position) {
        ListFragment sidebar = (ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        ListView list = sidebar.getListView();
        // The row view comes from the adapter, so the click carries a real view and the adapter's
        // item id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        library.onDrawerClosed(null);
        idle();
    }

    private String page() {
        Fragment f = library.getSupportFragmentManager().findFragmentById(jp.co.cytenex.traxcore.R.id.root_container);
        // null when no fragment sits in the container.
        return f == null ? null : f.getClass().getSimpleName();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
