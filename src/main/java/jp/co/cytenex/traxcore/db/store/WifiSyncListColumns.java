/*
 * Hides MediaColumns.DATA: here DATA is "data", not "_data".
 */
package jp.co.cytenex.traxcore.db.store;

public interface WifiSyncListColumns extends MediaColumns {
    String INDEX = "_index";
    String TYPE = "type";
    String DATA = "data";
}
