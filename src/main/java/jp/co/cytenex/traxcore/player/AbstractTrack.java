/*
 * Holds the common metadata of a playable track and implements most of the Track contract on top
 * of it, leaving subclasses to fill the fields and supply the data source. A track is identified
 * by mId, which comes from TrackFactory on construction or is restored from a Parcel, and equality
 * and hashing use that id alone. Fields are written to and read from a Parcel in one fixed order,
 * and subclasses extend it by appending their own values after the base. Artwork is resolved to a
 * bitmap from either a remote URL or a local path, with a bundled default as fallback, and the
 * RemoteViews variant does this on a worker thread while the caller waits.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import jp.co.cytenex.traxcore.BitmapUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjArtwork;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.res.DrawablesHelper;

/**
 * Abstract class for all track types.
 *
 */
public abstract class AbstractTrack implements Track {

    /**
     * Logger for this class.
     */
    private final Logger log = new Logger(AbstractTrack.class.getSimpleName(), true);
    // Members
    protected Long mId;
    protected String mTitle = "";
    protected String mAlbumArt;
    protected String mAlbum = "";
    protected Uri mData;
    protected String mArtist = "";
    protected int mDuration = 0;
    /**
     * Stored on a 0 to 5 scale, where -1 means no rating; setRating(int) shows the conversion from
     * the 0 to 100 range.
     */
    protected float mRating = -1;
    /**
     * Start position returned by getInitialPosition(); storeBookmark only changes this in-memory
     * value.
     */
    protected int mBookmark = 0;
    protected MediaStore.ItemType mType;
    protected String mLyrics;
    protected String mLyricsId;
    protected String mAlbumArtists;
    protected String mGenres;
    protected String mComposers;
    protected int mReleaseDate;

    /**
     * Fills {@link #mId} with unique identifier.
     *
     * @see TrackFactory#getTrackId()
     */
    public AbstractTrack() {
        mId = TrackFactory.getTrackId();
    }

    /**
     * Reads Track data from {@link android.os.Parcel} object.
     *
     * @param in {@link android.os.Parcel} object with {@link jp.co.cytenex.traxcore.player.Track}
     */
    public AbstractTrack(final Parcel in) {
        // Reads must follow exactly the write order in writeToParcel; a subclass such as
        // AudioTrack reads its extra values only after this constructor returns.
        mId = in.readLong();
        mTitle = in.readString();
        mArtist = in.readString();
        mAlbumArt = in.readString();
        mAlbum = in.readString();
        mData = in.readParcelable(null);
        mDuration = in.readInt();
        mBookmark = in.readInt();
        mRating = in.readFloat();
        // The type travels as its int code and is mapped back through ItemType.getType.
        mType = MediaStore.ItemType.getType(in.readInt());
        mLyrics = in.readString();
        mLyricsId = in.readString();
        mAlbumArtists = in.readString();
        mGenres = in.readString();
        mComposers = in.readString();
        mReleaseDate = in.readInt();
    }

