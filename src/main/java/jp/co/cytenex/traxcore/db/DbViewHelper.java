/*
 * SQL text for a SQLite media library. The queries join media or albums to artists, genres or
 * composers through the *_map tables, and most fold a row's several artists into a single
 * "artists" column with group_concat(artist, ", "). Each "?" is a bound argument, filled in the
 * order it appears. The two WITHOUT_CHAKU strings use "%s" placeholders instead, so they must go
 * through String.format before they are run. The queries use inner joins, so a media row or album
 * with no artist mapping is not returned.
 */
package jp.co.cytenex.traxcore.db;

public class DbViewHelper {

    /**
     * One row per media item, with all of its artists joined in "artists". The mdj_artist_*
     * columns come from a single one of the grouped artist rows, chosen by SQLite.
     */
    public static String MEDIA_VIEW ="SELECT media.*, artists.mdj_sorting AS mdj_artist_sorting, artists.mdj_reading AS mdj_artist_reading, group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists WHERE media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id GROUP BY media._id";
    /**
     * Covers every playlist. Grouping by playlist_id and play_order gives one row per slot, and
     * item_type is always the string "2".
     */
    public static final String ALL_PLAYLIST_ITEMS_VIEW = "SELECT DISTINCT  playlist_items_map.play_order,  playlist_items_map._id AS item_id, playlist_items_map.playlist_id, \"2\" AS item_type, media.*, group_concat(artists.artist, \", \") AS artists FROM media, playlist_items_map, media_artists_map, artists WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id GROUP BY playlist_id, play_order ";
    /**
     * Takes one argument, the playlist id, and gives one row per play_order.
     */
    public static final String PLAYLIST_ITEMS_VIEW = "SELECT DISTINCT  playlist_items_map.play_order,  playlist_items_map._id AS item_id, playlist_items_map.playlist_id, \"2\" AS item_type, media.*, group_concat(artists.artist, \", \") AS artists FROM media, playlist_items_map, media_artists_map, artists WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id  AND playlist_items_map.playlist_id=? GROUP BY play_order ";
    /**
     * Takes two arguments in this order: the playlist id, then the _id of the playlist_items_map
     * row.
     */
    public static final String PLAYLIST_ITEMS_ITEM_VIEW = "SELECT DISTINCT  playlist_items_map.play_order,  playlist_items_map._id AS item_id, playlist_items_map.playlist_id, \"2\" AS item_type, media.*, group_concat(artists.artist, \", \") AS artists FROM media, playlist_items_map, media_artists_map, artists WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id  AND playlist_items_map.playlist_id=? AND playlist_items_map._id=? GROUP BY play_order ";

    // JOIN
    public static final String ALBUM_GENRES_VIEW ="select * from genres where _id in (select genre_id from album_genres_map where album_genres_map.album_id=?)";
    /**
     * Each of these lookups takes one id (an album or media id). The IN subquery returns each
     * matching row once, even if the map holds duplicate pairs.
     */
    public static final String ALBUM_ARTISTS_VIEW ="select * from artists where _id in (select artist_id from album_artists_map where album_artists_map.album_id=?)";
    public static final String ALBUM_COMPOSERS_VIEW ="select * from composers where _id in (select composer_id from album_composers_map where album_composers_map.album_id=?)";
    public static final String MEDIA_GENRES_VIEW ="select * from genres where _id in (select genre_id from media_genres_map where media_genres_map.media_id=?)";
    public static final String MEDIA_ARTISTS_VIEW ="select * from artists where _id in (select artist_id from media_artists_map where media_artists_map.media_id=?)";
    public static final String MEDIA_COMPOSERS_VIEW ="select * from composers where _id in (select composer_id from media_composers_map where media_composers_map.media_id=?)";
    /**
     * Takes one argument, a genre id, and returns the artists of any track in that genre.
     */
    public static final String GENRE_ARTISTS_VIEW ="select * from Artists where _id in (select artist_id from media_artists_map where media_id in (select media_id from media_genres_map where genre_id = ?))";

    // get multiple info
    public static final String ALBUMS_VIEW ="SELECT albums.*, artists.mdj_sorting AS mdj_artist_sorting, artists.mdj_reading AS mdj_artist_reading, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists WHERE albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id GROUP BY albums._id";

