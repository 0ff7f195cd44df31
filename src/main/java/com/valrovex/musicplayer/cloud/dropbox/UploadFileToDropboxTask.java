/*
 * Sends one local media file to Dropbox in the background and reports back through Callback.
 * doInBackground wraps the file stream so that every read checks the stop state. It uploads in
 * overwrite mode and turns the byte counts it is told about into percentages. Failures are stored
 * in mException rather than thrown. onProgressUpdate and onPostExecute then run on the UI thread
 * and pass on progress, followed by either the two error callbacks or the two completion
 * callbacks.
 */
package com.valrovex.musicplayer.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.domain.Media;

/**
 * Uploads one media file into the Dropbox folder parentFolder under its own file name, replacing
 * a file of that name. Results and progress (0..100) come on the UI thread; after stop() or
 * cancel() nothing is reported and the running upload is broken off.
 */
public class UploadFileToDropboxTask extends AsyncTask<Void, Integer, FileMetadata> {
    private final Logger log = new Logger(UploadFileToDropboxTask.class.getSimpleName(), true);

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);

        void onErrorUpload(Media media, Exception error);

        void onFinishUpload(Media media);

        void onUploadProgress(Media media, int percent);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Media mMedia;
    private final String mParentFolder;
    private final Callback mCallback;
    private Exception mException;
    /**
     * Written by stop() and read on the worker thread inside read(), so volatile makes the write
     * visible there.
     */
    private volatile boolean mStopped;

    public UploadFileToDropboxTask(Context context, DbxClientV2 dbxClient, Media media, String parentFolder, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mMedia = media;
        mParentFolder = parentFolder;
        mCallback = callback;
    }

    public void stop() {
        mStopped = true;
    }

    private boolean isStopped() {
        // A cancel() without stop() also counts, so either one breaks off reads and mutes
        // progress.
        return mStopped || isCancelled();
    }

    @Override
    protected FileMetadata doInBackground(Void... params) {
        File localFile = new File(mMedia.getData());
        // Read once before sending; File.length() gives 0 for a missing file, which turns progress
        // reporting off.
        final long size = localFile.length();
        // With parentFolder "/music" and data "/sdcard/a.mp3" this gives "/music/a.mp3".
        String remotePath = mParentFolder + "/" + localFile.getName();
        // Reading fails once the task is stopped, which ends the request.
        InputStream in = null;
        try {
            in = new FilterInputStream(new FileInputStream(localFile)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (isStopped()) {
                        // The upload fails with this IOException, which the catch below stores in
                        // mException; onPostExecute then stays silent because mStopped is set.
                        throw new InterruptedIOException("Upload stopped");
                    }
                    return super.read(b, off, len);
                }
            };
            return mDbxClient.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in, new IOUtil.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten) {
                            // The size check avoids dividing by zero; 2,500,000 of 10,000,000
                            // bytes gives 25, and the long product cannot overflow before the
                            // cast.
                            if (size > 0) {
                                publishProgress((int) (bytesWritten * 100 / size));
                            }
                        }
                    });
        } catch (DbxException | IOException e) {
            log.e(e);
            mException = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Reached only after a caught failure; a null result together with mException marks the
        // error path.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (!isStopped()) {
            mCallback.onUploadProgress(mMedia, values[0]);
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        // Only mStopped is checked here, so an upload broken off by stop() is not reported as an
        // error.
        if (mStopped) {
            return;
        }
        if (mException != null) {
            // Both error callbacks fire, the general one first and then the one naming the media.
            mCallback.onError(mException);
            mCallback.onErrorUpload(mMedia, mException);
        } else {
            mCallback.onUploadComplete(result);
            mCallback.onFinishUpload(mMedia);
        }
    }
}
