/*
 * Checks the screen shown while storage is missing. It must be launched when the library returns
 * to the foreground with storage shared over USB, ignore back, and finish when a media-mounted
 * broadcast reaches the manifest receiver. It must also finish at once if storage is already back
 * when it is created. next drains the application's started-activity queue, looking for that
 * screen.
 */
package jp.co.cytenex.traxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.List;

import com.valrovex.musicplayer.TangoLibraryActivity;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/** UmsActivity: shown over the app while the main storage is missing, gone once it is mounted. */
@RunWith(RobolectricTestRunner.class)
public class UmsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SyncTestSupport.grantedDevice(app);
    }

    @Test
    public void appearsWhenStorageIsMissingAndClosesOnMount() throws Exception {
        ActivityController<TangoLibraryActivity> library = Robolectric.buildActivity(TangoLibraryActivity.class,
                new Intent().setData(AlbumsStore.CONTENT_URI)).setup();
        // next also empties the started-activity queue here, so the later call sees only starts
        // caused by the restart.
        assertNull("storage mounted: no UMS screen", next());

        // the user leaves, the storage goes (shared over USB), the user comes back
        library.stop();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        // Creation saw mounted storage, so any launch must come from returning to the screen.
        library.restart();
        Intent ums = next();
        assertEquals(UmsActivity.class.getName(), ums.getComponent().getClassName());

        ActivityController<UmsActivity> controller = Robolectric.buildActivity(UmsActivity.class, ums).setup();
        UmsActivity screen = controller.get();
        screen.onBackPressed();
        // The screen is not finishing, so onBackPressed must not finish it while storage is
        // missing.
        assertFalse("back does not leave it", screen.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the system's broadcast, handed to the receivers the manifest declares for it (Robolectric
        // does not deliver it to manifest receivers with a data scheme)
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0"));
        // Resolves the manifest receivers for this action and file URI; exactly one must match.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, mounted);
        // Runs the main-looper work the receiver posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("closed by the mount", screen.isFinishing());
    }

    @Test
    public void closesAtOnceWhenStorageIsBackBeforeItShows() {
        // Storage is not missing here, so creating the screen alone must finish it.
        UmsActivity screen = Robolectric.buildActivity(UmsActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }

    private Intent next() {
        Intent intent;
        // Discards every other started activity; returns the first UMS intent, or null once the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("UmsActivity")) {
                return intent;
            }
        }
        return null;
    }
}
