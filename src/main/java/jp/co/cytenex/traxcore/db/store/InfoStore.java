/*
 * Info table contract with MIME types, base URI, table name and default order, but no URI helper
 * methods; PATH_ID adds one # id slot to the info path, which, like audiobooks, sits outside the
 * audio/ prefix.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

public class InfoStore implements InfoColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ventismedia.info";
	/**
	 * The content:// style URL for this table
	 */
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/info";

	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ventismedia.info";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "_id ASC";
	public static final String TABLE_NAME = "info";
	
	public static final String PATH = "info";
	public static final String PATH_ID = PATH + "/#";
}
