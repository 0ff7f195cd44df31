/*
 * Column names of sync_operations rows, each recording an item GUID, field, operation type, new
 * value, playlist, album artist and timestamp.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface SyncOperationsColumns extends BaseColumns {

    String GUID = "item_guid";
    String FIELD = "item_type";
    String OPERATION = "operation_type";
    String NEW_VALUE = "new_value";
    String PLAYLIST = "playlist";
    String ALBUM_ARTIST = "album_artist";
    String TIMESTAMP = "timestamp";

}
