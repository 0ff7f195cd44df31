package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

/**
 * Column definitions for the thumbnails table
 */
public interface ThumbnailsColumns extends BaseColumns {
    /**
     * This is uppercase "_MS_ID", unlike the lowercase name in PlaylistsColumns and VideoColumns.
     */
    String _MS_ID = "_MS_ID";

    /**
     * The full path to the image file
     */
    String DATA = "_data";

    /**
     * Width and height of image
     */
    String WIDTH = "width";
    String HEIGHT = "height";

    /**
     * Id of the video row
     */
    String VIDEO_ID = "video_id";

    /**
     * Kind of thumbnail
     */
    String KIND = "kind";
}
