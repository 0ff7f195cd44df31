/*
 * Checks pages reached outside the library lists: the inquiry page opened from the inquiry link,
 * home navigation from its action bar, and the news list filled from a local feed. The inquiry and
 * news tests store their address in the default shared preferences before opening any screen,
 * because the screens read the address from there. Each local server is stopped in a finally block
 * so a failing assertion does not leave it running.
 */
package jp.co.cytenex.traxcore.library;

import static jp.co.cytenex.traxcore.library.LibraryFixture.rows;
import static jp.co.cytenex.traxcore.library.LibraryFixture.settle;
import static jp.co.cytenex.traxcore.library.LibraryFixture.tap;
import static jp.co.cytenex.traxcore.library.LibraryFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valrovex.musicplayer.TangoLibraryActivity;

import java.net.InetSocketAddress;
import java.util.List;

import jp.co.cytenex.backport.news.NewsFeedServerStub;
import jp.co.cytenex.backport.news.NewsFragment;
import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.ui.ActionBarHelper;
import jp.co.cytenex.traxcore.ui.InquiryActivity;
import jp.co.cytenex.traxcore.ui.InquiryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The inquiry page and the news page open on addresses served by this machine; home. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private LibraryFixture lib;

    @Before
    public void fill() throws Exception {
        lib = new LibraryFixture();
    }

    @Test
    public void theInquiryLinkOpensThePageItsSettingNamesAndUpCloses() throws Exception {
        // Port 0 lets the system choose a free loopback port; the URL is then built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/inquiry/";
            // commit writes synchronously, so the setting is in place before the activity reads
            // it.
            PreferenceManager.getDefaultSharedPreferences(lib.app).edit()
                    .putString(InquiryFragment.PREF_INQUIRY_URL, url).commit();
            TangoLibraryActivity act = lib.open(new Intent().setData(AlbumsStore.CONTENT_URI)
                    .putExtra("type", MediaStore.ItemType.MUSIC.get())).get();
            // Clicking the link starts the inquiry activity; since Robolectric only records that
            // start, the recorded intent is used to build the page.
            DialogUtils.createInquiryHyperlink(act).performClick();

            InquiryActivity page = Robolectric.buildActivity(InquiryActivity.class,
                    shadowOf(act).getNextStartedActivity()).setup().get();
            settle();
            // The page's title comes from the inquiry_title string resource.
            assertEquals(lib.app.getString(R.string.inquiry_title), page.getTitle().toString());
            WebView web = (WebView) page.getFragment().getView();
            // The WebView shadow records the last URL loaded, which shows that the page loads
            // exactly the stored setting.
            assertEquals(url, shadowOf(web).getLastLoadedUrl());

            // Tapping the action bar's up area finishes the inquiry page.
            page.findViewById(R.id.actionbar_up_container).performClick();
            assertTrue(page.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void goHomeStartsTheHomeScreen() throws Exception {
        InquiryActivity page = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        // goHome is reached by reflection with access checks turned off.
        java.lang.reflect.Method goHome = ActionBarHelper.class.getDeclaredMethod("goHome");
        goHome.setAccessible(true);
        goHome.invoke(page.getActionBarHelper());
        // Resolves the started intent and compares the resolved entry's targetActivity with the
        // library activity's class name.
        ResolveInfo home = lib.app.getPackageManager().resolveActivity(shadowOf(page).getNextStartedActivity(), 0);
        assertEquals(TangoLibraryActivity.class.getName(), home.activityInfo.targetActivity);
    }

    @Test
    public void theNewsPageListsTheFeedAndATapOpensTheItem() throws Exception {
        NewsFeedServerStub feed = new NewsFeedServerStub();
        feed.start();
        try {
            // Two feed items, each with a title, a link, a date and a description; the rows show
            // title/date.
            feed.addItem("Tour dates", "http://127.0.0.1/tour", "Mon, 01 Jun 2026 10:00:00 +0900", "Dates");
            feed.addItem("New single", "http://127.0.0.1/single", "Tue, 02 Jun 2026 10:00:00 +0900", "Out now");
            PreferenceManager.getDefaultSharedPreferences(lib.app).edit()
                    .putString(NewsFragment.PREF_NEWS_FEED_URL, feed.getFeedUrl()).commit();
            TangoLibraryActivity act = lib.open(new Intent().setData(AlbumsStore.CONTENT_URI)
                    .putExtra("type", MediaStore.ItemType.NEWS.get())).get();
            settle();
            // The NEWS type makes the news fragment the top fragment instead of a library list.
            assertEquals(NewsFragment.class, top(act).getClass());
            assertEquals(List.of("Tour dates/Mon, 01 Jun 2026 10:00:00 +0900",
                    "New single/Tue, 02 Jun 2026 10:00:00 +0900"), rows(act));

            // Row 1 is the second item, and tapping it opens that item's link with ACTION_VIEW.
            tap(act, 1);
            Intent open = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse("http://127.0.0.1/single"), open.getData());
        } finally {
            feed.stop();
        }
    }
}
