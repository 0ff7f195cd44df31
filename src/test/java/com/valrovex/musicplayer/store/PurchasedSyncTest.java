/*
 * Tests the purchased-library sync. runLibrarySync starts MdjLibrarySyncService as ContentService
 * would and waits for the stop broadcast that carries the synced count. purchasedList opens
 * TangoLibraryActivity on the MDJ type to reach MdjLibraryFragment's list. Both helpers are
 * package-level and are also used by DownloadTest. Tests add or remove purchases on the fixture's
 * server, sync, and compare the texts rendered in the list rows.
 */
package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrovex.musicplayer.TangoLibraryActivity;
import com.valrovex.musicplayer.TangoLoginActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.MdjLibraryFragment;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.sync.mdj.MdjLibrarySyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasedSyncTest {

    private StoreFixture store;

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
    }

    @After
    public void tearDown() {
        store.close();
    }

    /** Runs the purchased library sync service as ContentService starts it; returns the count it reports. */
    static int runLibrarySync(StoreFixture store) throws Exception {
        // The receiver is registered before the service starts so the stop broadcast is not
        // missed. Default -2 tells a missing extra apart from the -1 an expired session reports.
        final List<Integer> counts = new ArrayList<>();
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts.add(intent.getIntExtra(ContentService.EXTRA_SYNC_RESULT_COUNT, -2));
            }
        };
        LocalBroadcastManager.getInstance(store.app).registerReceiver(done,
                new IntentFilter(ContentService.SYNC_TASK_STOPPED_ACTION));
        Robolectric.buildService(MdjLibrarySyncService.class,
                new Intent(ContentService.SYNC_MDJ_LIBRARY_ACTION)).create().startCommand(0, 1);
        // Settles for up to 200 rounds and stops at the first count. Exactly one stop broadcast
        // must then have arrived.
        for (int i = 0; i < 200 && counts.isEmpty(); i++) {
            StoreFixture.settle();
        }
        // Unregistered before returning, so a second sync in the same test does not also add to
        // this call's list.
        LocalBroadcastManager.getInstance(store.app).unregisterReceiver(done);
        assertEquals(1, counts.size());
        return counts.get(0);
    }

    static ListView purchasedList(StoreFixture store) {
        TangoLibraryActivity act = store.open(new Intent().setData(MediaStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MDJ.get())).get();
        return ((MdjLibraryFragment) act.getFragment()).getListView();
    }

    /**
     * Gathers the text of every visible, non-empty TextView in every row, depth first, so
     * assertions do not depend on layout ids.
     */
    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Visibility is checked on the TextView only. A visible TextView inside a hidden group is
        // still collected, while a hidden or empty one is skipped.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void emptyCatalogueLeavesThePurchasedListEmpty() throws Exception {
        store.logIn();
        assertEquals(0, runLibrarySync(store));
        ListView list = purchasedList(store);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void purchasesAppearAndARefundedOneLeaves() throws Exception {
        store.logIn();
        store.server.addPurchase(StoreFixture.track("tok-a", "Morning Song", "Ann", "Sunrise"), new byte[16]);
        store.server.addPurchase(StoreFixture.track("tok-b", "Evening Song", "Bob", "Sunset"), new byte[16]);
        // Marked not downloadable, so it is not counted: the sync reports 2 and the row is not
        // shown.
        store.server.addPurchase(StoreFixture.track("tok-c", "Locked Song", "Cid", "Vault")
                .put("downloadable", false), new byte[16]);
        assertEquals(2, runLibrarySync(store));
        List<String> shown = texts(purchasedList(store));
        assertTrue(shown.toString(), shown.contains("Morning Song") && shown.contains("Evening Song"));
        assertFalse(shown.toString(), shown.contains("Locked Song"));

        // Removing a purchase on the server and syncing again drops its row, and the count falls
        // to 1.
        store.server.removePurchase("tok-a");
        assertEquals(1, runLibrarySync(store));
        shown = texts(purchasedList(store));
        assertFalse(shown.toString(), shown.contains("Morning Song"));
        assertTrue(shown.toString(), shown.contains("Evening Song"));
    }

    @Test
    public void aPurchaseShowsTheDayItWasBought() throws Exception {
        store.logIn();
        // the catalogue gives the purchase date in milliseconds
        store.server.addPurchase(StoreFixture.track("tok-a", "Morning Song", "Ann", "Sunrise")
                .put("purchase_date", 1713960000000L), new byte[16]);
        runLibrarySync(store);
        List<String> shown = texts(purchasedList(store));
        // The expected text is that instant in the default locale's short date format.
        assertTrue(shown.toString(), shown.contains(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(1713960000000L))));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        store.logIn();
        TangoLibraryActivity act = store.open(new Intent().setData(MediaStore.CONTENT_URI)
                .putExtra("type", MediaStore.ItemType.MDJ.get())).get();
        // Clears starts made while opening, so the next activity started for result is the one the
        // failed sync causes.
        shadowOf(act).clearNextStartedActivities();
        store.server.expireSessions();
        // An expired session makes the sync report -1 and logs the store client out.
        assertEquals(-1, runLibrarySync(store));
        assertFalse(MediaMonkey.getStoreClient(store.app).isLoggedIn());
        assertEquals(TangoLoginActivity.class.getName(),
                shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
