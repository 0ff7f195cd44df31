/*
 * Exercises the library's content provider through a ContentResolver. It covers inserting,
 * updating and querying tracks; adding, moving and removing playlist items; deleting a track along
 * with its file and playlist rows; genre and artist links on a track; and the error for an
 * unrecognised URI. insertTrack links every track it makes to one shared artist, so the artist
 * test sees that artist beside the new one. Tracks point at real placeholder files under Music, so
 * deleting a track can be seen to remove its file.
 */
package jp.co.cytenex.traxcore.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.sync.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaMonkeyStoreProviderTest {

    private final SyncTestSupport device = new SyncTestSupport();
    /**
     * Every insert, update, query and delete in this class goes through the application's
     * resolver.
     */
    private final ContentResolver resolver = device.app.getContentResolver();

    @Test
    public void tracksAndPlaylistsAreWrittenReadMovedAndDeletedThroughTheUris() throws Exception {
        File file = file("A.mp3");
        long a = insertTrack("A", file);
        long b = insertTrack("B", file("B.mp3"));
        long c = insertTrack("C", file("C.mp3"));

        ContentValues title = new ContentValues();
        title.put("title", "A2");
        // An update on a single-item URI reports exactly one row changed.
        assertEquals(1, resolver.update(MediaStore.getItemContentUri(a), title, null, null));
        assertEquals(List.of("A2"), column(resolver.query(MediaStore.getItemContentUri(a), null, null, null, null), "title"));

        ContentValues name = new ContentValues();
        name.put("name", "Mix");
        long playlist = ContentUris.parseId(resolver.insert(PlaylistsStore.CONTENT_URI, name));
        List<Long> rows = new ArrayList<>();
        for (long media : new long[] {a, b, c}) {
            ContentValues item = new ContentValues();
            item.put("item_id", media);
            // Keeps each playlist-row id, because the move and delete URIs below take these ids
            // rather than media ids.
            rows.add(ContentUris.parseId(resolver.insert(PlaylistsStore.Items.getContentUri(playlist), item)));
        }
        assertEquals(List.of("A2", "B", "C"), items(playlist));

        // the list screen drags C to the top: the move URI names the playlist row
        ContentValues order = new ContentValues();
        order.put("play_order", 0);
        // Moving the third row, C, to play_order 0 shifts A2 and B down one place.
        resolver.update(PlaylistsStore.Items.getMoveMediaItemContentUri(playlist, rows.get(2)), order, null, null);
        assertEquals(List.of("C", "A2", "B"), items(playlist));

        // rows.get(1) is the row holding B, so B leaves while C and A2 keep their order.
        resolver.delete(PlaylistsStore.Items.getMediaItemContentUri(playlist, rows.get(1)), null, null);
        assertEquals(List.of("C", "A2"), items(playlist));

        // deleting a track deletes its file and its playlist entry
        resolver.delete(MediaStore.getItemContentUri(a), null, null);
        assertFalse(file.exists());
        // Deleting the track also removed its playlist row, leaving only C; B was already out of
        // the playlist but stays in the library.
        assertEquals(List.of("C"), items(playlist));
        assertEquals(List.of("B", "C"), column(resolver.query(MediaStore.CONTENT_URI, null, null, null, null), "title"));
    }

    @Test
    public void aGenreInsertedOnATrackIsFiledUnderTheTrack() throws Exception {
        long media = insertTrack("A", file("A.mp3"));
        ContentValues genre = new ContentValues();
        genre.put("genre", "Rock");
        genre.put("type", 0);
        // The genre row is created first, on its own; the link below refers to it by id.
        long genreId = ContentUris.parseId(resolver.insert(GenresStore.CONTENT_URI, genre));

        ContentValues map = new ContentValues();
        map.put("genre_id", genreId);
        // An insert on the track's genres URI carrying only genre_id files the existing genre
        // under the track.
        resolver.insert(MediaStore.Genres.getContentUri(media), map);

        assertEquals(List.of("Rock"), column(resolver.query(MediaStore.Genres.getContentUri(media), null, null, null, null), "genre"));
    }

    @Test
    public void anArtistNewToTheLibraryIsInsertedOnATrack() throws Exception {
        long media = insertTrack("A", file("A.mp3"));
        ContentValues artist = new ContentValues();
        artist.put("artist", "The Bea");
        // The artist is named only by its text on the track's artists URI, so the provider must
        // create the artist row itself.
        resolver.insert(MediaStore.Artists.getContentUri(media), artist);

        // Ann comes first because insertTrack linked her when the track was made.
        assertEquals(List.of("Ann", "The Bea"),
                column(resolver.query(MediaStore.Artists.getContentUri(media), null, null, null, null), "artist"));
        // The new artist's sort_artist drops the leading "The ".
        assertEquals(List.of("Bea"), column(resolver.query(ArtistsStore.CONTENT_URI, null, "artist=?",
                new String[] {"The Bea"}, null), "sort_artist"));
    }

    @Test
    public void anUnknownUriFails() {
        Uri unknown = MediaMonkeyStore.NONSENCE_URI;
        // query, insert and delete must each throw IllegalArgumentException with a message
        // starting "Unknown URI"; fail marks a call that returned instead.
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unknown URI"));
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail("insert");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unknown URI"));
        }
        try {
            resolver.delete(unknown, null, null);
            fail("delete");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unknown URI"));
        }
    }

    /**
     * Id of the shared artist Ann, created by the first insertTrack call in this test instance and
     * 0 until then.
     */
    private long mArtist;

    private long insertTrack(String title, File file) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", file.getAbsolutePath());
        values.put("type", 0);
        // The new row id is parsed from the item URI that insert returns.
        long id = ContentUris.parseId(resolver.insert(MediaStore.CONTENT_URI, values));
        if (mArtist == 0) {
            ContentValues artist = new ContentValues();
            artist.put("artist", "Ann");
            artist.put("type", 0);
            mArtist = ContentUris.parseId(resolver.insert(ArtistsStore.CONTENT_URI, artist));
        }
        // An insert with null values on the track-artist item URI links the track to Ann.
        resolver.insert(MediaStore.Artists.getItemContentUri(id, mArtist), null);
        return id;
    }

    private List<String> items(long playlist) {
        // Returns titles in the order the items URI yields them, which is the order the move and
        // delete assertions compare.
        Cursor cursor = resolver.query(PlaylistsStore.Items.getContentUri(playlist), null, null, null, null);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        cursor.close();
        return titles;
    }

    private static List<String> column(Cursor cursor, String name) {
        return SyncTestSupport.strings(cursor, name);
    }

    /**
     * Creates Music on external storage if needed and writes a 64-byte file, so the track row
     * names a file that exists and its deletion can be observed.
     */
    private static File file(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }
}
