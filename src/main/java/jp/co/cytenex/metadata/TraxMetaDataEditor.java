/*
 * Applies tag metadata edits to media files, either synchronously through executeWrite or on a
 * single background worker that init starts. enqueueWrite hands a Job to the shared queue and
 * wakes the worker. run takes jobs one at a time in arrival order and passes each to handle, which
 * executes it and reports the outcome through local broadcasts keyed by the job's media id. init
 * must run first, since enqueueing before it returns false and queues nothing. Callers and the
 * worker meet only at the queue, whose monitor guards adding, waiting and removal.
 */
package jp.co.cytenex.metadata;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.cytenex.exception.NoEnoughFreeSpaceException;
import jp.co.cytenex.exception.UnsupportedFileFormat;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.mdj.FileSystemException;

public class TraxMetaDataEditor implements Runnable {
    /**
     * Action strings are prefixed with the simple class name, so this one is
     * "TraxMetaDataEditor.JobFailed"; receivers must register for these exact constants.
     */
    public static final String TRAXMETAWRITER_JOB_FAILED = TraxMetaDataEditor.class.getSimpleName() + ".JobFailed";
    public static final String TRAXMETAWRITER_JOB_COMPLETED = TraxMetaDataEditor.class.getSimpleName() + ".JobCompleted";
    public static final String TRAXMETAWRITER_ALL_JOB_COMPLETED = TraxMetaDataEditor.class.getSimpleName() + ".AllJobCompleted";

    // Broadcast extra key names
    public static final String EXTRA_JOB_MEDIA_ID = "JobMediaId";
    /**
     * Holds a FailureCause value stored as a Serializable extra; only failed-job broadcasts carry
     * it, while completed and failed broadcasts both carry EXTRA_JOB_MEDIA_ID as a long.
     */
    public static final String EXTRA_JOB_FAILURE_CAUSE = "JobFailureCause";

    // Value of Broadcast extra EXTRA_JOB_FAILURE_CAUSE
    public enum FailureCause {
        UnsupportedFileFormat,
        NoEnoughFreeSpace,
        FileIOFailure,
        TargetFileNotFound,
        NoAccessPrivilege,
    }

    // TagEditor meta data key
    public static final String META_ALBUM = "album";
    public static final String META_ARTIST = "artist";
    public static final String META_ALBUM_ARTIST = "albumArtist";
    public static final String META_TITLE = "title";
    public static final String META_DISK_NUMBER = "disknumber";
    public static final String META_TRACK_NUMBER = "tracknumber";
    public static final String META_ALBUM_YOMI = "albumYomi";
    public static final String META_ALBUM_ARTIST_YOMI = "albumArtistYomi";
    public static final String META_ARTIST_YOMI = "artistYomi";
    public static final String META_TITLE_YOMI = "titleYomi";

    private final Logger log = new Logger(TraxMetaDataEditor.class.getSimpleName(), true);
    /**
     * Set once by init and never cleared; while it is null, enqueue refuses all work.
     */
    private static TraxMetaDataEditor instance;

    /**
     * FIFO of pending jobs, and also the monitor the worker waits on and enqueue notifies.
     */
    private final LinkedList<Job> queue = new LinkedList<Job>();
    private final Context mContext;

    private TraxMetaDataEditor(Context context) {
        mContext = context;
    }

    /**
     * Returns false both when init has not run and when Job.newJob yields null, so callers cannot
     * tell these apart; notify after add wakes the worker if it is waiting on an empty queue.
     */
    private static boolean enqueue(String filePath, Long mediaId, HashMap<String, String> metaData) {
        if (instance != null) {
            Job job = Job.newJob(filePath, mediaId, metaData);
            if (job == null) {
                return false;
            }

            synchronized (instance.queue) {
                instance.queue.add(job);
                instance.queue.notify();
            }
            return true;
        }
        return false;
    }

    public static boolean enqueueWrite(String filePath, Long mediaId, HashMap<String, String> metaData) {
        return enqueue(filePath, mediaId, metaData);
    }

    /**
     * Runs the job on the calling thread with no broadcasts, so failures reach the caller as
     * exceptions; a null job from Job.newJob is reported as UnsupportedFileFormat.
     */
    public static void executeWrite(String filePath, Long mediaId, HashMap<String, String> metaData) throws IOException {
        Job job = Job.newJob(filePath, mediaId, metaData);
        if (job == null) {
            throw new UnsupportedFileFormat("Currently mp4, m4a and mp3 only");
        }

        job.execute();
    }

    /**
     * Maps each caught exception type to its own FailureCause in the failed broadcast; any
     * IOException not caught earlier becomes FileIOFailure.
     */
    private void handle(Job job) {
        long mediaId = job.getMediaId();
        try {
            job.execute();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_COMPLETED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
            );
        } catch (UnsupportedFileFormat unsupportedFileFormat) {
            log.e(Log.getStackTraceString(unsupportedFileFormat));
            // Notify UnsupportedFileFormat to UI
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_FAILED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
                    .putExtra(EXTRA_JOB_FAILURE_CAUSE, FailureCause.UnsupportedFileFormat)
            );
        } catch (FileNotFoundException fileNotFoundException) {
            log.e(Log.getStackTraceString(fileNotFoundException));
            // Notify FileNotFound to UI
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_FAILED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
                    .putExtra(EXTRA_JOB_FAILURE_CAUSE, FailureCause.TargetFileNotFound)
            );
        } catch (FileSystemException fileSystemException) {
            log.e(Log.getStackTraceString(fileSystemException));
            // Notify NoAccessPrivilege to UI
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_FAILED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
                    .putExtra(EXTRA_JOB_FAILURE_CAUSE, FailureCause.NoAccessPrivilege)
            );
        } catch (NoEnoughFreeSpaceException noEnoughFreeSpaceException) {
            log.e(Log.getStackTraceString(noEnoughFreeSpaceException));
            // Notify NoEnoughFreeSpace to UI
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_FAILED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
                    .putExtra(EXTRA_JOB_FAILURE_CAUSE, FailureCause.NoEnoughFreeSpace)
            );
        } catch (IOException ioException) {
            log.e(Log.getStackTraceString(ioException));
            // Notify FileIO failed to UI
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_JOB_FAILED)
                    .putExtra(EXTRA_JOB_MEDIA_ID, mediaId)
                    .putExtra(EXTRA_JOB_FAILURE_CAUSE, FailureCause.FileIOFailure)
            );
        } finally {
            // Runs after success and after every caught failure, so the all-completed broadcast
            // follows the last job's own result whenever nothing new was queued meanwhile.
            if (queue.isEmpty()) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TRAXMETAWRITER_ALL_JOB_COMPLETED));
            }
        }
    }

    /**
     * Only the first call creates the instance and starts its worker thread; later calls, and
     * their contexts, are ignored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TraxMetaDataEditor(context);
            new Thread(instance).start();
        }
    }

    @Override
    public void run() {
        while (true) {
            Job job = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // Releases the queue monitor until enqueue notifies; an interrupt is
                        // ignored and the loop simply checks the queue again.
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    job = queue.removeFirst();
                }
            }
            // The job runs outside the synchronized block, so enqueue can keep adding work while
            // file I/O is in progress.
            if (job != null) {
                handle(job);
            }
        }
    }
}
