/*
 * Names the sync_operations table and orders its rows by ascending timestamp, so the oldest
 * operations come first.
 */
package jp.co.cytenex.traxcore.db.store;

public class SyncOperationsStore implements SyncOperationsColumns {

    public static final String TABLE_NAME = "sync_operations";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/composers";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/composer";

    public static final String DEFAULT_SORT_ORDER = TIMESTAMP + " ASC";

}
