/*
 * Database-backed track that loads album artists, composers and genres through DAOs the first time
 * each is asked for, then caches them in inherited string fields. mMediaId keys the media,
 * composer and genre lookups, and mAlbumId keys the album artist lookup. Rating and duration
 * changes are written back through the inherited update hooks and MediaDao. The Parcel constructor
 * only delegates to the superclass.
 */
package jp.co.cytenex.traxcore.player;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.MediaComposersDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaGenresDao;
import jp.co.cytenex.traxcore.db.domain.Media;

/**
 * Base class for tracks which are stored in the application database.
 */
public abstract class MediaMonkeyStoreDbTrack extends MediaMonkeyStoreTrack implements DatabaseTrack {

    protected long mMediaId;
    /**
     * Boxed Long that getAlbumArtists unboxes, so it must be set before the first call while
     * mAlbumArtists is still null.
     */
    protected Long mAlbumId;

    public MediaMonkeyStoreDbTrack() {
    }

    public MediaMonkeyStoreDbTrack(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getAlbumArtists(Context context) {
        // A null field means not loaded yet; once it is filled, later calls skip the database.
        if (mAlbumArtists == null) {
            mAlbumArtists =
                    DbUtils.domainListToStringValue(AlbumArtistDao.load(context,
                            mAlbumId.longValue(),
                            "_id"));
        }
        return mAlbumArtists;
    }

    @Override
    public String getComposers(Context context) {
        if (mComposers == null) {
            mComposers =
                    DbUtils.domainListToStringValue(MediaComposersDao.load(context, mMediaId,
                            "_id"));
        }
        return mComposers;
    }

    @Override
    public String getGenres(Context context) {
        if (mGenres == null) {

            mGenres =
                    DbUtils.domainListToStringValue(MediaGenresDao.load(context, mMediaId,
                            "_id"));
        }
        return mGenres;
    }

    @Override
    public long getMediaId() {
        return mMediaId;
    }

    @Override
    public String getTrackGuid(Context context) {
        // Loads only the GUID column. It returns null when no row matches mMediaId, and play()
        // then stores that null as the last played track.
        final Media media = MediaDao.load(context, getMediaId(), MediaDao.MediaProjection.GUID_PROJECTION);
        if (media == null) {
            return null;
        }
        return media.getGuid();
    }

    @Override
    public void setRating(Context context, float rate) {
        super.setRating(context, rate);

        final ContentValues values = new ContentValues();
        // Converts the 0–5 rating scale to the stored 0–100 scale, the inverse of calculateRating.
        // For example, 3.5 becomes 70, and 4.26 becomes 85.2, which rounds to 85.
        values.put("rating", Math.round((float) (rate * 20.0)));
        updateRating(context, values);
    }

    @Override
    protected void updateDuration(Context context, int duration) {
        Media media = new Media(Long.valueOf(getMediaId()));
        media.setDuration(duration);
        media.setType(null);

        // Setting mDuration here makes the inherited updateDuration(Context, Player) guard, which
        // writes only while mDuration is 0, skip later writes for this track.
        mDuration = duration;
        MediaDao.update(context, media);
    }
}
