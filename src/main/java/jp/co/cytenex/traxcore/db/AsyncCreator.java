/*
 * Loads values for views on one background thread and hands them back to the UI thread, keeping
 * results in an LRU cache keyed by id. get first tries the cache; on a miss it queues a Request
 * and starts the loader thread if none is running. The thread loads missing values, caches them
 * and posts assign to the view. Each view is tagged with a row id, and an allowed map from row id
 * to the id last requested for it decides whether a late result may still be assigned, so a
 * recycled view is not given a value meant for its earlier id. Subclasses supply load, assign and
 * assignDefault.
 */
package jp.co.cytenex.traxcore.db;

import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

public abstract class AsyncCreator<V extends View, U, T> {

    private final Logger log = new Logger(AsyncCreator.class.getSimpleName(), true);

    /**
     * Shared between the caller and the loader thread; load results are stored here and read back
     * on later get calls.
     */
    protected final LruCache<U, T> mCache;
    protected Thread mLoader;
    protected BlockingQueue<Request<V, U>> mQueue = new LinkedBlockingQueue<>();
    /**
     * Maps each view's row id to the id it should currently show; written by putToAllowedMap and
     * read on both threads through isInAllowedMap.
     */
    protected Map<Integer, U> mAllowedMap = Collections.synchronizedMap(new HashMap<Integer, U>());
    /**
     * Next row id to hand out; each untagged view gets the current value and the counter then goes
     * up by one.
     */
    private int mIdCounter = 0;

    public AsyncCreator(int cacheSize) {
        mCache = new LruCache<>(cacheSize);
        initLoaderThread();
    }

    public static final long POLL_TIMEOUT = 3L;
    /**
     * Runs until the queue stays empty for POLL_TIMEOUT seconds, then ends; get starts a fresh
     * thread when it finds this one terminated.
     */
    protected class LoaderThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Request<V, U> request = mQueue.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
                    if (request == null) break;

                    log.d("poll");

                    // Drops requests whose view has since been bound to a different id.
                    if (isInAllowedMap(request.view, request.id) == false) {
                        log.d("is not allowed continue");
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
                    final U id = request.id;
                    final T finalValue = value;
                    // The allowed check is repeated on the UI thread because the view may be
                    // rebound between loading and the posted run.
                    request.view.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                log.d("post assign");
                                if (isInAllowedMap(view, id)) {
                                    log.d("post: is allowed for id " + id);
                                    assign(view, finalValue);
                                } else {
                                    log.d("post: but is not allowed for id " + id);
                                }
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
     * Returns true when the view has no row id yet or no entry in the map; otherwise only when the
     * mapped id is the same object as val.
     */
    private boolean isInAllowedMap(V view, U val) {
        synchronized (this) {
            int rowId = getRowId(view);
            if (rowId >= 0 && mAllowedMap.containsKey(rowId)) {
                boolean isAllowed = mAllowedMap.get(rowId) == val;
                log.d("Is View(" + rowId + ") is allowed for id " + val + " ?" + isAllowed);
                return isAllowed;
            }
            log.d("View(" + rowId + ") is not in Map so is allowed for id " + val);
            return true;
        }
    }

    /**
     * Tags an untagged view with the next counter value but returns -1 on that first call, so
     * callers treat a newly seen view as having no row id yet.
     */
    private int getRowId(View view) {
        Object tag = view.getTag(R.id.tag_asyncloader_rowid);
        if (tag == null) {
            view.setTag(R.id.tag_asyncloader_rowid, mIdCounter++);
            return -1;
        }
        return (int) tag;
    }

    public void putToAllowedMap(V view, U id) {
        synchronized (this) {
            int viewId = getRowId(view);
            log.d("Allow view(" + viewId + ") for id " + id);
            // getRowId is called twice here: for a newly seen view the first call tags it and
            // returns -1, so the second call returns the new id, e.g. 0 for the first view, and
            // that is the key stored.
            mAllowedMap.put(getRowId(view), id);
        }
    }

    /**
     * Cache hits are assigned at once; otherwise the view shows its default and the request is
     * queued.
     */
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
            // A finished Thread cannot be started again, so a new LoaderThread replaces it before
            // start.
            initLoaderThread();
        } else {
            return;
        }

        mLoader.start();
    }

    /**
     * Both paths record the view's id in the allowed map, so only the latest request for a view
     * can assign to it.
     */
    protected boolean getCached(V view, U id) {
        T value = mCache.get(id);
        if (value != null) {
            synchronized (this) {
                putToAllowedMap(view, id);
                log.d("Get value " + id);
                assign(view, value);
                return true;
            }
        }

        putToAllowedMap(view, id);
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

        /**
         * Two requests are equal when their views carry the same row id tag, whatever their ids; a
         * request whose view is untagged equals nothing.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Request == false) return false;

            Request other = (Request) o;

            Object v1 = view.getTag(R.id.tag_asyncloader_rowid);
            if (v1 == null) return false;

            Object v2 = other.view.getTag(R.id.tag_asyncloader_rowid);
            if (v2 == null) return false;

            return (int) v1 == (int) v2;
        }
    }

    /**
     * Relies on Request.equals ignoring id, so a probe with a null id matches every queued request
     * for this view, and the loop repeats until none is left.
     */
    public void removeFromQueue(V view) {
        while (mQueue.remove(new Request(view, null)));
    }

    public void setLoaderThreadPriority() {
        // Priority 3 is below Thread.NORM_PRIORITY (5), so loading yields to the UI thread.
        mLoader.setPriority(3);
    }

    public void initLoaderThread() {
        mLoader = new LoaderThread();
        setLoaderThreadPriority();
    }

    public interface IAsyncLoader {
    }
}
