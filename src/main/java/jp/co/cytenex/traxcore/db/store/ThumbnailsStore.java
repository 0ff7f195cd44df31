/*
 * Names the video thumbnails table and URI root and builds one thumbnail's URI from an id.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

/**
 * Thumbnails provider for video
 */
public class ThumbnailsStore implements ThumbnailsColumns {
    public static final String PATH = "video/thumbnails";
    public static final String PATH_ID = PATH + "/#";

    public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    public static final String TABLE_NAME = "thumbnails";
    public static final String DEFAULT_SORT_ORDER = VIDEO_ID;

    public static Uri getItemContentUri(long id) {
        // Appends the id directly to CONTENT_URI_STRING without DbUtils, so id 42 gives the root
        // followed by "/42"; PATH_ID is not used here.
        return Uri.parse(CONTENT_URI_STRING + "/" + Long.toString(id));
    }
}
