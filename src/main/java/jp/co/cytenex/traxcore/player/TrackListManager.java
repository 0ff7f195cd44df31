/*
 * Guards a shared track list by routing every change through the MdjAsyncTaskManager queue as a
 * Runnable, which processTask simply runs. add only enqueues and returns, while addImmediate and
 * clear wait for their task to finish before returning. addExclusive and clear first drop queued
 * tasks, at one priority or all, so stale edits are not applied afterward.
 */
package jp.co.cytenex.traxcore.player;

import java.util.List;
import java.util.concurrent.FutureTask;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.common.MdjAsyncTaskManager;

/**
 * Use an object of this class as an access point for all track list operation.
 */
public class TrackListManager extends MdjAsyncTaskManager<Runnable> {

    public interface Addable {
        public void add(List<Track> list);
    }


    private final Logger log = new Logger(TrackListManager.class.getSimpleName(), true);


    private final List<Track> mTrackList;


    public TrackListManager(List<Track> trackList) {
        mTrackList = trackList;
    }

    /**
     * Wraps r in a FutureTask with a null result, enqueues it under the lock and then waits
     * outside it on get; any failure, such as an exception thrown by r or an interrupt, is logged
     * and not rethrown.
     */
    private void addSynchronous(Runnable r) {
        FutureTask<?> task;
        synchronized (this) {
            task = new FutureTask<Object>(r, null);
            super.addTask(task);
        }
        try {
            while (!task.isDone()) {
                task.get();
            }
        } catch (Exception e) {
            log.e(e);
        }
    }

    /**
     * This will append <code>addable</code> to the operation queue.
     */
    public void add(final Addable addable) {
        synchronized (this) {
            super.addTask(new Runnable() {

                @Override
                public void run() {
                    addable.add(mTrackList);
                }
            });
        }
    }

    /**
     * Clearing and re-adding under one lock, which is reentrant for the nested add, keeps other
     * callers that lock this object from slipping a task in between.
     */
    public void addExclusive(Addable addable, int priority) {
        synchronized (this) {
            super.clearTasks(priority);
            this.add(addable);
        }
    }

    public void addImmediate(final Track t) {
        log.d("Add immidiate track");
        addSynchronous(new Runnable() {
            @Override
            public void run() {
                log.d("Add immidiate track callback");
                mTrackList.add(t);
            }
        });
    }

    public void addImmediate(final Addable addable) {
        log.d("Add immidiate addable");
        addSynchronous(new Runnable() {

            @Override
            public void run() {
                addable.add(mTrackList);
            }
        });
    }

    /**
     * Clear the track list.
     */
    public synchronized void clear() {
        // Because clear is synchronized, the lock is held for the whole wait, so add calls from
        // other threads block until the clear task has run.
        Runnable localRunnable = new Runnable() {

            @Override
            public void run() {
                log.d("Clear request");
                mTrackList.clear();
            }
        };

        super.clearTasks();
        this.addSynchronous(localRunnable);
    }

    @Override
    protected void processTask(Runnable r) {
        r.run();
    }

}
