/*
 * Names the wifisynclist table and URI root, with rows sorted by _index ascending by default.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

public class WifiSyncListStore implements WifiSyncListColumns {
    public static final String PATH = "wifisynclist";
    public static final String PATH_ID = PATH + "/#";

    public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    public static final String TABLE_NAME = "wifisynclist";
    public static final String DEFAULT_SORT_ORDER = INDEX + " ASC";

    public static Uri getItemContentUri(long id) {
        // Appends the id directly to the root, so id 5 gives CONTENT_URI_STRING followed by "/5".
        return Uri.parse(CONTENT_URI_STRING + "/" + Long.toString(id));
    }
}
