/*
 * Column names for the composers table, used by ComposersStore: name, type, album and track
 * counts, plus _ID and _COUNT from BaseColumns.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface ComposersColumns extends BaseColumns {
	
	public static final String COMPOSER = "composer";
	public static final String TYPE = "type";
	public static final String NUMBER_OF_ALBUMS = "number_of_albums";
	public static final String NUMBER_OF_TRACKS = "number_of_tracks";
}
