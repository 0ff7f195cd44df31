/*
 * Runs the app the way the launcher would, inside Robolectric. The launcher intent is resolved
 * from the manifest, open builds and prints each activity, and follow picks up the next activity
 * the previous one started. One test thereby walks through the splash, the storage permission, the
 * terms, a second splash and the library. Time moves only when idle advances the paused main
 * looper, so every wait is explicit. device, idle, show and texts are static so that
 * FirstStartTest can reuse them, and device must run before any activity is built.
 */
package com.valrovex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.valrovex.musicplayer.store.DiscasClient;
import com.valrovex.musicplayer.store.StoreServerStub;

import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.domain.Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README, "Start"): the app as Android starts it from the manifest's launcher
 * intent, following each activity it starts, and printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsSplashPermissionProvisionAndLibrary() throws Exception {
        device(app);
        // the music store the library asks for forced updates: the local stand-in
        StoreServerStub store = new StoreServerStub("user", "secret");
        // The store's start result becomes DiscasClient's base URL property before any activity
        // runs, so the library's request goes to this store; the property is cleared when the walk
        // ends.
        System.setProperty(DiscasClient.PROP_BASE_URL, store.start());
        // a new install (the app's database helper is static and outlives a test in a full run)
        Info fresh = new Info();
        // Provision 0 is written so that the first start leads to TangoProvisionActivity instead
        // of going straight to the library.
        fresh.setAppProvision(0);
        InfoDao.insertOrUpdateAppProvision(app, fresh);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when nothing in this package matches MAIN plus LAUNCHER,
        // and the assertion reports that.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("the manifest has a launcher activity", info);
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        System.out.println("launcher intent resolves to " + info.activityInfo.name);

        Activity start = open(launcher);
        assertEquals(TangoStartActivity.class, start.getClass());
        // Idling 1900 ms and then 200 ms more brackets the permission request: none has been made
        // at 1.9 s, and one is there by 2.1 s.
        idle(1900);
        assertEquals("no permission asked during the splash", null,
                shadowOf(start).getLastRequestedPermission());
        idle(200);
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        System.out.println("after the 2 s splash the app asks for " + String.join(", ", asked));

        System.out.println("the user grants it");
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not deliver the permission result, so the test calls the callback
        // itself with the last request code and one granted entry per permission; the two entries
        // assume that two permissions were asked.
        start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Activity provision = follow(start, TangoProvisionActivity.class);
        System.out.println("the user taps OK");
        provision.findViewById(R.id.btn_provision_ok).performClick();
        // 2100 ms covers the 2 s that OK waits before it stores the flag and starts
        // TangoStartActivity again.
        idle(2100);

        Activity again = follow(provision, TangoStartActivity.class);
        // Now that the app is provisioned, the second start passes the splash and opens the
        // library.
        idle(2100);
        Activity library = follow(again, TangoLibraryActivity.class);
        assertEquals("the albums page (no saved page)", app.getString(R.string.sidebar_albums), library.getTitle().toString());
        store.stop();
        System.clearProperty(DiscasClient.PROP_BASE_URL);
    }

    /**
     * Returns the built activity for the next intent that the given activity started. It fails if
     * there is no such intent or if the intent names a class other than the expected one, and it
     * skips intents that have no component.
     */
    private Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity(); // the system's permission dialog
        }
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(next);
    }

    /**
     * Builds the activity named by the intent's component through the full setup lifecycle with
     * the intent attached, then idles for zero ms so that tasks already due on the main looper run
     * before the screen is printed.
     */
    private Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        show(activity);
        return activity;
    }

    /** A device as Robolectric lacks it: shared storage mounted (default "removed"), an ANDROID_ID. */
    static void device(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3e8a1f0b7c2469");
    }

    /**
     * idleFor advances the main looper clock by the given time and runs every task due within it;
     * 0 runs only the tasks due now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints the screen: activity class, title and the texts shown. */
    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " | title: " + activity.getTitle());
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }

    /** The texts of the shown text views and buttons of the activity's window. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Walks the view tree depth first and collects texts in drawing order. A view that is not
     * shown is skipped together with its children, buttons count because they are TextViews, and
     * empty texts are left out.
     */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
