/*
 * Test helper that puts audio and video files into the platform MediaStore, runs the app's own
 * sync to copy them into its database, and opens TangoLibraryActivity on a chosen URI. The static
 * helpers read and drive the list of the activity's top fragment. rows and texts flatten each
 * row's visible texts, tap clicks a row, and settle runs the main looper between short sleeps so
 * background loads can post their results. The constructor prepares the device through
 * SyncTestSupport.grantedDevice, so it runs before any sync.
 */
package jp.co.cytenex.traxcore.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovex.musicplayer.TangoLibraryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentActivity;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.VideoSync;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/** Fills the library the way the app does (MediaStore rows synced by MediaStoreSyncService) and drives screens. */
final class LibraryFixture {

    /**
     * Robolectric's application for the current test; every helper works through its content
     * resolver.
     */
    final Application app = RuntimeEnvironment.getApplication();

    LibraryFixture() throws Exception {
        SyncTestSupport.grantedDevice(app);
    }

    /** Adds one audio file to MediaStore and syncs it into the app's database; returns the app's media id. */
    long addTrack(String title, String artist, String album, String composer, String genre, int track) throws Exception {
        return addTrack(title, artist, album, composer, genre, track, new ContentValues());
    }

    /**
     * The caller's values are filled in place and then inserted, so extra columns can be passed
     * in; keys set here overwrite the same keys already in it.
     */
    long addTrack(String title, String artist, String album, String composer, String genre, int track,
            ContentValues values) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes are enough, since the file only has to exist at the _data path.
            out.write(new byte[64]);
        }
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("composer", composer);
        values.put("genre", genre);
        values.put("track", track);
        // 60000 ms shows as 1:00 in the list rows that the tests compare.
        values.put("duration", 60000);
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Syncing by path copies this one file's MediaStore row into the app's database; the id
        // returned is the app's media id, not the MediaStore row id.
        return MediaStoreSyncService.syncAudio(app, file.getAbsolutePath()).getId();
    }

    /** Adds one video file to MediaStore and runs the app's video sync step. */
    void addVideo(String title) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File file = new File(dir, title + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("duration", 90000);
        app.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // Unlike addTrack, runs the whole video sync and returns no id.
        new VideoSync(app, app.getContentResolver()).sync();
    }

    ActivityController<TangoLibraryActivity> open(Intent intent) {
        intent.setClass(app, TangoLibraryActivity.class);
        // setup runs create, start, resume and visible; settle then lets the list loaders deliver
        // before the controller is returned.
        ActivityController<TangoLibraryActivity> c = Robolectric.buildActivity(TangoLibraryActivity.class, intent)
                .setup();
        settle();
        return c;
    }

    /** The list screen on top of the library activity. */
    static ExtendedListFragment top(FragmentActivity act) {
        // Whatever fragment sits in root_container; any other fragment type there makes the cast
        // throw ClassCastException.
        return (ExtendedListFragment) act.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    static List<String> rows(FragmentActivity act) {
        return texts(top(act).getListView());
    }

    /** Taps the row at position as the user does, then lets the screen settle. */
    static void tap(FragmentActivity act, int position) {
        ListView list = top(act).getListView();
        // A fresh row view is built from the adapter rather than taken from the on-screen
        // children, so rows that are off screen can be tapped too.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle();
    }

    static void settle() {
        // Twenty rounds of idle plus a 50 ms sleep give background threads about one second to
        // post to the main looper; the last idle runs whatever they posted during the final sleep.
        // An interrupt ends the wait early and skips that last idle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts each row of the list shows, a row's texts joined by "/". */
    static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is rebuilt with getView and its texts are joined, so the texts Beta, Bob and
        // 1:00 become Beta/Bob/1:00.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), row);
            out.add(String.join("/", row));
        }
        return out;
    }

    static void collect(View v, List<String> out) {
        // Only visible TextViews with text count, and children are visited depth first in order;
        // the visibility of enclosing groups is not checked.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
