/*
 * Column names for audio rows, extending MediaColumns with track, duration, album, artists, genres
 * and composers, type, source, year, lyrics, a JSON column and album art, plus the _MS_ID column.
 */
package jp.co.cytenex.traxcore.db.store;

public interface AudioColumns extends MediaColumns {

	public static final String TRACK = "track";
	public static final String DURATION = "duration";
	public static final String ALBUM_ID = "album_id";
	public static final String ALBUM = "album";
	public static final String ARTISTS = "artists";
	public static final String GENRES = "genres";
	public static final String TYPE = "type";
	public static final String _MS_ID = "_ms_id";
	public static final String COMPOSERS = "composers";
	public static final String SOURCE = "source";
	public static final String YEAR = "year";
	public static final String LYRICS = "lyrics";
	public static final String JSON = "json";
	public static final String ALBUM_ART = "album_art";

}
