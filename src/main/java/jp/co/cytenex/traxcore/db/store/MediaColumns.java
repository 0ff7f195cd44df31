package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

/**
 * Column names for the media table, shared by the audio, video and wifi sync list stores through
 * their column interfaces. Values are SQL column names, so renaming one breaks existing queries
 * and stored data.
 */
public interface MediaColumns extends BaseColumns {
    /**
     * Global ID of the media file
     */
    String GUID = "guid";

    /**
     * The title of the media file
     */
    String TITLE = "title";

    /**
     * The alias for the Android display name field.
     */
    String DISPLAY_NAME = android.provider.MediaStore.Audio.Media.DISPLAY_NAME;

    /**
     * The mime type of the media
     */
    String MIME_TYPE = "mime_type";

    /**
     * The time the file was added to the database
     */
    String DATE_ADDED = "date_added";

    /**
     * The time the file was last included in a media sync operation
     */
    String DATE_SYNC = "date_sync";

    /**
     * Sits beside DATE_SYNC, but it is a separate column name from it.
     */
    String DATE_SYNC_MEDIASTORE = "date_sync_mediastore";

    /**
     * The total size of the file in bytes
     */
    String SIZE = "_size";

    /**
     * The user's rating for the file
     */
    String RATING = "rating";

    String ARTISTS = "artists";

    /**
     * The album artist (used for group by)
     */
    String ALBUM_ARTISTS = "album_artist";

    String ALBUM = "album";

    /**
     * The lyrics id of media
     */
    String MDJ_LYRICS_ID = "mdj_lyrics_id";

    String ALBUM_ART = "album_art";

    /**
     * name of composers which were read from tags
     */
    String COMPOSERS = "composers";

    /**
     * The genre (used for group by)
     */
    String GENRES = "genres";

    /**
     * The year that the file was released
     */
    String YEAR = "year";

    /**
     * The full path to the file
     */
    String DATA = "_data";

    /**
     * A bookmark representing the current playback position
     * of an audiobook or podcast
     */
    String BOOKMARK = "bookmark";

    /**
     * The number of times the song has been played
     */
    String PLAYCOUNT = "playcount";

    /**
     * Date the file was last played on the device
     */
    String LAST_TIME_PLAYED = "last_time_played";

    /**
     * This is a column name only; what the hash covers is not set here.
     */
    String AC_MEDIA_HASH = "ac_media_hash";

    /**
     * Volume leveling information for the media file
     */
    String VOLUME_LEVELING = "volume_leveling";

    /**
     * The purchase date for this file
     */
    String  PURCHASE_DATE = "purchase_date";

    /**
     * The number of times the track has been purchased
     */
    String PURCHASE_TIMES = "purchase_times";

    /**
     * Holds an ItemType code; MediaStore.ItemType.getType maps the stored int back to the enum.
     */
    String TYPE = "type";

    /**
     * Id of item in server from which it was synchronized
     */
    String REMOTE_SYNC_ID = "wifi_item_id";

    /**
     * The default sort orders in MediaStore use this column and MDJ_SORTING by these exact names,
     * so renaming either means changing those strings too.
     */
    String MDJ_READING = "mdj_reading";

    String MDJ_SORTING = "mdj_sorting";

    String YOMIGANA = "yomigana";

    /**
     * ARTISTS_SORT_ORDER refers to the artist sorting and reading columns by these literal names.
     */
    String MDJ_ARTIST_SORTING = "mdj_artist_sorting";

    String MDJ_ARTIST_READING = "mdj_artist_reading";
}
