package jp.co.cytenex.traxcore.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.providers.media.FakeMediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.DatabaseHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The device as a granted start sees it, and the service runs the sync dispatcher starts. */
public final class SyncTestSupport {

    public final Application app = RuntimeEnvironment.getApplication();

    public SyncTestSupport() {
        grantedDevice(app);
    }

    /**
     * The device after a granted start: storage permission given, shared storage mounted (Robolectric
     * starts with it "removed"), an ANDROID_ID, MediaStore (the stand-in) and a freshly installed app's
     * empty database.
     */
    public static void grantedDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileUtil.setStoragePermissionGranted(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // every device has one; the provider derives its item GUIDs from it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7d4e6a05");
        // Registered under the "media" authority that the platform MediaStore Uris use.
        Robolectric.setupContentProvider(FakeMediaStoreProvider.class, "media");
        // Clears the earlier database before the storage list is rebuilt for this test.
        forgetEarlierDatabase();
        Storage.refreshStorages(app);
    }

    /**
     * The database helper, transaction manager and storage list are process-wide singletons: a
     * test starts from its own (empty) database and storage, as a freshly installed app does.
     */
    private static void forgetEarlierDatabase() {
        try {
            if (DatabaseHelper.mDatabaseHelper != null) {
                // Closed before the reference is dropped so the old connection is released.
                DatabaseHelper.mDatabaseHelper.close();
                DatabaseHelper.mDatabaseHelper = null;
            }
            // The field is private, so it is cleared by reflection.
            Field manager = TransactionManager.class.getDeclaredField("transactionManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A file on the main storage, put into MediaStore as the scanner would. */
    public Uri addFile(Uri table, String name, ContentValues values) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes give a non-empty file. Only the file's existence and path are needed.
            out.write(new byte[64]);
        }
        values.put("_data", file.getAbsolutePath());
        return app.getContentResolver().insert(table, values);
    }

    public Uri addTrack(String title, String artist, String album, String composer, String genre) throws Exception {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("composer", composer);
        values.put("genre", genre);
        values.put("duration", 60000);
        return addFile(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title + ".mp3", values);
    }

    /**
     * Runs every service started so far, and those they lead to, each until it stops itself;
     * returns the started intents in order.
     */
    public List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // A service run here may start further services, and this same loop then takes those too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            // Only the sync services and DbInfoRefreshService are run. Other started services,
            // such as StorageObserverService, are only recorded.
            if (!name.startsWith("jp.co.cytenex.traxcore.sync.ms.") && !name.endsWith("DbInfoRefreshService")) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Waits up to 600 × 50 ms = 30 s per service, idling the main looper between sleeps so
            // the worker's posts land.
            for (int i = 0; i < 600 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(name + " stops itself", shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // Lets the destroy callbacks and any broadcasts run before the next started intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    public static List<String> strings(Cursor cursor, String column) {
        List<String> out = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        } finally {
            cursor.close();
        }
        // Sorted so callers can compare without depending on row order.
        java.util.Collections.sort(out);
        return out;
    }

    public static List<String> actions(List<Intent> intents) {
        List<String> out = new ArrayList<>();
        for (Intent intent : intents) {
            // getShortClassName drops the package only when the class name starts with it. The
            // expected lists hold full names.
            out.add(intent.getComponent().getShortClassName());
        }
        return out;
    }
}
