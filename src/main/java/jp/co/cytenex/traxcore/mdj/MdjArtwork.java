/*
 * Caches artwork from remote URLs in the "mdjart" folder of the cache directory, naming each file
 * by the SHA-1 hex of its URL. fetchArtwork returns an already completed Future when the file
 * exists; otherwise it queues a DownloadTask on one lazily started FetchThread, which runs queued
 * tasks one at a time in arrival order. Requests for a source that is already queued share that
 * task. getCachedArtwork only checks the cache, and cleanArtworkCache deletes files no media row
 * refers to.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;

/**
 * Static helpers that cache artwork from remote URLs in the "mdjart"
 * folder of the cache directory and download missing files in the
 * background.
 */
public class MdjArtwork {

    private static final Logger log = new Logger(MdjArtwork.class.getSimpleName(), true);

    public static final int MAX_DIMENSION = 320;

    /**
     * Width and height appended as sr.dw and sr.dh to sources containing ".mti."; nothing in this
     * class changes them from 320.
     */
    private static int mFetchWidth = MAX_DIMENSION;

    private static int mFetchHeight = MAX_DIMENSION;

    /**
     * Created on the first cache miss and reused for every later download.
     */
    private static FetchThread mFetchThread;

    /**
     * FutureTask whose callable runs doFetch; mSrc lets FetchThread find a queued task for the
     * same source.
     */
    private static class DownloadTask extends FutureTask<File> {

        final String mSrc;

        final File mDest;

        DownloadTask(final String src, final File dest) {
            super(new Callable<File>() {
                @Override
                public File call() throws IOException {
                    return doFetch(src, dest);
                }
            });
            mSrc = src;
            mDest = dest;
        }

        private static File doFetch(String src, File dest) throws IOException {
            log.d("fetching " + src);
            // A queued duplicate or an earlier download may already have produced the file, so it
            // is reused without fetching.
            if (dest.exists()) {
                log.d("already exists");
                return dest;
            }
            File dir = dest.getParentFile();
            // chmod runs only when mkdirs actually created the directory.
            if (dir.mkdirs()) {
                Runtime.getRuntime().exec("chmod 0771 " + dir.getAbsolutePath());
            }
            // Data is written to dest plus ".tmp" and renamed on success, so dest itself appears
            // only when complete.
            File tmp = new File(dest.getPath() + ".tmp");
            try {
                URL url;
                if (src != null && src.contains(".mti.")) {
                    // Example: with the defaults, src gets "?sr.dw=320&sr.dh=320" appended.
                    url = new URL(String.format("%s?sr.dw=%d&sr.dh=%d", src, mFetchWidth,
                            mFetchHeight));
                } else {
                    url = new URL(src);
                }
                InputStream in = url.openStream();
                OutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[8192];
                while (true) {
                    int l = in.read(buf);
                    if (l < 0) {
                        break;
                    }
                    out.write(buf, 0, l);
                }
                in.close();
                out.close();
                if (!tmp.renameTo(dest)) {
                    throw new IOException("rename failed");
                }
                Runtime.getRuntime().exec("chmod 0664 " + dest.getAbsolutePath());
                return dest;
            } catch (Throwable e) {
                log.w("download failed");
                // Deletes the partial temporary file; only a completed download is renamed to
                // dest.
                tmp.delete();
                // FutureTask stores the rethrown exception, and get() on the Future throws it
                // wrapped in an ExecutionException.
                throw e;
            }
        }

    }

    /**
     * Single consumer thread; mTaskQueue is guarded by mLock, and mReady is signalled whenever a
     * task is added.
     */
    private static class FetchThread extends Thread {

        private final Lock mLock = new ReentrantLock();

        private final Condition mReady = mLock.newCondition();

        private final Queue<DownloadTask> mTaskQueue = new LinkedList<DownloadTask>();

        public FetchThread() {
            super();
        }

