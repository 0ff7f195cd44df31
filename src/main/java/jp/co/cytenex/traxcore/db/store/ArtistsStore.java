/*
 * Holds the artist side of the provider contract: MIME types, base URI, table name, sort clause,
 * two column arrays and path patterns, each # being one numeric id slot. URI helpers hand a
 * pattern and one id per # to DbUtils.completeUriString and parse the result. Albums covers one
 * artist's albums and the media of one such album; Media covers one artist's media list and single
 * rows of it. Everything is static and stateless.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import jp.co.cytenex.traxcore.db.DbUtils;

public class ArtistsStore implements ArtistsColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/artists";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/artist";
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/audio/artists";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
	public static final String TABLE_NAME = "artists";
	public static final String UNKNOWN_ARTIST = "Unknown artist";
	
	/**
	 * Lists id, name and sort keys; ARTIST_FULL_PROJECTION below is the same with NUMBER_OF_ALBUMS
	 * and NUMBER_OF_TRACKS inserted after SORTARTIST.
	 */
	public static final String[] ARTIST_PROJECTION = { _ID, ARTIST, SORTARTIST, MDJ_SORTING, MDJ_READING, YOMIGANA };
	public static final String[] ARTIST_FULL_PROJECTION = { _ID, ARTIST, SORTARTIST, NUMBER_OF_ALBUMS, NUMBER_OF_TRACKS, MDJ_SORTING, MDJ_READING, YOMIGANA };
	
	public static final String PATH = "audio/artists";
	public static final String PATH_ID = PATH + "/#";
	public static final String PATH_ID_MEDIA = PATH_ID + "/media";
	public static final String PATH_ID_MEDIA_ID = PATH_ID_MEDIA + "/#";
	public static final String PATH_ID_ALBUMS = PATH_ID + "/albums";
	public static final String PATH_ID_ALBUMS_ID = PATH_ID_ALBUMS + "/#";
	/**
	 * Built from a literal /#/media, giving the same text as PATH_ID_ALBUMS_ID plus /media:
	 * audio/artists/#/albums/#/media, with two id slots.
	 */
	public static final String PATH_ID_ALBUMS_ID_MEDIA = PATH_ID_ALBUMS + "/#/media";
	
	/**
	 * This utility class cannot be instantiated
	 */
	protected ArtistsStore() {}
	
	/*
	 * Methods to get Uris
	 */
	public static Uri getItemContentUri(long itemId) {
		return Uri.parse(DbUtils.completeUriString(PATH_ID, itemId));
	}
	
	/**
	 * One item URI per id in input order; empty input gives an empty array, and a null array
	 * throws NullPointerException.
	 */
	public static Uri[] getItemsContentUris(long[] itemIds) {
		Uri[] uris = new Uri[itemIds.length];
		int i = 0;
		for(long itemId : itemIds) {
			uris[i++] = getItemContentUri(itemId);
		}
		return uris;
	}
	
	public static final class Albums {
		private Albums(){}
		public static final String ARTIST_ID = "artist_id";
		public static final String ALBUM_ID = "album_id";
		public static final String ALBUM = "album";
		public static final String ALBUM_ART = "album_art";
		
		/**
		 * Albums implements no interface, so _ID here resolves to the BaseColumns constant
		 * inherited by the enclosing ArtistsStore.
		 */
		public static final String[] ARTIST_ALBUMS_PROJECTION = { _ID, ALBUM_ID, ARTIST_ID, ALBUM, ALBUM_ART };
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(ArtistsStore.PATH_ID_ALBUMS, itemId));
		}

	    public static final class Media implements MediaColumns {
		    
	    	/*
	    	 * Methods to get Uris
	    	 */
	    	public static final Uri getContentUri(long albumItemId, long itemId) {
				// Passes albumItemId and then itemId for the two # slots of
				// audio/artists/#/albums/#/media.
				return Uri.parse(DbUtils.completeUriString(ArtistsStore.PATH_ID_ALBUMS_ID_MEDIA, albumItemId, itemId));
			}

	    }
	}

	public static final class Media implements MediaColumns {
		
		public static final String ARTIST_ID = "artist_id";
		public static final String MEDIA_ID = "media_id";
		/**
		 * Orders an artist's tracks by the mdj sorting and reading keys and then by title, all
		 * ascending.
		 */
		public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
		
		/*
		 * Methods to get Uris
		 */
		public static final Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(ArtistsStore.PATH_ID_MEDIA, itemId));
		}

		public static final Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(ArtistsStore.PATH_ID_MEDIA_ID, itemId, subItemId));
		}
    }
}
