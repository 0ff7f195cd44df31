/*
 * Drives the store login from end to end against StoreFixture. Tapping the purchased sidebar row
 * starts the login screen for a result, and the test replays the login WebView's page loads by
 * hand through its WebViewClient. The OK result then brings up the purchased list. Logging out
 * from the settings screen must clear the session, disable the logout entry and broadcast one
 * log-out action. A wrong password must leave the login screen open and the client logged out.
 */
package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.TangoLibraryActivity;
import com.valrovex.musicplayer.TangoLoginActivity;
import com.valrovex.musicplayer.settings.TangoSettingsActivity;
import com.valrovex.musicplayer.ui.sidebar.SidebarActivity;
import com.valrovex.musicplayer.ui.sidebar.SidebarFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.library.MdjLibraryFragment;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest {

    /**
     * A new fixture per test: the stub server and the base-URL property exist only between setUp
     * and tearDown.
     */
    private StoreFixture store;

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
    }

    @After
    public void tearDown() {
        store.close();
    }

    private ShadowActivity.IntentForResult tapPurchased(TangoLibraryActivity act) {
        SidebarFragment sidebar = (SidebarFragment) act.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        // Position 3 is the purchased row; the click passes no view and uses the position as its
        // id.
        sidebar.getListView().performItemClick(null, 3, 3);
        // The caller checks this request's target class and request code.
        return shadowOf(act).getNextStartedActivityForResult();
    }

    private TangoLoginActivity startLogin(Intent intent) {
        // setup() creates, starts and resumes the activity, and settle then runs the work it
        // posted, such as the first page load.
        TangoLoginActivity login = Robolectric.buildActivity(TangoLoginActivity.class, intent).setup().get();
        StoreFixture.settle();
        return login;
    }

    private static WebView webView(Activity login) {
        // Takes the first child of the content view, so the login screen's WebView must be its
        // whole layout.
        return (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void purchasedRowLogsInOnTheStoreAndShowsPurchasesUntilLogout() throws Exception {
        TangoLibraryActivity act = store.open(new Intent().setData(AlbumsStore.CONTENT_URI)).get();
        ShadowActivity.IntentForResult request = tapPurchased(act);
        assertEquals(TangoLoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(SidebarActivity.LOGIN_REQUEST, request.requestCode);

        TangoLoginActivity login = startLogin(request.intent);
        WebView wv = webView(login);
        // The login screen's first load is the stub's /login page.
        assertEquals(store.base + "/login", shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Pages are reported in the order the WebView would report them: the login page first,
        // then wherever the form post lands.
        client.onPageFinished(wv, store.base + "/login");
        String landed = store.submitLogin(StoreFixture.USER, StoreFixture.PASSWORD);
        client.onPageFinished(wv, landed);
        // Finishing on the 302 target must close the login screen with RESULT_OK and leave the
        // store client logged in.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(MediaMonkey.getStoreClient(store.app).isLoggedIn());

        // The result is delivered under the same intent the library started, so it matches the
        // pending request.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The drawer closing is what makes the library switch to the purchased page.
        act.onDrawerClosed(null); // the drawer the row was tapped in closes
        StoreFixture.settle();
        assertTrue(act.getFragment() instanceof MdjLibraryFragment);

        final List<String> received = new ArrayList<>();
        // The receiver is registered before the logout click, so the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(store.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(MdjSyncService.ACTION_LOG_OUT));
        TangoSettingsActivity settings = Robolectric.buildActivity(TangoSettingsActivity.class).setup().get();
        StoreFixture.settle();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        Preference logout = page.findPreference("settings_logout");
        assertTrue(logout.isEnabled());
        // The click happens on the settings page's own preference; settle then runs the logout
        // work posted to the main looper.
        logout.performClick();
        StoreFixture.settle();
        assertFalse(MediaMonkey.getStoreClient(store.app).isLoggedIn());
        assertFalse(logout.isEnabled());
        // Exactly one broadcast, and only the log-out action.
        assertEquals(List.of(MdjSyncService.ACTION_LOG_OUT), received);

        // logged out again, the purchased row asks for a login once more
        assertEquals(TangoLoginActivity.class.getName(), tapPurchased(act).intent.getComponent().getClassName());
    }

    @Test
    public void wrongLoginStaysOnTheLoginPage() throws Exception {
        TangoLoginActivity login = startLogin(new Intent(store.app, TangoLoginActivity.class));
        WebView wv = webView(login);
        // With a wrong password, submitLogin returns base + "/login" unless the stub answers 302,
        // so the screen sees its own login page again.
        String landed = store.submitLogin(StoreFixture.USER, "wrong");
        shadowOf(wv).getWebViewClient().onPageFinished(wv, landed);
        // The screen stays open, and no session may reach the store client.
        assertFalse(login.isFinishing());
        assertFalse(MediaMonkey.getStoreClient(store.app).isLoggedIn());
    }
}
