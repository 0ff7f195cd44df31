/*
 * Fetches artwork and puts it into an ImageView, a remote control client's artwork metadata or an
 * app widget's RemoteViews. An empty source shows the fallback image, and a cached bitmap is used
 * directly. A source starting with "http" becomes a task whose constructor starts
 * MdjArtwork.fetchArtwork and joins the static mTasks list. Any other source is decoded on the
 * caller's thread. A single static LoadThread wakes on mReady and polls the tasks every 100 ms
 * under mLock, running each finished task's callback and dropping it. init must run first, because
 * it creates the shared cache and the handler that ImageView results are posted to.
 */
package jp.co.cytenex.traxcore.mdj;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.player.RemoteControlClientCompat;

/**
 * Simple utility class for fetching cover art
 */
public class MdjImageLoader {

    private static final String TAG = "MdjImageLoader";

    /**
     * Bounding box that shrinkBitmap fits decoded images into, keeping their aspect ratio.
     */
    private final int mMaxWidth;
    private final int mMaxHeight;
    /**
     * Null for uncached loaders; every read and write of it checks for null first.
     */
    private final BitmapCache mCache;

    private final Context mContext;

    /**
     * Read when createThumbnailLoader runs, so a thumbnail loader made before init holds null and
     * caches nothing.
     */
    private static BitmapCache sharedCache;
    /**
     * Created in init on the calling thread's looper; ImageViewLoadTask posts view updates to it
     * from the load thread.
     */
    private static Handler handler;

    /**
     * One lock for all loader instances; it guards mTasks, and mReady is signalled whenever a task
     * is added.
     */
    private static final Lock mLock = new ReentrantLock();
    private static final Condition mReady = mLock.newCondition();
    private static final List<ImageLoadTask> mTasks = new LinkedList <> ();
    /**
     * Started during class initialisation; its run loop never exits, so one thread serves every
     * loader.
     */
    private static final LoadThread mLoadThread = new LoadThread();

    static {
        mLoadThread.start();
    }

