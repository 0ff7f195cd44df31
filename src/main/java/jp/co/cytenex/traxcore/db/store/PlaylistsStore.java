/*
 * Names the playlists table and its playlist_items_map child table, with URI patterns and builders
 * for a playlist, its item list, one item and the move of an item. The patterns extend PATH step
 * by step, so PATH_ID_MEDIA_ID_MOVE reads "audio/playlists/#/media/#/move", with the playlist id
 * first and the item id second. Builders hand a pattern and its ids to DbUtils.completeUriString
 * and parse the result.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.cytenex.traxcore.db.DbUtils;

public class PlaylistsStore implements PlaylistsColumns {

    public static final String PATH = "audio/playlists";
    public static final String PATH_ID = PATH + "/#";
    public static final String PATH_ID_MEDIA = PATH_ID + "/media";
    public static final String PATH_ID_MEDIA_ID = PATH_ID_MEDIA + "/#";
    public static final String PATH_ID_MEDIA_ID_MOVE = PATH_ID_MEDIA_ID + "/move";

    public static final Uri CONTENT_URI = Uri.parse("content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/playlist";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/playlist";

    public static final String TABLE_NAME = "playlists";

    /**
     * Playlists sort by name ascending under the localized collation.
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " COLLATE LOCALIZED ASC";

    //extra columns
    public static final class Items implements BaseColumns {

        //uri
        public static final String URI_NAME = "items";

        public static final String TABLE_NAME = "playlist_items_map";

        /*
            Playlist item type - The mapped item is a playlist
         */
        public static final int PLAYLIST_TYPE = 1;
        /*
            Playlist item type - The mapped item is a media
         */
        public static final int MEDIA_TYPE = 2;

        //columns
        public static final String CONTENT_DIRECTORY = "members";
        public static final String PLAYLIST_ID = "playlist_id";
        /**
         * Holds PLAYLIST_TYPE (1) or MEDIA_TYPE (2), telling whether the row's item is a nested
         * playlist or a media.
         */
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM = "item";
        public static final String ITEM_ID = "item_id";
        /**
         * Also the items' default sort, so item rows come back in ascending play order.
         */
        public static final String PLAY_ORDER = "play_order";

        //order
        public static final String DEFAULT_SORT_ORDER = PLAY_ORDER;

        /**
         * Item-list URI for one playlist, filling the single '#' of PATH_ID_MEDIA.
         */
        public static final Uri getContentUri(long id) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_MEDIA, id));
        }

        /**
         * One item-list URI per playlist id, with the same length and order as the input.
         */
        public static Uri[] getContentUris(long[] playlistsIds) {
            Uri[] playlistItemsUris = new Uri[playlistsIds.length];
            int i = 0;
            for (long playlistId : playlistsIds) {
                Uri uri = getContentUri(playlistId);
                playlistItemsUris[i++] = uri;
            }
            return playlistItemsUris;
        }

        /**
         * The playlist id fills the first '#' of PATH_ID_MEDIA_ID and the media id the second.
         */
        public static final Uri getMediaItemContentUri(long playlistId, long mediaId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_MEDIA_ID, playlistId, mediaId));
        }

        /**
         * Uri for moving a media item within a playlist
         */
        public static Uri getMoveMediaItemContentUri(long playlistId, Long mediaItemId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_MEDIA_ID_MOVE, playlistId, mediaItemId));
        }
    }

    /**
     * URI of one playlist row on PATH_ID, without the "/media" suffix that Items.getContentUri
     * adds.
     */
    public static Uri getItemContentUri(long id) {
        return Uri.parse(DbUtils.completeUriString(PATH_ID, id));
    }

}
