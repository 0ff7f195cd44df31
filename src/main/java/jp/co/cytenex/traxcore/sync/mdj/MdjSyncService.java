/*
 * Runs a background download queue. Static helpers record item ids through the download DAO, keep
 * a static copy of the queued ids, and start, stop or cancel the service. On start, the service
 * launches one worker thread that holds wake and Wi-Fi locks. That thread repeatedly takes the
 * first queued item of type MDJ, streams it over HTTP into a randomly named temp file next to its
 * target path, and broadcasts throttled progress. It then renames the file, updates the media
 * database and dequeues the item. Cancellation uses a shared flag plus a thread interrupt, and
 * most caught download errors clear the whole queue and stop the service.
 */
package jp.co.cytenex.traxcore.sync.mdj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import jp.co.cytenex.exception.AuthenticationException;
import jp.co.cytenex.exception.RegistrationFailedException;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.MdjDownloadDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.MdjLibraryFragment;
import jp.co.cytenex.traxcore.mdj.FileSystemException;
import jp.co.cytenex.traxcore.mdj.MdjDialog;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;
import jp.co.cytenex.util.FileUtil;

/**
 * Downloads queued MDJ store items in the background.
 */
public class MdjSyncService extends Service
{
    private static final String TAG = MdjSyncService.class.getSimpleName();

    public static final String ACTION_CANCEL = "jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_CANCEL";
    public static final String ACTION_LOG_OUT = "jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_LOG_OUT";
    public static final String ACTION_MDJ_SYNC_AUTHERROR = "jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_MDJ_LIBRARY_SYNC_AUTHERROR";
    private static final String PREF_CHECK_WIFI = "check_wifi";

    /**
     * Parcelable progress snapshot sent with ACTION_PROGRESS. In the shown code, an itemByteTotal
     * of -1 marks a download whose size is not yet known, and an itemId of -1 marks the end of the
     * queue.
     */
    public static class Progress implements Parcelable
    {
        public static final Creator<Progress> CREATOR = new Creator<Progress>() {
            public Progress createFromParcel(Parcel in) {
                return new Progress(in);
            }

            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };

        public final long itemId;
        public final long itemByteCount;
        public final long itemByteTotal;
        public final int queueCount;
        public final int queueTotal;

        Progress(long itemId, long itemByteCount, long itemByteTotal, int queueCount, int queueTotal) {
            this.itemId = itemId;
            this.itemByteCount = itemByteCount;
            this.itemByteTotal = itemByteTotal;
            this.queueCount = queueCount;
            this.queueTotal = queueTotal;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one order
         * without the other would scramble the values.
         */
        private Progress(Parcel in)
        {
            itemId = in.readLong();
            itemByteCount = in.readLong();
            itemByteTotal = in.readLong();
            queueCount = in.readInt();
            queueTotal = in.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeLong(itemId);
            dest.writeLong(itemByteCount);
            dest.writeLong(itemByteTotal);
            dest.writeInt(queueCount);
            dest.writeInt(queueTotal);
        }
    }

    /**
     * Progress broadcasts during a download are throttled to this interval, so a fast stream
     * produces at most about two updates per second.
     */
    public static final int PROGRESS_NOTIFY_INTERVAL = 500; // millis

    public static final String ACTION_PROGRESS = "jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_PROGRESS";

    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Process-wide cached copy of the queued ids, refreshed from the DAO after every queue change
     * so that isQueued can answer without a database query; null means no copy is loaded.
     */
    private static long[] mQueuedIds;

    private static final String PREFERENCES = "MdjSyncService";

    private StoreClient mMdjClient;

    private SyncThread mSyncThread;

    /**
     * Id of the item the worker thread is downloading, or -1 when idle; cancelItem compares
     * against it to decide whether the running transfer must be aborted.
     */
    private long mCurrentItemId = -1;

    /**
     * Set by cancelCurrentItem and polled by downloadTrack after each chunk; downloadNext resets
     * it before and after each item, so a cancel applies only to the transfer in progress.
     */
    private boolean mCancelCurrent = false;

