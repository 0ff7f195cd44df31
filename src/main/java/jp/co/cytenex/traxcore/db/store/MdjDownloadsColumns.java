/*
 * Column names for the mdj_downloads table: item_id and automatic, plus _ID and _COUNT from
 * BaseColumns.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface MdjDownloadsColumns extends BaseColumns {
	public static final String ITEM_ID = "item_id";
	public static final String AUTOMATIC = "automatic";
}
