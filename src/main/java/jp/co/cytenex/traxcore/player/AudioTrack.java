package jp.co.cytenex.traxcore.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

/**
 * Represents an Audio Track which is an implementation of {@link Track}
 * backed by a media record in the database.
 */
public class AudioTrack extends MediaMonkeyStoreDbTrack {

    /**
     * Creator for Parcelable communication.
     */
    public static final Parcelable.Creator<AudioTrack> CREATOR =
                                        new Parcelable.Creator<AudioTrack>() {

        @Override
        public AudioTrack createFromParcel(final Parcel in) {
            return new AudioTrack(in);
        }

        @Override
        public AudioTrack[] newArray(final int size) {
            return new AudioTrack[size];
        }
    };

    /**
     * Logger for this class.
     */
    private final Logger log = new Logger(AudioTrack.class.getSimpleName(), true);

    /**
     * Restores the track from a {@link android.os.Parcel}.
     *
     * @param in {@link android.os.Parcel}
     */
    public AudioTrack(final Parcel in) {
        super(in);
        // The media id is read after all base fields because writeToParcel appends it last.
        mMediaId = in.readLong();
    }

    public AudioTrack(final Context context, final long mediaId) throws FileNotFoundException {
        // Negative ids are rejected before any database access.
        if (mediaId < 0 || context == null) {
            throw new IllegalArgumentException();
        }
        mMediaId = mediaId;
        final Media media = MediaDao.load(context, mediaId);
        if (media == null) {
            throw new IllegalArgumentException("Media with id " + mediaId + " not found!");
        }
        initialize(media);
    }

    /**
     * Initializes this object with data read from the given cursor.
     *
     * @param context {@link Context}
     * @param cursor  {@link Cursor}
     */
    public AudioTrack(final Context context, final Cursor cursor) throws FileNotFoundException {
        if (cursor == null || context == null) {
            throw new IllegalArgumentException();
        }
        // Throws if the cursor has no "_id" column, because getColumnIndex then returns -1.
        mMediaId = cursor.getLong(cursor.getColumnIndex("_id"));
        initialize(context, cursor);
    }

    /**
     * Initializes track from given media id.
     *
     * @param context the {@link Context}
     * @param mediaId the id of {@link Media} {@link #mMediaId} to be set.
     * @throws FileNotFoundException
     * @see #AudioTrack(Context, long)
     */
    public AudioTrack(final Context context, final String mediaId) throws FileNotFoundException {
        this(context, Long.parseLong(mediaId));
    }

    /**
     * Constructor with pre-initialized
     * {@link jp.co.cytenex.traxcore.db.domain.Media}.
     *
     * @param media initialized {@link jp.co.cytenex.traxcore.db.domain.Media}.
     */
    public AudioTrack(final Context context, final Media media) throws FileNotFoundException {
        // A null media leaves the track uninitialised and mMediaId unset, without an error.
        initialize(media);
    }