    @Override
    public boolean canBePlayed(PlaybackService service) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractTrack)) {
            return false;
        }

        final AbstractTrack other = (AbstractTrack) o;
        Long otherId = other.mId;
        Long currentId = this.mId;
        // Two tracks are equal only when their ids match or both are null; title, path and the
        // other fields are ignored, so two objects for the same media with different ids are not
        // equal.
        return ((otherId == null && currentId == null) || (otherId != null && otherId.equals(currentId)));
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal tracks always hash alike.
        return mId == null ? 0 : mId.hashCode();
    }

    @Override
    public String getAlbum() {
        return mAlbum;
    }

    @Override
    public String getAlbumArt() {
        return mAlbumArt;
    }

    @Override
    public Bitmap getAlbumArtBitmap(final Context context) {
        final int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.album_art_max_width);
        final int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.album_art_max_height);
        Bitmap artBitmap = null;
        try {
            File art = null;
            // Remote artwork is recognised by a scheme starting with "http", which also covers
            // https; anything else, including a path with no scheme, is treated as a local file.
            Uri uriArt = Uri.parse(getAlbumArt());
            if (uriArt.getScheme() != null && uriArt.getScheme().startsWith("http")) {
                // Blocks the calling thread until the artwork fetch future completes.
                art = MdjArtwork.fetchArtwork(context, getAlbumArt()).get();
            } else {
                art = new File(uriArt.getPath());
            }
            if (art != null) {
                // Above API 28 local artwork is loaded through the content resolver
                if (Build.VERSION.SDK_INT > 28 && uriArt.getScheme() != null && !uriArt.getScheme().startsWith("http")) {
                    // Resolves the URI through the content resolver and scales to exactly maxWidth
                    // by maxHeight, which can change the aspect ratio.
                    Bitmap originalBitmap =  android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uriArt);
                    artBitmap = Bitmap.createScaledBitmap(originalBitmap, maxWidth, maxHeight, true);
                } else {
                    // Otherwise the file is decoded with sampling bounded by the max dimensions;
                    // this covers downloaded remote artwork and older API levels.
                    artBitmap = BitmapUtils.decodeSampledBitmapFromFile(art.getPath(), maxWidth, maxHeight);
                }
            }
        } catch (final Exception e) {
            // Any failure, such as a missing or unparsable path, is logged and leaves artBitmap
            // null, so the default artwork below is used; running out of memory is handled the
            // same way.
            log.e(e, false);
        } catch (final OutOfMemoryError errOoM) {
            log.e(errOoM, false);
        }

        // Fall back to the default artwork
        if (artBitmap == null) {
            artBitmap = BitmapUtils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.dark_default_album_artwork, maxWidth, maxHeight);
        }
        // A bitmap is scaled down only when both its width and height exceed the limits: with a
        // 500x500 limit, an 800x600 bitmap is scaled but an 800x400 one is returned as decoded.
        if (artBitmap != null && artBitmap.getWidth() > maxWidth && artBitmap.getHeight() > maxHeight) {
            artBitmap = BitmapUtils.scaleBitmap(artBitmap, maxWidth, maxHeight, true);
        }

        return artBitmap;
    }

    @Override
    public String getAlbumArtists(Context context) {
        return mAlbumArtists;
    }

    @Override
    public String getArtist() {
        return mArtist;
    }

    @Override
    public String getComposers(Context context) {
        return mComposers;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public String getGenres(Context context) {
        return mGenres;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int getInitialPosition() {
        return mBookmark;
    }

    public int getInitialPosition(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A saved resume point is used only when the saved track key equals toProperty(); for
        // AudioTrack that key is its class name, a colon and the media id.
        if (settings.contains("jp.co.cytenex.traxcore.player.PlaybackService.CURRENT_PLAYBACK_TRACK")) {
            final String track = settings.getString("jp.co.cytenex.traxcore.player.PlaybackService.CURRENT_PLAYBACK_TRACK", "");
            if (track.equals(toProperty())) {
                final int lastPosition = settings.getInt("jp.co.cytenex.traxcore.player.PlaybackService.CURRENT_PLAYBACK_POSITION", 0);
                // The saved position is cleared through PlaybackService whether or not it matched
                // this track.
                PlaybackService.clearPlaybackCurrentPosition(context);
                return lastPosition;
            } else {
                PlaybackService.clearPlaybackCurrentPosition(context);
                return getInitialPosition();
            }
        }
        // With no saved track, the in-memory bookmark is used.
        return getInitialPosition();
    }

    @Override
    public String getLyricsId() {
        return mLyricsId;
    }

    @Override
    public Uri getPath() {
        return mData;
    }

    @Override
    public float getRating() {
        return mRating;
    }

    @Override
    public int getReleaseDate() {
        return mReleaseDate;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public MediaStore.ItemType getType() {
        return mType;
    }

    @Override
    public boolean isVideo() {
        // A track with no type is reported as not video.
        if (mType == null) {
            return false;
        }
        return mType == MediaStore.ItemType.VIDEO;
    }

    @Override
    public void preparePlayer(final Player player) throws IOException {
        player.prepare();
    }

    @Override
    public void setAlbumArtwork(final Context context, final ImageView albumArt, final MdjImageLoader loader) {
        // With no artwork string, the bundled default drawable is set directly; otherwise the
        // loader displays the string into the view.
        if (null == mAlbumArt) {
            albumArt.setImageDrawable(DrawablesHelper.getDefaultAlbumArtwork(context));
            return;
        }
        loader.displayImage(mAlbumArt, albumArt);
    }

    @Override
    public void setAlbumArtwork(final Context context, final RemoteViews view, final int viewId) {
        // The caller holds monitor while it starts the worker, and the worker's finally block
        // cannot enter synchronized(monitor) until wait() releases it. So notifyAll always comes
        // after the wait has begun, and the caller returns only once the artwork has been set or
        // has failed.
        final Object monitor = new Object();
        synchronized (monitor) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Bitmap artwork = getAlbumArtBitmap(context);
                        if (artwork != null) {
                            // A null bitmap leaves the view's current image untouched.
                            view.setImageViewBitmap(viewId, artwork);
                        }
                    } finally {
                        synchronized (monitor) {
                            monitor.notifyAll();
                        }
                    }

                }
            }).start();
            try {
                // Wait for the thread to finish
                monitor.wait();
            } catch (final InterruptedException e) {
                // On interruption the error is logged and the method returns, possibly before the
                // worker has set the image.
                log.e(e, false);
            }
        }
    }

    @Override
    public void setDataSource(final Player player) {
        // The base version always throws; subclasses that are played through this path override
        // it.
        throw new IllegalArgumentException("Method is not implemented");
    }

    @Override
    public void setLyrics(final TextView lyricsView) {
        // Null or empty lyrics leave the view's existing text unchanged.
        if (mLyrics == null || TextUtils.isEmpty(mLyrics)) {
            return;
        }
        lyricsView.setText(mLyrics);
    }

    @Override
    public void setLyricsId(Context context, String lyricsId) {
        mLyricsId = lyricsId;
    }

    public void setLyricsId(String lyricsId) {
        mLyricsId = lyricsId;
    }

    /**
     * Sets {@link #mRating} from a 0-100 value; out of range values give -1.
     *
     * @param rating rating in range 0-100.
     */
    public void setRating(final int rating) {
        if (0 <= rating && rating <= 100) {
            // Maps 0 to 100 onto 0 to 5: a rating of 70 becomes 3.5 and 100 becomes 5.0, while 101
            // or -5 give -1.
            mRating = ((float) rating) / 20f;
        } else {
            mRating = -1;
        }
    }

    /**
     * Stores the given rating in this object only.
     *
     * @param context
     * @param idealRating
     */
    @Override
    public void setRating(final Context context, final float idealRating) {
        // Unlike setRating(int), no range check or scaling is applied, and nothing is persisted
        // here.
        mRating = idealRating;
    }

    @Override
    public void storeBookmark(final Context context, final int position) {
        // Only the in-memory value that getInitialPosition() returns is changed.
        mBookmark = position;
    }

    @Override
    public String toString() {
        // Produces, for example, "Title-Artist (Album)".
        return mTitle + "-" + mArtist + " (" + mAlbum + ")";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The field order here must match the Parcel constructor exactly, and subclasses append
        // after this call; mId is unboxed and mType is written as its int code.
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mAlbumArt);
        dest.writeString(mAlbum);
        dest.writeParcelable(mData, 0);
        dest.writeInt(mDuration);
        dest.writeInt(mBookmark);
        dest.writeFloat(mRating);
        dest.writeInt(mType.get());
        dest.writeString(mLyrics);
        dest.writeString(mLyricsId);
        dest.writeString(mAlbumArtists);
        dest.writeString(mGenres);
        dest.writeString(mComposers);
        dest.writeInt(mReleaseDate);
    }

}
