/*
 * Names the podcasts URI root and its MIME types, and builds one podcast's URI by passing PATH_ID
 * and the id to DbUtils.completeUriString.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import jp.co.cytenex.traxcore.db.DbUtils;

public class PodcastsStore {

    public static final String PATH = "podcasts";
    public static final String PATH_ID = PATH + "/#";

    public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    /**
     * The collection type is plural ("podcasts") while the item type is singular ("podcast").
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/podcasts";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/podcast";

    public static Uri getItemContentUri(long id) {
        return Uri.parse(DbUtils.completeUriString(PATH_ID, id));
    }
}
