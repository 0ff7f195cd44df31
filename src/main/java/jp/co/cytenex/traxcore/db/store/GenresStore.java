/*
 * Genre side of the provider contract, and the most deeply nested store: under one genre id the
 * patterns reach its media, its albums and their media, and its artists with their media, albums
 * and album media. Each # in a pattern is one numeric id slot, and every helper passes one id per
 * # to DbUtils.completeUriString before parsing the result. Nested classes follow the path, so
 * Artists.Albums.Media takes genre, artist and album ids for
 * audio/genres/#/artists/#/albums/#/media. The array helpers repeat one single-URI call per
 * element in input order.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import jp.co.cytenex.traxcore.db.DbUtils;

public class GenresStore implements GenresColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/genres";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/genre";
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/audio/genres";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	/**
	 * Type first, then genre name under the LOCALIZED collation; same text as
	 * AlbumsStore.Genres.DEFAULT_SORT_ORDER.
	 */
	public static final String DEFAULT_SORT_ORDER = "type, genre COLLATE LOCALIZED ASC";
	public static final String TABLE_NAME = "genres";
	
	public static final String PATH = "audio/genres";
	public static final String PATH_ID = PATH + "/#";
	public static final String PATH_ID_MEDIA = PATH_ID + "/media";
	public static final String PATH_ID_MEDIA_ID = PATH_ID_MEDIA + "/#";
	public static final String PATH_ID_ALBUMS = PATH_ID + "/albums";
	private static final String PATH_ID_ALBUMS_ID = PATH_ID_ALBUMS + "/#";
	/**
	 * The literal /#/media on PATH_ID_ALBUMS gives audio/genres/#/albums/#/media, two id slots.
	 */
	public static final String PATH_ID_ALBUMS_ID_MEDIA = PATH_ID_ALBUMS + "/#/media";
	public static final String PATH_ID_ARTISTS = PATH_ID + "/artists";
	public static final String PATH_ID_ARTISTS_ID = PATH_ID_ARTISTS + "/#";
	public static final String PATH_ID_ARTISTS_ID_MEDIA = PATH_ID_ARTISTS_ID + "/media";
	/**
	 * PATH_ID_ARTISTS_ID_MEDIA_ID comes out as audio/genres/#/artists/#/media/#, three slots; the
	 * album patterns below reach four, as in audio/genres/#/artists/#/albums/#/media/#.
	 */
	public static final String PATH_ID_ARTISTS_ID_MEDIA_ID = PATH_ID_ARTISTS_ID + "/media/#";
	public static final String PATH_ID_ARTISTS_ID_ALBUMS = PATH_ID_ARTISTS_ID + "/albums";
	public static final String PATH_ID_ARTISTS_ID_ALBUMS_ID = PATH_ID_ARTISTS_ID + "/albums/#";
	public static final String PATH_ID_ARTISTS_ID_ALBUMS_ID_MEDIA = PATH_ID_ARTISTS_ID + "/albums/#/media";
	public static final String PATH_ID_ARTISTS_ID_ALBUMS_ID_MEDIA_ID = PATH_ID_ARTISTS_ID + "/albums/#/media/#";
	
	/**
	 * This utility class cannot be instantiated
	 */
	protected GenresStore() {}
	
	/*
	 * Methods to get Uris
	 */
	public static Uri getItemContentUri(long itemId) {
		return Uri.parse(DbUtils.completeUriString(PATH_ID, itemId));
	}
	
	/**
	 * Media implements no column interface and declares TITLE, ALBUM and ALBUM_ART itself; its
	 * DEFAULT_SORT_ORDER sorts by title alone, without the mdj keys used by ArtistsStore.Media and
	 * ComposersStore.Media.
	 */
	public static final class Media {

		public static final String GENRE_ID = "genre_id";
		public static final String MEDIA_ID = "media_id";
		public static final String ALBUM_ID = "album_id";
		public static final String TITLE = "title";
		public static final String ALBUM = "album";
		public static final String ALBUM_ART = "album_art";
		public static final String DEFAULT_SORT_ORDER = "title";
		
		/*
		 * Methods to get Uris
		 */
		public static final Uri getContentUri(long itemId) {
			
			return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_MEDIA, itemId));
		}

		/**
		 * Maps each genre id to that genre's media list URI, in input order; an empty array gives
		 * an empty array.
		 */
		public static Uri[] getContentUris(long[] itemsIds) {
			Uri[] uris = new Uri[itemsIds.length];
			int i = 0;
			for(long itemId : itemsIds) {
				uris[i++] = getContentUri(itemId);
			}
			return uris;
		}

		public static Uri getItemContentUri(long itemId, long subItemId) {
			return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_MEDIA_ID, itemId, subItemId));
		}
	}

	public static final class Albums {
		
		public static final String GENRE_ID = "genre_id";
		public static final String ALBUM_ID = "album_id";
		public static final String ALBUM = "album";
		public static final String ALBUM_ART = "album_art";
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ALBUMS, itemId));
		}

	    public static final class Media implements MediaColumns {
	    	/*
	    	 * Methods to get Uris
	    	 */
	    	public static final Uri getContentUri(long itemId, long subItemId) {
	    		// itemId goes with the genre # and subItemId with the album # of
	    		// audio/genres/#/albums/#/media.
	    		return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ALBUMS_ID_MEDIA, itemId, subItemId));
	    	}

	    }
	}

	/**
	 * Artists declares no columns of its own; it only groups URI helpers under one genre's
	 * artists.
	 */
	public static final class Artists {
		
		/*
		 * Methods to get Uris
		 */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ARTISTS, itemId));
		}


	    public static final class Media implements MediaColumns {
		    /*
	    	 * Methods to get Uris
	    	 */
	    	public static final Uri getContentUri(long itemId, long subItemId) {
	    		return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ARTISTS_ID_MEDIA, itemId, subItemId));
	    	}

	    	/**
	    	 * Keeps itemId fixed as the genre and builds one artist-media URI per entry of
	    	 * subItemsId; itemId 3 with {7, 9} yields two URIs, for the id pairs (3, 7) and (3,
	    	 * 9).
	    	 */
	    	public static Uri[] getContentUris(long itemId, long[] subItemsId) {
				Uri[] uris = new Uri[subItemsId.length];
				int i = 0;
				for(long subItemId : subItemsId) {
					uris[i++] = getContentUri(itemId,subItemId);
				}
				return uris;
			}

	    	/**
	    	 * Takes boxed Long values for the first two ids and a primitive for the third, one per
	    	 * # of audio/genres/#/artists/#/media/#.
	    	 */
	    	public static Uri getItemContentUri(Long itemId, Long subItemId, long subSubItemId) {
				return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ARTISTS_ID_MEDIA_ID, itemId, subItemId, subSubItemId));
			}

	    	
	    }

	    public static final class Albums {
	    	
	    	/** This utility class cannot be instantiated */
	        private Albums() {}
	        
	    	/*
			 * Methods to get Uris
			 */
			public static Uri getContentUri(long itemId, long subItemId) {
				// Two ids, genre then artist, for the two slots of
				// audio/genres/#/artists/#/albums.
				return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ARTISTS_ID_ALBUMS, itemId, subItemId));
			}


		    public static final class Media implements MediaColumns {
			    /*
		    	 * Methods to get Uris
		    	 */
		    	public static final Uri getContentUri(long itemId, long subItemId, long subSubItemId) {
		    		return Uri.parse(DbUtils.completeUriString(GenresStore.PATH_ID_ARTISTS_ID_ALBUMS_ID_MEDIA, itemId, subItemId, subSubItemId));
		    	}
		    	
		    	/**
		    	 * Fixes the genre and artist ids and makes one album-media URI per album id in
		    	 * subSubItemsId, in order; an empty array gives an empty result.
		    	 */
		    	public static Uri[] getContentUris(long itemId, long subItemId, long[] subSubItemsId) {
					Uri[] uris = new Uri[subSubItemsId.length];
					int i = 0;

					for(long subSubItemId : subSubItemsId) {
						uris[i++] = getContentUri(itemId,subItemId, subSubItemId);
					}
					return uris;
				}
		    	
		    }
	    }
	}
}
