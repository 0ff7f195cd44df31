/*
 * Reconciles the app's own media table, read through MediaStore.CONTENT_URI as the local cursor,
 * with Android's MediaStore audio table, read as the remote cursor. sync() loads both cursors
 * sorted on their matching keys (local _ms_id, remote _id) and walks them together with
 * FixedCursorJoiner, handing each result to localOnly, remoteOnly or inBothDatabases. When the
 * MediaStore cursor is null or empty, it only checks local rows with localOnly. The handlers read
 * the current row through the shared cursor and index fields, so they are valid only while sync()
 * is positioning those cursors. Progress goes out as throttled local broadcasts carrying a
 * Parcelable Progress, and both cursors are closed in a finally block.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.FixedCursorJoiner;
import jp.co.cytenex.traxcore.db.MediaCrate;
import jp.co.cytenex.traxcore.db.MediaMonkeyStore;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.NewMediaDao;
import jp.co.cytenex.traxcore.db.dao.ms.AlbumMsDao;
import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.BaseObjectMs;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.ms.MediaStoreAlbumArtHelper;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

public class MediaSync {

    /**
     * Broadcast through LocalBroadcastManager by sync(); the Progress travels under
     * EXTRA_PROGRESS.
     */
    public static final String ACTION_PROGRESS = "jp.co.cytenex.traxcore.sync.ms."
            + "MediaSync.ACTION_PROGRESS";
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Milliseconds, compared against System.currentTimeMillis in sync(): a broadcast goes out once
     * more than the interval has passed since the last one, and the delay holds back the first
     * one.
     */
    public static final int PROGRESS_NOTIFY_INTERVAL = 500;
    public static final int PROGRESS_NOTIFY_DELAY = 2000;

    /**
     * Snapshot of sync progress: processedCount counts joiner results handled so far, and
     * itemTotal is the MediaStore row count taken before the loop.
     */
    public static class Progress implements Parcelable {

        public final int processedCount;
        public final int itemTotal;

        Progress(int pPprocessedCount, int pItemTotal) {
            processedCount = pPprocessedCount;
            itemTotal = pItemTotal;
        }

        public static final Creator<Progress> CREATOR = new Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel parcel) {
                return new Progress(parcel);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }

        };

        /**
         * Reads the fields in the same order writeToParcel writes them, so the two methods must
         * change together.
         */
        private Progress(Parcel parcel) {
            this.processedCount = parcel.readInt();
            this.itemTotal = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.processedCount);
            dest.writeInt(this.itemTotal);
        }

    }

    public static class SyncException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The only detail kept is the number, embedded in the message text.
         */
        public SyncException(int messageNr) {
            super("Message no." + messageNr);
        }

    }

    private final Logger log = new Logger(MediaSync.class.getSimpleName(), true);

    private final NewMediaDao newMediaDao;

    private final ContentResolver mContentResolver;
    private final Context mContext;

    /**
     * Set by the load methods, read by every row handler at its current position, and closed at
     * the end of sync().
     */
    private Cursor mLocalCursor;
    private Cursor mRemoteCursor;

    /**
     * Column index lookups built once per sync from the projections, so the static getters can
     * read rows without resolving column names each time.
     */
    private Media.MediaIndexes mLocalIndexes;
    private MediaMs.MediaMsIndexes mRemoteIndexes;

    public MediaSync(Context context, ContentResolver contentResolver) {
        mContext = context;
        mContentResolver = contentResolver;
        newMediaDao = new NewMediaDao(mContext);
    }

    /**
     * Does nothing when albumId is null; otherwise it writes only the album-art path onto the
     * album with that id. remoteOnly uses this for media it has just inserted.
     */
    public static void updateLocalAlbumArt(Context context, String albumArtPath, Long albumId) {
        Album remoteAlbum;
        if (albumId != null) {
            remoteAlbum = new Album(albumId.longValue());
            remoteAlbum.setAlbumArt(albumArtPath);
            AlbumDao.update(context, remoteAlbum, null);
        }
    }

    /**
     * Matched row: acts only when MediaStore's modified date is newer than the stored sync time.
     * For example, stored 1700 and remote 1700 returns early, while remote 1800 stores 1800 as the
     * new sync time. No other field is copied.
     */
    private void inBothDatabases() {
        long lastModified = MediaMs.getDateModified(mRemoteCursor, mRemoteIndexes);
        if (lastModified <= Media.getMediaStoreSyncTime(mLocalCursor, mLocalIndexes)) {
            return;
        }
        log.d("In both: " + MediaMs.getArtist(mRemoteCursor, mRemoteIndexes) + " - " +
                MediaMs.getTitle(mRemoteCursor, mRemoteIndexes));
        long mediaId = BaseObject.getId(mLocalCursor, mLocalIndexes);
        Media newMedia = new Media(Long.valueOf(mediaId));
        newMedia.setMediaStoreSyncTime(lastModified);
        SyncMediaHelper.updateMedia(mContext, newMedia, null, null, null, null, null);
    }

    /**
     * Selects music, podcast and audiobook rows sorted by _ms_id ascending. The join in sync()
     * relies on this order matching MediaStore's _id order. A null cursor throws, which ends
     * sync() after its finally block runs; an empty cursor is allowed.
     */
    private void loadMediaMonkeyCursor() {
        String selection = "type="
                + MediaStore.ItemType.MUSIC + " OR " +
                "type=" + MediaStore.ItemType.PODCAST + " OR " +
                "type=" + MediaStore.ItemType.AUDIOBOOK;
        mLocalCursor = mContentResolver.query(MediaStore.CONTENT_URI,
                MediaDao.MediaProjection.STORES_SYNC_PROJECTION.getProjectionStringArray(),
                selection, null,
                "_ms_id ASC");
        if (mLocalCursor == null) {
            throw new SQLException("Cannot get data from MediaMonkeyStore - synchronisation "
                    + "wasn't successfull");
        }
        if (mLocalCursor.moveToFirst()) {
            log.d("MediaMonkeyStore contains " + mLocalCursor.getCount() + " rows");
            mLocalCursor.setNotificationUri(mContentResolver, MediaMonkeyStore.NONSENCE_URI);
        } else {
            log.d("MediaMonkeyStore is empty");
        }
    }

    /**
     * Returns false for a null or empty cursor, which switches sync() to local-only checking. Rows
     * are sorted by _id ascending to line up with the local cursor's _ms_id.
     */
    private boolean loadMediaStoreCursor() {
        // SQLite treats the bare is_podcast as true for any nonzero value.
        String selection = "is_music!=0 OR is_podcast";
        mRemoteCursor = mContentResolver.query(android.provider.MediaStore.Audio.Media
                .EXTERNAL_CONTENT_URI, MediaMsDao.MediaMsProjection.MEDIA_SYNC_PROJECTION
                .getProjectionStringArray(),
                selection, null, "_id ASC");
        if (mRemoteCursor == null) {
            log.e("Cannot get data from MediaStore - synchronisation will be skipped");
            return false;
        }
        if (mRemoteCursor.moveToFirst()) {
            log.d("MediaStore contains " + mRemoteCursor.getCount() + " rows");
            mRemoteCursor.setNotificationUri(mContentResolver, MediaMonkeyStore.NONSENCE_URI);
            return true;
        } else {
            log.w("MediaStore is empty");
            return false;
        }
    }

    /**
     * Local row with no matching MediaStore id. A row never linked (msId zero or below) is first
     * looked up in MediaStore by its file path; if found, only the link is stored. Otherwise the
     * row is deleted when its file is gone, or its artwork references are cleared when the artwork
     * file is gone.
     */
    private void localOnly() {
        long id = BaseObject.getId(mLocalCursor, mLocalIndexes);
        long msId = Media.getMsId(mLocalCursor, mLocalIndexes);
        String data = Media.getData(mLocalCursor, mLocalIndexes);
        log.d("Local only: " + msId + " " + data);
        if (msId <= 0) {
            Media remoteMedia = MediaMsDao.load(mContentResolver, data);
            if (remoteMedia != null) {
                Media updateMedia = new Media(Long.valueOf(id));
                updateMedia.setMsId(remoteMedia.getMediaStoreId());
                MediaDao.update(mContext, updateMedia);
                log.d("Update local media msId: " + remoteMedia.getMediaStoreId() + " "
                        + data);
                return;
            }
        }
        if (!StorageUtils.mediaFileExists(DbUtils.appendStorageToPath(data))) {
            // The commit and end run in finally, so the transaction is closed even if the delete
            // throws.
            Dao.begin(mContext);
            try {
                mContentResolver.delete(MediaStore.getItemContentUri(id),
                        SqlHelper.inMusic(null), null);
            } finally {
                Dao.commit(mContext);
                Dao.endTransaction(mContext);
            }
            log.d("Local deleted: " + Media.getData(mLocalCursor, mLocalIndexes));
        } else {
            String albumArtPath = Media.getAlbumArt(mLocalCursor, mLocalIndexes);
            // Artwork is still on disk, so nothing needs changing for a row whose media file
            // exists.
            if (StorageUtils.fileExists(albumArtPath)) {
                return;
            }
            MediaDao.removeAlbumArtwork(mContext, BaseObject.getId(mLocalCursor, mLocalIndexes));
            Long albumId = Media.getAlbumId(mLocalCursor, mLocalIndexes);
            if (albumId != null) {
                AlbumDao.removeAlbumArtwork(mContext, albumId);
            }
            log.d("Local album artwork removed.");
        }
    }

    /**
     * MediaStore row with no linked local row. If its file exists, an existing local row with the
     * same path is linked to it; otherwise a new local row is inserted. An SQLException is logged
     * and swallowed, and the transaction is still committed in finally. A missing file is only
     * logged.
     */
    private void remoteOnly() {
        log.d("Remote only " + BaseObjectMs.getId(mRemoteCursor, mRemoteIndexes) + ": " +
                MediaMs.getTitle(mRemoteCursor, mRemoteIndexes));
        String filename = MediaMs.getCanonicalData(mRemoteCursor, mRemoteIndexes);
        if (StorageUtils.mediaFileExists(filename)) {
            Dao.begin(mContext);
            try {
                Media localMedia = MediaDao.loadByFilename(mContext, filename, MediaDao
                        .MediaProjection.PATH_PROJECTION);
                if (localMedia == null) {
                    MediaCrate mediaCrate = MediaCrate.getMediaCrateFromMediaStoreCursor(mContext,
                            mRemoteCursor, mRemoteIndexes);
                    Media insertedMedia = SyncMediaHelper.insertMedia(mContext, mediaCrate);
                    // Inserted media without artwork gets art generated from the MediaStore row,
                    // stored on the album only if the generated file exists.
                    if (insertedMedia.getAlbumArt() == null) {
                        String generatedAlbumArt = MediaStoreAlbumArtHelper
                                .generateAlbumArt(mContext,
                                        BaseObjectMs.getId(mRemoteCursor, mRemoteIndexes),
                                        MediaMs.getAlbumId(mRemoteCursor,
                                                mRemoteIndexes));
                        if (StorageUtils.fileExists(generatedAlbumArt)) {
                            updateLocalAlbumArt(mContext, generatedAlbumArt,
                                    insertedMedia.getAlbumId());
                        }
                    }
                    pushNewMedia(insertedMedia);
                    log.d("Local inserted: " + insertedMedia);
                } else {
                    // Sparse update carrying only id, type, the new MediaStore id and the sync
                    // time. Duration is taken from MediaStore only when the local value is
                    // missing: null or 0 is replaced, while 215000 is kept.
                    Media updateMedia = new Media();
                    updateMedia.setId(localMedia.getId());
                    updateMedia.setType(localMedia.getType());
                    updateMedia.setMsId(BaseObjectMs.getId(mRemoteCursor, mRemoteIndexes));
                    updateMedia.setMediaStoreSyncTime(MediaMs.getDateModified(mRemoteCursor,
                            mRemoteIndexes));
                    if (localMedia.getDuration() == null || localMedia.getDuration().intValue() == 0) {
                        updateMedia.setDuration(MediaMs.getDuration(mRemoteCursor,
                                mRemoteIndexes));
                    }
                    Media updatedMedia = SyncMediaHelper.updateMedia(mContext, updateMedia,
                            null, null, null, null, null);
                    // Reads mRemoteCursor's current row, so it must run before the joiner
                    // advances.
                    syncAlbumArtwork(updatedMedia);
                    log.d("Local updated id: " + updatedMedia);
                }

            } catch (SQLException e) {
                log.e("failed to insert item", e);
            } finally {
                Dao.commit(mContext);
                Dao.endTransaction(mContext);
            }
        } else {
            log.d("Remote not found: " + filename);
        }
    }

    /**
     * Records the pair (MediaStore id, local id) through NewMediaDao; a null media is logged and
     * ignored.
     */
    public void pushNewMedia(Media newMedia) {
        if (newMedia == null) {
            log.d("Can't get media id - media is null!");
            return;
        }
        long id = newMedia.getId();
        long syncMediaStoreId = newMedia.getMediaStoreId();
        newMediaDao.insert(syncMediaStoreId, id);
    }

    /**
     * Skips everything when external storage is not mounted.
     */
    public void sync() {

        long startSyncTime = SystemClock.elapsedRealtime();
        log.d("Media synchronization start");
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            log.d("external store unmounted: skipping sync");
            return;
        }
        try {
            // MediaStore is loaded first because its result picks the mode; the local load can
            // still throw.
            boolean skipMediaStoreSync = !loadMediaStoreCursor();
            loadMediaMonkeyCursor();
            mLocalIndexes = new Media.MediaIndexes(mLocalCursor, MediaDao.MediaProjection
                    .STORES_SYNC_PROJECTION);
            if (skipMediaStoreSync) {
                log.d("Check local database.");
                // In this mode remote indexes are never built, and an exception from one row ends
                // the sync, unlike in the joined loop.
                if (mLocalCursor.moveToFirst()) {
                    do {
                        localOnly();
                    } while (mLocalCursor.moveToNext());
                }
            } else {
                long now = System.currentTimeMillis();
                // Sets the last notification 1500 ms ahead, so the first broadcast waits until
                // more than 2000 ms after this point.
                long lastNotifiedTime = now  + PROGRESS_NOTIFY_DELAY - PROGRESS_NOTIFY_INTERVAL;

                mRemoteIndexes = new MediaMs.MediaMsIndexes(mRemoteCursor, MediaMsDao.MediaMsProjection.MEDIA_SYNC_PROJECTION);
                // Total MediaStore rows; it never decreases despite its name.
                int itemLeft = mRemoteCursor.getCount();
                int itemProcessed = 0;
                // Both cursors must be sorted ascending on _ms_id and _id respectively, as the
                // load methods ensure. LEFT goes to localOnly, RIGHT to remoteOnly and BOTH to
                // inBothDatabases.
                for (FixedCursorJoiner.Result joinerResult : new FixedCursorJoiner(mLocalCursor, new String[] { "_ms_id" }, mRemoteCursor, new String[] { "_id" })) {
                    try {
                        switch (joinerResult) {
                            case LEFT:
                                localOnly();
                                break;
                            case RIGHT:
                                remoteOnly();
                                break;
                            case BOTH:
                                inBothDatabases();
                                break;
                        }
                    } catch (Exception e) {
                        /*
                         * Never break media synchronization cause of
                         * media syncing process error
                         */
                    }
                    ++itemProcessed;

                    now = System.currentTimeMillis();
                    // Throttles broadcasts to at most one per interval, however fast rows are
                    // processed.
                    if ((now - lastNotifiedTime) > PROGRESS_NOTIFY_INTERVAL) {
                        Intent intent = new Intent(ACTION_PROGRESS);
                        intent.putExtra(EXTRA_PROGRESS, new Progress(itemProcessed, itemLeft));
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        lastNotifiedTime = now;
                    }

                }

                // Final notification (necessary if items had been inserted/updated
                // after previous progress notification)
                Intent intent = new Intent(ACTION_PROGRESS);
                // Reports completion as itemLeft of itemLeft, whatever count the loop reached.
                intent.putExtra(EXTRA_PROGRESS, new Progress(itemLeft, itemLeft));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } finally {
            // Closing here covers both normal completion and a throw from loading or local-only
            // checking.
            Dao.closeCursor(mLocalCursor);
            Dao.closeCursor(mRemoteCursor);
        }

        long endSyncTime = SystemClock.elapsedRealtime();
        // Each value is cast before subtracting, but the int difference still comes out right for
        // any run shorter than about 24 days, since subtraction wraps consistently.
        int syncTime = (int) endSyncTime - (int) startSyncTime;
        log.d("Media synchronization end in time " + syncTime);
    }

    /**
     * Runs only when the local artwork file is missing. It first tries MediaStore's art for the
     * current remote row's album; failing that, it clears stale local references and tries
     * generating art. It returns without updating when generation yields no file.
     */
    protected void syncAlbumArtwork(Media localMedia) {
        String artwork = localMedia.getAlbumArt();
        if (!StorageUtils.fileExists(artwork)) {
            String remoteAlbumArtwork = AlbumMsDao.getAlbumArt(mContext,
                    MediaMs.getAlbumId(mRemoteCursor, mRemoteIndexes));
            if (!StorageUtils.fileExists(remoteAlbumArtwork)) {
                Album remoteAlbum = new Album();
                remoteAlbum.setId(localMedia.getAlbumId());
                Media remoteMedia = new Media(localMedia.getId());
                if (localMedia.getAlbumArt() != null) {
                    MediaDao.removeAlbumArtwork(mContext, remoteMedia.getId());
                    if (remoteMedia.getAlbumId() != null) {
                        AlbumDao.removeAlbumArtwork(mContext, remoteMedia.getAlbumId());
                    }
                    log.d("Local album artwork removed.");
                } else {
                    log.d("Album artwork not found.");
                }
                String generatedAlbumArtPath = MediaStoreAlbumArtHelper
                        .generateAlbumArt(mContext,
                                BaseObjectMs.getId(mRemoteCursor, mRemoteIndexes),
                                MediaMs.getAlbumId(mRemoteCursor, mRemoteIndexes));
                if (!StorageUtils.fileExists(generatedAlbumArtPath)) {
                    return;
                }
                remoteAlbumArtwork = generatedAlbumArtPath;
            }
            updateLocalAlbumArt(remoteAlbumArtwork, localMedia);
        }
    }

    /**
     * Sets the media's artwork and, when an album id is known, the album's artwork in one
     * SyncMediaHelper.updateMedia call; with no album id, only the media is updated.
     */
    protected void updateLocalAlbumArt(String remoteAlbumArtwork, Media localMedia) {
        Album localAlbum = null;
        if (localMedia.getAlbumId() != null) {
            localAlbum = new Album();
            localAlbum.setId(localMedia.getAlbumId());
            localAlbum.setAlbumArt(remoteAlbumArtwork);
        }
        Media remoteMediaUpdate = new Media(localMedia.getId());
        remoteMediaUpdate.setAlbumArt(remoteAlbumArtwork);
        SyncMediaHelper.updateMedia(mContext, remoteMediaUpdate, null, null, null, localAlbum,
                null);
        log.d("Local album artwork updated: " +
                MediaMs.getTitle(mRemoteCursor, mRemoteIndexes));
    }

}
