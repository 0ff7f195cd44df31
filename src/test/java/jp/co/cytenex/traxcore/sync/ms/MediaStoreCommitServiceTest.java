/*
 * Checks that reordering a playlist inside the app writes the new order back to MediaStore, and
 * that a playlist deleted from MediaStore is created again on the next change. The test seeds two
 * tracks and a MediaStore playlist through the resolver and runs the MediaStore sync, so the app's
 * PlaylistsStore holds its own copy. It then moves an item with PlaylistItemsDao and runs whatever
 * services that move started. SyncTestSupport supplies the app, the media files and the loop that
 * runs started services.
 */
package jp.co.cytenex.traxcore.sync.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreCommitServiceTest {

    /**
     * Field initializers run in textual order, so device must come first; the resolver line reads
     * device.app.
     */
    private final SyncTestSupport device = new SyncTestSupport();
    private final ContentResolver resolver = device.app.getContentResolver();

    @Test
    public void aPlaylistReorderedInTheAppIsWrittenBackToMediaStore() throws Exception {
        Uri one = device.addTrack("One", "Ann", "First", null, null);
        Uri two = device.addTrack("Two", "Ann", "First", null, null);
        ContentValues name = new ContentValues();
        name.put("name", "Mix");
        // The playlist is made straight in MediaStore, and parseId reads its id from the returned
        // URI.
        long msPlaylist = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name));
        Uri msMembers = MediaStore.Audio.Playlists.Members.getContentUri("external", msPlaylist);
        // Members get play_order 0 and 1, so MediaStore holds One before Two.
        int order = 0;
        for (Uri track : new Uri[] {one, two}) {
            ContentValues member = new ContentValues();
            member.put("audio_id", ContentUris.parseId(track));
            member.put("play_order", order++);
            resolver.insert(msMembers, member);
        }
        // The import must run before the reorder, or PlaylistsStore is empty and moveToFirst below
        // fails.
        ContentService.startSync(device.app, ContentService.SYNC_MEDIASTORE_ACTION);
        device.runStartedServices();

        // the playlist screen drags Two to the top
        Cursor playlists = resolver.query(PlaylistsStore.CONTENT_URI, null, null, null, null);
        assertTrue(playlists.moveToFirst());
        long playlist = playlists.getLong(playlists.getColumnIndexOrThrow("_id"));
        playlists.close();
        Cursor items = resolver.query(PlaylistsStore.Items.getContentUri(playlist), null, null, null, null);
        // Row 1 is expected to be Two, the second imported track; moving it to 0 gives Two, One.
        assertTrue(items.moveToPosition(1));
        PlaylistItem second = new PlaylistItem(items);
        items.close();
        PlaylistItemsDao.move(device.app, second, 0);

        // Comparing to a one-element list also fails if the move started a full sync or started
        // the commit twice.
        List<String> ran = SyncTestSupport.actions(device.runStartedServices());
        assertEquals(List.of("jp.co.cytenex.traxcore.sync.ms.MediaStoreCommitService"), ran);
        // The sort is given explicitly so the check reads MediaStore's order, not insertion order.
        Cursor members = resolver.query(msMembers, null, null, null, "play_order ASC");
        List<String> titles = new ArrayList<>();
        while (members.moveToNext()) {
            titles.add(members.getString(members.getColumnIndexOrThrow("title")));
        }
        members.close();
        assertEquals(List.of("Two", "One"), titles);

        // another app deletes the playlist from MediaStore; the next change in the app recreates it, tracks included
        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, msPlaylist),
                null, null);
        items = resolver.query(PlaylistsStore.Items.getContentUri(playlist), null, null, null, null);
        assertTrue(items.moveToPosition(1));
        // The order is now Two, One, so row 1 is One; moving it to 0 gives One, Two, which the
        // recreated playlist must show.
        PlaylistItemsDao.move(device.app, new PlaylistItem(items), 0);
        items.close();
        device.runStartedServices();
        // The first row is the only playlist left, the recreated one; the old id points at a
        // deleted row.
        playlists = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(playlists.moveToFirst());
        long recreated = playlists.getLong(playlists.getColumnIndexOrThrow("_id"));
        playlists.close();
        // The members URI is rebuilt with the new id, because msMembers still names the deleted
        // playlist.
        msMembers = MediaStore.Audio.Playlists.Members.getContentUri("external", recreated);
        // No sort order is passed; the fake provider then orders members by play_order ascending.
        assertEquals(List.of("One", "Two"),
                SyncTestSupport.strings(resolver.query(msMembers, null, null, null, null), "title"));
    }
}