    /**
     * Clears the whole persisted queue and drops the cached ids; it does not stop a transfer
     * already running, which callers do separately with cancelCurrentItem.
     */
    public static void cancelAllDownloads(Context context)
    {
        MdjDownloadDao.removeAllDownloads(context);
        mQueuedIds = null;
    }

    /**
     * Removes only automatically queued entries, then reloads the cache because manual entries may
     * remain.
     */
    public static void cancelAutomaticDownloads(Context context)
    {
        MdjDownloadDao.removeAutomaticDownloads(context);
        mQueuedIds = MdjDownloadDao.getMdjDownloadIds(context);
    }

    /**
     * The cancel is delivered as a start command whose data is the item's content URI;
     * onStartCommand takes the id back from the text after the last '/'.
     */
    public static void cancelDownload(Context ctx, long itemId)
    {
        String msg = "request to cancel download for item " + itemId;
        Intent intent = new Intent(ctx,
                MdjSyncService.class);
        intent.setAction(ACTION_CANCEL);
        intent.setData(MediaStore.getItemContentUri(itemId));
        ctx.startService(intent);
    }

    /**
     * Enqueuing a video turns off the Wi-Fi prompt flag, and SyncThread sets it back to true once
     * the queue runs empty. The item is loaded before being queued, so the id must refer to an
     * existing media row.
     */
    public static void enqueueDownload(Context ctx, long itemId)
    {
        String msg = "enqueue download id=" + itemId;
        Media media = MediaDao.load(ctx, itemId, MediaDao.MediaProjection.MDJ_SYNC_PROJECTION);
        String mimeType = media.getMimeType();
        if ((mimeType != null) && mimeType.startsWith("video/")) {
            // a video was enqueued; don't ask about Wifi again until the queue is done
            ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_CHECK_WIFI, false).commit();
        }
        MdjDownloadDao.addDownload(ctx, itemId);
        mQueuedIds = MdjDownloadDao.getMdjDownloadIds(ctx);
    }

    /**
     * Adds all ids in one DAO call; autoSync is passed through so that cancelAutomaticDownloads
     * can later remove just these entries.
     */
    public static void enqueueDownloads(Context context, long[] ids, boolean autoSync)
    {
        String msg = "enqueue " + ids.length + " downloads";
        MdjDownloadDao.addDownloads(context, ids, autoSync);
        mQueuedIds = MdjDownloadDao.getMdjDownloadIds(context);
    }

    private static String filterName(String name)
    {
        return FileUtil.filterName(name);
    }

    /**
     * Chooses between the two save-to settings values: the second value selects the secondary
     * external storage root when one exists. Any other value, or a missing secondary storage,
     * falls back to the public directory named by saveto.
     */
    private static File getDownloadSavePath(Context context, String saveto)
    {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resource = context.getResources();
        String key = resource.getString(R.string.mdj_download_settings_save_to_key);
        String[] values = resource.getStringArray(R.array.mdj_download_settings_save_to_values);
        String valuePre = sharedPreference.getString(key, values[0]);
        if (valuePre.equals(values[1])
                && Storage.getSubExternelStorage(context) != null) {
            // secondary external storage
            return new File(Storage.getSubExternelStorage(context).getRootDir(), saveto);
        }
        else {
            // public media directory
            return Environment.getExternalStoragePublicDirectory(saveto);
        }
    }

    /**
     * Before API 9 File.getFreeSpace is unavailable, so free space is computed from StatFs; for
     * example, 4096-byte blocks times 1000 available gives 4,096,000 bytes.
     */
    private long getFreeSpace(File path)
    {
        if (Build.VERSION.SDK_INT < 9) {
            StatFs fs = new StatFs(path.getPath());
            return (long)fs.getBlockSize() * (long)fs.getAvailableBlocks();
        }
        else {
            return path.getFreeSpace();
        }
    }

