/*
 * Fills in missing album art for local albums using Android's MediaStore. sync loads two cursors:
 * MediaStore audio rows ordered by _id, and one local media row per album ordered by _ms_id. It
 * walks them together with FixedCursorJoiner, matching _ms_id to _id. For each pair found on both
 * sides, inBothDatabases keeps an existing art file; otherwise it takes the MediaStore album's art
 * path or generates a file, and writes that path to the local album. The cursors and their column
 * indexes are instance fields shared by these methods, so the indexes must be built after both
 * cursors load, and both cursors go to Dao.closeCursor when sync ends.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.SystemClock;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.FixedCursorJoiner;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.ms.AlbumMsDao;
import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.BaseObjectMs;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.ms.MediaStoreAlbumArtHelper;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class AlbumArtSync {
    private final Logger log = new Logger(AlbumArtSync.class.getSimpleName(), true);

    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * Local rows, one per album, valid only during sync and closed in its finally block.
     */
    private Cursor mLocalCursor;
    private Media.MediaIndexes mLocalIndexes;
    private Cursor mRemoteCursor;
    private MediaMs.MediaMsIndexes mRemoteIndexes;

    public AlbumArtSync(Context context, ContentResolver contentResolver) {
        this.mContext = context;
        this.mContentResolver = contentResolver;
    }

    /**
     * Works on the rows where both cursors currently sit, so it is only called while the joiner
     * reports BOTH. Nothing is written when the local art file already exists, or when neither the
     * MediaStore art path nor a generated file exists on disk.
     */
    private void inBothDatabases() {
        Media local = new Media(mLocalCursor, mLocalIndexes);

        if (local.getAlbumId() == null) {
            log.w("AlbumArtSync no album for media (" + local.getId() + ")");
        }

        log.d("AlbumArtSync for album (" + local.getAlbumId() + ")");

        if (!StorageUtils.fileExists(local.getAlbumArt())) {
            // The lookup uses the MediaStore album id of the paired MediaStore row, not the local
            // album id.
            String albumArt = AlbumMsDao.getAlbumArt(mContext, MediaMs.getAlbumId(mRemoteCursor, mRemoteIndexes));

            if (StorageUtils.fileExists(albumArt)) {
                log.d("Remote albumArt path exist, update album.");

            } else {
                // Generation is keyed by the MediaStore media id and album id, and the result is
                // checked on disk before it is used.
                albumArt = MediaStoreAlbumArtHelper.generateAlbumArt(mContext,
                        BaseObjectMs.getId(mRemoteCursor, mRemoteIndexes),
                        MediaMs.getAlbumId(mRemoteCursor, mRemoteIndexes));

                if (!StorageUtils.fileExists(albumArt)) {
                    return;
                }

                log.d("AlbumArt created, update album.");
            }

            // The chosen path is written for the local album id of this row.
            MediaSync.updateLocalAlbumArt(mContext, albumArt, local.getAlbumId());
        }
    }

    private void loadMediaMonkeyCursor() {
        // Takes music, podcast and audiobook rows. group by album_id collapses them to one row per
        // album, so each album is handled once. order by _ms_id gives the ascending order of the
        // column the join compares.
        String query = SqlHelper.select("media",
                MediaDao.MediaProjection.ALBUM_ART_SYNC_PROJECTION.getProjectionStringArray(),
                "type=" + MediaStore.ItemType.MUSIC + " OR " +
                        "type=" + MediaStore.ItemType.PODCAST + " OR " +
                        "type=" + MediaStore.ItemType.AUDIOBOOK) + " group by album_id order by _ms_id ASC";

        mLocalCursor = Dao.directQuery(mContext, query, null);

        // A null cursor aborts sync with an SQLException, and the finally block in sync still
        // closes the MediaStore cursor.
        if (mLocalCursor == null) {
            throw new SQLException("Cannot get data from MediaMonkeyStore - synchronisation wasn't successfull");
        } else if (mLocalCursor.moveToFirst()) {
            log.d("MediaMonkeyStore contains " + mLocalCursor.getCount() + " rows");
        } else {
            log.d("MediaMonkeyStore is empty");
        }
    }

    private boolean loadMediaStoreCursor() {
        // Selects rows flagged as music or podcast, ordered by _id ascending to line up with the
        // local cursor's _ms_id order.
        mRemoteCursor = mContentResolver.query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaMsDao.MediaMsProjection.ALBUM_ART_SYNC_PROJECTION.getProjectionStringArray(),
                "is_music!=0" + " OR " +
                        "is_podcast",
                null,
                "_id ASC");

        // Returns false for a null or empty result, so sync stops before touching the local
        // database.
        if (mRemoteCursor == null) {
            log.e("Cannot get data from MediaStore - synchronisation will be skipped");
            return false;
        } else if (mRemoteCursor.moveToFirst()) {
            log.d("MediaStore contains " + mRemoteCursor.getCount() + " rows");
            return true;
        } else {
            log.w("MediaStore is empty");
            return false;
        }
    }

    public void sync() {
        // Milliseconds since boot, used only for the duration logged at the end.
        int startTime = (int) SystemClock.elapsedRealtime();
        log.d("AlbumArt synchronization start");

        try {
            if (!loadMediaStoreCursor()) {
                log.d("Synchronization skipped");
                return;
            }

            loadMediaMonkeyCursor();

            // Indexes are resolved from the loaded cursors with the same projections the queries
            // used, so they must follow both loads.
            mRemoteIndexes = new MediaMs.MediaMsIndexes(mRemoteCursor, MediaMsDao.MediaMsProjection.ALBUM_ART_SYNC_PROJECTION);
            mLocalIndexes = new Media.MediaIndexes(mLocalCursor, MediaDao.MediaProjection.ALBUM_ART_SYNC_PROJECTION);

            // Rows present on only one side are ignored; only BOTH pairs are processed.
            FixedCursorJoiner joiner = new FixedCursorJoiner(mLocalCursor, new String[]{"_ms_id"}, mRemoteCursor, new String[]{"_id"});
            for (FixedCursorJoiner.Result result : joiner) {
                switch (result) {
                    case BOTH:
                        inBothDatabases();
                        break;
                }
            }

        } finally {
            Dao.closeCursor(mLocalCursor);
            Dao.closeCursor(mRemoteCursor);
        }

        int endTime = (int) SystemClock.elapsedRealtime() - startTime;
        log.d("AlbumArt synchronization end in time " + endTime);
    }
}
