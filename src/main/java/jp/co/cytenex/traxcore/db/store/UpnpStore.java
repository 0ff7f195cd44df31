/*
 * Builds per-server URIs under the "upnp" path, placing a server identifier between "upnp" and
 * either "settings" or "content". The UDN overload reduces to the string form, so both produce the
 * same URI.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import org.fourthline.cling.model.types.UDN;

/**
 * Store for upnp servers
 */
public class UpnpStore {
    /**
     * The path for this store
     */
    public static final String PATH = "upnp";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ventismedia.upnpservers";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ventismedia.upnpserver";

    public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    public static final String SETTINGS = "settings";
    public static final String CONTENT = "content";

    public static Uri getServerSettingsUri(final String identifier) {
        // The identifier is concatenated unescaped: for identifier "abc" the path becomes
        // "upnp/abc/settings".
        return Uri.parse("content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH + "/" + identifier + "/" + SETTINGS);
    }

    public static Uri getServerContentUri(final String identifier) {
        return Uri.parse("content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH + "/" + identifier + "/" + CONTENT);
    }

    /**
     * Delegates with the UDN's identifier string, giving the same URI as passing that string
     * directly.
     */
    public static Uri getServerContentUri(UDN udn) {
        return getServerContentUri(udn.getIdentifierString());
    }
}
