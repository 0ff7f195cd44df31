/*
 * Drives the library screen's action bar on a one-track library opened on the Albums list. The
 * title must follow the list shown, and up must open the sidebar drawer. The overflow menu must
 * show Search and close once it is chosen, and a drop-down set on the title must open and report
 * the chosen item. The refresh indicator must follow sync tasks. window reads the private
 * PopupWindow behind a popup by reflection, because the tests must click views inside it.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.widget.PopupWindows;
import jp.co.cytenex.traxcore.widget.QuickAction;
import jp.co.cytenex.traxcore.widget.QuickActionItem;
import jp.co.cytenex.traxcore.widget.SpinnerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action bar of the library screen: title, up, overflow menu, title drop-down, refresh indicator. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    /**
     * A fresh fixture and activity are created before each test by open.
     */
    private LibraryFixture lib;
    private TangoLibraryActivity act;

    @Before
    public void open() throws Exception {
        lib = new LibraryFixture();
        // One track gives the album list one album, First, which the title test opens.
        lib.addTrack("Alpha", "Ann", "First", null, "Rock", 1);
        act = lib.open(new Intent().setData(AlbumsStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
    }

    private TextView title() {
        return (TextView) act.findViewById(R.id.actionbar_compat_title);
    }

    private static PopupWindow window(Object popup) throws Exception {
        // Reads the private mWindow field of PopupWindows; the argument must be a PopupWindows or
        // a subclass of it, or get throws.
        java.lang.reflect.Field f = PopupWindows.class.getDeclaredField("mWindow");
        f.setAccessible(true);
        return (PopupWindow) f.get(popup);
    }

    @Test
    public void theTitleFollowsTheScreenUpOpensTheSidebarAndTheOverflowListsTheMenu() throws Exception {
        assertEquals("Albums", title().getText().toString());
        // Row 0 is the section label, so row 1 is the First album, and the title then shows its
        // name.
        tap(act, 1);
        assertEquals("First", title().getText().toString());

        act.findViewById(R.id.actionbar_up_container).performClick();
        settle();
        DrawerLayout drawer = act.getSidebarLayout();
        // the drawer slides open as frames are drawn
        for (int i = 0; i < 5; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        View overflow = act.findViewById(R.id.overflow_main);
        assertEquals(View.VISIBLE, overflow.getVisibility());
        overflow.performClick();
        assertTrue(act.getActionBarHelper().isMenuVisible());
        // The overflow popup is the helper's private mMainOverflow field, reached by reflection.
        java.lang.reflect.Field f = jp.co.cytenex.traxcore.ui.ActionBarHelperBase.class.getDeclaredField("mMainOverflow");
        f.setAccessible(true);
        View search = window(f.get(act.getActionBarHelper())).getContentView().findViewById(R.id.menu_search);
        List<String> texts = new ArrayList<>();
        // Gathers the texts inside the Search item; exactly one, "Search", is expected.
        LibraryFixture.collect(search, texts);
        assertEquals(List.of("Search"), texts);
        search.performClick();
        // Choosing an item closes the overflow menu.
        assertFalse(act.getActionBarHelper().isMenuVisible());
    }

    @Test
    public void theTitleDropDownShowsItsItemsAndReportsTheChosenOne() throws Exception {
        QuickAction dropDown = new QuickAction(act);
        dropDown.add(new QuickActionItem(7, "Tracks", null));
        // A one-element array lets the listener write back the chosen id; -1 means nothing was
        // chosen.
        final int[] chosen = {-1};
        dropDown.setOnActionItemClickListener(new SpinnerCompat.OnActionItemClickListener() {
            @Override
            public void onItemClick(SpinnerCompat source, int pos, int actionId) {
                chosen[0] = actionId;
            }
        });
        act.setDropDownMenu(dropDown);

        ((View) title().getParent()).performClick();
        assertTrue(dropDown.isShowing());
        // The item's view carries action id 7 as its view id.
        window(dropDown).getContentView().findViewById(7).performClick();
        assertEquals(7, chosen[0]);
        assertFalse(dropDown.isShowing());
    }

    @Test
    public void theRefreshIndicatorShowsWhileAVisibleSyncTaskRuns() {
        View button = act.findViewById(R.id.actionbar_compat_item_refresh);
        View indicator = act.findViewById(R.id.actionbar_compat_item_refresh_progress);
        assertEquals(View.GONE, indicator.getVisibility());

        ContentService.startSync(act, ContentService.SYNC_MEDIASTORE_ACTION);
        settle();
        // A media store sync shows the progress indicator in place of the refresh button.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(View.GONE, button.getVisibility());

        // The stop broadcast alone restores the button; no sync service is actually run here.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent(ContentService.SYNC_TASK_STOPPED_ACTION));
        settle();
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        // a media store commit runs hidden: no indicator
        ContentService.startSync(act, ContentService.COMMIT_MEDIASTORE_ACTION);
        settle();
        assertEquals(View.GONE, indicator.getVisibility());
        // Reports the hidden task stopped as well, balancing the start above.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent(ContentService.SYNC_TASK_STOPPED_ACTION));
        settle();
    }
}
