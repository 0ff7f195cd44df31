/*
 * Column names for the info table read through InfoStore; note that UUID maps to the column guid,
 * not uuid.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface InfoColumns extends BaseColumns {
	public static final String DATABASE_VERSION = "db_version";
	public static final String UUID = "guid";
	public static final String APPLICATION_VERSION = "app_version";
	public static final String APPLICATION_PROVISION = "app_provision";
	public static final String LAST_TIME_CHANGE = "last_time_change";
}
