/*
 * Checks that app start-up imports MediaStore into the app's own stores, and that a later sync
 * follows tracks removed from and added to MediaStore. The test seeds two tracks with artist,
 * album, composer and genre, one video file and a one-track playlist. It then starts the app,
 * waits until ContentService reports started, runs the started services and compares one column of
 * each store with the expected names. The second half changes MediaStore and starts the sync
 * action directly, as the observers would.
 */
package jp.co.cytenex.traxcore.sync.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.db.store.VideoMediaStore;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreSyncServiceTest {

    /** The placeholder artists the database holds for each item type, which no list shows. */
    private static final String KNOWN = "artist!=?";
    /**
     * This is the one argument bound to KNOWN's placeholder; it is used only for the artist
     * queries.
     */
    private static final String[] UNKNOWN = {"Unknown artist"};

    @Test
    public void startUpSyncImportsMediaStoreAndALaterSyncFollowsItsChanges() throws Exception {
        SyncTestSupport device = new SyncTestSupport();
        ContentResolver resolver = device.app.getContentResolver();
        Uri one = device.addTrack("One", "Ann", "First", "Bach", "Rock");
        device.addTrack("Two", "Bob", "Second", "Bach", "Jazz");
        // The video gets no values beyond its file; the expected title "Clip" is the file name
        // without its extension.
        device.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Clip.mp4", new ContentValues());
        ContentValues list = new ContentValues();
        list.put("name", "Mix");
        Uri playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list);
        ContentValues member = new ContentValues();
        member.put("audio_id", ContentUris.parseId(one));
        member.put("play_order", 0);
        // Only track One is a member of the playlist Mix.
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlist)), member);

        // the app starts with the storage mounted and the permission granted
        device.app.onCreate();
        // The wait is at most 200 × 50 ms = 10 s and ends as soon as ContentService reports
        // started; if it never starts, the assertion below fails and shows the actions that ran.
        for (int i = 0; i < 200 && !ContentService.isStarted(device.app); i++) {
            Thread.sleep(50);
        }
        List<String> ran = SyncTestSupport.actions(device.runStartedServices());
        // contains is used rather than equality because start-up may start other services too.
        assertTrue(ran.toString(), ran.contains("jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService"));

        Uri media = jp.co.cytenex.traxcore.db.store.MediaStore.CONTENT_URI;
        assertEquals(List.of("One", "Two"), SyncTestSupport.strings(resolver.query(media, null, "type=?", new String[] {"0"}, null), "title"));
        assertEquals(List.of("First", "Second"), SyncTestSupport.strings(resolver.query(AlbumsStore.CONTENT_URI, null, null, null, null), "album"));
        assertEquals(List.of("Ann", "Bob"), SyncTestSupport.strings(resolver.query(ArtistsStore.CONTENT_URI, null, KNOWN, UNKNOWN, null), "artist"));
        // Both tracks share the composer Bach, so only one composer row is expected.
        assertEquals(List.of("Bach"), SyncTestSupport.strings(resolver.query(ComposersStore.CONTENT_URI, null, null, null, null), "composer"));
        // Rock was added first but Jazz is expected first, so the store returns genres sorted by
        // name.
        assertEquals(List.of("Jazz", "Rock"), SyncTestSupport.strings(resolver.query(GenresStore.CONTENT_URI, null, null, null, null), "genre"));
        assertEquals(List.of("Mix"), SyncTestSupport.strings(resolver.query(PlaylistsStore.CONTENT_URI, null, null, null, null), "name"));
        assertEquals(List.of("Clip"), SyncTestSupport.strings(resolver.query(VideoMediaStore.CONTENT_URI, null, "type=?", new String[] {"5"}, null), "title"));

        // a track's file deleted (MediaStore drops its row) and one added, then a sync as the
        // observers start it
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/One.mp3").delete());
        // The fake provider's delete removes only the row, so the file on disk was deleted by hand
        // just above.
        resolver.delete(one, null, null);
        device.addTrack("Three", "Cid", "Third", null, "Rock");
        ContentService.startSync(device.app, ContentService.SYNC_MEDIASTORE_ACTION);
        device.runStartedServices();
        // Three comes before Two, as the titles sort. Ann and the album First drop out because
        // their only track is gone.
        assertEquals(List.of("Three", "Two"), SyncTestSupport.strings(resolver.query(media, null, "type=?", new String[] {"0"}, null), "title"));
        assertEquals(List.of("Bob", "Cid"), SyncTestSupport.strings(resolver.query(ArtistsStore.CONTENT_URI, null, KNOWN, UNKNOWN, null), "artist"));
        assertEquals(List.of("Second", "Third"), SyncTestSupport.strings(resolver.query(AlbumsStore.CONTENT_URI, null, null, null, null), "album"));
    }
}
