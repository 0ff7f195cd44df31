/*
 * Gathers the album part of the content-provider contract: MIME types, the base content URI, table
 * names, SQL sort clauses and path patterns in which each # is one numeric id slot. Each URI
 * helper passes one of these patterns, plus as many ids as it has # segments, to
 * DbUtils.completeUriString and parses the returned string into a Uri. Nested classes cover an
 * album's artist, genre and composer link tables and its media, with helpers keyed by the album id
 * and, for single rows, the linked row id. Nothing holds state; every member is a static constant
 * or a static method.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.cytenex.traxcore.db.DbUtils;

public class AlbumsStore implements AlbumsColumns {
	/**
	 * The dir type marks a list of albums and the item type a single album row, following the
	 * Android cursor MIME convention.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/albums";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/album";
	/**
	 * Its path part is the same audio/albums text as PATH; the authority before it is the one used
	 * by each URI string in this package.
	 */
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/audio/albums";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	/**
	 * SQL ORDER BY text: rows sort first by mdj_sorting, then by mdj_reading under the LOCALIZED
	 * collation, then by type, then by album name under LOCALIZED. ASC binds only to the term just
	 * before it, and the other terms take SQL's default ascending order. For example, two albums
	 * with equal mdj_sorting and mdj_reading come out with the smaller type first, whatever their
	 * names.
	 */
	public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
	public static final String TABLE_NAME = "albums";
	/**
	 * Same ordering as DEFAULT_SORT_ORDER with the artist's mdj sorting and reading values put in
	 * front, so albums group by artist before the per-album keys apply.
	 */
	public static final String ARTIST_SORT_ORDER = "mdj_artist_sorting, mdj_artist_reading COLLATE LOCALIZED ASC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
	
	public static final String PATH = "audio/albums";
	/**
	 * Appended patterns stack their # slots, so PATH_ID_MEDIA_ID, audio/albums/#/media/#, takes
	 * the album id and then the media id.
	 */
	public static final String PATH_ID = PATH + "/#";
	public static final String PATH_ID_MEDIA = PATH_ID + "/media";
	public static final String PATH_ID_MEDIA_ID = PATH_ID_MEDIA + "/#";
	public static final String PATH_ID_ARTISTS = PATH_ID + "/artists";
	public static final String PATH_ID_ARTISTS_ID = PATH_ID_ARTISTS + "/#";
	public static final String PATH_ID_GENRES = PATH_ID + "/genres";
	public static final String PATH_ID_GENRES_ID = PATH_ID_GENRES + "/#";
	public static final String PATH_ID_COMPOSERS = PATH_ID + "/composers";
	public static final String PATH_ID_COMPOSERS_ID = PATH_ID_COMPOSERS + "/#";
	
	/**
	 * This utility class cannot be instantiated
	 */
	protected AlbumsStore() {}
	
	/*
	 * Methods to get Uris
	 */
	public static Uri getItemContentUri(long itemId) {
		// PATH_ID has one # slot, so only the album id is passed; itemId 42 pairs with the single
		// # in audio/albums/#.
		return Uri.parse(DbUtils.completeUriString(PATH_ID, itemId));
	}
	
	public static Uri getMediaContentUri(long itemId) {
		return Uri.parse(DbUtils.completeUriString(PATH_ID_MEDIA, itemId));
	}
	
	/**
	 * Builds one item URI per id, in the same order as itemIds; an empty array gives an empty
	 * array, and a null one throws NullPointerException at itemIds.length.
	 */
	public static Uri[] getItemsContentUris(long[] itemIds) {
		Uri[] uris = new Uri[itemIds.length];
		int i = 0;
		for(long itemId : itemIds) {
			uris[i++] = getItemContentUri(itemId);
		}
		return uris;
	}
	
	/**
	 * Inside AlbumsStore this nested name hides the package-level ArtistsColumns, so Artists gets
	 * only _ID, _COUNT and these two link ids, not the artist table columns. GenresColumns and
	 * ComposersColumns below are nested the same way.
	 */
	public interface ArtistsColumns extends BaseColumns {
		public static final String ALBUM_ID = "album_id";
		public static final String ARTIST_ID = "artist_id";
	}

	public interface GenresColumns extends BaseColumns {
		public static final String ALBUM_ID = "album_id";
		public static final String GENRE_ID = "genre_id";
	}

	public interface ComposersColumns extends BaseColumns {
		public static final String ALBUM_ID = "album_id";
		public static final String COMPOSER_ID = "composer_id";
	}
	
	/**
	 * Contract for the album_artists_map link table, with URIs under one album's artists path;
	 * Genres and Composers below follow the same pattern for their own map tables.
	 */
	public static final class Artists implements ArtistsColumns {
		private Artists(){}
		public static final String TABLE_NAME = "album_artists_map";
		/**
		 * Same text as ArtistsStore.DEFAULT_SORT_ORDER, so an album's artists list in the main
		 * artist order.
		 */
		public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
		public static final String ARTIST = "artist";
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(PATH_ID_ARTISTS, itemId));
		}

		/**
		 * Two # slots, album id first and then the artist row id, matching PATH_ID_ARTISTS_ID.
		 */
		public static Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(PATH_ID_ARTISTS_ID, itemId, subItemId));
		}
	}

	public static final class Genres implements GenresColumns {
		
		private Genres(){}

		public static final String TABLE_NAME = "album_genres_map";
		public static final String DEFAULT_SORT_ORDER = "type, genre COLLATE LOCALIZED ASC";
		public static final String GENRE = "genre";
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_GENRES, itemId));
		}

		public static Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_GENRES_ID, itemId, subItemId));
		}
	}

	public static final class Composers implements ComposersColumns {
		private Composers(){}
		public static final String TABLE_NAME = "album_composers_map";
		public static final String DEFAULT_SORT_ORDER = "type, composer COLLATE LOCALIZED ASC";
		public static final String COMPOSER = "composer";
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_COMPOSERS, itemId));
		}

		public static Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_COMPOSERS_ID, itemId, subItemId));
		}
	}

	/**
	 * Media has no table name or sort clause; its columns come from MediaColumns and its URIs sit
	 * under audio/albums/#/media.
	 */
	public static final class Media implements MediaColumns {
	    
	    /*
		 * Methods to get Uris
		 */
		public static final Uri getContentUri(Long itemId) {
			// Takes a boxed Long; a primitive long, as passed by getItemsContentUris, is
			// autoboxed.
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_MEDIA, itemId));
		}

		public static final Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(AlbumsStore.PATH_ID_MEDIA_ID, itemId, subItemId));
		}

		/**
		 * Maps each album id to that album's media list URI through getContentUri, not to a single
		 * media row, keeping input order; empty input gives an empty array.
		 */
		public static Uri[] getItemsContentUris(long[] itemsIds) {
			Uri[] uris = new Uri[itemsIds.length];
			int i = 0;
			for(long itemId : itemsIds) {
				uris[i++] = getContentUri(itemId);
			}
			return uris;
		}
    }
}