        public Future<File> getFetchTask(String src, File dest) {
            mLock.lock();
            try {
                // Look for an existing task that's about to download the file
                for (DownloadTask current : mTaskQueue) {
                    if (current.isCancelled()) {
                        continue;
                    }
                    // The reused task keeps its own dest; since file names are hashes of src, the
                    // same src maps to the same name.
                    if (current.mSrc.equals(src)) {
                        return current;
                    }
                }
                // Create a new task
                DownloadTask task = new DownloadTask(src, dest);
                mTaskQueue.add(task);
                mReady.signal();
                return task;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Holds mLock except while a task runs, so getFetchTask can add tasks during a download.
         * The head is removed only after run returns, under the lock again. Interrupts during
         * await are swallowed and the loop never exits.
         */
        @Override
        public void run() {
            mLock.lock();
            try {
                while (true) {
                    try {
                        DownloadTask task;
                        while ((task = mTaskQueue.peek()) == null) {
                            mReady.await();
                        }
                        mLock.unlock();
                        try {
                            task.run();
                        } finally {
                            mLock.lock();
                            mTaskQueue.remove();
                        }
                    } catch (InterruptedException e) {
                        // Just continue
                    }
                }
            } finally {
                mLock.unlock();
            }
        }

    }

    private static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "mdjart");
    }

    private static File getCacheFile(Context context, String src) {
        File dir = getCacheDir(context);
        String name = getCacheFileName(context, src);
        return new File(dir, name);
    }

    /**
     * The name is 40 hex characters, two per byte of the 20-byte SHA-1 digest.
     */
    private static String getCacheFileName(Context context, String src) {
        return hashString(src, getDigest(context));
    }

    /**
     * Deletes cached files that no longer belong to any remote album art
     * in the media table.
     */
    public static void cleanArtworkCache(Context context) {
        File dir = getCacheDir(context);
        if (!dir.isDirectory()) {
            return;
        }
        // Starts from every name in the folder and removes those matching a hashed http album_art
        // value; anything left, including .tmp files, is deleted.
        Set<String> names = new HashSet<String>();
        names.addAll(Arrays.asList(dir.list()));
        Cursor cr = Dao.directQuery(context,
                "SELECT album_art FROM media WHERE album_art LIKE \"http%\"", null);
        try {
            while (cr.moveToNext()) {
                String albumArt = cr.getString(0);
                String filename = getCacheFileName(context, albumArt);
                names.remove(filename);
            }
        } finally {
            cr.close();
        }
        for (String name : names) {
            log.d("deleting unknown artwork " + name);
            new File(dir, name).delete();
        }
    }

    /**
     * Obtain cached artwork.  If the file for the given src is not in the
     * cache yet, it is downloaded in the background, so a download failure
     * shows up only when the returned Future is queried.
     *
     * @param context
     *        the application context.
     * @param src
     *        an URL to the source file.
     */
    public static Future<File> fetchArtwork(Context context, String src) {
        File cacheFile = getCacheFile(context, src);
        // Wraps the existing file in a FutureTask run at once, so get() returns without blocking.
        if (cacheFile.exists()) {
            // src is already in cache
            final File finalCacheFile = cacheFile;
            FutureTask<File> task = new FutureTask<File>(new Callable<File>() {
                @Override
                public File call() {
                    return finalCacheFile;
                }
            });
            task.run();
            return task;
        } else {
            return getFetchTask(src, cacheFile);
        }
    }

    /**
     * Obtain cached artwork.  If the file for the given src is not in the
     * cache, null is returned immediately; {@code fetchArtwork} starts the
     * download.
     *
     * @param context
     *        the application context.
     * @param src
     *        an URL to the source file.
     */
    public static File getCachedArtwork(Context context, String src) {
        File cacheFile = getCacheFile(context, src);
        if (cacheFile.exists()) {
            return cacheFile;
        } else {
            return null;
        }
    }

    private static MessageDigest getDigest(Context context) {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("couldn't get digest", e);
        }
    }

    private static Future<File> getFetchTask(String src, File dest) {
        // The thread is started once here and never stopped.
        if (mFetchThread == null) {
            mFetchThread = new FetchThread();
            mFetchThread.start();
        }
        return mFetchThread.getFetchTask(src, dest);
    }

    private static String hashString(String s, MessageDigest md) {
        // s.getBytes uses the platform default charset, which the name of a given URL depends on.
        byte[] bs = md.digest(s.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}
