package jp.co.cytenex.traxcore.db;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

/**
 * One track with the entities it links to, as SyncMediaHelper.insertMedia stores them. The album
 * is never null (an album without a name when the track has none); the lists are never null and
 * may be empty (SyncMediaHelper then adds the unknown artist).
 */
public class MediaCrate {

    public Media media;
    public List<Artist> mediaArtists = new ArrayList<Artist>();
    public List<Composer> composers = new ArrayList<Composer>();
    public List<Genre> genres = new ArrayList<Genre>();
    public Album album;
    public List<Artist> albumArtists = new ArrayList<Artist>();

    /**
     * The MediaStore row at the cursor position. Genres are not part of it: GenreSync links them
     * after the media sync. Several artists or composers in one MediaStore value are separated by
     * ";".
     */
    public static MediaCrate getMediaCrateFromMediaStoreCursor(Context context, Cursor cursor,
                                                               MediaMs.MediaMsIndexes indexes) {
        MediaCrate crate = new MediaCrate();

        crate.media = MediaDao.getFromMediaStoreCursor(cursor, indexes);
        // A row without a type is taken as music.
        if (crate.media.getType() == null) {
            crate.media.setType(MediaStore.ItemType.MUSIC);
        }

        String artist = getKnownValue(MediaMs.getArtist(cursor, indexes));
        if (artist != null) {
            // The raw value, separators included, is kept on the media.
            crate.media.setArtists(artist);
            // Names are trimmed. The same names fill both the track artists and the album artists;
            // the row gives no separate album artist here.
            for (String name : DbUtils.stringToArray(artist)) {
                crate.mediaArtists.add(new Artist(name.trim()));
                crate.albumArtists.add(new Artist(name.trim()));
            }
        }

        String composer = getKnownValue(MediaMs.getComposer(cursor, indexes));
        if (composer != null) {
            crate.media.setComposer(composer);
            for (String name : DbUtils.stringToArray(composer)) {
                crate.composers.add(new Composer(name.trim()));
            }
        }

        String albumName = getKnownValue(MediaMs.getAlbum(cursor, indexes));
        // An album without a name keeps the rule that album is never null, while the media gets
        // null as its album name.
        crate.album = albumName == null ? new Album() : new Album(albumName);
        crate.media.setAlbum(albumName);

        return crate;
    }

    /**
     * A track of the store library, as the store client reads it from its JSON object; the JSON
     * itself is kept with the media.
     */
    public static MediaCrate getMediaCrateFromMdjJsonObject(Context context, JSONObject object) {
        StoreClient client = MediaMonkey.getStoreClient(context);
        MediaCrate crate = new MediaCrate();

        crate.media = client.getMediaFromStoreTrack(object);
        // Kept so the whole store object stays available with the media.
        crate.media.setJSON(object);

        Artist artist = client.getMediaArtistFromStoreTrack(object);
        if (artist != null) {
            // Store tracks give at most one track artist and one album artist here.
            crate.mediaArtists.add(artist);
        }

        Album album = client.getAlbumFromStoreTrack(object);
        // Same rule as the MediaStore path: a missing album becomes an album without a name.
        crate.album = album == null ? new Album() : album;

        Artist albumArtist = client.getAlbumArtistFromStoreTrack(object);
        if (albumArtist != null) {
            crate.albumArtists.add(albumArtist);
        }

        return crate;
    }

    /**
     * Null for an empty value or MediaStore's "<unknown>".
     */
    private static String getKnownValue(String value) {
        // A blank value counts as missing, the same as the unknown marker.
        if (value == null || value.trim().length() == 0 || MediaMs.MEDIASTORE_UNKNOWN.equals(value)) {
            return null;
        }
        return value;
    }
}
