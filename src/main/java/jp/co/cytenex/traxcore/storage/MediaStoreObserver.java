/*
 * Watches the media store's external audio content through cursor content observers and starts a
 * media-store sync through ContentService after changes settle. Construction posts a START
 * message. Two seconds later delayedStart queries each observed URI and attaches a UriObserver,
 * whose change callbacks feed the same FORCE (20 s) and IDLE (5 s) debounce as the file observer.
 * USB sync start and finish map to stop and start. The application context is kept in a static
 * field that UriObserver.getInstance reads.
 */
package jp.co.cytenex.traxcore.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.util.FileUtil;

public class MediaStoreObserver implements StorageObserverService.StorageObserver {
    /**
     * Keeps a query cursor open and observes it for content changes; stop unregisters the
     * observer, closes the cursor and silences later callbacks.
     */
    public static class UriObserver {
        public interface OnChangeListener {
            public void onChange();
        }

        private class ObserverWithListener extends ContentObserver {
            private final OnChangeListener mListener;

            public ObserverWithListener(OnChangeListener listener) {
                // new Handler() binds to the constructing thread's Looper, so onChange is
                // delivered on that thread, which must have one.
                super(new Handler());
                mListener = listener;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Changes delivered after stop are dropped.
                if (mRunning) {
                    log.d("Change triggered");
                    mListener.onChange();
                }
            }
        }

        private final Cursor mCursor;

        private final ContentObserver mObserver;

        private boolean mRunning = true;

        public UriObserver(Cursor cursor, OnChangeListener listener) {
            mCursor = cursor;
            mObserver = new ObserverWithListener(listener);
            mCursor.registerContentObserver(mObserver);
        }

        public static UriObserver getInstance(ContentResolver contentResolver,
                Uri uri, OnChangeListener listener) {
            // Returns null in three cases: until a MediaStoreObserver has set the static context,
            // when the storage permission is not granted, or when the cursor from Dao.moveToFirst
            // is null.
            if (mContext == null)
                return null;
            if (FileUtil.isCheckStoragePermissionGranted(mContext)) {
                Cursor cursor = Dao.moveToFirst(contentResolver.query(uri,
                        null, null, null, null));
                if (cursor == null) {
                    log.e("Cannot start observer for uri: " + uri);
                    return null;
                }
                return new UriObserver(cursor, listener);
            }
            return null;
        }

        public void stop() {
            mCursor.unregisterContentObserver(mObserver);
            Dao.closeCursor(mCursor);
            mRunning = false;
        }
    }

    static class SyncHandler extends Handler {

        WeakReference<StorageObserverService> mService;
        WeakReference<MediaStoreObserver> mObserver;

        SyncHandler(StorageObserverService service, MediaStoreObserver observer) {
            mService = new WeakReference<StorageObserverService>(service);
            mObserver = new WeakReference<MediaStoreObserver>(observer);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START) {
                log.d("Delayed start");
                // Removing pending START messages makes repeated start calls attach observers only
                // once.
                removeMessages(START);
                mObserver.get().delayedStart();
            }
            else {
                log.d("Media change - starting sync...");
                // FORCE or IDLE ends here and removes the other, giving one sync per burst; unlike
                // the file observer, the cursor observers stay attached.
                removeCallbacksAndMessages(null);
                if (mService.get() == null) {
                    log.d("Terminating, StorageObserverService is null");
                    return;
                }
                ContentService.startSync(mService.get(),
                        "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
            }
        };
    };

    private static final Logger log = new Logger(MediaStoreObserver.class
            .getSimpleName(), true);

    private static final long FORCE_DELAY = 20 * 1000;
    private static final long IDLE_DELAY = 5 * 1000;
    private static final long START_DELAY = 2000;

    private static final int FORCE = 1;
    private static final int IDLE = 2;
    private static final int START = 3;

    private static final Uri[] sObservedUris = {
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    };

    private static Context mContext;

    private final List<UriObserver> mObservers = new ArrayList<UriObserver>();
    private final ContentResolver mContentResolver;
    private final SyncHandler mHandler;
    /**
     * FORCE is posted only if none is pending and IDLE is re-armed on each change, so changes at 0
     * s and 4 s sync at 9 s, and continuous changes sync at 20 s.
     */
    private final UriObserver.OnChangeListener mListener = new UriObserver.OnChangeListener() {

        @Override
        public void onChange() {
            if (!mHandler.hasMessages(FORCE))
                mHandler.sendEmptyMessageDelayed(FORCE, FORCE_DELAY);

            mHandler.removeMessages(IDLE);
            mHandler.sendEmptyMessageDelayed(IDLE, IDLE_DELAY);
        }
    };

    public MediaStoreObserver(StorageObserverService service) {
        mContentResolver = service.getContentResolver();
        // Overwrites the shared static context that UriObserver.getInstance reads.
        mContext = service.getApplicationContext();
        mHandler = new SyncHandler(service, this);
        start();
    }

    public synchronized void delayedStart() {
        // A non-empty list means observers are already attached; if every getInstance call
        // returned null, the list stays empty and a later start retries.
        if (!mObservers.isEmpty()) {
            log.d("already started");
            return;
        }

        for (Uri uri : sObservedUris) {
            UriObserver observer = UriObserver.getInstance(mContentResolver,
                    uri, mListener);
            if (observer != null)
                mObservers.add(observer);
        }
    }

    @Override
    public void onUsbSyncFinished() {
        start();
    }

    @Override
    public void onUsbSyncStarted() {
        stop();
    }

    @Override
    public synchronized void start() {
        log.d("Start");
        mHandler.sendEmptyMessageDelayed(START, START_DELAY);
    }

    @Override
    public synchronized void stop() {
        log.d("Stop");
        // Cancels any pending START, FORCE or IDLE, so a stop before the 2 s start delay keeps
        // observers from attaching.
        mHandler.removeCallbacksAndMessages(null);
        for (UriObserver observer : mObservers) {
            observer.stop();
        }
        // Emptying the list lets the next delayedStart attach fresh observers.
        mObservers.clear();
    }

}
