/*
 * Reads Japanese reading tags from .m4a and .mp4 files on one background worker, and stores the
 * derived reading, sorting and yomigana values on media, album and artist rows. init creates the
 * single instance and starts its thread; read calls must come after it, because enqueue drops jobs
 * while no instance exists. Jobs pass through a LinkedList guarded by its own monitor: callers add
 * and notify, while the worker waits when the list is empty and takes from the front, so files are
 * handled in the order queued. handle reads the ilst tag boxes with mp4parser, passes each text
 * and its reading to MdjJapaneseUtils.processReading, and writes only the results that are not
 * null.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.apple.AbstractAppleMetaDataBox;
import com.googlecode.mp4parser.util.Path;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import jp.co.cytenex.traxcore.db.MediaCrate;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;

/**
 * Read metadata from an MP4.
 */
public class MdjMp4MetaReader implements Runnable {
	/**
	 * Null until init runs, and set only once.
	 */
	private static MdjMp4MetaReader instance;

	private final LinkedList<Job> queue
			= new LinkedList<MdjMp4MetaReader.Job>();
	private final Context context;

	private MdjMp4MetaReader(final Context context) {
		this.context = context;
	}

	/**
	 * Skips the first 16 bytes of the raw box and decodes the rest as UTF-8. It returns null for
	 * null input, input of 16 bytes or fewer, or an empty result; for example, a 20-byte array
	 * decodes its last 4 bytes.
	 */
	private static String decode(final byte[] data) {
		if (data != null && data.length > 16) {
			try {
				final String s = new String(data, 16, data.length - 16, "UTF-8");
				if (s.length() != 0) {
					return s;
				}
			} catch (final UnsupportedEncodingException e) {
			}
		}
		return null;
	}

	private static void enqueue(final String file, final Long mediaId,
			final Long albumId) {
		// Only paths ending in .m4a or .mp4, in any letter case, are queued; other paths and any
		// call made before init are ignored.
		if (instance != null && file != null) {
			if (file.toLowerCase().endsWith(".m4a")
					|| file.toLowerCase().endsWith(".mp4")) {
				final Job job = new Job();
				job.path = file;
				job.mediaId = mediaId;
				job.albumId = albumId;
				synchronized (instance.queue) {
					instance.queue.add(job);
					// Wakes the worker if it is waiting on an empty queue.
					instance.queue.notify();
				}
			}
		}
	}

