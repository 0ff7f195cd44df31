/*
 * Builds search suggestions for one query string. unsafeQuery takes the first selection argument
 * and expands it into lowercase match variants, adding kana variants when the text contains
 * Japanese. It then runs findArtists, findAlbums and findMedia (video, then music), and each one
 * appends matching Suggestion objects to one shared list, which is wrapped in a SearchCursor.
 * Matching is a substring test done in Java on rows already loaded from the database, not a SQL
 * LIKE.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaMonkeyStoreProvider;
import jp.co.cytenex.traxcore.db.SearchCursor;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

public class SearchProvider extends Provider {

	/**
	 * Needed by the chaku branch of findArtists to read the chaku album name and the unknown
	 * artist name from string resources.
	 */
	Context context;
	/**
	 * Source of the artist cache that findArtistsInCache reads and, when the cache is empty,
	 * fills.
	 */
	MediaMonkeyStoreProvider top;
	private final Logger log = new Logger(SearchProvider.class.getSimpleName(), true);
	/**
	 * Same column name as Android's SearchManager.SUGGEST_COLUMN_TEXT_1.
	 */
	public static final String KEY_MEDIA_TITLE = "suggest_text_1";
	public static final String KEY_MEDIA_ALBUM = "suggest_text_2";

	/**
	 * Leaves context and top unset, so the chaku branch of findArtists and findArtistsInCache need
	 * the two-field constructor instead.
	 */
	public SearchProvider(Context context) {
	}

	@SuppressWarnings("unused")
	public SearchProvider(Context context, Map<Long, String> artistCache, Map<Long, List<Long>> mdjAlbumArtistCache, Map<Long, List<Long>> mdjTrackArtistCache) {
		
		
	}

	/**
	 * Sets both context and top, which the chaku branch of findArtists and findArtistsInCache
	 * depend on.
	 */
	public SearchProvider (Context context, MediaMonkeyStoreProvider top) {
		this.context = context;
		this.top = top;
	}

	/**
	 * Fills the cache on first use when it is empty, then tests every cached name against each
	 * variant; a null variant array adds nothing.
	 */
	private void findArtistsInCache(List<Suggestion> suggestions, SQLiteDatabase db, String[] searchString) {
		if (top.getArtistCache().isEmpty()) {
			top.fillArtistCache();
		}
		if (searchString != null) {
			for (Map.Entry<Long, String> artistMap : top.getArtistCache().entrySet()) {
				String artist = artistMap.getValue();
				if(search(artist, searchString)) {
					Suggestion suggestion = new Suggestion(artistMap.getKey(), artist, Suggestion.Type.ARTIST);
					suggestions.add(suggestion);
				}
			}
		}
	}

	/**
	 * Create possible variance of japanese search string
	 */
	private String[] getKanaVariants(String search) {
		// Null or empty input returns null, and every finder treats null as "add nothing", so an
		// empty query yields an empty suggestion list.
		if (search != null && !search.equals("")) {
			String lowerRequest = search.toLowerCase();
			if (MdjJapaneseUtils.hasJapanese(lowerRequest)) {
				// Each variant is derived from the one before it: the lowercased input, then the
				// full-width text converted to hiragana, then that result converted to katakana,
				// then that result made half-width.
				String[] x = new String[4];
				int i = 0;
				x[i] = lowerRequest;
				i++;
				x[i] = lowerRequest = MdjJapaneseUtils.toHiragana(MdjJapaneseUtils.toFullWidth(lowerRequest));
				i++;
				x[i] = lowerRequest = MdjJapaneseUtils.toKatakana(lowerRequest);
				i++;
				x[i] = lowerRequest = MdjJapaneseUtils.toHalfWidth(lowerRequest);
				return x;
			} else {
				// Text with no Japanese gets a single lowercase variant.
				return new String[]{lowerRequest};
			}
		}
		return null;
	}

	/**
	 * Variants are already lowercase, so lowercasing only the source makes the test
	 * case-insensitive; e.g. "Blue Sky" against ["sky"] matches. Empty variants are skipped
	 * because contains("") is true for every source.
	 */
	private boolean search(String source, String[] searchString) {
		for (String s : searchString) {
			if (s.length()>0 && source.toLowerCase().contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads every album allowed by SqlHelper.inMusic and filters the list in memory. The album art
	 * becomes the suggestion's icon.
	 */
	public void findAlbums(List<Suggestion> suggestions, SQLiteDatabase db, String[] searchString) {
		if (searchString != null && !searchString.equals("")) {
			List<Album> albums = AlbumProvider.getAlbums(db, AlbumDao.AlbumProjection.LIST_PROJECTION, SqlHelper.inMusic(null), null, null);
			for (Album album : albums) {
				if (search(album.getAlbum(), searchString)) {
					Suggestion suggestion = new Suggestion(album.getId(), album.getAlbum(), album.getArtists(), album.getType(), Suggestion.Type.ALBUM);
					suggestion.setAlternativeIconPath(album.getAlbumArt());
					suggestions.add(suggestion);
				}
			}
		}
	}

	/**
	 * With chakuFilter, a raw query counts each artist's albums and tracks outside the chaku
	 * album. It keeps only type-0 artists that are not the unknown artist and have at least one
	 * such album or track, with one row per artist name.
	 */
	public void findArtists(List<Suggestion> suggestions, SQLiteDatabase db, String[] searchString, boolean chakuFilter) {
		if (searchString != null) {
			if (chakuFilter) {
				String query = String.format("SELECT artists._id, artist, sort_artist, type, album_art, numberOfAlbumArtist as number_of_albums, numberOfTrackArtist as number_of_tracks, mdj_reading, mdj_sorting, yomigana, number_of_not_own_albums  FROM (artists LEFT JOIN ( ( SELECT artist_id as tmp_album_artistid, count (*) as numberOfAlbumArtist  FROM album_artists_map, albums  WHERE album_id = albums._id AND album NOT LIKE '%s' GROUP BY artist_id) AS tempAlbumArtist ) ON   tmp_album_artistid = artists._id) LEFT JOIN ( ( SELECT media.album_art, artist_id as tmp_mediaartist_id, count (*) as numberOfTrackArtist  FROM media_artists_map , media WHERE media_id = media._id AND album NOT LIKE '%s'  GROUP BY artist_id)  AS tempMediaArtist)  ON artists._id = tmp_mediaartist_id WHERE type=0 AND artist!='%s'   AND  (numberOfAlbumArtist > 0 OR numberOfTrackArtist > 0)  GROUP BY artists.artist  ORDER BY mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC", 
	        			context.getString(R.string.chaku_album),
	        			context.getString(R.string.chaku_album),
	        			context.getString(R.string.unknown_artist));

				Cursor c = null;
				try {
					c = db.rawQuery(query, null);
					// A null result means there is no row to read. The early return still runs the
					// finally block.
					c = Provider.moveToFirst(c);

					if (c == null) {
						return;
					}

					do {
						Artist artist = new Artist(c);

						// The album art comes from the track subquery's album_art column on the
						// same row, so artists that only have albums may get none.
						String albumArt = Media.getAlbumArt(c);

						if (search(artist.getArtist(), searchString)) {
							Suggestion suggestion = new Suggestion(artist.getId(), artist.getArtist(), artist.getType(), Suggestion.Type.ARTIST);
							suggestion.setAlternativeIconPath(albumArt);
							suggestions.add(suggestion);
						}
					} while (c.moveToNext());

				} finally {
					// Runs on normal end, early return or exception.
					Provider.closeCursor(c);
				}
			}
			else {
				// Without chakuFilter, the artists come from ArtistProvider and no icon path is
				// set.
				List<Artist> artists = ArtistProvider.getArtistsWithoutChaku(context, db);
				for (Artist artist : artists) {
					if (search(artist.getArtist(), searchString)) {
						Suggestion suggestion = new Suggestion(artist.getId(), artist.getArtist(), artist.getType(), Suggestion.Type.ARTIST);
						suggestions.add(suggestion);
					}
				}
			}
		}
	}

	/**
	 * Loads all media of the given type, sorted by mdj keys and then title, and keeps the items
	 * whose title matches.
	 */
	public void findMedia(List<Suggestion> suggestions, SQLiteDatabase db, MediaStore.ItemType musicType, String[] searchString) {
		if (searchString != null && !searchString.equals("")) {
			List<Media> media = MediaProvider.getMedia(db, MediaDao.MediaProjection.LIST_PROJECTION, SqlHelper.inType(null, musicType), null, "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC");
			for (Media m : media) {
				if (search(m.getTitle(), searchString)) {
					Suggestion suggestion = new Suggestion(m.getId(), m.getTitle(), m.getArtists(), m.getType(), m.getMimeType(), Suggestion.Type.MEDIA);
					suggestion.setAlternativeIconPath(m.getAlbumArt());
					suggestions.add(suggestion);
				}
			}
		}
	}

	/**
	 * selectionArgs must not be null, because its length is read before anything else.
	 */
	public Cursor unsafeQuery(ContentResolver contentResolver,
							  SQLiteDatabase db, 
							  SQLiteQueryBuilder sqb, 
							  Uri uri, 
							  String[] projection, 
							  String selection, 
							  String[] selectionArgs,
							  String sortOrder, 
							  boolean unknownArtistsApecialCaseEnabled) {
		if (selectionArgs.length > 0) {
			// Only the first argument is searched. It is replaced by its variants, which can be
			// null for an empty string.
			selectionArgs = getKanaVariants(selectionArgs[0]);
			List<Suggestion> suggestions = new ArrayList<Suggestion>();
			// Suggestions are listed as artists first, then albums, then videos, then music, in
			// this call order.
			findArtists(suggestions, db, selectionArgs, unknownArtistsApecialCaseEnabled);
			findAlbums(suggestions, db, selectionArgs);
			findMedia(suggestions, db, MediaStore.ItemType.VIDEO, selectionArgs);
			findMedia(suggestions, db, MediaStore.ItemType.MUSIC, selectionArgs);
			return new SearchCursor(contentResolver, suggestions);
		} else {
			log.i("Nothing to search");
			// Returns null rather than an empty cursor when there are no arguments.
			return null;
		}
	}

	/**
	 * No-op callback that leaves each suggestion unchanged.
	 */
	public static class SuggestionCollBackImpl implements SuggestionCollback {
		@Override
		public void modifySuggestion(Cursor cursor, Suggestion suggestion) {
		}
	}


	/**
	 * Hook for adjusting a suggestion using the cursor row it was built from.
	 */
	interface SuggestionCollback {
		public void modifySuggestion(Cursor cursor, Suggestion suggestion);
	}
}
