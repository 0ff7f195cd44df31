/*
 * Fills in a JSON description for each stored MUSIC and MDJ media row that lacks one, and writes
 * it back through MediaDao. start() runs one pass on a background thread after a one-second pause.
 * The static thread field is set while that pass is pending or running and is cleared when it
 * ends, even on failure, so a call to start() during a pass does nothing. constructJSON puts the
 * title under "name", the album and its artists under "Package", and the first linked artist under
 * "Artist".
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;

import java.util.List;

import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

import org.json.JSONObject;

public class MdjJSONProcessor {
	/**
	 * Shared by every instance, so a pass started through any instance blocks start() on all of
	 * them until it finishes.
	 */
	private static Thread thread;
	private final Context context;

	public MdjJSONProcessor(final Context context) {
		this.context = context;
	}

	private void process() {
		final Cursor cursor
				= MediaDao.loadCursor(context, MediaStore.ItemType.MUSIC);
		final Cursor mdjCursor
				= MediaDao.loadCursor(context, MediaStore.ItemType.MDJ);
		// All MUSIC rows are read first, then all MDJ rows; closing the merged cursor closes both
		// underlying cursors.
		final MergeCursor allCursor
				= new MergeCursor(new Cursor[] {
					cursor, mdjCursor});
		// The loop moves to each row before reading it, so an empty result set reads nothing.
		while (allCursor.moveToNext()) {
			final Media media = new Media(allCursor);
			// Rows that already carry JSON are skipped, so a later pass touches only rows still
			// without it.
			if (!media.hasJSON()) {
				final JSONObject json = constructJSON(media);
				// Null means there is no title or building failed; such rows stay unchanged and
				// are tried again on the next pass.
				if (json != null) {
					media.setJSON(json);
					MediaDao.update(context, media);
				}
			}
		}
		allCursor.close();
	}

	public JSONObject constructJSON(final Media media) {
		try {
			final JSONObject mainDict = new JSONObject();
			if (media.getTitle() == null) {
				return null;
			}
			mainDict.put("name", media.getTitle());

			if (media.getAlbumId() != null) {
				final Album album
						= AlbumDao.load(context, media.getAlbumId());
				if (album != null) {
					final JSONObject attrDict = new JSONObject();
					attrDict.put("name", album.getAlbum());
					// Example: album "X" with artists "Y" becomes "Package": {"name": "X",
					// "Artist": {"name": "Y"}}.
					if (album.getArtists() != null) {
						final JSONObject subAttrDict = new JSONObject();
						subAttrDict.put("name", album.getArtists());
						attrDict.put("Artist", subAttrDict);
					}
					mainDict.put("Package", attrDict);
				}
			}

			final List<Artist> artists
					= MediaArtistsDao.load(context, media.getId());
			// Only the first linked artist is kept, even when a track has several.
			if (artists != null && artists.size() > 0) {
				final JSONObject attrDict = new JSONObject();
				attrDict.put("name", artists.get(0).getArtist());
				mainDict.put("Artist", attrDict);
			}

			return mainDict;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void start() {
		if (thread == null) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The pass waits one second before it starts.
						Thread.sleep(1000);
						process();
					} catch (final Exception e) {
						e.printStackTrace();
					} finally {
						thread = null;
					}
				}
			});
			thread.start();
		}
	}
}