    /**
     * Reloads the queue from the DAO and returns the first id whose media row exists and still has
     * type MDJ. Any other id is dequeued while scanning, so a stale or already converted entry
     * cannot block the queue. Returns null when nothing is left.
     */
    private Media getNextItem()
    {
        mQueuedIds = MdjDownloadDao.getMdjDownloadIds(this);
        long[] ids = mQueuedIds != null? mQueuedIds : new long[] {};
        String msg = ids.length + " items left to download";
        Media item;
        for (long id : ids) {
            item = MediaDao.load(this, id, MediaDao.MediaProjection.MDJ_SYNC_PROJECTION);
            if ((item != null) && (item.getType() == MediaStore.ItemType.MDJ)) {
                return item;
            }
            else {
                // drop the unknown item and move on
                msg = String.format("Unknown item id %d for download", id);
                dequeue(id);
            }
        }
        return null;
    }

    /**
     * Builds the destination as base directory, then album artist and album title folders (or the
     * track artists when there is no album), then title, guid and extension. Video goes under
     * Movies with .m4v, mdcf types get .mdcf, and everything else gets .m4a. mediaTargetExists and
     * downloadTrack share this path, so changing it changes how existing downloads are found.
     */
    private static File getTargetPath(Context context, Media item)
    {
        String mimeType = item.getMimeType();
        boolean isVideo = (mimeType != null) && mimeType.startsWith("video/");
        boolean isMdcf = (mimeType != null) && mimeType.endsWith("/mdcf");
        String extension = isMdcf ? ".mdcf" : isVideo ? ".m4v" : ".m4a";
        File basePath = isVideo ? getDownloadSavePath(context, Environment.DIRECTORY_MOVIES) :
                getDownloadSavePath(context, Environment.DIRECTORY_MUSIC);
        String fileName;
        if (item.getAlbum() != null) {
            Album album = AlbumDao.load(context, item.getAlbumId());
            String albumTitle = (album != null) ? album.getAlbum() : null;
            String albumArtist = (album != null) ? album.getArtists() : null;
            if (albumArtist != null) {
                basePath = new File(basePath, FileUtil.shortenFile(filterName(albumArtist)));
            }
            if (albumTitle != null) {
                basePath = new File(basePath, FileUtil.shortenFile(filterName(albumTitle)));
            }
        }
        else {
            if (item.getArtists() != null) {
                basePath = new File(basePath, FileUtil.shortenFile(filterName(item.getArtists())));
            }
        }
        // Reserves room for "_" plus the guid so the final name fits 255 bytes. For example, a
        // 6-character guid gives 7 and ".m4a" gives 4, so the title is shortened to 244.
        int guid_size = (item.getGuid() != null) ? item.getGuid().length() + 1 : 0;
        fileName = FileUtil.shortenFile(filterName(item.getTitle()), 255 - extension.getBytes().length - guid_size);
        if (item.getGuid() != null) {
            fileName += "_" + item.getGuid();
        }
        fileName += extension;
        File result = new File(basePath, fileName);
        String msg = "target path = " + result;
        return result;
    }

    private File getTargetPath(Media item)
    {
        return getTargetPath(this, item);
    }

    /**
     * The temp file sits in the same folder as the target, so the final renameTo stays within one
     * directory, and a partial download never appears under the real name.
     */
    private static File getTempName(File targetName)
    {
        return new File(targetName.getParentFile(), UUID.randomUUID().toString());
    }