	private void handle(final Job job) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(job.path);
			final FileChannel fc = fis.getChannel();
			final IsoFile isoFile = new IsoFile(fc);
			// Each tag is looked up twice, once to test whether it exists and once to read it; a
			// missing tag gives null.
			final String title
					= ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9nam")) == null
					? null
					: ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9nam")).getValue();
			// The sonm, soar and soaa tags are read as raw boxes and decoded, while soal is read
			// like the text tags. A box of another class makes the cast throw, and the catch below
			// then abandons the whole job.
			final String titleReading
					= ((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/sonm")) == null
					? null
					: decode(((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/sonm")).getData().array());
			final String artist
					= ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9ART")) == null
					? null
					: ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9ART")).getValue();
			final String artistReading
					= ((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soar")) == null
					? null
					: decode(((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soar")).getData().array());
			final String albumArtist
					= ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/aART")) == null
					? null
					: ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/aART")).getValue();
			final String albumArtistReading
					= ((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soaa")) == null
					? null
					: decode(((UnknownBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soaa")).getData().array());
			final String album
					= ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9alb")) == null
					? null
					: ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/\u00a9alb")).getValue();
			final String albumReading
					= ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soal")) == null
					? null
					: ((AbstractAppleMetaDataBox) Path.getPath(isoFile,
							"/moov/udta/meta/ilst/soal")).getValue();
			/* Process readings. */
			final String titleJapanese
					= MdjJapaneseUtils.processReading(title, titleReading,
							0);
			// The last argument is 0 for the title, 1 for the album and 2 for both artist kinds.
			final String albumJapanese
					= MdjJapaneseUtils.processReading(album, albumReading,
							1);
			final String artistJapanese
					= MdjJapaneseUtils.processReading(artist, artistReading,
							2);
			final String albumArtistJapanese
					= MdjJapaneseUtils.processReading(albumArtist,
							albumArtistReading, 2);
			/* Store track title reading, if any. */
			if (titleJapanese != null && job.mediaId != null) {
				// The sorting value comes from the processed reading, while yomigana keeps the raw
				// tag text.
				final ContentValues vals = new ContentValues();
				vals.put("mdj_reading", titleJapanese);
				vals.put("mdj_sorting",
						MdjJapaneseUtils.getSorting(titleJapanese));
				vals.put("yomigana", titleReading);
				MediaDao.update(context, vals, job.mediaId, false);
			}
			/* Store album reading, if any. */
			if (albumJapanese != null && job.albumId != null) {
				final ContentValues vals = new ContentValues();
				vals.put("mdj_reading", albumJapanese);
				vals.put("mdj_sorting",
						MdjJapaneseUtils.getSorting(albumJapanese));
				vals.put("yomigana", albumReading);
				AlbumDao.update(context, vals, job.albumId);
			}
			/* Store album artist reading, if any. */
			if (albumArtistJapanese != null && job.albumId != null) {
				// Artists are updated when the album has exactly one, or when a name matches the
				// aART tag ignoring case. For example, with artists "A" and "B" and the tag "a",
				// only "A" changes.
				final List<Artist> artists
						= AlbumArtistDao.load(context, job.albumId);
				for (final Artist a : artists) {
					if (artists.size() == 1 || (a.getArtist() != null
							&& albumArtist != null && a.getArtist()
							.equalsIgnoreCase(albumArtist))) {
						a.setReading(albumArtistJapanese);
						a.setSorting(MdjJapaneseUtils
								.getSorting(albumArtistJapanese));
						a.setYomigana(albumArtistReading);
						ArtistDao.update(context, a);
					}
				}
			}
			/* Store artist reading, if any. */
			if (artistJapanese != null) {
				// The same matching rule applies here, against the ©ART tag.
				final List<Artist> artists
						= MediaArtistsDao.load(context, job.mediaId);
				for (final Artist a : artists) {
					if (artists.size() == 1 || (a.getArtist() != null
							&& artist != null && a.getArtist()
							.equalsIgnoreCase(artist))) {
						a.setReading(artistJapanese);
						a
								.setSorting(MdjJapaneseUtils
										.getSorting(artistJapanese));
						a.setYomigana(artistReading);
						ArtistDao.update(context, a);
					}
				}
			}
		} catch (final Exception e) {
		} catch (final Error e) {
			// Exceptions are dropped silently and only Errors are logged; either way the job
			// stops, and updates already written stay in place.
			Log.e("Mp4MetaReader", "error reading metadata", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Only the first call creates the instance and starts the worker; the contexts of later calls
	 * are ignored.
	 */
	public static void init(final Context context) {
		if (instance == null) {
			instance = new MdjMp4MetaReader(context);
			new Thread(instance).start();
		}
	}

	public static void read(final String file, final long mediaId,
			final Long albumId) {
		enqueue(file, mediaId, albumId);
	}

	public static void read(final MediaCrate media) {
		if (media != null && media.media != null) {
			enqueue(media.media.getData(), media.media.getId(),
					media.media.getAlbumId());
		}
	}

	/**
	 * The given album's id takes precedence over the album id stored on the media.
	 */
	public static void read(final Media media, final Album album) {
		if (media != null) {
			enqueue(media.getData(), media.getId(),
					album != null ? album.getId() : media.getAlbumId());
		}
	}

	@Override
	public void run() {
		// After wait returns, the loop goes back and checks the queue again, so a wakeup on an
		// empty queue simply waits again.
		for (;;) {
			Job next = null;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (final InterruptedException e) {
					}
				} else {
					next = queue.removeFirst();
				}
			}
			// handle runs outside the lock, so callers can queue new jobs while a file is being
			// parsed.
			if (next != null) {
				handle(next);
			}
		}
	}

	/**
	 * One queued file with the ids to update; a null albumId skips the album and album-artist
	 * updates.
	 */
	private static class Job {
		String path;
		Long mediaId;
		Long albumId;
	}
}