    /**
     * Initializes this object's fields with data from {@link Cursor}.<br/>
     * Also tries to read album's Artwork from the given cursor.<br/>
     * Note that no closing of cursor occurs by this object.
     *
     * @param context
     * @param cursor  {@link Cursor}
     */
    private void initialize(final Context context, final Cursor cursor) throws FileNotFoundException {
        if (cursor == null) {
            log.w("Current Media wasn't found in database");
            return;
        }
        mTitle = cursor.getString(cursor.getColumnIndex("title"));

        // Stored paths are relative to storage and get the storage prefix before the existence
        // check.
        final String path = DbUtils.appendStorageToPath(cursor.getString(cursor.getColumnIndex("_data")));
        final File data = new File(path);
        if (!data.exists()) {
            // A toast is shown before throwing, so this constructor must run on a thread with a
            // Looper.
            Toast.makeText(context, String.format(context.getString(R.string.media_wasnt_found), mTitle), Toast.LENGTH_LONG).show();
            throw new FileNotFoundException("Track file not found : " + path);
        }
        mData = Uri.fromFile(data);

        mAlbum = cursor.getString(cursor.getColumnIndex("album"));
        mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
        mBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));

        mPlaycount = cursor.getInt(cursor.getColumnIndex("playcount"));
        mType = MediaStore.ItemType.getType(cursor.getInt(cursor.getColumnIndex("type")));
        mVolumeLeveling = cursor.getDouble(cursor.getColumnIndex("volume_leveling"));

        final String albumArt = cursor.getString(cursor.getColumnIndex("album_art"));
        mAlbumArt = DbUtils.pathToUrlString(albumArt);

        // Drop the artwork path if the file is missing on storage
        if (mAlbumArt != null) {
            final File ad = new File(DbUtils.appendStorageToPath(albumArt));
            if (!ad.exists()) {
                log.w("Cannot find album art on storage. Wrong path in database. Path to artwork set to null");
                mAlbumArt = null;
            }
        }
        final int rating = cursor.getInt(cursor.getColumnIndex("rating"));
        // The same 0 to 100 to 0 to 5 mapping as setRating(int); for example, a stored 40 becomes
        // 2.0.
        if (0 <= rating && rating <= 100) {
            mRating = ((float) rating) / 20f;
        } else {
            mRating = -1;
        }
        mArtist = cursor.getString(cursor.getColumnIndex("artists"));

        mLyrics = Media.getLyrics(cursor);
    }

    /**
     * Initializes member fields based on {@link Media} object.
     *
     * @param media may be null, in this case this object will not be
     *              initialized.
     */
    protected void initialize(final Media media) throws FileNotFoundException {
        if (media == null) {
            log.w("Media null");
            return;
        }
        mMediaId = media.getId();
        mTitle = media.getTitle();

        final String path = DbUtils.appendStorageToPath(media.getData());
        final File data = new File(path);
        if (!data.exists()) {
            throw new FileNotFoundException("Track file not found : " + path);
        }
        mData = Uri.fromFile(data);

        mAlbum = media.getAlbum();
        mAlbumId = media.getAlbumId();
        mDuration = media.getDuration();
        mBookmark = media.getBookmark();

        mPlaycount = media.getPlayCount();
        mType = media.getType();
        mVolumeLeveling = media.getVolumeLeveling();

        // A missing year is stored as 0.
        mReleaseDate = media.getYear() != null ? media.getYear() : 0;

        final String albumArt = media.getAlbumArt();
        mAlbumArt = DbUtils.pathToUrlString(albumArt);

        // Drop a local artwork path if the file is missing on storage
        if (mAlbumArt != null && mAlbumArt.startsWith("file://")) {
            final File ad = new File(DbUtils.appendStorageToPath(albumArt));
            if (!ad.exists()) {
                log.w("Cannot find album art on storage. Wrong path in database. Path to artwork set to null");
                mAlbumArt = null;
            }
        }

        final int rating = media.getRating();
        if (0 <= rating && rating <= 100) {
            mRating = ((float) rating) / 20f;
        } else {
            mRating = -1;
        }
        mArtist = media.getArtists();

        mLyrics = media.getLyrics();
        mLyricsId = media.getLyricsId();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String toProperty() {
        // This string identifies the track and is compared against the saved current track in
        // getInitialPosition(Context).
        return AudioTrack.class.getName() + ":" + mMediaId;
    }

    /**
     * Updates bookmark of this track's file.
     */
    @Override
    protected void updateBookmark(final Context context, final ContentValues contentValues) {
        MediaDao.update(context, contentValues, mMediaId, true);
    }

    /**
     * Updates lyrics id of this track's file.
     */
    @Override
    protected void updateLyricsId(final Context context, final ContentValues contentValues) {
        MediaDao.update(context, contentValues, mMediaId, true);
    }

    /**
     * Updates play count of this track's file.
     */
    @Override
    protected void updatePlaycount(final Context context, final ContentValues contentValues) {
        // Unlike the other updates, play count passes an extra true flag to the DAO.
        MediaDao.update(context, contentValues, mMediaId, true, true);
    }

    /**
     * Updates rating of this track's file.
     */
    @Override
    protected void updateRating(final Context context, final ContentValues contentValues) {
        MediaDao.update(context, contentValues, mMediaId, true);
    }

    /**
     * Writes object to {@link android.os.Parcel}, followed by the media id.
     *
     * @param dest  {@link android.os.Parcel}
     * @param flags int 0
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mMediaId);
    }

}
