/*
 * Column names for the albums table, shared as constants by AlbumsStore, which implements this
 * interface; BaseColumns adds _ID and _COUNT. The MDJ_ARTIST_* pair is what
 * AlbumsStore.ARTIST_SORT_ORDER orders by before the album's own MDJ_SORTING and MDJ_READING.
 */
package jp.co.cytenex.traxcore.db.store;

import android.provider.BaseColumns;

public interface AlbumsColumns extends BaseColumns {
	public static final String ALBUM = "album";
	public static final String TYPE = "type";
	public static final String ALBUM_ART = "album_art";
	public static final String GUID = "guid";
	public static final String FIRST_YEAR = "first_year";
	public static final String ARTISTS = "artists";
	public static final String YOMIGANA = "yomigana";
	public static final String MDJ_ARTIST_SORTING = "mdj_artist_sorting";
	public static final String MDJ_ARTIST_READING = "mdj_artist_reading";
	public static final String MDJ_SORTING = "mdj_sorting";
	public static final String MDJ_READING = "mdj_reading";
	public static final String NUMBER_OF_TRACKS = "number_of_tracks";
}
