/*
 * Represents a video backed by a row in the video table. Constructors load the row by id through
 * VideoDao or take a Media object, and init copies its columns into the track fields. Playback
 * goes through setDataSource, which hands the file path to the static preparePlayer, and through
 * playAndSeek, which starts the player at the initial position. Rating, bookmark and play count
 * changes are written back to the row keyed by mMediaId, which is also the only field added to the
 * parcel and to the serialised property. fillByPath builds a track with id -1 from a file path
 * alone.
 */
package jp.co.cytenex.traxcore.player.video;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.MediaMonkeyStoreDbTrack;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.player.Track;

public class VideoTrack extends MediaMonkeyStoreDbTrack {
    private final Logger log = new Logger(VideoTrack.class.getSimpleName(), true);

    public static final Parcelable.Creator<VideoTrack> CREATOR = new Parcelable.Creator<VideoTrack>() {
        @Override
        public VideoTrack createFromParcel(Parcel in) {
            return new VideoTrack(in);
        }

        @Override
        public VideoTrack[] newArray(int size) {
            return new VideoTrack[size];
        }
    };

    public VideoTrack() {
    }

    public VideoTrack(Context context, long mediaId) throws FileNotFoundException
    {
        super();

        // A negative id or missing context is rejected up front. A missing row is only logged, and
        // the constructor returns with init skipped, so the fields keep the values left by
        // super().
        if(mediaId < 0 || context == null) {
            throw new IllegalArgumentException();
        }
        Video media = VideoDao.getMedia(context.getContentResolver(), mediaId);
        if (media == null) {
            log.w("Current video wasn't found in database");
            return;
        }

        init(context, media);
    }

    public VideoTrack(Context context, String mediaId) throws FileNotFoundException {
        // Long.parseLong throws NumberFormatException for a non-numeric id string, before any
        // database access.
        this(context, Long.parseLong(mediaId));
    }

    public VideoTrack(Context context, Media media) throws FileNotFoundException {
        super();
        init(context, media);
    }

    public void init(Context context, Media media) throws FileNotFoundException {
        //keep relation to db to be able update media entry
        mMediaId = media.getId();
        mTitle = media.getTitle();
        mData = dataToUri(media.getData());
        mAlbum = media.getAlbum();
        mAlbumId = media.getAlbumId();
        // Duration and bookmark are unboxed here, so a Media with a null duration or bookmark
        // fails with a NullPointerException.
        mDuration = Utils.safeLongToInt(media.getDuration().intValue());
        mBookmark = Utils.safeLongToInt(media.getBookmark().intValue());
        mPlaycount = media.getPlayCount();
        mType = MediaStore.ItemType.VIDEO;
        mVolumeLeveling = media.getVolumeLeveling();
        mRating = calculateRating(media.getRating());
        mArtist = media.getArtists();
        mReleaseDate = media.getYear() == null ? 0 : media.getYear().intValue();

        String localAlbumArt = media.getAlbumArt();

        String artPath = DbUtils.pathToUrlString(localAlbumArt);
        mAlbumArt = artPath;

        //if thumbnail path is url and can't be find in storage wrong path in database was set -> set null path
        if (mAlbumArt != null && mAlbumArt.startsWith("file://") && !new File(DbUtils.appendStorageToPath(localAlbumArt)).exists()) {
            log.w("Cannot find thumbnail on storage. Wrong path in database. Path to thumbnail set to null");
            mAlbumArt = null;
        }
    }

    @Override
    public boolean canBePlayed(PlaybackService service) {
        return canBeVideoPlayed(this, service);
    }

    public static boolean canBeVideoPlayed(Track track, PlaybackService service) {
        // All five conditions must hold: the service's prepared video track is non-null and equals
        // the given track, and its surface holder, surface view and current display are all
        // non-null. Failing any one returns false.
        if(!((service.getPreparedVideoTrack() != null && service.getPreparedVideoTrack().equals(track) && service.getSurfaceHolder() != null && service.getSurfaceView() != null && service.getCurrentDisplay() != null))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }


    @Override
    public void play(Context context, Player player) {
        super.play(context, player);
    }

    public static void preparePlayer(Player player, String fileName) {
        //set data source
        StoreClient client = MediaMonkey.getStoreClient(player.getContext());
        String path = fileName;
        //handle drm file
        if (client.isDrmFile(fileName)) {
            // return file name to encoded file path on server
            path = client.serveDrmVideo(fileName);
        }
        // Every failure from setDataSource is printed and swallowed, so the caller gets no signal
        // that setting the source failed.
        try {
            player.setDataSource(path);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(Player player) {
        preparePlayer(player, getPath().getPath());
    }

    @Override
    public String toProperty()
    {
        StringBuilder property = new StringBuilder();
        // Property is the class name, a colon and the media id, e.g. ending in :42 for row 42; a
        // track from fillByPath ends in :-1.
        property.append(VideoTrack.class.getName()).append(":").append(mMediaId);
        return property.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The id is written after the superclass fields, and the Parcel constructor reads it back
        // in the same position, so both orders must change together.
        dest.writeLong(mMediaId);
    }

    public VideoTrack(Parcel in) {
        super(in);

        mMediaId = in.readLong();
    }

    @Override
    protected void playAndSeek(Context context, Player player, String startPath) {
        player.playVideo(startPath, getInitialPosition(context));
    }

    @Override
    protected void updateRating(Context context, ContentValues contentValues) {
        log.i("updateRating");

        // Each update method sends its ContentValues to the row keyed by mMediaId.
        VideoDao.update(context.getContentResolver(), mMediaId, contentValues);
    }

    @Override
    protected void updateBookmark(Context context, ContentValues contentValues) {
        log.i("updateBookmark");

        VideoDao.update(context.getContentResolver(), mMediaId, contentValues);
    }

    @Override
    protected void updatePlaycount(Context context, ContentValues contentValues) {
        log.i("updatePlaycount");

        VideoDao.update(context.getContentResolver(), mMediaId, contentValues);
    }

    @Override
    protected void updateLyricsId(Context context, ContentValues contentValues) {
        //THIS IS NOT VALID FOR VIDEOTRACK
        return;
    }

    public void fillByPath(Context context, String path) throws FileNotFoundException {
        this.mMediaId = -1;
        // TextUtils.lastIndexOf returns -1 when there is no slash, so the +1 makes the title the
        // whole path; /sdcard/clip.mp4 gives clip.mp4.
        this.mTitle = path.substring(TextUtils.lastIndexOf(path, '/') + 1);
        this.mData = dataToUri(path);
        // Only the fields assigned here are reset; mAlbumId and mReleaseDate keep whatever they
        // held before.
        this.mAlbum = null;
        this.mDuration = 0;
        this.mBookmark = 0;
        this.mPlaycount = 0;
        this.mType = MediaStore.ItemType.VIDEO;
        this.mVolumeLeveling = 1;
        this.mRating = 0;
        this.mArtist = null;
        this.mAlbumArt = null;
    }
}
