/*
 * Edits an album's metadata: it loads the album, its artists and its tracks, shows them in
 * editable fields and one row per track, and can overwrite those fields with metadata candidates
 * passed in the launching intent. fillContent relies on the fields set by loadData and records the
 * original values that saveTracks later compares against. saveData runs the steps in order:
 * artists first, then the album row (which may merge into another row or be replaced), then the
 * tracks, whose changes go to the database and into the files' tags. Track numbers are stored as
 * disc × 1000 + track, and the screen shows only the part below 1000.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.cytenex.exception.UnsupportedFileFormat;
import jp.co.cytenex.metadata.TraxMetaDataEditor;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class AlbumMetadataEditFragment extends MetadataEditFragment {
    private final Logger log = new Logger(AlbumMetadataEditFragment.class.getSimpleName(), true);

    private Album album;
    private List<Artist> artists;
    private List<Media> tracks;
    /**
     * True when the album has no artist or only the placeholder "Unknown artist". In that case
     * saveData creates a new artist instead of editing the existing ones.
     */
    private boolean isUnknownArtist;

    /**
     * These are snapshots taken in fillContent and refreshed after each successful tag write.
     * saveTracks puts an album-level field into the tag map only when it differs from its
     * snapshot.
     */
    private String originalAlbum, originalAlbumYomi, originalAlbumArtist, originalAlbumArtistYomi;
    /**
     * Keyed by track id cast to int. Each value is the displayed track number (below 1000) as
     * text, and trackNumberModified compares edits against it.
     */
    private HashMap<Integer, String> originalTracks;
    /**
     * Artwork URL taken from the first candidate, or null. When set, the save stores it on the
     * album and clears the matching playlist icon.
     */
    private String setArtworkUrl;


    @Override
    protected View getContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.viewgroup_metadata_album, null);
    }

    @Override
    protected boolean loadData(Uri uri) {
        // The album id is the third path segment (index 2). A non-numeric segment throws
        // NumberFormatException.
        album = AlbumDao.load(getContext(), Long.parseLong(uri.getPathSegments().get(2)));
        if (album == null)
            return false;

        artists = AlbumArtistDao.load(getContext(), album);
        // Full projection, because saveTracks needs each track's file path and media store id for
        // the tag write.
        tracks = AlbumMediaDao.load(getContext(), album.getId(), MediaDao.MediaProjection.EVERYTHING_PROJECTION);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.metadata_album_info);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void fillContent() {
        if (album.getAlbumArtUrl() != null) {
            MdjImageLoader.createUncachedLoader(getActivity()).displayImage(
                album.getAlbumArtUrl(), (ImageView)getActivity().findViewById(R.id.album_art));
        }
        // The assignments inside setText capture the originals while filling. The reading is
        // normalised to "" so the later equals checks never see null.
        getEdit(R.id.title).setText(originalAlbum=album.getAlbum());
        getEdit(R.id.title_kana).setText(originalAlbumYomi=((album.getYomigana() != null) ? album.getYomigana() : ""));

        isUnknownArtist = true;
        originalAlbumArtist = "";
        originalAlbumArtistYomi = "";
        if (artists != null && artists.size() > 0) {
            String name = "";
            String kana = "";
            // Artists are joined with "; " in both fields. For example, A (reading "a") and B (no
            // reading) give "A; B" and "a; ". A lone "Unknown artist" is left out and leaves the
            // fields empty, but with two or more artists it is included.
            for (Artist artist : artists) {
                if (name.length() > 0 || kana.length() > 0) {
                    name += "; ";
                    kana += "; ";
                }

                if (!artist.getArtist().equals("Unknown artist") || artists.size() > 1) {
                    isUnknownArtist = false;

                    name += artist.getArtist();
                    kana += (artist.getYomigana() != null) ? artist.getYomigana() : "";
                }
            }

            // こっちが保存用の先頭限定
            originalAlbumArtist = name.split(";")[0];
            // The field shows the whole joined list, but the original keeps only the first entry:
            // with "A; B" originalAlbumArtist is "A".
            getEdit(R.id.album_artist).setText(name);
            originalAlbumArtistYomi = kana.split(";")[0];
            getEdit(R.id.album_artist_kana).setText(kana);
        }

        if (tracks != null && tracks.size() > 0) {
            // Created before the rows are built because setTrack writes into it.
            originalTracks = new HashMap<>();
            for (Media track : tracks) {
                setTrack(track.getId(),
                    track.getTrack(), track.getTitle());
            }
        }

        // Runs after the database values so candidates overwrite the displayed fields. The
        // album-level originals stay as loaded, so a candidate title or artist counts as a change
        // at save. setTrack, however, also records candidate track numbers in originalTracks.
        fillFromCandidate();
    }

    /**
     * Builds one music artist from the whole artist field, without splitting on ";", and reuses an
     * existing row through loadOrInsert. It links that artist as the album's only artist and
     * replaces artists, so saveAlbum's merge check sees it.
     */
    private void createArtist() {
        String artistName = getEditText(R.id.album_artist);
        String artistYomi = nullIfEmpty(getEditText(R.id.album_artist_kana));
        Artist a = new Artist(artistName, artistYomi);
        a.setType(MediaStore.ItemType.MUSIC);
        Artist artist = ArtistDao.loadOrInsert(getContext(), a);
        List<Artist> list = new ArrayList<>();
        list.add(artist);
        if (album != null) {
            AlbumArtistDao.update(getContext(), album, list);
        }

        artists = list;
    }

    /**
     * Acts only when the activity was started with the UPDATE_ALBUM action and carries a candidate
     * list. The first candidate supplies the title, artist and artwork, then every candidate is
     * matched to a track. The reading fields are left unchanged.
     */
    private void fillFromCandidate() {
        setArtworkUrl = null;

        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        if (action != null && action.equals("jp.co.cytenex.UPDATE_ALBUM") && intent.hasExtra("jp.co.cytenex.CANDIDATE_LIST")) {
            Parcelable[] parcelables = intent.getParcelableArrayExtra("jp.co.cytenex.CANDIDATE_LIST");
            if (parcelables != null && parcelables.length > 0) {
                MetadataCandidate[] candidates = new MetadataCandidate[parcelables.length];
                for (int i = 0; i < parcelables.length; i++) {
                    // Each element is cast, so any other Parcelable type would throw
                    // ClassCastException.
                    candidates[i] = (MetadataCandidate) parcelables[i];
                }

                setEditText(R.id.title, candidates[0].album);
                setEditText(R.id.album_artist, candidates[0].albumArtist);

                if (candidates[0].artworkUrl != null) {
                    MdjImageLoader.createThumbnailLoader(getActivity()).displayImage(
                        candidates[0].artworkUrl, (ImageView)getActivity().findViewById(R.id.album_art));
                    setArtworkUrl = candidates[0].artworkUrl;
                }

                if (tracks != null && tracks.size() >= 0) {
                    for (MetadataCandidate candidate : candidates) {
                        Media confirmedTrack = null;
                        // Matching runs in three passes: exact file path, then case-insensitive
                        // title, then track number below 1000. The first hit in a pass wins, so
                        // duplicate titles or numbers always resolve to the earlier track.
                        for (Media track: tracks) {
                            if (track.getData() != null && candidate.filePath != null && track.getData().equals(candidate.filePath)) {
                                confirmedTrack = track;
                                break;
                            }
                        }

                        if (confirmedTrack == null) {
                            for (Media track: tracks) {
                                if (track.getTitle().equalsIgnoreCase(candidate.title)) {
                                    confirmedTrack = track;
                                    break;
                                }
                            }
                        }

                        if (confirmedTrack == null) {
                            for (Media track: tracks) {
                                if (track.getTrack() != null && track.getTrack() % 1000 == candidate.trackNo) {
                                    confirmedTrack = track;
                                    break;
                                }
                            }
                        }

                        if (confirmedTrack != null) {
                            long id = confirmedTrack.getId();
                            int track = (confirmedTrack.getTrack() != null ? confirmedTrack.getTrack() : 0);

                            // Keeps the track's disc and takes the candidate's number. Stored 2005
                            // with candidate trackNo 7 gives 2 * 1000 + 7 = 2007, shown as 7. A
                            // null number counts as disc 0.
                            int disk = track / 1000;
                            setTrack(id, disk * 1000 + candidate.trackNo, candidate.title);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the row by the tag "track-row-<id>", so a second call for the same id updates that
     * row rather than adding one. This is how candidate values replace database ones. A null
     * trackNumber leaves both the number field and originalTracks untouched.
     */
    private void setTrack(long id, Integer trackNumber, String title) {
        TableLayout table = (TableLayout)getContentView().findViewById(R.id.track_list);

        View row = table.findViewWithTag("track-row-" + id);
        if (row == null) {
            row = getActivity().getLayoutInflater().inflate(R.layout.tablerow_metadata_album_track, null);
            row.setTag("track-row-" + id);
            table.addView(row);
        }

        EditText trackEditText = (EditText)row.findViewById(R.id.track_number);
        // These tags let trackNumberModified and saveTracks find a track's edits by id.
        trackEditText.setTag("track-number-" + id);

        if (trackNumber != null) {
            trackEditText.setText(String.valueOf(trackNumber % 1000));
            originalTracks.put((int)id, String.valueOf(trackNumber % 1000));
        }

        EditText titleEditText = (EditText)row.findViewById(R.id.track_title);
        titleEditText.setTag("track-title-" + id);
        titleEditText.setText(title);
    }

    @Override
    protected boolean verifyContent() {
        // The only requirement is a non-empty album title.
        return getEditText(R.id.title).length() > 0;
    }

    @Override
    protected boolean verifyTrackNo() {
        // Returns false exactly when trackNumberModified finds an edited number of 100 or more,
        // and true otherwise, including when nothing changed.
        if (!trackNumberModified()) {
            return false;
        }

        return true;
    }

    /**
     * Returns false at the first track whose number differs from its recorded original and parses
     * to 100 or more, for example "5" edited to "120". Empty fields, unchanged numbers, tracks
     * with no recorded original and non-numeric text all pass, giving true.
     */
    private boolean trackNumberModified() {
        for (Media track : tracks) {
            // Produces the same key as the (int) cast in setTrack for ids within int range. Larger
            // ids throw here.
            int id = Integer.parseInt("" + track.getId());
            EditText trackEditText = (EditText)getContentView().findViewWithTag("track-number-" + track.getId());
            String trackNumber = trackEditText.getText().toString();
            if (trackNumber.length() > 0) {
                if (originalTracks.containsKey(id) && !originalTracks.get(id).equals(trackNumber)) {
                    try {
                        if (Integer.parseInt(trackNumber) >= 100) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        //do nothing
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected boolean needPauseBeforeSave() {
        return true;
    }

    /**
     * If the title changed, every track row first gets the new album name. It then looks for
     * another music album with the same name and an equal artist set; on the first hit the tracks
     * move there, this row is deleted and the target takes the new reading and artwork. Otherwise
     * this album is updated in place with artists. Either way album ends up pointing at the
     * surviving row.
     */
    private void saveAlbum() {
        String albumName = getEditText(R.id.title);
        if (!albumName.equals(album.getAlbum())) {
            for (Media track : tracks) {
                track.setAlbum(albumName);
                MediaDao.update(getContext(), track);
            }
        }

        String albumYomi = nullIfEmpty(getEditText(R.id.title_kana));

        boolean isMerge = false;
        Album targetAlbum = null;
        Cursor cursor = AlbumDao.loadCursor(getContext(), albumName, MediaStore.ItemType.MUSIC);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Skips this album's own row so a renamed album never merges with itself.
                if (BaseObject.getId(cursor) != album.getId()) {
                    if (ArtistDao.compareArtists(
                            AlbumArtistDao.load(getContext(), BaseObject.getId(cursor), ArtistDao.ArtistProjection.EVERYTHING_PROJECTION),
                            artists)) {
                        targetAlbum = new Album(cursor);
                        isMerge = true;
                    }
                }

                if (isMerge)
                    break;
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not a merge target was found.
        if (cursor != null)
            cursor.close();

        if (isMerge) {
            for (Media track : tracks) {
                track.setAlbumId(targetAlbum.getId());
                MediaDao.update(getContext(), track);
            }

            AlbumDao.delete(getContext(), album.getId());

            boolean needUpdate = false;
            // On merge, a blank reading leaves the target's reading as it was. In the in-place
            // path below, a blank reading clears it.
            if (albumYomi != null) {
                if (targetAlbum.getYomigana() == null || !albumYomi.equals(targetAlbum.getYomigana())) {
                    targetAlbum.setYomigana(albumYomi);
                    needUpdate = true;
                }
            }
            if (setArtworkUrl != null) {
                targetAlbum.setAlbumArt(setArtworkUrl);
                needUpdate = true;
            }
            if (needUpdate)
                AlbumDao.update(getContext(), targetAlbum);

            album = targetAlbum;
        } else {
            album.setAlbum(albumName);
            album.setYomigana(albumYomi);
            album.updateReading();
            if (setArtworkUrl != null) {
                album.setAlbumArt(setArtworkUrl);
            }

            AlbumDao.update(getContext(), album, artists);
        }

        if (setArtworkUrl != null) {
            // Uses album's id after any merge, so the icon cleared is the one of the playlist tied
            // to the surviving album.
            PlaylistDao.removePlaylistIcon(PlaylistDao.getPlaylistIdFromAlbumIds(getActivity(), new long[]{album.getId()}));
        }
    }

    /**
     * Splits both fields on ";" and walks them alongside artists up to the shorter length. Extra
     * typed names are ignored and missing ones leave those artists unchanged: with [A, B] and "A;
     * C" only B is handled. Empty names are skipped.
     */
    private void saveArtists() {
        String[] names = getEditText(R.id.album_artist).split(";");
        String[] yomis = getEditText(R.id.album_artist_kana).split(";");

        boolean changedArtist = false;

        for (int i = 0; i < Math.min(artists.size(), names.length); i++) {
            String artistName = names[i].trim();

            String artistYomi = null;
            if (yomis.length > i) {
                artistYomi = nullIfEmpty(yomis[i].trim());
            }

            if (artistName.length() == 0)
                continue;

            boolean isReplace = false;
            if (!artistName.equals(artists.get(i).getArtist())) {
                // A changed name matching an existing artist swaps that artist in, moves every
                // track to a newly inserted album row and deletes the old row. An unknown name
                // inserts a new artist instead.
                Artist replaceArtist = ArtistDao.load(getContext(), artistName, MediaStore.ItemType.MUSIC);
                if (replaceArtist != null) {
                    isReplace = true;

                    artists.set(i, replaceArtist);

                    Album newAlbum = new Album(artistName, MediaStore.ItemType.MUSIC);
                    newAlbum.setAlbumArt(album.getAlbumArt());
                    newAlbum = AlbumDao.insert(getContext(), newAlbum, artists);
                    for (Media track : tracks) {
                        track.setAlbumId(newAlbum.getId());
                        MediaDao.update(getContext(), track);
                    }
                    AlbumDao.delete(getContext(), album.getId());

                    album = newAlbum;
                } else {
                    replaceArtist = new Artist(artistName, artistYomi);
                    replaceArtist.setType(MediaStore.ItemType.MUSIC);
                    replaceArtist = ArtistDao.insert(getContext(), replaceArtist);
                    isReplace = replaceArtist != null;
                    changedArtist = true;

                    artists.set(i, replaceArtist);
                }
            }

            // Reached when the name is unchanged. The existing artist row takes the name and
            // reading, storing a null reading as "".
            if (!isReplace) {
                Artist a = artists.get(i);
                a.setArtist(artistName);
                a.setYomigana((artistYomi != null) ? artistYomi : "");
                a.updateReading();

                ArtistDao.update(getContext(), a);
            }
        }

        // Links are rewritten here only after a new artist was inserted; the existing-artist path
        // already linked them through AlbumDao.insert.
        if (changedArtist) {
            AlbumArtistDao.update(getContext(), album, artists);
        }
    }

    @Override
    protected void fetchData() {
        // Does nothing without a query helper; otherwise it passes the current album and tracks.
        if (mQuery != null)
            mQuery.queryMetadata(getUri(), album, tracks);
    }

    /**
     * For each track, applies the row's number and title edits to the database, then writes tags
     * into the file through TraxMetaDataEditor. The map starts with the album-level fields that
     * changed, is shared across iterations and gets per-track keys added before each write. The
     * method stops early if the fragment is destroyed. Write errors other than an unsupported
     * format become failure reports.
     */
    private void saveTracks(DataSaveTask task) {
        HashMap<String, String> map = new HashMap<>();

        // Only the first artist before ";" goes into the tags, untrimmed, so "A; B" writes "A".
        String trackAlbum = getEditText(R.id.album_artist).split(";")[0];
        String trackAlbumYomi = getEditText(R.id.album_artist_kana).split(";")[0];
        String trackAlbumName = getEditText(R.id.title);
        String trackAlbumYomiName = getEditText(R.id.title_kana);

        // Each album-level key is added only when it changed, so unchanged album fields are not
        // rewritten into files.
        if (!originalAlbum.equals(trackAlbumName))
            map.put("album", trackAlbumName);

        if (!originalAlbumYomi.equals(trackAlbumYomiName))
            map.put("albumYomi", trackAlbumYomiName);

        if (!originalAlbumArtist.equals(trackAlbum))
            map.put("albumArtist", trackAlbum);

        if (!originalAlbumArtistYomi.equals(trackAlbumYomi))
            map.put("albumArtistYomi", trackAlbumYomi);

        for (Media track : tracks) {
            task.setCurrentMedia(trackAlbum + " - " + trackAlbumName + " - " + track.getTitle());

            if (mIsDestroy)
                return;

            task.updateProgress(tracks.indexOf(track), tracks.size());

            EditText trackEditText = (EditText)getContentView().findViewWithTag("track-number-" + track.getId());
            EditText titleEditText = (EditText)getContentView().findViewWithTag("track-title-" + track.getId());

            if (trackEditText != null && titleEditText != null) {
                boolean dataUpdated = false;
                try {
                    String s = trackEditText.getText().toString();
                    if (s.length() > 0) {
                        int trackNumber = Integer.parseInt(s);
                        if (trackNumber > 0) {
                            // Keeps the disc part. Stored 2005 with typed "7" becomes 2007 and
                            // counts as changed, while typed "5" leaves it unchanged. A negative
                            // entry changes nothing.
                            dataUpdated = (track.getTrack() == null || trackNumber != (track.getTrack() % 1000));
                            track.setTrack(((track.getTrack() != null) ? (track.getTrack() / 1000) : 0) * 1000 + trackNumber);
                        } else if (trackNumber == 0) {
                            dataUpdated = (track.getTrack() == null || track.getTrack() != 0);
                            // Zero, and an empty field below, resets the whole value to 0,
                            // dropping the disc as well.
                            track.setTrack(0);
                        }
                    } else {
                        dataUpdated = (track.getTrack() == null || track.getTrack() != 0);
                        track.setTrack(0);
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric text leaves the track number as it was; the title is still
                    // processed.
                    e.printStackTrace();
                }

                String trackTitle = titleEditText.getText().toString();
                // An empty title field keeps the old title.
                if (trackTitle.length() > 0) {
                    if (!trackTitle.equals(track.getTitle())) {
                        dataUpdated = true;
                        track.setTitle(trackTitle);
                        track.updateReading();
                    }
                }

                if (dataUpdated) {
                    MediaDao.update(getContext(), track);
                } else {
                    // Clears per-track keys left over from an earlier track so they cannot leak
                    // into this file. If album-level keys remain, the file is still written, with
                    // this track's own values put back below.
                    map.remove("tracknumber");
                    map.remove("disknumber");
                    map.remove("title");
                    map.remove("titleYomi");
                }

                // Skips the file write only when neither album fields nor this track changed.
                if (map.isEmpty() && !dataUpdated)
                    continue;

                if (track.getTrack() != null && track.getTrack() >= 0) {
                    // Splits the stored value again for the tags: 2007 gives tracknumber 7 and
                    // disknumber 2.
                    map.put("tracknumber", String.valueOf(track.getTrack() % 1000));
                    map.put("disknumber", String.valueOf(track.getTrack() / 1000));
                }
                map.put("title", track.getTitle());
                map.put("titleYomi", ((track.getYomigana() != null) ? track.getYomigana() : ""));

                try {
                    TraxMetaDataEditor.executeWrite(track.getData(), track.getMediaStoreId(), map);

                    // After a successful write, a later save from this fragment compares against
                    // what was just written.
                    originalAlbum = trackAlbumName;
                    originalAlbumYomi = trackAlbumYomiName;
                    originalAlbumArtist = trackAlbum;
                    originalAlbumArtistYomi = trackAlbumYomi;
                } catch (UnsupportedFileFormat unsupportedFileFormat) {
                    // Unsupported formats are only logged and not reported, so they do not make
                    // saveData return false.
                    log.e(Log.getStackTraceString(unsupportedFileFormat));
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                    addFailurReport(trackAlbum + " - " + trackAlbumName + " - " + track.getTitle());
                }
            }
        }

        if (mIsDestroy)
            return;

        task.updateProgress(tracks.size(), tracks.size());
    }

    @Override
    protected boolean saveData(DataSaveTask task) {
        // Chooses the artist step by what fillContent found. With no real artist, an artist is
        // created only if the field is not blank; otherwise the existing artists are edited.
        // saveAlbum comes next because its merge check reads artists. The method returns true only
        // when no failure report was recorded.
        if (isUnknownArtist) {
            if (getEditText(R.id.album_artist).trim().length() > 0)
                createArtist();
        } else if (artists != null && artists.size() > 0) {
            saveArtists();
        }

        saveAlbum();

        if (tracks != null && tracks.size() > 0) {
            saveTracks(task);
        }

        return getFailureReports().isEmpty();
    }
}