    /**
     * Takes one argument, a genre id; the genre_id and album_id columns repeat that filter.
     */
    public static final String GENRE_ALBUMS_VIEW = "SELECT albums.*, album_genres_map.genre_id,  album_genres_map.album_id, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists, album_genres_map WHERE albums._id=album_genres_map.album_id AND albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id AND album_genres_map.genre_id=? GROUP BY albums._id ";
    /**
     * Takes one argument, a composer id. Grouping also by composer_id keeps one row per album and
     * composer pair.
     */
    public static final String COMPOSER_ALBUMS_VIEW = "SELECT albums.*, album_composers_map.composer_id,  album_composers_map.album_id, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists, album_composers_map WHERE albums._id=album_composers_map.album_id AND albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id  AND album_composers_map.composer_id=? GROUP BY albums._id, album_composers_map.composer_id ";
    /**
     * Takes one argument, a genre id, and returns one row per track.
     */
    public static final String GENRE_MEDIA_VIEW = "SELECT media.*, media_genres_map.genre_id,  media_genres_map.media_id, group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists, media_genres_map WHERE media._id=media_genres_map.media_id AND media._id=media_artists_map.media_id  AND artists._id=media_artists_map.artist_id AND media_genres_map.genre_id=? GROUP BY media._id ";
    /**
     * Takes one argument, a composer id, and returns one row per track.
     */
    public static final String COMPOSER_MEDIA_VIEW = "SELECT media.*, media_composers_map.composer_id,  media_composers_map.media_id, group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists, media_composers_map WHERE media._id=media_composers_map.media_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id AND media_composers_map.composer_id=? GROUP BY media._id ";
    /**
     * Takes two arguments: a genre id, then an artist id. The artist filter sits in a subquery, so
     * "artists" still lists every artist of each matching track and not only the filtered one.
     */
    public static final String GENRE_ARTIST_MEDIA_VIEW = "SELECT media.*,  group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists, media_genres_map as mgmap WHERE media._id=media_artists_map.media_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id AND artists._id=media_artists_map.artist_id AND mgmap.media_id=media._id AND mgmap.genre_id=? AND media._id in (select media_id from media_artists_map where artist_id=?) GROUP BY media._id";
    /**
     * Takes one argument, an artist id. As in GENRE_ARTIST_MEDIA_VIEW, "artists" lists every
     * artist of the track.
     */
    public static final String ARTIST_MEDIA_VIEW = "SELECT media.*, group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists WHERE media._id=media_artists_map.media_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id AND media._id in (select media_id from media_artists_map where artist_id=?) GROUP BY media._id ";
    /**
     * Takes two arguments: a genre id, then an artist id. An album is chosen when at least one of
     * its tracks matches both.
     */
    public static final String GENRE_ARTIST_ALBUMS_VIEW = "SELECT albums.*, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists WHERE albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id AND albums._id in ( SELECT media.album_id FROM media, media_artists_map, media_genres_map WHERE media._id=media_genres_map.media_id AND media._id=media_artists_map.media_id AND media_genres_map.genre_id=? AND media_artists_map.artist_id=?) GROUP BY albums._id";
    /**
     * Takes the artist id twice. An album matches if any of its tracks involves the artist or if
     * it is credited to the artist directly. The inner query groups first, so "artists" holds the
     * album's full artist list.
     */
    public static final String ARTIST_ALBUMS_VIEW = "SELECT * FROM( SELECT albums.*, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists WHERE  (albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id) GROUP BY albums._id) WHERE _id in (select album_id from media where _id in (select media_id from media_artists_map where artist_id=?)GROUP BY album_id) OR  _id in (select album_id from album_artists_map where artist_id=?) ";
    /**
     * Returns artists with type 0. The LEFT JOIN keeps artists with no track art, whose album_art
     * is NULL, and grouping by name merges artists that share a name.
     */
    public static final String ARTISTS_WITH_AA_VIEW = "SELECT a._id, a.artist, a.type, b.album_art FROM  artists a LEFT JOIN ( SELECT artists._id, media.album_art FROM media, media_artists_map, artists WHERE media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id AND media.album_art IS NOT NULL ) b ON b._id = a._id WHERE a.type=0 GROUP BY a.artist ";

    /**
     * Needs String.format with three values: two album patterns for NOT LIKE, then one artist name
     * to exclude. Both counts come from LEFT JOINs, so an artist with no albums has a NULL album
     * count. Because NULL > 0 is false, that artist is listed only if it has tracks. COLLATE
     * LOCALIZED uses Android's locale-aware ordering.
     */
    final static public String ARTIST_WITH_AA_VIEW_WITHOUT_CHAKU =
                      "SELECT artists._id, artist, sort_artist, type, album_art, numberOfAlbumArtist as number_of_albums, "
                    + "numberOfTrackArtist as number_of_tracks, mdj_reading, mdj_sorting, yomigana, number_of_not_own_albums "
                    + " FROM (artists LEFT JOIN ( "
                    // count albums of each artist
                    +  "( SELECT artist_id as tmp_album_artistid, count (*) as numberOfAlbumArtist "
                    +  " FROM album_artists_map, albums "
                    +  " WHERE album_id = albums._id"
                    +  " AND album NOT LIKE '%s'"       //  skip chaku
                    +  " GROUP BY artist_id) AS tempAlbumArtist"
                    + " ) ON  "
                    // count tracks of each artist
                    + " tmp_album_artistid = artists._id) LEFT JOIN ( "
                    + "( SELECT media.album_art, artist_id as tmp_mediaartist_id, count (*) as numberOfTrackArtist "
                    +  " FROM media_artists_map , media"
                    +  " WHERE media_id = media._id"
                    +  " AND album NOT LIKE '%s' "         //  skip chaku
                    +  " GROUP BY artist_id)"
                    +  "  AS tempMediaArtist)"
                    + "  ON artists._id = tmp_mediaartist_id WHERE type=0 AND artist!='%s' "
                    + "  AND  (numberOfAlbumArtist > 0 OR numberOfTrackArtist > 0) "
                    + " GROUP BY artists.artist"
                    + "  ORDER BY mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";

    /**
     * Needs String.format with an artist id and an album pattern. Both are pasted into the SQL
     * text rather than bound, so the id must be numeric text.
     */
    final static public String ARTIST_MEDIALIST_WITHOUT_CHAKU =
                      "SELECT artist_id, media_id, media._id "
                    + " FROM media_artists_map , media"
                    + " WHERE type = 0"
                    + " AND artist_id = %s"
                    + " AND media_id = media._id"
                    + " AND album NOT LIKE '%s' ";       //  skip chaku


}
