/*
 * Runs a local store server stub for one fixed user and password, and points DiscasClient at it
 * through a system property. It also replays over plain HTTP the requests a login WebView would
 * make. The constructor starts the server and sets the property, and close() clears the property
 * and stops the server, so it belongs after every test. submitLogin posts the login form and
 * copies the cookies it gets into CookieManager; logIn then hands that session to the store
 * client. open builds the library screen and settle pumps the main looper while background threads
 * finish; track builds test JSON and readAll reads a stream to the end.
 */
package com.valrovex.musicplayer.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/** The store stand-in on this machine, the app pointed at it, and the steps a user's WebView would take. */
final class StoreFixture {

    /**
     * The stub is built with these credentials, and the tests log in with them.
     */
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    final Application app = RuntimeEnvironment.getApplication();
    final StoreServerStub server = new StoreServerStub(USER, PASSWORD);
    final String base;

    StoreFixture() throws Exception {
        SyncTestSupport.grantedDevice(app);
        // start() returns the base URL, so the property can only be set after the server is up.
        base = server.start();
        System.setProperty(DiscasClient.PROP_BASE_URL, base);
    }

    void close() {
        // The property is cleared before the server stops, so no later test's client is left
        // pointing at a stopped server.
        System.clearProperty(DiscasClient.PROP_BASE_URL);
        server.stop();
    }

    /**
     * Posts the login page's form as the WebView would. On success the store's cookie goes into
     * CookieManager and the URL the WebView ends on is returned.
     */
    String submitLogin(String user, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/login").openConnection();
        // Redirects are turned off so the 302 status and its Location header stay readable;
        // following them would hide whether the login went through.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        // Each Set-Cookie value is stored under the base URL, the way the WebView's cookie jar
        // would store it.
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(base, cookie);
                }
            }
        }
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        // A 302 counts as success, and its Location is taken as a path under base, so "/home"
        // gives base + "/home". Any other status leaves the WebView on the login page.
        return code == 302 ? base + location : base + "/login";
    }

    /** Logs in on the stand-in and keeps the session as the login page does. */
    void logIn() throws Exception {
        // This runs first, so the cookie is already in CookieManager when the store client is
        // asked to save the WebView's cookie.
        submitLogin(USER, PASSWORD);
        ((DiscasClient) jp.co.cytenex.traxcore.MediaMonkey.getStoreClient(app)).saveCookieFromWebView();
    }

    /**
     * Builds one track object. The title goes under "name", and the artist and album names sit
     * inside nested Artist and Package objects.
     */
    static JSONObject track(String token, String title, String artist, String album) throws Exception {
        return new JSONObject().put("token", token).put("name", title)
                .put("Artist", new JSONObject().put("name", artist))
                .put("Package", new JSONObject().put("name", album))
                .put("mime_type", "audio/mp4").put("track_no", 1).put("duration", 180000)
                .put("purchase_times", 1).put("purchase_date", 1700000000000L)
                .put("downloadable", true);
    }

    ActivityController<TangoLibraryActivity> open(Intent intent) {
        // setClass changes the caller's Intent in place, so data already set on it is kept.
        intent.setClass(app, TangoLibraryActivity.class);
        ActivityController<TangoLibraryActivity> c = Robolectric.buildActivity(TangoLibraryActivity.class, intent)
                .setup();
        settle();
        return c;
    }

    static void settle() {
        // Twenty rounds of idling, each with a 25 ms sleep, give background threads about half a
        // second to post back to the main looper. An interrupt ends the loop early and skips the
        // final idle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Runs whatever the last sleep let other threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream. The stream is not closed here.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
