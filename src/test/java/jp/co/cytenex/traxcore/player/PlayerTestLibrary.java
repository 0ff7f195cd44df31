/*
 * Builds the fixture that the player tests share. It grants the device through SyncTestSupport and
 * creates the three playlists whose ids are kept in preferences. It writes audio files into the
 * MediaStore provider and syncs each one into the app's library. It also registers a
 * LocalBroadcastManager receiver that records the player's broadcasts. Tests drive the service and
 * then read actions and intents, and each test must call close. serviceIntent builds the intents
 * sent to PlaybackService, and idle drains the main looper so that posted work runs before
 * assertions.
 */
package jp.co.cytenex.traxcore.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.valrovex.musicplayer.R;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

/**
 * Test setup for the player tests: the granted start, a MediaStore with audio files that the app's
 * own sync takes into its library, the host MediaPlayer told about those files, and a recorder of
 * PlaybackService's local broadcasts.
 */
public final class PlayerTestLibrary {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in delivery order; actions holds only the action strings for quick contains checks, and
     * intents holds the full intents with their extras.
     */
    final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());

    public PlayerTestLibrary() {
        SyncTestSupport.grantedDevice(app);
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded, so a test can assert on no other player broadcast.
        for (String a : new String[] {PlaybackService.STATE_CHANGE_ACTION, PlaybackService.NEXT_TRACK_START_ACTION,
                PlaybackService.PREVIOUS_TRACK_START_ACTION, PlaybackService.LAST_SONG_PLAYED_ACTION,
                PlaybackService.PLAY_FILE_ERROR_ACTION, PlaybackService.NO_NEXT_TRACK_ACTION}) {
            filter.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs after grantedDevice, so the playlists go into the fresh database of this test.
        appStarted();
    }

    /** What the app's home screen (SidebarActivity.initFavoritePlaylist and the like) sets up on its first start. */
    private void appStarted() {
        addPlaylist("favorite_playlist", R.string.song_favorite_played);
        addPlaylist("recently_playlist", R.string.song_recently_played);
        addPlaylist("top_ranking_playlist", R.string.top_ranking_played);
    }

    private void addPlaylist(String key, int title) {
        Playlist playlist = new Playlist();
        playlist.setTitle(app.getString(title));
        playlist.setParentId(null);
        BaseObject inserted = PlaylistDao.insert(app, playlist, true);
        // commit writes synchronously, so the playlist ids are in preferences before any service
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, inserted.getId()).commit();
    }

    /** LocalBroadcastManager is one per process, across tests. */
    public void close() {
        // The receiver lives in a process-wide manager and would otherwise keep filling an earlier
        // test's lists.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                intents.add(intent);
            }
        };

    /** A file in the MediaStore, synced into the app's library; the player knows it (durationMs > 0). */
    public Media addTrack(String title, String artist, int durationMs) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        // The file is named after the title, so adding the same title twice writes the same file.
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a few header bytes; what ShadowMediaPlayer plays comes from the registered
            // MediaInfo, not from the file content.
            out.write(new byte[] {'I', 'D', '3', 0});
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", artist + " album");
        values.put("duration", durationMs);
        values.put("is_music", 1);
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (durationMs > 0) {
            // MediaInfo takes the duration and a preparation delay of 0, so prepare completes
            // without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        // Syncs only this path and returns the library row the tests use for ids and data paths.
        return MediaStoreSyncService.syncAudio(app, file.getPath());
    }

    public Application app() {
        return app;
    }

    /** Waits until the service's worker has queued size tracks. */
    public void waitForQueue(PlaybackService service, int size) {
        try {
            // Up to 200 polls of 20 ms, about 4 s, ending quietly if the size is never reached.
            for (int i = 0; i < 200 && service.getTrackList().getTracks().size() < size; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    Intent serviceIntent(String action, Uri data) {
        Intent intent = new Intent(app, PlaybackService.class).setAction(action);
        if (data != null) {
            intent.setData(data);
        }
        return intent;
    }

    void localBroadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        // LocalBroadcastManager delivers through the main looper, so idling makes the service
        // handle the action before this returns.
        idle();
    }

    public void idle() {
        // Runs only tasks already due; the clock does not move, so tests advance time with
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
