/*
 * Column names for the genres table, used by GenresStore: name, type, album and track counts, plus
 * _ID and _COUNT.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface GenresColumns extends BaseColumns {
	public static final String GENRE = "genre";
	public static final String TYPE = "type";
	public static final String NUMBER_OF_ALBUMS = "number_of_albums";
	public static final String NUMBER_OF_TRACKS = "number_of_tracks";
}
