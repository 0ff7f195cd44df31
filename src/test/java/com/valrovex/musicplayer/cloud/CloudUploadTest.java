/*
 * Runs the cloud upload flow end to end under Robolectric against a local stub server. Each test
 * links an account in CloudActivity and picks a folder, then runs UploadFilesToDropboxActivity. It
 * checks both the bytes that land on the stub and the state of the list rows and bar buttons.
 * setUp writes three audio files on external storage and registers each with the platform media
 * provider and with MediaStoreSyncService, so the upload screen has something to list. Tests step
 * background tasks and main-looper messages themselves, and drive() runs both until neither has
 * work left.
 */
package com.valrovex.musicplayer.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.cloud.dropbox.DropboxClientFactory;
import com.valrovex.musicplayer.cloud.dropbox.DropboxServerStub;
import com.valrovex.musicplayer.cloud.dropbox.UploadFilesToDropboxActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/**
 * Sidebar's Cloud row → CloudActivity → UploadFilesToDropboxActivity against DropboxServerStub.
 * Background tasks run from a paused executor, so a test decides when each upload runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    /**
     * Gives the stub server a fresh root folder for each test, so uploads from one test are not
     * seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed into ShadowPausedAsyncTask in setUp. Nothing queued here runs until a test calls
     * runNext, so a test can stop between the list load and the first upload.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private DropboxServerStub server;
    private UploadFilesToDropboxActivity upload;
    /**
     * a.mp3, b.mp3 and c.mp3 in that order; tests index them by the same position as the rows of
     * the upload list.
     */
    private final File[] files = new File[3];

    @Before
    public void setUp() throws Exception {
        // Done before any activity is built, so the tasks that the upload screen starts are queued
        // on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        SyncTestSupport.grantedDevice(app);
        server = new DropboxServerStub(tmp.newFolder("dropbox"));
        // The address returned by start() is published under DropboxClientFactory.PROP_HOST so the
        // app's client talks to the stub; tearDown clears it again.
        System.setProperty(DropboxClientFactory.PROP_HOST, server.start());

        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        // The fixed seed gives the same file contents on every run, so a failed byte comparison
        // can be reproduced.
        Random random = new Random(1);
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(dir, (char) ('a' + i) + ".mp3");
            // Sizes are 300 KiB plus the index: 307200, 307201 and 307202 bytes. The files
            // therefore differ in length as well as content, and a truncated or swapped upload
            // fails assertArrivedWhole.
            byte[] bytes = new byte[300 * 1024 + i];
            random.nextBytes(bytes);
            Files.write(files[i].toPath(), bytes);
            ContentValues values = new ContentValues();
            values.put("_data", files[i].getPath());
            values.put("title", "Song " + i);
            values.put("artist", "Artist");
            values.put("album", "Album");
            values.put("duration", 60000);
            // The row goes into the platform audio table first, then syncAudio is called with the
            // same path so the app's own sync takes the file in as well.
            app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            MediaStoreSyncService.syncAudio(app, files[i].getPath());
        }
    }

    @After
    public void tearDown() {
        // Stops the stub and removes the host property, so the next test's setUp starts with no
        // property set.
        server.stop();
        System.clearProperty(DropboxClientFactory.PROP_HOST);
    }

    /** The sidebar's intent: CloudActivity, link, folder name, upload; returns the intent it starts. */
    private Intent linkAndChooseFolder(String folder) {
        // setup() runs create, start and resume, so the link button exists with its click handler
        // wired before it is clicked.
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, new Intent(app, CloudActivity.class)).setup().get();
        cloud.findViewById(R.id.cloud_link_button).performClick();
        // Lets any work posted by linking finish before the status text is read.
        drive();
        assertEquals(app.getString(R.string.cloud_account_linked), text(cloud, R.id.cloud_link_status));
        ((EditText) cloud.findViewById(R.id.cloud_folder)).setText(folder);
        cloud.findViewById(R.id.cloud_upload_button).performClick();
        // This is null when the click started nothing, which is what emptyFolderNameIsRefused
        // checks.
        return shadowOf(cloud).getNextStartedActivity();
    }

    /** The upload screen with its list filled and the first upload started but not yet run. */
    private ListView startUpload(Intent intent) {
        upload = Robolectric.buildActivity(UploadFilesToDropboxActivity.class, intent).setup().get();
        ListView list = upload.findViewById(R.id.listMediaToUploadToDropbox);
        // Runs one background task at a time, idling the main looper after each, until the adapter
        // is set. It stops early if the executor runs dry. The loop ends as soon as the list is
        // filled, so the first upload is left queued for the test.
        while (list.getAdapter() == null && executor.runNext()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private ListView startUpload() {
        // The folder is typed with a trailing slash and the extra is expected as "/Music", so this
        // also checks that the slash is stripped.
        Intent intent = linkAndChooseFolder("/Music/");
        assertEquals(UploadFilesToDropboxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/Music", intent.getStringExtra("path_folder"));
        return startUpload(intent);
    }

    @Test
    public void everyFileArrivesWholeAndTheListShowsProgressThenDone() throws Exception {
        ListView list = startUpload();
        assertTrue(executor.runNext()); // the first upload; its reports wait in the main looper
        String percent = null;
        // Steps the main looper one message at a time and re-renders row 0 after each one. This
        // catches a progress report while the bar is visible, before a later report hides it.
        // percent stays null if the looper drains first.
        while (percent == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            View row = list.getAdapter().getView(0, null, list);
            if (row.findViewById(R.id.progressUpload).getVisibility() == View.VISIBLE) {
                percent = ((TextView) row.findViewById(R.id.textProgressUpload)).getText().toString();
            }
        }
        // Accepts a text such as "42%"; the message shows what was read, or "null".
        assertTrue(String.valueOf(percent), percent != null && percent.matches("[0-9]+%"));

        // Runs the remaining uploads for all three files to the end.
        drive();
        assertEquals(app.getString(R.string.done), text(upload, R.id.bar_left_item));
        // Once everything is done, the right bar button (pause, resume or retry) is hidden.
        assertEquals(View.INVISIBLE, upload.findViewById(R.id.bar_right_item).getVisibility());
        for (int i = 0; i < files.length; i++) {
            assertArrivedWhole(files[i]);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.img_upload_done).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.progressUpload).getVisibility());
        }
    }

    @Test
    public void emptyFolderNameIsRefused() {
        // A name of a space, a slash and a space counts as empty. No activity starts, and the
        // empty-folder toast is the latest one shown.
        assertNull(linkAndChooseFolder(" / "));
        assertEquals(app.getString(R.string.cloud_folder_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseThenResumeUploadsEverything() throws Exception {
        startUpload();
        // Pause is clicked before the queued first upload has run. After drive(), the stub
        // therefore has no Music folder at all.
        upload.findViewById(R.id.bar_right_item).performClick();
        assertEquals(app.getString(R.string.resume), text(upload, R.id.bar_right_item));
        drive();
        assertFalse(server.getFile("/Music").exists());

        // The same button now resumes: its label returns to pause, and drive() finishes every
        // file.
        upload.findViewById(R.id.bar_right_item).performClick();
        assertEquals(app.getString(R.string.pause_upload), text(upload, R.id.bar_right_item));
        drive();
        assertEquals(app.getString(R.string.done), text(upload, R.id.bar_left_item));
        for (File file : files) {
            assertArrivedWhole(file);
        }
    }

    @Test
    public void cancelAllClosesTheScreenAndUploadsNothingMore() throws Exception {
        startUpload();
        upload.findViewById(R.id.bar_left_item).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming cancels the whole queue before the first upload runs, so the stub never gets
        // the folder and the screen finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drive();
        assertTrue(upload.isFinishing());
        assertFalse(server.getFile("/Music").exists());
    }

    @Test
    public void aRefusedFileIsMarkedFailedAndRetryUploadsIt() throws Exception {
        // The stub refuses only the first attempt at b.mp3, so the later retry can succeed.
        server.refuseOnce("b.mp3");
        ListView list = startUpload();
        drive();
        // One failed file leaves the right button offering Retry. The next checks show that c.mp3
        // still arrived after b.mp3 failed.
        assertEquals(app.getString(R.string.retry), text(upload, R.id.bar_right_item));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_upload_fail).getVisibility());
        assertArrivedWhole(files[2]);
        assertFalse(server.getFile("/Music/b.mp3").exists());

        // Retry sends the failed file again, and its row switches from the fail icon to the done
        // icon.
        upload.findViewById(R.id.bar_right_item).performClick();
        drive();
        assertEquals(app.getString(R.string.done), text(upload, R.id.bar_left_item));
        assertArrivedWhole(files[1]);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.img_upload_done).getVisibility());
    }

    @Test
    public void withoutNetworkEveryFileIsMarkedFailedAndRetryIsOffered() throws Exception {
        // Linking happens while the network is still up. Active network info is cleared only
        // afterwards, so the failures come from the upload screen itself. The folder is typed
        // without a leading slash here, and the check below still uses "/Music".
        Intent intent = linkAndChooseFolder("Music");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = startUpload(intent);
        drive();
        assertEquals(app.getString(R.string.retry), text(upload, R.id.bar_right_item));
        for (int i = 0; i < files.length; i++) {
            assertEquals(View.VISIBLE, list.getAdapter().getView(i, null, list).findViewById(R.id.img_upload_fail).getVisibility());
        }
        assertFalse(server.getFile("/Music").exists());
    }

    private void assertArrivedWhole(File file) throws Exception {
        // Compares the full local contents with the stub's copy under /Music. If the remote file
        // is missing, readAllBytes throws and the test fails.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(server.getFile("/Music/" + file.getName()).toPath()));
    }

    /** Runs the main looper and the background tasks, one task at a time, until both are empty. */
    private void drive() {
        // The do-while idles the looper at least once even when the executor is empty. Each
        // runNext may post results that the next idle delivers.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runNext());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
