package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

/**
 * Column names for the playlists table.
 */
public interface PlaylistsColumns extends BaseColumns {
    /**
     * The name of the playlist
     */
    String NAME = "name";

    /**
     * The data stream for the file
     */
    String DATA = "_data";

    /**
     * The time the playlist was added
     */
    String DATE_ADDED = "date_added";

    /**
     * The time the playlist was last modified
     */
    String DATE_MODIFIED = "date_modified";

    /**
     * Global ID (GUID)
     */
    String GUID = "guid";

    /**
     * This is lowercase "_ms_id", while ThumbnailsColumns uses "_MS_ID" for the same constant
     * name.
     */
    String _MS_ID = "_ms_id";

    /**
     * Parent playlist ID
     */
    String PARENT_ID = "parent_id";

    /**
     * The number of subplaylists of this playlist
     */
    String NUMBER_OF_SUBPLAYLISTS = "number_of_subplaylists";

    /**
     * The number of tracks
     */
    String NUMBER_OF_TRACKS = "number_of_tracks";

    /**
     * The date this playlist was last played
     */
    String DATE_PLAY = "date_play";
}
