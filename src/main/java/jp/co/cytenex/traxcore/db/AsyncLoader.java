/*
 * Runs the same background load-and-assign cycle as the creator variant: get serves cached values
 * at once, otherwise shows the default, queues a Request and starts the loader thread when none is
 * running. The thread loads, caches and posts assign to the UI thread. Instead of mapping views to
 * ids, it keeps an ignore list of row ids. A view just served from cache is ignored, so results
 * still queued for it are skipped. A cache miss takes the view off the list and drops its older
 * queued requests before the new one is added.
 */
package jp.co.cytenex.traxcore.db;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

public abstract class AsyncLoader<V extends View, U, T> {

    private final Logger log = new Logger(AsyncLoader.class.getSimpleName(), true);

    private final LruCache<U, T> mCache;
    protected Thread mLoader;
    protected BlockingQueue<Request<V, U>> mQueue = new LinkedBlockingQueue<>();
    /**
     * Row ids of views whose pending results must be discarded; read on both the loader thread and
     * the UI thread.
     */
    protected List<Integer> mIgnoreList = Collections.synchronizedList(new ArrayList<Integer>());
    private int mIdCounter = 0;

    public AsyncLoader(int cacheSize) {
        mCache = new LruCache<>(cacheSize);
        initLoaderThread();
    }

    public static final long POLL_TIMEOUT = 3L;
    /**
     * Exits after POLL_TIMEOUT seconds with an empty queue; get replaces it with a new thread once
     * it has terminated.
     */
    private class LoaderThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Request<V, U> request = mQueue.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
                    if (request == null) break;

                    log.d("poll");

                    if (isOnIgnoreList(request.view)) {
                        log.d("isOnIgnoreList continue");
                        continue;
                    }

                    T value;
                    value = mCache.get(request.id);
                    if (value == null) {
                        value = load(request.id);
                        log.d("Loaded string for " + request.id + ": " + value);
                        mCache.put(request.id, value);
                    } else {
                        log.d("Value is in cache.");
                    }
                    final V view = request.view;
                    final T finalValue = value;
                    // The ignore check is repeated on the UI thread since the view may have been
                    // served from cache while this value was loading.
                    request.view.post(new Runnable() {
                        @Override
                        public void run() {
                            log.d("post assign");
                            if (isOnIgnoreList(view) == false) {
                                assign(view, finalValue);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                log.e(e);
            }
        }
    }

    public abstract T load(U id);
    protected abstract void assign(V view, T value);
    protected abstract void assignDefault(V view);

    /**
     * A view without a row id yet is never ignored; getRowId tags it on this call and returns -1.
     */
    public boolean isOnIgnoreList(V view) {
        synchronized (this) {
            int rowId = getRowId(view);
            if (rowId >= 0) {
                return mIgnoreList.contains(rowId);
            }
        }
        return false;
    }

    private int getRowId(View view) {
        Object tag = view.getTag(R.id.tag_asyncloader_rowid);
        if (tag == null) {
            view.setTag(R.id.tag_asyncloader_rowid, mIdCounter++);
            return -1;
        }
        return (int) tag;
    }

    public void removeFromIgnoreList(V view) {
        synchronized (this) {
            // Pending requests for the view are dropped first, so only the request that get queues
            // next is loaded for it.
            removeFromQueue(view);
            // Boxed as Integer so List.remove removes that value rather than the element at that
            // index; the loop clears any duplicates.
            Integer rowId = getRowId(view);
            if (rowId >= 0) {
                while (mIgnoreList.remove(rowId));
            }
        }
    }

    public void ignoreInQueue(V view) {
        synchronized (this) {
            int viewId = getRowId(view);
            // Skips untagged views and ids already listed, so this method adds each row id at most
            // once.
            if (viewId >= 0 && mIgnoreList.contains(viewId) == false) {
                mIgnoreList.add(viewId);
            }
        }
    }

    public void get(V view, U id) {
        if (getCached(view, id)) {
            return;
        }
        log.d("mQueue size " + mQueue.size());
        log.d("Request value " + id);

        try {
            mQueue.put(new Request<>(view, id));
        } catch (InterruptedException e) {
            log.e(e);
        }

        Thread.State state = mLoader.getState();
        if (state.equals(Thread.State.NEW)) {
            log.d("Thread starting...");
        } else if (state.equals(Thread.State.TERMINATED)) {
            log.d("Thread terminated. Starting...");
            initLoaderThread();
        } else {
            return;
        }

        mLoader.start();
    }

    protected boolean getCached(V view, U id) {
        T value = mCache.get(id);
        if (value != null) {
            // Marks the view ignored so any value still queued or posted for it does not overwrite
            // the cached one just assigned.
            ignoreInQueue(view);
            log.d("Get value " + id);
            assign(view, value);
            return true;
        }
        // For example, a recycled view at row 4 asking for an uncached id: row 4 leaves the ignore
        // list, its older queued requests are removed, it shows the default, and get then queues
        // the new request.
        removeFromIgnoreList(view);
        assignDefault(view);
        return false;
    }

    public void remove(U id) {
        mCache.remove(id);
    }

    public void clear() {
        mCache.clear();
    }

    protected static class Request<V extends View, U> {
        public V view;
        public U id;

        public Request(V view, U id) {
            this.view = view;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Request == false) return false;

            Request other = (Request) o;

            Object v1 = view.getTag(R.id.tag_asyncloader_rowid);
            if (v1 == null) return false;

            Object v2 = other.view.getTag(R.id.tag_asyncloader_rowid);
            if (v2 == null) return false;

            // Equality is by row id tag only, so removeFromQueue can match every request of a view
            // using a null id.
            return (int) v1 == (int) v2;
        }
    }

    public void removeFromQueue(V view) {
        while (mQueue.remove(new Request(view, null)));
    }

    public void initLoaderThread() {
        mLoader = new LoaderThread();
        // Priority 3 is below Thread.NORM_PRIORITY, keeping loading behind the UI thread.
        mLoader.setPriority(3);
    }

    public interface IAsyncLoader {
    }
}