    /**
     * Reads the static field once into a local so that a concurrent reset to null cannot break the
     * loop. The answer is only as fresh as the last cache refresh.
     */
    public static boolean isQueued(long itemId)
    {
        long[] queuedIds = mQueuedIds;
        if (queuedIds != null) {
            for (long id : queuedIds) {
                if (id == itemId) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean mediaTargetExists(Context context, long itemId) {
        Media media = MediaDao.load(context, itemId, MediaDao.MediaProjection.MDJ_SYNC_PROJECTION);
        return ((media != null) && getTargetPath(context, media).exists());
    }

    public static void resume(Context ctx)
    {
        ctx.startService(new Intent(ctx, MdjSyncService.class));
    }

    /**
     * True only while the prompt flag is still set and the item is a video; an unknown item
     * returns false.
     */
    public static boolean shouldCheckWifiDownload(Context context, long itemId)
    {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (pref.getBoolean(PREF_CHECK_WIFI, true)) {
            Media media = MediaDao.load(context, itemId, MediaDao.MediaProjection.MDJ_SYNC_PROJECTION);
            if (media == null) return false;
            String mimeType = media.getMimeType();
            return (mimeType != null) && mimeType.startsWith("video/");
        }
        return false;
    }

    public static void suspend(Context ctx)
    {
        ctx.stopService(new Intent(ctx, MdjSyncService.class));
    }

    /**
     * Moves the finished temp file into place, records the new path and a MUSIC or VIDEO type in
     * the database, and switches the in-memory item too. Because the type is no longer MDJ,
     * getNextItem would skip and dequeue the id even if it stayed queued. mdcf files also trigger
     * a DRM key sync through the store client.
     */
    private void updateDownloadedMedia(Media item, File source, File dest)
    {
        source.renameTo(dest);
        String mimeType = item.getMimeType();
        boolean isVideo = (mimeType != null) && mimeType.startsWith("video/");
        MediaStore.ItemType type = isVideo ? MediaStore.ItemType.VIDEO : MediaStore.ItemType.MUSIC;
        Media updMediaFile = new Media(item.getId());
        updMediaFile.setData(dest.getAbsolutePath());
        updMediaFile.setType(type);
        item.setType(type);
        MediaDao.update(this, updMediaFile);
        if ((mimeType != null) && mimeType.endsWith("/mdcf")) {
            mMdjClient.syncDrmKeys();
        }

        SyncMediaHelper.changeMediaType(this, item.getId(),
                !isVideo ? MediaStore.ItemType.MUSIC : MediaStore.ItemType.VIDEO);
        this.dequeue(item.getId());
        // ask the media scanner to scan the new file
        Uri uri = Uri.fromFile(dest);
        // The media scanner broadcast lets the system index the new file; the pre-download delete
        // in downloadTrack removed any old entry for this path.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Binding is not supported; the service is driven only by the start and stop helpers.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        // The store client is fetched once here and is used by the worker thread for connections,
        // key syncs and token clearing.
        mMdjClient = MediaMonkey.getStoreClient(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MediaMonkey.ACTION_QUIT_APP);
        intentFilter.addAction(ACTION_LOG_OUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver,
                intentFilter);
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (mSyncThread != null) {
            mSyncThread.shutdown();
        }
        mSyncThread = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);
    }

    /**
     * A cancel command never starts the worker; if none is running, the service stops again at
     * once. Any other intent, including the null intent a START_STICKY restart delivers, starts a
     * worker only when none exists, so repeated resume calls are harmless.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String str = intent.getDataString();
            // With no '/' in the data string, or a non-numeric tail, nothing is cancelled.
            int i = str.lastIndexOf('/');
            if (i >= 0) {
                try {
                    cancelItem(Long.parseLong(str.substring(i + 1)));
                }
                catch (NumberFormatException nex) {
                    // ignore a malformed item id
                }
            }
            if (mSyncThread == null) {
                stopSelf();
            }
        }
        else if (mSyncThread == null) {
            mSyncThread = new SyncThread();
            mSyncThread.start();
        }
        return START_STICKY;
    }

    /**
     * Interrupting the thread can also break a blocking read, which then surfaces as
     * InterruptedIOException just like the flag check in the copy loop.
     */
    private void cancelCurrentItem()
    {
        mCancelCurrent = true;
        SyncThread st = mSyncThread;
        if (st != null) {
            st.interrupt();
        }
    }

    private void dequeue(long id)
    {
        String msg = "dequeue item " + id;
        MdjDownloadDao.removeDownload(this, id);
        mQueuedIds = MdjDownloadDao.getMdjDownloadIds(this);
    }

    /**
     * Dequeues first so the item is not picked again, then aborts the transfer only if this id is
     * the one in progress.
     */
    private void cancelItem(long id)
    {
        String msg = "cancelling item " + id;
        synchronized(this) {
            dequeue(id);
            if (mCurrentItemId == id) {
                cancelCurrentItem();
            }
        }
    }

    /**
     * Returns true when the worker should continue with the next item. False means either the
     * queue is empty or the download failed with an error; in the error case the whole queue is
     * cleared after the current id is reset.
     */
    private boolean downloadNext()
    {
        Media item;
        synchronized(this) {
            item = getNextItem();
            if (item != null) {
                mCurrentItemId = item.getId();
                mCancelCurrent = false;
            }
        }
        if (item != null) {
            try {
                if (downloadTrack(item)) {
                    return true;
                }
            }
            finally {
                mCurrentItemId = -1;
                mCancelCurrent = false;
            }
            // stop the queue when there is an error
            cancelAllDownloads(this);
        }
        return false;
    }

    /**
     * Returns true on success, when the file is not found, and when the download is cancelled, so
     * the queue moves on; every other caught error returns false, which stops the queue. Each
     * error path deletes the temp file so that no partial data is left behind.
     */
    private boolean downloadTrack(Media item)
    {
        long itemId = item.getId();
        File destFile = getTargetPath(item);
        // Before an existing file is overwritten, its media store rows matching the exact path are
        // removed.
        if (destFile.exists()) {
            // remove the media store entry of the existing file
            getContentResolver().delete(MediaStore.CONTENT_URI, "_data=?", new String[] {destFile.getAbsolutePath()});
        }
        File tempFile = getTempName(destFile);
        String msg = "download track id " + itemId + " to file " + tempFile;
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;
        BufferedInputStream bin = null;
        try {
            // make sure the target folder exists
            File folder = tempFile.getParentFile();
            if (!folder.exists() && !folder.mkdirs()) {
                throw new FileSystemException("Failed to create target folder");
            }

            long lastReportedTime = System.currentTimeMillis();
            Intent intent = new Intent(ACTION_PROGRESS);
            // An initial progress with total -1 tells listeners the item started before its size
            // is known.
            intent.putExtra(EXTRA_PROGRESS, new Progress(itemId, 0, -1, 0, 0));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            HttpURLConnection conn = (HttpURLConnection) mMdjClient
                    .getDownloadConnection(item);
            InputStream in = conn.getInputStream();
            bin = new BufferedInputStream(in);
            fout = new FileOutputStream(tempFile);
            bout = new BufferedOutputStream(fout);
            byte[] buf = new byte[4096];
            // getContentLength returns -1 when the server sends no length; the free-space check
            // then always passes.
            long size = conn.getContentLength();
            msg = size + " bytes to download";
            if (size > getFreeSpace(tempFile)) {
                throw new MdjLibrarySync.MdjDownloadSizeoverException();
            }
            long count = 0;
            int len = 0;
            // Copies in 4096-byte chunks and emits progress only when at least
            // PROGRESS_NOTIFY_INTERVAL ms have passed. For example, chunks at 0, 200 and 600 ms
            // send one update, at 600 ms.
            while ((len = bin.read(buf)) >= 0) {
                bout.write(buf, 0, len);
                count += len;
                long t0 = System.currentTimeMillis();
                if (t0 - lastReportedTime >= PROGRESS_NOTIFY_INTERVAL) {
                    msg = "downloaded " + count + " of " + size;
                    intent = new Intent(ACTION_PROGRESS);
                    intent.putExtra(EXTRA_PROGRESS, new Progress(itemId, count, size, 0, 0));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    lastReportedTime = t0;
                }
                if (mCancelCurrent) {
                    throw new InterruptedIOException("download cancel requested");
                }
            }
            bout.flush();
            msg = "succesfully downloaded " + tempFile.getAbsolutePath();
            updateDownloadedMedia(item, tempFile, destFile);
            return true;
        }
        catch (StoreClient.StoreSpecificException ex) {
            Log.e(TAG, "Server error", ex);
            tempFile.delete();
            MdjDialog.showError(this, ex.getMessage(), ex.getErrCode());
        }
        catch (AuthenticationException ex) {
            Log.e(TAG, "download failed", ex);
            tempFile.delete();
            // clear access token
            mMdjClient.clearAccessToken();
            // notify listeners of the authentication error
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(ACTION_MDJ_SYNC_AUTHERROR));
        }
        catch (FileSystemException ex) {
            Log.e(TAG, "File system abnormal", ex);
            tempFile.delete();
            MdjDialog.showError(this, R.string.mdj_fs_error);
        }
        catch (FileNotFoundException ex) {
            Log.e(TAG, "file not found", ex);
            dequeue(itemId);
            tempFile.delete();
            MdjDialog.showError(this, R.string.download_default_error_message);
            return true;
        }
        catch (InterruptedIOException ex) {
            // cancelCurrentItem called
            tempFile.delete();
            // Clears the interrupt flag so the next download is not aborted by a leftover
            // interrupt.
            Thread.interrupted(); // clear the current thread interrupt state
            return true;
        }
        catch (IOException ex) {
            Log.e(TAG, "io error", ex);
            tempFile.delete();
            MdjDialog.showError(this, R.string.mdj_con_error);
        }
        catch (MdjLibrarySync.MdjDownloadSizeoverException ex) {
            Log.e(TAG, "download size over error", ex);
            tempFile.delete();
            MdjDialog.showError(this, R.string.mdj_storage_error);
        }
        catch (RegistrationFailedException ex) {
            Log.e(TAG, "registration failed", ex);
            tempFile.delete();
            MdjDialog.showError(this, R.string.mdj_registration_failed);
        }
        finally {
            // All three streams are closed on every path; a failing close is ignored so the result
            // already decided stands.
            try {
                if (bout != null) {
                    bout.close();
                }
                if (fout != null) {
                    fout.close();
                }
                if (bin != null) {
                    bin.close();
                }
            }
            catch (IOException ignore) {}
        }
        return false;
    }

    /**
     * Worker that drains the queue item by item until the queue empties, an error stops it, or
     * shutdown is called; mShutdown is checked only between items.
     */
    private class SyncThread extends Thread
    {
        private boolean mShutdown = false;

        /**
         * Both locks are held for the whole run so that the device and Wi-Fi stay awake during
         * long downloads, and they are released in finally only if held.
         */
        private final PowerManager.WakeLock mWakeLock = ((PowerManager) MdjSyncService.this
                .getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MdjWakeLock");

        private final WifiManager.WifiLock mWifiLock = ((WifiManager) MdjSyncService.this
                .getSystemService(WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "MdjWifiLock");

        public void run()
        {
            try {
                mWakeLock.acquire();
                mWifiLock.acquire();
                while (!mShutdown) {
                    // Restores the Wi-Fi prompt flag once the queue has finished or been cleared
                    // by an error, then stops the service, whose onDestroy calls shutdown on this
                    // thread.
                    if (!downloadNext()) {
                        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                                .putBoolean(PREF_CHECK_WIFI, true).commit();
                        stopSelf(); // exit
                        break;
                    }
                }
                // The final broadcast with itemId -1 tells listeners that no download is active
                // any more.
                Intent intent = new Intent(ACTION_PROGRESS);
                intent.putExtra(EXTRA_PROGRESS, new Progress(-1, 0, 0, 0, 0));
                LocalBroadcastManager.getInstance(MdjSyncService.this).sendBroadcast(intent);
                MdjLibraryFragment.mCurrentDownloadId = -1;
            }
            catch (Exception ex) {
                Log.e(TAG, "uncaught exception in sync thread", ex);
                stopSelf();
            }
            finally {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }

        /**
         * Setting the flag ends the loop after the current item; the interrupt additionally aborts
         * a blocking read in progress.
         */
        public void shutdown() {
            mShutdown = true;
            interrupt();
        }
    }

    /**
     * On app quit or log-out, the queue is cleared, the running transfer is aborted and the
     * service stops.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (MediaMonkey.ACTION_QUIT_APP.equals(action) || ACTION_LOG_OUT.equals(action)) {
                String str = "Received" + action + " stopSelf()";
                synchronized(this) {
                    cancelAllDownloads(MdjSyncService.this);
                    cancelCurrentItem();
                }
                MdjSyncService.this.stopSelf();
            }
        }
    };
}
