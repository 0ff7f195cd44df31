/*
 * Checks the web deep link entry. A browsable VIEW intent must resolve to LaunchFromWebActivity,
 * which forwards to TangoStartActivity in every case tested. It logs in with the session carried
 * in the link only for a matching service name and a non-empty session. One test follows the
 * logged-in path through the splash to the purchased library; the other checks links that must
 * leave the app logged out.
 */
package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.valrovex.musicplayer.LaunchFromWebActivity;
import com.valrovex.musicplayer.TangoLibraryActivity;
import com.valrovex.musicplayer.TangoStartActivity;

import java.time.Duration;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.domain.Info;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.MdjLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchFromWebTest {

    private StoreFixture store;

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
    }

    @After
    public void tearDown() {
        store.close();
    }

    /** Opens the deep link as the browser does; returns what LaunchFromWebActivity started. */
    private Intent openLink(String link) {
        // Built as a browser would send it, so manifest resolution goes through the BROWSABLE
        // filter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // the manifest routes the link here
        assertEquals(LaunchFromWebActivity.class.getName(),
                store.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        LaunchFromWebActivity act = Robolectric.buildActivity(LaunchFromWebActivity.class, view).setup().get();
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void linkWithSessionLogsInAndOpensThePurchasedList() throws Exception {
        store.submitLogin(StoreFixture.USER, StoreFixture.PASSWORD); // the store's web site holds a session
        // The cookie string from the web login is read and then all cookies are cleared. The app
        // can then log in only through the sessionparam value, which is appended to the link as
        // is.
        String cookies = CookieManager.getInstance().getCookie(store.base);
        CookieManager.getInstance().removeAllCookie();

        Intent start = openLink("valrovexmusic://launch?servicename=DISCASmusic&sessionparam=" + cookies);
        assertTrue(MediaMonkey.getStoreClient(store.app).isLoggedIn());
        assertEquals(TangoStartActivity.class.getName(), start.getComponent().getClassName());

        Info info = new Info();
        // The change time is in seconds, and appProvision 1 records the terms as accepted, so the
        // splash moves on to the library.
        info.setLastTimeChange(System.currentTimeMillis() / 1000);
        info.setAppProvision(1);
        InfoDao.insertOrUpdateAppProvision(store.app, info); // the terms were accepted earlier
        TangoStartActivity splash = Robolectric.buildActivity(TangoStartActivity.class, start).setup().get();
        // Advances the main looper clock by 2000 ms, so delayed work the splash posts within that
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent library = shadowOf(splash).getNextStartedActivity();
        assertEquals(TangoLibraryActivity.class.getName(), library.getComponent().getClassName());

        TangoLibraryActivity act = store.open(library).get();
        assertTrue(act.getFragment() instanceof MdjLibraryFragment);
        // Type MDJ in the intent is what makes the library show MdjLibraryFragment.
        assertEquals(MediaStore.ItemType.MDJ.get(), act.getIntent().getIntExtra("type", -1));
    }

    @Test
    public void linkWithoutSessionOrFromAnotherServiceStartsTheAppLoggedOut() throws Exception {
        // Three cases: no sessionparam, an empty sessionparam, and a session under another service
        // name. Each must start TangoStartActivity flagged LAUNCH_FROM_WEB without logging in. The
        // link is the message on each assertion.
        for (String link : new String[] {
                "valrovexmusic://launch?servicename=DISCASmusic",
                "valrovexmusic://launch?servicename=DISCASmusic&sessionparam=",
                "valrovexmusic://launch?servicename=other&sessionparam=session=abc"}) {
            Intent start = openLink(link);
            assertFalse(link, MediaMonkey.getStoreClient(store.app).isLoggedIn());
            assertEquals(link, TangoStartActivity.class.getName(), start.getComponent().getClassName());
            assertTrue(link, start.getBooleanExtra(TangoStartActivity.LAUNCH_FROM_WEB, false));
        }
    }
}
