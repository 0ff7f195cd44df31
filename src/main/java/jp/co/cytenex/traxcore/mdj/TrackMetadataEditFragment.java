/*
 * Edits the stored metadata of one music track and rewrites the tags in its audio file. loadData
 * reads the track, its album, the album's artists and the track's artists by the id in the URI.
 * fillContent shows them in the edit fields and keeps copies as the original values, and a
 * candidate from the launching intent may then overwrite the fields. saveData first updates the
 * artists, then the album, then the media row, and finally the file tags. The modified checks
 * compare the fields with the originals, and updateFile resets the originals after a successful
 * write.
 */
package jp.co.cytenex.traxcore.mdj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cytenex.exception.UnsupportedFileFormat;
import jp.co.cytenex.metadata.TraxMetaDataEditor;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class TrackMetadataEditFragment extends MetadataEditFragment {
	
	private final Logger log = new Logger(TrackMetadataEditFragment.class.getSimpleName(), true);
	/**
	 * Unregistered in onDestroy when non-null.
	 */
	private BroadcastReceiver mMetaWriterNotifyReceiver;
	/**
	 * Artwork URL taken from an applied candidate, or null when none was applied. saveMedia stores
	 * it on the track, and saveAlbumArtists uses it when it has to create an album.
	 */
	private String setArtworkUrl;

	private Album album; // may be null
	private List<Artist> albumArtists; // may be null if album not exist
	private List<Artist> trackArtists; // may be empty
	/**
	 * Set by loadData. Every save step reads or updates this row.
	 */
	private Media media;
	
	/**
	 * fillContent sets these to true and clears them once a real artist is shown. While one is
	 * true, saveData creates an artist from the field instead of editing the existing list.
	 */
	private boolean isUnknownTrackArtist;
	private boolean isUnknownAlbumArtist;
	
	/**
	 * Snapshot of the shown values, compared by the modified checks. For artist fields only the
	 * first ';'-separated name is kept.
	 */
	private String originalTrackArtist = "";
	private String originalTrackArtistKana = "";
	private String originalAlbumArtist = "";
	private String originalAlbumArtistKana = "";
	private String originalAlbum = "";
	private String originalAlbumKana = "";
	private String originalTitle = "";
	private String originalTitleKana = "";
	private String originalTrackNumber = "";
	private String originalDiskNumber = "";

	/**
	 * Runs only for an UPDATE_TRACK intent that carries a candidate extra. It changes the
	 * displayed fields but not the originals, so the modified checks treat the candidate values as
	 * edits. Readings and disc number are left as loaded.
	 */
	private void fillFromCandidate() {
		setArtworkUrl = null;
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		if (action != null &&  action.equals("jp.co.cytenex.UPDATE_TRACK")
				&& intent.hasExtra("jp.co.cytenex.CANDIDATE_EDIT")) {
			MetadataCandidate candidate = intent.getParcelableExtra("jp.co.cytenex.CANDIDATE_EDIT");
			// Apply candidate
			setEditText(R.id.title, candidate.title);
			setEditText(R.id.track_artist, candidate.artist);
			setEditText(R.id.album, candidate.album);
			setEditText(R.id.album_artist, candidate.albumArtist);
			// A candidate track number of 0 is shown as "0".
			setEditText(R.id.track_number, candidate.trackNo + "");
						
			if (candidate.artworkUrl != null) {
				MdjImageLoader loader = MdjImageLoader.createUncachedLoader(getActivity());
				ImageView albumArt = (ImageView) getActivity().findViewById(R.id.album_art);
				
				loader.cancelDisplay(albumArt);
				loader.displayImage(candidate.artworkUrl, albumArt);
				// Kept so that saving stores the candidate artwork rather than only displaying it.
				setArtworkUrl = candidate.artworkUrl;
			}
		}
	}

	/**
	 * Used when the track had no album and an album name was typed. The album is inserted with the
	 * current albumArtists, and the track is linked only if the insert returns a non-zero id.
	 * saveMedia persists the new album id later.
	 */
	private void createAlbum() {
		Album newAlbum = new Album(getEditText(R.id.album), nullIfEmpty(getEditText(R.id.album_kana)));
		newAlbum.setType(MediaStore.ItemType.MUSIC);
		newAlbum = AlbumDao.insert(getContext(), newAlbum, albumArtists);
		if (newAlbum != null && newAlbum.getId() != null && newAlbum.getId() != 0) {
			media.setAlbumId(newAlbum.getId());
			album = newAlbum;
		}
	}

	private void createAlbumArtist() {
		// With a blank field the list is only made non-null, so later album lookups and inserts
		// get an empty list rather than null.
		if (getEditText(R.id.album_artist).trim().length() == 0) {
			if (albumArtists == null) {
				albumArtists = new ArrayList<>();
			}
			return;
		}
		// The whole field becomes a single artist name, without splitting on ';'.
		Artist tmp = new Artist(getEditText(R.id.album_artist), nullIfEmpty(getEditText(R.id.album_artist_kana)));
		tmp.setType(MediaStore.ItemType.MUSIC);
		tmp = ArtistDao.loadOrInsert(getContext(), tmp);
		List<Artist> newArtists = new ArrayList<>();
		newArtists.add(tmp);
		if (album != null) {
			AlbumArtistDao.update(getContext(), album, newArtists);
		}
		albumArtists = newArtists;
		MediaDao.update(getContext(), media);
	}

	/**
	 * Same as createAlbumArtist, but the new artist replaces the track's artist links. A blank
	 * field leaves them unchanged.
	 */
	private void createTrackArtist() {
		if (getEditText(R.id.track_artist).trim().length() == 0) {
			return;
		}
		Artist tmp = new Artist(getEditText(R.id.track_artist), nullIfEmpty(getEditText(R.id.track_artist_kana)));
		tmp.setType(MediaStore.ItemType.MUSIC);
		tmp = ArtistDao.loadOrInsert(getContext(), tmp);
		List<Artist> newArtists = new ArrayList<>();
		newArtists.add(tmp);
		MediaArtistsDao.update(getContext(), media, newArtists);
		trackArtists = newArtists;
	}
	
	private boolean discNumberModified() {
		return !getEditText(R.id.disc_number).equals(originalDiskNumber);
	}
	
	/**
	 * Requires a non-null album; saveData calls this only for an existing album. If the track
	 * count is not 1 and the name changed, the track moves to an album with the new name and
	 * current artists, found or copied from the old one. Otherwise a renamed single-track album
	 * merges into an existing match and is deleted, or the record is renamed in place.
	 */
	private void saveAlbum() {
		String newAlbumName = getEditText(R.id.album); 
		// Compares against the stored album name, so an edit to the reading alone leaves this
		// false.
		boolean albumModified = !newAlbumName.equals(album.getAlbum());
		
		if (album.getNumberOfTracks() != 1 && albumModified) {
			Album tmp = new Album(newAlbumName, MediaStore.ItemType.MUSIC);
			// This local shadows the field; this.album still means the old album until the
			// assignment below.
			Album album = AlbumDao.load(getContext(), tmp, albumArtists);
			if (album == null) {
				// create a new one and store it.
				Album album2 = new Album(this.album, this.album.getType());
				album2.setAlbum(newAlbumName);
				album = AlbumDao.insert(getContext(), album2, albumArtists);
			} 
			album.setYomigana(nullIfEmpty(getEditText(R.id.album_kana)));
			album.updateReading();
			AlbumDao.update(getContext(), album);
			// we are setting up new album.
			if (album != null && album.getId() != null && album.getId() != 0) {
				media.setAlbumId(album.getId());
				media.setAlbum(album.getAlbum());
				
			}
			this.album = album;
		} else {
			Album tmp = new Album(getEditText(R.id.album), MediaStore.ItemType.MUSIC);
			Album album2 = AlbumDao.load(getContext(), tmp, albumArtists);
			if (album2 != null && album.getNumberOfTracks() == 1 && albumModified) {
				// move the single track to the existing album and drop the old one
				media.setAlbumId(album2.getId());
				MediaDao.update(getContext(), media);
				AlbumDao.delete(getContext(), album.getId());
				album = album2;
			} else {
				album.setAlbum(getEditText(R.id.album));
				album.setYomigana(getEditText(R.id.album_kana));
				album.updateReading();
				AlbumDao.update(getContext(), album, albumArtists);
				// For a single track the track's copy of the album name is updated right away.
				if (album.getNumberOfTracks() == 1) {
					media.setAlbum(album.getAlbum());
					MediaDao.update(getContext(), media);
				}

			}
		}

		// Copies the resulting album name onto every track linked to that album.
		if (albumModified) {
			for (Media tmp : AlbumMediaDao.load(getContext(), album.getId(), MediaDao.MediaProjection.EVERYTHING_PROJECTION)) {
				tmp.setAlbum(album.getAlbum());
				MediaDao.update(getContext(), tmp);
			}
		}
	}

	/**
	 * Pairs the ';'-separated names and readings with the existing album artists by position, up
	 * to the shorter count. With two stored artists and "A; B; C" typed, C is ignored, and blank
	 * names are skipped. A changed name is replaced by an artist found or inserted under that
	 * name. A kept name only gets its reading updated.
	 */
	private void saveAlbumArtists() {
		String[] albumArtistNames = getEditText(R.id.album_artist).split(";");
		String[] albumArtistReadings = getEditText(R.id.album_artist_kana).split(";");
		boolean isModified = false;
		for (int i = 0; i < Math.min(albumArtists.size(), albumArtistNames.length); i++) {
			String artistName = albumArtistNames[i].trim();
			String yomiName = null;
			// The readings may list fewer entries than the names.
			if (albumArtistReadings.length >= (i+1)) {
				yomiName = nullIfEmpty(albumArtistReadings[i]);
			}
			if (artistName.length() == 0) {
				continue;
			}
			Artist checkArtist =  albumArtists.get(i);
			// Reloaded so the comparison uses the stored record instead of the copy held in
			// memory.
			checkArtist = ArtistDao.load(getContext(), checkArtist);
			if (checkArtist == null || !checkArtist.getArtist().equals(artistName)) {
				checkArtist = ArtistDao.load(getContext(), artistName, MediaStore.ItemType.MUSIC);
				if (checkArtist == null) {
					checkArtist = new Artist(artistName, yomiName);
					checkArtist.setType(MediaStore.ItemType.MUSIC);			
					checkArtist = ArtistDao.insert(getContext(), checkArtist);
				} else {
					if (albumArtistReadings.length >= (i+1)) {
						checkArtist.setYomigana(albumArtistReadings[i]);
					}
					checkArtist.updateReading();
					ArtistDao.update(getContext(), checkArtist);
				}
				albumArtists.set(i, checkArtist);
				isModified = true;
				continue;
			}
			
			// The reading is changed only when yomiName is non-null and differs from the stored
			// reading.
			if ((checkArtist.getYomigana() == null && yomiName != null) || 
				(checkArtist.getYomigana() != null && yomiName != null && !checkArtist.getYomigana().equals(yomiName))) {
				if (yomiName == null) {
					yomiName = "";
				}
				checkArtist.setYomigana(yomiName);
				checkArtist.updateReading();
				ArtistDao.update(getContext(), checkArtist);
			}
		}
		
		// A changed artist set changes which album matches, so the track is relinked to the album
		// with this name and these artists. If none exists, one is created with the candidate
		// artwork or the old album's art.
		if (isModified) {
			Album newAlbum = new Album(getEditText(R.id.album), album.getType());
			Album album = AlbumDao.load(getContext(), newAlbum, albumArtists); 
			if (album == null) {
				// create a new one and store it.
				album = new Album(getEditText(R.id.album), nullIfEmpty(getEditText(R.id.album_kana)));
				album.setType(MediaStore.ItemType.MUSIC);
				if (setArtworkUrl == null) {
					album.setAlbumArt(this.album.getAlbumArt());
				} else {
					album.setAlbumArt(setArtworkUrl);
				}
				album = AlbumDao.insert(getContext(), album, albumArtists);
			}
			this.album = album;
			if (this.album != null) {
				media.setAlbumId(album.getId());
				MediaDao.update(getContext(), media);
			}
		}
	}
	
	/**
	 * Track and disc are packed as disc*1000+track: track "5" with disc "2" gives 2005. An empty
	 * or "0" track stores 0 and drops the disc. The parsing relies on verifyContent having passed.
	 */
	private void saveMedia() {
		// set new values
		media.setTitle(getEditText(R.id.title));
		media.setYomigana(getEditText(R.id.title_kana));
		media.updateReading();
		String trackNum = getEditText(R.id.track_number);
		String diskNum = getEditText(R.id.disc_number);
		if (trackNum.length() > 0 && (!trackNum.equals("0")) ) {
			int trackNo = Integer.valueOf(trackNum);
			if (diskNum.length() > 0) {
				trackNo += 1000 * Integer.valueOf(diskNum);
			}
			media.setTrack(trackNo);
		} else {
			media.setTrack(0);
		}
		if (setArtworkUrl != null) {
			media.setAlbumArt(setArtworkUrl);
		}
		// The album name is copied from the field even when the track has no album record.
		media.setAlbum(getEditText(R.id.album));
		MediaDao.update(getContext(), media);

		// Clears the icon of the playlists found for this media id once new artwork is set.
		if (setArtworkUrl != null) {
			PlaylistDao.removePlaylistIcon(PlaylistDao.getPlaylistIdFromMediaIds(getActivity(), new long[] { media.getId() }));
		}
	}

	/**
	 * Like saveAlbumArtists it works by position, but it applies a reading whenever one is
	 * present, even an empty one, and it updates every matched artist row. saveData then saves the
	 * list as the track's artists.
	 */
	private void saveTrackArtists() {
		String[] artArr = getEditText(R.id.track_artist).split(";");
		String[] artYomiArr = getEditText(R.id.track_artist_kana).split(";");
		for (int i = 0; i < Math.min(trackArtists.size(), artArr.length); i++) {
			Artist tmp = trackArtists.get(i);
			Artist checkArtist;
			if (!artArr[i].trim().equals(tmp.getArtist())) {
				checkArtist = new Artist(artArr[i].trim(), MediaStore.ItemType.MUSIC);
				Artist loadArtist = ArtistDao.load(getContext(), checkArtist);
				if (loadArtist == null) {
					checkArtist = ArtistDao.insert(getContext(), checkArtist);
				} else {
					checkArtist = loadArtist;
				}
			} else {
				checkArtist = trackArtists.get(i);
			}
			if (artYomiArr.length >= (i+1)) {
				checkArtist.setYomigana(artYomiArr[i]);
			}
			checkArtist.updateReading();
			ArtistDao.update(getContext(), checkArtist);
			trackArtists.set(i, checkArtist);
		}
	}
	
	private boolean titleModified() {
		return !getEditText(R.id.title).equals(originalTitle) || !getEditText(R.id.title_kana).equals(originalTitleKana);
	}
	
	private boolean trackArtistsModified() {
		return !getEditText(R.id.track_artist).equals(originalTrackArtist) || !getEditText(R.id.track_artist_kana).equals(originalTrackArtistKana);
	}
	
	private boolean albumArtistsModified() {
		return !getEditText(R.id.album_artist).equals(originalAlbumArtist) || !getEditText(R.id.album_artist_kana).equals(originalAlbumArtistKana);
	}
	
	private boolean albumModified() {
		return !getEditText(R.id.album).equals(originalAlbum) || !getEditText(R.id.album_kana).equals(originalAlbumKana);
	}
	
	/**
	 * An empty field counts as unchanged when the original is "0", since both mean no track
	 * number.
	 */
	private boolean trackNumberModified() {
		if (getEditText(R.id.track_number) != null && getEditText(R.id.track_number).trim().length() == 0) {
			return !originalTrackNumber.equals("0");
		}
		return !getEditText(R.id.track_number).equals(originalTrackNumber);
	}

	/**
	 * Artist tags take only the first ';'-separated name. The progress moves from 0 to 1, and the
	 * method stops early once the fragment is destroyed.
	 */
	private void updateFile(DataSaveTask task) {
		HashMap<String, String> data = new HashMap<String, String>();
		
		// store all metadata values in a map
		String artistTag = getEditText(R.id.track_artist).split(";")[0];
		if(artistTag!=null) data.put("artist", artistTag);
		
		String artistYomiTag = getEditText(R.id.track_artist_kana).split(";")[0];
		if(artistYomiTag!=null) data.put("artistYomi", artistYomiTag);
		
		String albumArtistTag = getEditText(R.id.album_artist).split(";")[0];
		if(albumArtistTag!=null) data.put("albumArtist", albumArtistTag);
		
		String albumArtistYomiTag = getEditText(R.id.album_artist_kana).split(";")[0];
		if(albumArtistYomiTag!=null) data.put("albumArtistYomi", albumArtistYomiTag);
		
		String albumTag = getEditText(R.id.album);
		if(albumTag!=null) data.put("album", albumTag);
		
		String albumYomiTag = getEditText(R.id.album_kana);
		if(albumYomiTag!=null) data.put("albumYomi", albumYomiTag);
		
		String trackTag = getEditText(R.id.title);
		if(trackTag!=null) data.put("title", trackTag);
		
		String trackYomiTag = getEditText(R.id.title_kana);
		if(trackYomiTag!=null) data.put("titleYomi", trackYomiTag);
		
		String trackNumTag = getEditText(R.id.track_number);
		if(trackNumTag!=null) data.put("tracknumber", trackNumTag);
		
		String discNumTag = getEditText(R.id.disc_number);
		if(discNumTag!=null) data.put("disknumber", discNumTag);
		
		// Label for the progress display in the form "album artist - album - title".
		task.setCurrentMedia(albumArtistTag + " - " + albumTag + " - " + trackTag);
		if (mIsDestroy) {
			return;
		}
		task.updateProgress(0, 1);
		
		// The file is rewritten only when a tag differs from the values last loaded or written.
		// Album edits are checked as well. On success the written values become the new
		// originals, so a repeated save does not write again.
		if (titleModified() || albumArtistsModified() || trackArtistsModified() || albumModified() || trackNumberModified() || discNumberModified()) {
			try {
				// The file is addressed by the track's data path and its MediaStore id.
				TraxMetaDataEditor.executeWrite(media.getData(), media.getMediaStoreId(), data);
				originalTrackArtist = artistTag;
				originalTrackArtistKana = artistYomiTag;
				originalAlbumArtist = albumArtistTag;
				originalAlbumArtistKana = albumArtistYomiTag;
				originalAlbum = albumTag;
				originalAlbumKana = albumYomiTag;
				originalTitle = trackTag;
				originalTitleKana = trackYomiTag;
				originalTrackNumber = trackNumTag;
				originalDiskNumber = discNumTag;
			} catch (UnsupportedFileFormat e) {
				log.e(Log.getStackTraceString(e));
			} catch (Exception e) {
				log.e(Log.getStackTraceString(e));
				// A failure report makes saveData return false.
				addFailurReport(albumArtistTag + " - " + albumTag + " - " + trackTag);
			}

		}

		if (mIsDestroy) {
			return;
		}
		task.updateProgress(1, 1);
	}

	/**
	 * An empty field passes. Otherwise the text must parse as a non-negative int, so "-1", "abc"
	 * or a value beyond int range fail.
	 */
	private boolean checkNumber(int resourceId) {
		String number = getEditText(resourceId);
		if (number.length() == 0) {
			return true;
		}
		try {
			return Integer.parseInt(number) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * The title is always required. The album name is required only when the track already had an
	 * album, since a new album is optional.
	 */
	@Override
	protected boolean verifyContent() {
		return getEditText(R.id.title).length() > 0
				&& (album == null || getEditText(R.id.album).length() > 0)
				&& checkNumber(R.id.track_number)
				&& checkNumber(R.id.disc_number);
	}

	@Override
	protected View getContentView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.viewgroup_metadata_track, null);
	}

	@Override
	protected void fetchData() {
		if (mQuery != null) {
			mQuery.queryMetadata(getUri(), media);
		}
	}
	
	/**
	 * Album art comes from the track first, then from the album's art URL. Artists are joined with
	 * "; ". A single "Unknown artist" is shown as blank and keeps the unknown flag, so saving
	 * creates an artist from whatever is typed.
	 */
	@Override
	protected void fillContent() {
		// Fill image.
		if (media.getAlbumArt() != null) {
			MdjImageLoader imageLoader = MdjImageLoader.createUncachedLoader(getActivity());
			imageLoader.displayImage(media.getAlbumArt(),
					(ImageView) getActivity().findViewById(R.id.album_art));
		} else if (album != null && album.getAlbumArtUrl() != null) {
			MdjImageLoader imageLoader = MdjImageLoader.createUncachedLoader(getActivity());
			imageLoader.displayImage(album.getAlbumArtUrl(),
					(ImageView) getActivity().findViewById(R.id.album_art));
		}
		
		isUnknownTrackArtist = true;
		isUnknownAlbumArtist = true;
		
		getEdit(R.id.title).setText(originalTitle = media.getTitle());
		getEdit(R.id.title_kana).setText(
				originalTitleKana = (media.getYomigana() != null ? media.getYomigana() : ""));
		int trackNo = media.getTrack();
		if (trackNo >= 0) {
			// 2005 gives disc 2 and track 5. For 7 the disc is 0, so the disc field and its
			// original stay empty.
			int diskNo = trackNo / 1000;
			trackNo = trackNo % 1000;
			originalTrackNumber = String.valueOf(trackNo);
			getEdit(R.id.track_number).setText(originalTrackNumber);
			if (diskNo > 0) {
				originalDiskNumber = String.valueOf(diskNo);
				getEdit(R.id.disc_number).setText(originalDiskNumber);
			}
		}

		if (trackArtists != null && trackArtists.size() > 0) {
			String artists = "";
			String artistKanas = "";
			for (Artist trackArtist : trackArtists) {
				// The separator goes before every entry after the first.
				if (artists.length() > 0 || artistKanas.length() > 0) {
					artists += "; ";
					artistKanas += "; ";
				}
				if (!(trackArtist.getArtist().equals("Unknown artist")
						&& trackArtists.size() <= 1)) {
					isUnknownTrackArtist = false;
					artists += trackArtist.getArtist();
					artistKanas += (trackArtist.getYomigana() != null ?
							trackArtist.getYomigana(): "");
				}
			}
			// Only the first name is kept, matching the single artist tag that updateFile writes
			// and records.
			originalTrackArtist = artists.split(";")[0];
			originalTrackArtistKana = artistKanas.split(";")[0];
			getEdit(R.id.track_artist).setText(artists);
			getEdit(R.id.track_artist_kana).setText(artistKanas);
		}
		
		if (album != null) {
			getEdit(R.id.album).setText(originalAlbum = album.getAlbum());
			getEdit(R.id.album_kana).setText(
					originalAlbumKana = (album.getYomigana() != null ? album.getYomigana() : ""));
		}

		if (albumArtists != null && albumArtists.size() > 0) {
			String artists = "";
			String artistKanas = "";
			for (Artist albumArtist : albumArtists) {
				if (artists.length() > 0 || artistKanas.length() > 0) {
					artists += "; ";
					artistKanas += "; ";
				}
				if (!(albumArtist.getArtist().equals("Unknown artist")
						&& albumArtists.size() <= 1)) {
					isUnknownAlbumArtist = false;
					artists += albumArtist.getArtist();
					artistKanas += (albumArtist.getYomigana() != null ?
							albumArtist.getYomigana(): "");
				}
			}
			originalAlbumArtist = artists.split(";")[0];
			originalAlbumArtistKana = artistKanas.split(";")[0];
			getEdit(R.id.album_artist).setText(artists);
			getEdit(R.id.album_artist_kana).setText(artistKanas);
		}
		
		fillFromCandidate();
	}

	@Override
	protected boolean loadData(Uri uri) {
		// Path segment 2 holds the media id, and a non-numeric segment makes parseLong throw. The
		// method returns false only when the track row is missing.
		long mediaId = Long.parseLong(uri.getPathSegments().get(2));
		media = MediaDao.load(getContext(), mediaId);
		if (media == null) return false;
		album = AlbumDao.load(getContext(), media.getAlbumId());
		trackArtists = MediaArtistsDao.load(getContext(), media);
		// Without an album, albumArtists stays null.
		if (album != null) {
			albumArtists = AlbumArtistDao.load(getContext(), album);
		}
		return true;
	}

	@Override
	protected boolean saveData(DataSaveTask task) {
		if (isUnknownTrackArtist) {
			createTrackArtist();
		} else if (trackArtists != null && trackArtists.size() > 0 && trackArtistsModified()) {
			saveTrackArtists();
			MediaArtistsDao.update(getContext(), media, trackArtists);
		}

		if (isUnknownAlbumArtist) {
			createAlbumArtist();
		} else if (albumArtists != null && album != null && albumArtists.size() > 0 && (albumArtistsModified() || trackArtistsModified())) {
			saveAlbumArtists();
			AlbumArtistDao.update(getContext(), album, albumArtists);
		}
		
		if (album != null) { // existing album
			if (albumModified()) {
				saveAlbum();
			}
		} else if (getEditText(R.id.album).length() > 0) {
			createAlbum();
		}
		
		saveMedia();

		// this saves the file metadata
		updateFile(task);
		return getFailureReports().isEmpty();
	}
	
	@Override
	protected boolean verifyTrackNo() {
		String number = getEditText(R.id.track_number);
		if (number.length() == 0) {
			return true;
		}
		if (!trackNumberModified()) {
			return true;
		}
		try {
			return Integer.parseInt(number) < 100;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	@Override
	protected boolean needPauseBeforeSave() {
		return mPlaybackService.getTrackList().getCurrentTrack().getPath().getPath().equals(media.getData());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		// Sets the activity title to the track-info string.
		super.onStart();
		Activity activity = getActivity();
		activity.setTitle(R.string.metadata_track_info);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMetaWriterNotifyReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mMetaWriterNotifyReceiver);
		}
	}
}
