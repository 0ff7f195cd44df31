/*
 * Holds one application info record (app and database versions, a last change value, a uuid and a
 * provision value) and converts it to ContentValues in two shapes: a full record, and a provision
 * update that can also zero both versions.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;

public class Info extends BaseObject {

	private int mAppVersion;
	
	private int mDbVersion;
	
	private long mLastTimeChange;
	
	private String mUuid;
	
	private int mAppProvision;

	/**
	 * Reads app_provision by column name; no constructor here fills the object from a cursor.
	 */
	public static int getAppProvision(Cursor c) {
		return getInt(c, "app_provision");
	}
	
	public int getAppProvision() {
		return mAppProvision;
	}
	
	public int getAppVersion() {
		return mAppVersion;
	}

	public int getDbVersion() {
		return mDbVersion;
	}

	public long getLastTimeChange() {
		return mLastTimeChange;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setAppProvision(int appProvision) {
		this.mAppProvision = appProvision;
	}

	public void setAppVersion(int appVersion) {
		this.mAppVersion = appVersion;
	}
	
	public void setDbVersion(int dbVersion) {
		this.mDbVersion = dbVersion;
	}

	public void setLastTimeChange(long lastTimeChange) {
		this.mLastTimeChange = lastTimeChange;
	}

	public void setUuid(String uuid) {
		this.mUuid = uuid;
	}
	
	/**
	 * Always writes last_time_change and app_provision. When boolSettings is true, it also sets
	 * db_version and app_version to 0. boolSettings is unboxed, so it must not be null.
	 */
	public ContentValues toAppProvisionContentValues(Boolean boolSettings) {

		ContentValues values = new ContentValues();

		if (boolSettings) {
			values.put("db_version", 0);
			values.put("app_version", 0);
		}

		values.put("last_time_change", mLastTimeChange);
		values.put("app_provision", mAppProvision);

		return values;
	}
	
	
	/**
	 * Writes both versions, last_time_change and the uuid, but not app_provision, which
	 * toAppProvisionContentValues handles.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		values.put("app_version", mAppVersion);
		values.put("db_version", mDbVersion);
		values.put("last_time_change", mLastTimeChange);
		// The uuid is stored under the guid column.
		values.put("guid", mUuid);

		return values;
	}


}