    public static class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts the pixel bytes: for example, a 128x128 bitmap with 4 bytes per pixel has 512
            // row bytes and is counted as 65,536.
            return value.getHeight() * value.getRowBytes();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        }
    }

    private MdjImageLoader(Context context, int maxWidth, int maxHeight, BitmapCache cache) {
        mContext = context;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mCache = cache;
    }

    public static MdjImageLoader createThumbnailLoader(Context context) {
        // All thumbnail loaders share one cache, so a bitmap loaded through one is a cache hit for
        // the others.
        return new MdjImageLoader(context, 128, 128, sharedCache);
    }

    public static MdjImageLoader createUncachedLoader(Context context) {
        // Null cache: every request decodes or fetches again.
        return new MdjImageLoader(context, 320, 320, null);
    }

    public static BitmapCache getSharedCache() {
        return sharedCache;
    }

    public static void init(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses a quarter of the app's memory class, converted from megabytes to bytes. For
        // example, a class of 64 gives 16 << 20 = 16,777,216 bytes.
        sharedCache = new BitmapCache((am.getMemoryClass() / 4) << 20);
        handler = new Handler();
    }

    /**
     * Asynchronously load remote image
     */
    public void displayImage(String src, ImageView view) {
        // Falls back to the default album artwork when loading fails.
        displayImage(src, view, R.drawable.dark_default_album_artwork);
    }

    public void displayImage(String src, ImageView view, int failedImg) {
        mLock.lock();

        try {
            // Drops a pending remote load for this view first, so an older request cannot
            // overwrite the image set here.
            cancelDisplay(view);

            Bitmap cachedBitmap;

            // An empty or null source shows failedImg, or clears the view when failedImg is 0.
            if (src == null || src.length() == 0) {
                if (failedImg != 0) {
                    view.setImageResource(failedImg);
                } else {
                    view.setImageDrawable(null);
                }
            } else if ((cachedBitmap = (mCache != null) ? mCache.get(src) : null) != null) {
                view.setImageBitmap(cachedBitmap);
            } else if (src.startsWith("http")) {
                // Remote sources only queue a task; the view keeps its current image until the
                // load thread posts the result.
                mTasks.add(new ImageViewLoadTask(src, view, failedImg));
                mReady.signal();
            } else {
                Bitmap bm = null;
                try {
                    Uri uri = Uri.parse(src);
                    String path = uri.getPath();
                    // Above Android 9 the full URI goes through the content resolver; older
                    // versions decode the URI's path as a file.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(src));
                    } else {
                        bm = BitmapFactory.decodeFile(path);
                    }
                    // A decoded bitmap is shrunk, which recycles the original when it is larger
                    // than the bounds.
                    if (bm != null) {
                        bm = shrinkBitmap(bm);
                    } else if(failedImg != 0){
                        view.setImageResource(failedImg);
                    }
                } catch(OutOfMemoryError e){
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Only successful decodes are cached, so a failed source is tried again next time.
                if (bm != null && mCache != null) {
                    mCache.put(src, bm);
                }
                // A failed decode shows failedImg; with failedImg 0 the view is cleared with a
                // null bitmap.
                if (bm != null || failedImg == 0) {
                    view.setImageBitmap(bm);
                } else {
                    view.setImageResource(failedImg);
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Asynchronously load remote image
     */
    public void displayImageInRemoteControl(String src, RemoteControlClientCompat rcc) {
        // Remote artwork is applied later by RCCLoadTask. Unlike displayImage, an earlier pending
        // task for the same client is not removed.
        mLock.lock();

        try {
            Bitmap cachedBitmap;
            RemoteControlClientCompat.MetadataEditorCompat editor;

            // An empty source writes null artwork, clearing any previous picture.
            if (src == null || src.length() == 0) {
                editor = rcc.editMetadata(false).putBitmap(
                        RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                        null
                );
            } else if ((cachedBitmap = (mCache != null) ? mCache.get(src) : null) != null) {
                editor = rcc.editMetadata(false).putBitmap(
                        RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                        cachedBitmap
                );
            } else if (src.startsWith("http")) {
                mTasks.add(new RCCLoadTask(src, rcc));
                mReady.signal();
                // Returns before editor.apply, because the task applies the metadata itself; the
                // finally block still releases the lock.
                return;
            } else {
                Bitmap bm = null;
                try {
                    Uri uri = Uri.parse(src);
                    String path = uri.getPath();
                    // Decodes the URI's path as a file on every Android version. A failed decode
                    // writes null artwork.
                    bm = BitmapFactory.decodeFile(path);
                    if (bm != null) {
                        bm = shrinkBitmap(bm);
                    }
                } catch (OutOfMemoryError e) {
                }
                if (bm != null && mCache != null) {
                    mCache.put(src, bm);
                }
                editor = rcc.editMetadata(false).putBitmap(
                        RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                        bm
                );
            }

            editor.apply();
        } finally {
            mLock.unlock();
        }
    }

    public void cancelDisplay(ImageView view) {
        mLock.lock();

        try {
            // The break is needed: removing from the list during a for-each loop would throw
            // ConcurrentModificationException on the next step. Only the first matching task is
            // removed. Its future is not cancelled; only its callback is dropped.
            for (ImageLoadTask task : mTasks) {
                if (task instanceof ImageViewLoadTask &&
                        ((ImageViewLoadTask) task).isForView(view)) {
                    mTasks.remove(task);
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public void displayImageInWidget(String src, int appWidgetId, RemoteViews views, int viewId) {
        // Falls back to the default album artwork when loading fails.
        displayImageInWidget(src, appWidgetId, views, viewId, R.drawable.dark_default_album_artwork);
    }

    /**
     * Widget images never use the cache. Each branch that sets an image pushes the RemoteViews
     * with updateAppWidget right away, or later through RemoteViewsLoadTask.
     */
    public void displayImageInWidget(String src, int appWidgetId, RemoteViews views, int viewId, int failedImg) {
        mLock.lock();

        try {
            // Keyed by widget id and view id together, so other views in the same widget keep
            // their pending loads.
            cancelDisplayInWidget(appWidgetId, viewId);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

            if (src == null || src.length() == 0) {
                if (failedImg != 0) {
                    views.setImageViewResource(viewId, failedImg);
                } else {
                    views.setImageViewBitmap(viewId, null);
                }
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else if (src.startsWith("http")) {
                mTasks.add(new RemoteViewsLoadTask(src, appWidgetId, views, viewId, failedImg));
                mReady.signal();
            } else {
                // From API 24 the bitmap is loaded here and placed into the RemoteViews. An
                // IOException leaves a null bitmap. Older versions pass the URI and let the widget
                // host load it.
                if (Build.VERSION.SDK_INT >= 24) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(src));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    views.setImageViewBitmap(viewId, bitmap);
                } else {
                    views.setImageViewUri(viewId, Uri.parse(src));
                }
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        } finally {
            mLock.unlock();
        }
    }

    public void cancelDisplayInWidget(int appWidgetId, int viewId) {
        mLock.lock();

        try {
            for (ImageLoadTask task : mTasks) {
                if (task instanceof RemoteViewsLoadTask &&
                    ((RemoteViewsLoadTask) task).isForView(appWidgetId, viewId)) {
                    mTasks.remove(task);
                    break;
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Scales images larger than the bounds to fit inside them. The original is recycled, so
     * callers must use only the returned bitmap. Images already within bounds come back unchanged.
     */
    private Bitmap shrinkBitmap(Bitmap bm) {
        final int origWidth = bm.getWidth();
        final int origHeight = bm.getHeight();

        if (origWidth <= mMaxWidth && origHeight <= mMaxHeight) {
            return bm;
        }

        float aspect = (float) origWidth / origHeight;
        int finalWidth = mMaxWidth;
        int finalHeight = mMaxHeight;

        try {
            // The longer side takes the full bound. For example, 640x480 at a 128 bound gives an
            // aspect of 1.333, so the result is 128 x (int)(128/1.333) = 96. A 480x640 image gives
            // (int)(0.75x128) = 96 x 128.
            if (aspect < 1) {
                finalWidth = (int) (aspect * mMaxWidth);
            } else {
                finalHeight = (int) (mMaxHeight / aspect);
            }

            String.format("Resizing artwork %dx%d -> %dx%d",
                origWidth, origHeight, finalWidth, finalHeight);

            return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false);
        } finally {
            bm.recycle();
        }
    }

    /**
     * The constructor starts the fetch, so the download begins when the task is created, before it
     * joins mTasks. LoadThread reads mFuture to decide when to call back.
     */
    private abstract class ImageLoadTask {
        private final Future<File> mFuture;

        protected ImageLoadTask(String src) {
            mFuture = MdjArtwork.fetchArtwork(mContext, src);
        }

        public abstract void onLoadComplete(File file);

        public abstract void onLoadFailed();
    }

    private class ImageViewLoadTask extends ImageLoadTask {
        /**
         * Held weakly, so a pending load does not keep the view alive. Once the view is collected,
         * isForView never matches and the callbacks do nothing.
         */
        private final WeakReference<ImageView> mView;
        private final String mSrc;
        private final int mFailedImg;

        public ImageViewLoadTask(String src, ImageView view, int failedImg) {
            super(src);
            this.mSrc = src;
            this.mView = new WeakReference <> (view);
            this.mFailedImg = failedImg;
        }

        public boolean isForView(ImageView view) {
            return view.equals(mView.get());
        }

        @Override
        public void onLoadComplete(File file) {
            // Runs on the load thread: decoding and shrinking happen here, and only setImageBitmap
            // is posted to the handler's thread.
            final ImageView view = mView.get();
            if (view != null) {
                try {
                    Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                    // A file that does not decode leaves the view's current image untouched;
                    // failedImg is not shown in that case.
                    if (bm != null) {
                        final Bitmap bmp = shrinkBitmap(bm);
                        if (mCache != null) {
                            mCache.put(mSrc, bmp);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bmp);
                            }
                        });
                    }
                } catch (OutOfMemoryError e) {
                }
            }
        }

        @Override
        public void onLoadFailed() {
            // Posts the fallback to the handler's thread. As in displayImage, failedImg 0 clears
            // the view.
            final ImageView view = mView.get();
            if (view != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mFailedImg != 0) {
                            view.setImageResource(mFailedImg);
                        } else {
                            view.setImageDrawable(null);
                        }
                    }
                });
            }
        }
    }

    private class RCCLoadTask extends ImageLoadTask {
        private final RemoteControlClientCompat mRCC;
        private final String mSrc;

        public RCCLoadTask(String src, RemoteControlClientCompat rcc) {
            super(src);
            this.mSrc = src;
            this.mRCC = rcc;
        }

        @Override
        public void onLoadComplete(File file) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                if (bm != null) {
                    Bitmap bitmap = shrinkBitmap(bm);
                    if (mCache != null) {
                        mCache.put(mSrc, bitmap);
                    }
                    // The metadata is applied directly from the load thread. A file that does not
                    // decode leaves the artwork unchanged.
                    mRCC.editMetadata(false).putBitmap(
                            RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                            bitmap
                    ).apply();
                }
            } catch (OutOfMemoryError e) {
            }
        }

        @Override
        public void onLoadFailed() {
            // A failed fetch clears the artwork.
            mRCC.editMetadata(false).putBitmap(
                    RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                    null
            ).apply();
        }
    }

    private class RemoteViewsLoadTask extends ImageLoadTask {
        private final int mAppWidgetId;
        private final RemoteViews mViews;
        private final int mViewId;
        private final int mFailedImg;

        public RemoteViewsLoadTask(String src, int appWidgetId, RemoteViews views, int viewId, int failedImg) {
            super(src);
            this.mAppWidgetId = appWidgetId;
            this.mViews = views;
            this.mViewId = viewId;
            this.mFailedImg = failedImg;
        }

        public boolean isForView(int appWidgetId, int viewId) {
            // Matches both ids, so the same view id in two widgets stays separate.
            return mAppWidgetId == appWidgetId && mViewId == viewId;
        }

        @Override
        public void onLoadComplete(File file) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            // The same API 24 split as displayImageInWidget, applied to the downloaded file's URI.
            // The widget is updated from the load thread.
            if (Build.VERSION.SDK_INT >= 24) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.fromFile(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mViews.setImageViewBitmap(mViewId, bitmap);
            } else {
                Uri uri = Uri.fromFile(file);
                mViews.setImageViewUri(mViewId, uri);
            }
            appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
        }

        @Override
        public void onLoadFailed() {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            if (mFailedImg != 0) {
                mViews.setImageViewResource(mViewId, mFailedImg);
            } else {
                mViews.setImageViewBitmap(mViewId, null);
            }
            appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
        }
    }

    private static class LoadThread extends Thread {

        @Override
        public void run() {
            // Collects finished tasks so they are removed after the loop; removing them inside the
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<ImageLoadTask> completedList = new ArrayList <> ();

            // The lock is held for the whole loop except while await waits and during the sleep.
            // So callbacks run with mLock held.
            mLock.lock();
            try {
                while (true) {
                    try {
                        // Wait until a task is queued
                        while (mTasks.isEmpty()) {
                            // await releases mLock while waiting and takes it back before
                            // returning. The while loop rechecks the list after each wake-up.
                            mReady.await();
                        }

                        for (ImageLoadTask loader : mTasks) {
                            Future<File> future = loader.mFuture;

                            // Cancelled fetches are dropped without calling either callback.
                            if (future.isCancelled()) {
                                completedList.add(loader);
                                continue;
                            }

                            // Unfinished fetches stay in the list for the next pass.
                            if (!future.isDone()) {
                                continue;
                            }

                            try {
                                try {
                                    // The future is done, so get returns at once. An
                                    // ExecutionException means the fetch failed and turns into
                                    // onLoadFailed.
                                    loader.onLoadComplete(future.get());
                                } catch (ExecutionException e) {
                                    Log.e(TAG, "load failed", e);
                                    loader.onLoadFailed();
                                }
                            } catch (RuntimeException e) {
                                Log.e(TAG, "load callback failed", e);
                            }

                            completedList.add(loader);
                        }

                        mTasks.removeAll(completedList);
                        completedList.clear();

                        // sleep 100ms
                        if (!mTasks.isEmpty()) {
                            // Only when tasks are still pending: the lock is released during the
                            // 100 ms sleep so callers can add or cancel tasks. The finally block
                            // takes it back even if the sleep is interrupted.
                            mLock.unlock();

                            try {
                                Thread.sleep(100);
                            } finally {
                                mLock.lock();
                            }
                        }
                    } catch (InterruptedException e) {
                        // nothing we can do
                    }
                }
            } finally {
                mLock.unlock();
            }
        }
    }
}
