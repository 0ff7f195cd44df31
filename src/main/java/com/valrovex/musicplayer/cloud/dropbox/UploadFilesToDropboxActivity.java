/*
 * Uploads every downloaded music file that still exists on disk to a Dropbox folder, one file at a
 * time, and shows per-file progress in a list. A background loader reads the media from the
 * database, keeps those whose file exists and builds one upload task per media; once the list
 * adapter is set, startUpload runs the task at the head of mFilesToUpload. Each task's callbacks
 * either finish the head (finishUpload) or fail it (stopUploadMedia), and both call startUpload
 * again, so the queue drains in order. The queue, task map, progress map and fail list are shared
 * by all of these methods, and two static state fields drive the left and right bar buttons.
 */
package com.valrovex.musicplayer.cloud.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.cloud.utils.Limiter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjDecoratedMultiImageView;
import jp.co.cytenex.util.NetUtil;

public class UploadFilesToDropboxActivity extends Activity {
    
    private ListView mListView;
    private ArrayMediaAdapter mediaAdapter;
    private String mParentFolder;
    /**
     * One row of the upload list: the media plus its display state, which getView maps to which
     * icons and progress views are shown.
     */
    class UploadData {
        public static final int UPLOAD_INQUEU = 0; // dang doi upload
        public static final int UPLOAD_OK = 1;
        public static final int UPLOAD_FAILED = 2;
        public static final int UPLOAD_INPROGRESS = 3;
        public Media mMedia;
        /**
         * Holds one of the four UPLOAD_* constants above; other values fall into getView's
         * in-progress branch.
         */
        public int mUploadResult = UPLOAD_INQUEU;

        public UploadData(Media media, int result) {
            mMedia = media;
            mUploadResult = result;
        }
    }
    /**
     * Holds the views of one row in the upload list.
     */
    private class ViewHolder {
        private TextView mTtitle;
        private TextView mArtist;
        private MdjDecoratedMultiImageView mIcon;
        private TextView mPercent;
        private ProgressBar mProgress;
        public ImageView mIVDone;
        public ImageView mIVFail;
    }
    /**
     * Binds UploadData rows to list items; getView reads the activity's mMediaProgress for the
     * percentage of the row being uploaded.
     */
    public class ArrayMediaAdapter extends BaseAdapter {
        Context context;
        List<UploadData> mMedias;
        private final LayoutInflater mLayoutInflater;
        /**
         * Holder of the row most recently bound, replaced on every getView call.
         */
        private ViewHolder mHolder;
        public ArrayMediaAdapter(Context context, int layout, List<UploadData> objects) {
            this.context = context;
            mMedias = objects;
            mLayoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // A null list counts as empty so the ListView shows no rows.
            return mMedias != null ? mMedias.size() : 0;
        }
        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so items cannot be clicked or selected.
            return false;
        }
        @Override
        public Object getItem(int position) {
            return mMedias.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Linear search by Media.equals; only the first match is changed, and a media not in the
         * list is ignored.
         */
        public void updateData(Media media, int result) {
            if (mMedias != null) {
                for(UploadData uploadData : mMedias) {
                    if (uploadData.mMedia.equals(media)) {
                        uploadData.mUploadResult = result;
                        break;
                    }
                }
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView through the ViewHolder stored in its tag, then picks visibility
            // from mUploadResult; every branch sets all state views, since a recycled row may
            // still show another row's state.
            View v = convertView;
            if (v == null) {
                mHolder = new ViewHolder();
                v = mLayoutInflater.inflate(R.layout.listitem_media, parent, false);
                mHolder = new ViewHolder();
                mHolder.mTtitle = (TextView) v.findViewById(R.id.title);
                mHolder.mArtist = (TextView) v.findViewById(R.id.details);
                mHolder.mIcon = (MdjDecoratedMultiImageView) v
                        .findViewById(R.id.icon);
                mHolder.mProgress = (ProgressBar) v
                        .findViewById(R.id.progressUpload);
                mHolder.mPercent = (TextView) v.findViewById(R.id.textProgressUpload);
                mHolder.mProgress.setVisibility(View.GONE);
                mHolder.mPercent.setVisibility(View.GONE);
                
                mHolder.mIVDone = (ImageView) v.findViewById(R.id.img_upload_done);
                mHolder.mIVFail =(ImageView) v.findViewById(R.id.img_upload_fail);
                // Storing the holder lets later calls skip the findViewById lookups.
                v.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder) v.getTag();
            }
            Media entry = mMedias.get(position).mMedia;
            mHolder.mTtitle.setText(entry.getTitle());
            mHolder.mArtist.setText(entry.getArtists());
            mHolder.mIcon.setImageDrawable(entry.getAlbumArt());
            // Set to 0 when the task is created and updated by progress callbacks, so rows in the
            // in-progress state have a value to show.
            Integer processValue = mMediaProgress.get(entry);
            
            // Queued, failed and done rows keep the artist line and fall through to hide the
            // progress views at the end.
            if (mMedias.get(position).mUploadResult == UploadData.UPLOAD_INQUEU) { // not upload
                mHolder.mArtist.setVisibility(View.VISIBLE);
                mHolder.mIVDone.setVisibility(View.GONE);
                mHolder.mIVFail.setVisibility(View.GONE);
            } else if (mMedias.get(position).mUploadResult == UploadData.UPLOAD_FAILED) { // upload failed
                mHolder.mArtist.setVisibility(View.VISIBLE);
                mHolder.mIVDone.setVisibility(View.GONE);
                mHolder.mIVFail.setVisibility(View.VISIBLE);
            } else if (mMedias.get(position).mUploadResult == UploadData.UPLOAD_OK) { // upload done
                mHolder.mArtist.setVisibility(View.VISIBLE);
                mHolder.mIVDone.setVisibility(View.VISIBLE);
                mHolder.mIVFail.setVisibility(View.GONE);
            }
            else { // dang upload
                mHolder.mArtist.setVisibility(View.GONE);
                mHolder.mIVDone.setVisibility(View.GONE);
                mHolder.mIVFail.setVisibility(View.GONE);
                mHolder.mPercent.setVisibility(View.VISIBLE);
                mHolder.mProgress.setVisibility(View.VISIBLE);
                // Example: a stored progress of 42 sets the bar to 42 and the label to "42%";
                // returning here skips the hiding below.
                mHolder.mProgress.setProgress(processValue);
                mHolder.mPercent.setText(processValue+"%");
                mHolder.mPercent.setTextColor(Color.parseColor("#333333"));
                return v;
            }
            // Reached for the queued, failed and done states, which never show progress.
            mHolder.mPercent.setVisibility(View.GONE);
            mHolder.mProgress.setVisibility(View.GONE);
            
            return v;
        }
    }
    
    /**
     * Only cleared in onBackPressed within this class.
     */
    protected static Limiter mDropBoxParentPath;

    /**
     * Bar button states: the left item uses CANCEL or DONE, the right item PAUSE, REUPLOAD or
     * RETRY, and anything else hides it. UPLOAD_CANCEL is 0, the same value as
     * UploadData.UPLOAD_INQUEU.
     */
    private final int UPLOAD_CANCEL = 0;
    private final int UPLOAD_REUPLOAD = 1;
    private final int UPLOAD_NONE = 2;
    private final int UPLOAD_DONE = 3;
    private final int UPLOAD_PAUSE = 4;
    private final int UPLOAD_RETRY = 5;

    protected ProgressDialog mProgressDlg;
    /**
     * Static, so they are shared by all instances; onCreate resets them to CANCEL and PAUSE.
     */
    private static int mButtonLeftState;
    private static int mButtonRightState;

    private TextView mLeftBarItem;
    private TextView mRightBarItem;
    /**
     * Last reported percent per media, 0 to 100, read by getView.
     */
    private Hashtable<Media, Integer> mMediaProgress;
    private Hashtable<Media, UploadFileToDropboxTask> mUploadingFile; // danh sach uploadFileToDropboxTask cua nhung bai hat dang upload
    private ArrayList<Media> mFailUploadFiles; // danh sach cac file upload bi loi
    /**
     * Upload queue in order; the head is the file being uploaded, and it stays in the queue until
     * it finishes or fails, which pauseUploadFile relies on.
     */
    private ArrayList<Media> mFilesToUpload;

    /**
     * Show an dialog ask for cancel all progress in progress. If ok, cancel all
     * progress and finish activity.
     */
    private void cancelUploadingAllMediasConfirmDialog() {
        // The negative button keeps uploading; only the positive button stops the queue and leaves
        // the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_cancel_uploading_all_items));
        builder.setNegativeButton(getString(R.string.cloud_confirm_cancel_all_coninue_upload),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Stops with isError false, so queued rows get UPLOAD_CANCEL (0) and display as queued
        // before the activity finishes.
        builder.setPositiveButton(getString(R.string.cloud_confirm_cancel_all_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        stopUploadAllMedias(false);
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Resets the media's progress to 0, builds its task with the Dropbox client and destination
     * folder, and appends it to the queue; the task does not run here, only startUpload executes
     * it.
     */
    private void createUploadAsync(final Media media) {
        mMediaProgress.put(media, 0);
        final UploadFileToDropboxTask task = new UploadFileToDropboxTask(
                UploadFilesToDropboxActivity.this, DropboxClientFactory.getClient(), media, mParentFolder,
                new UploadFileToDropboxTask.Callback() {
                    @Override
                    public void onUploadComplete(FileMetadata result) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onErrorUpload(Media media, Exception error) {
                        stopUploadMedia(media);
                    }

                    @Override
                    public void onFinishUpload(final Media media) {
                        finishUpload(media);
                    }

                    @Override
                    public void onUploadProgress(Media media, int progress) {
                        // Out-of-range reports are dropped so the bar and label stay within 0 to
                        // 100.
                        if (progress < 0 || progress > 100) {
                            return; // only in range 0 to 100;
                        }
                        // The first progress report is what switches a row from queued to
                        // in-progress.
                        mediaAdapter.updateData(media, UploadData.UPLOAD_INPROGRESS);
                        mMediaProgress.put(media, progress);
                        mediaAdapter.notifyDataSetChanged();
                    }

                });
        
        // Both the map and the queue must hold the media, since startUpload only proceeds while
        // both are non-empty and looks the task up by the queue head.
        mUploadingFile.put(media, task);
        mFilesToUpload.add(media);
    }

    /**
     * Wraps each media into an upload entry waiting in the queue.
     * 
     * @param mediaToUploads
     * @return
     */
    private List<UploadData> createUploadData(
            List<Media> mediaToUploads) {
        // Keeps the input order, so list rows match the queue order; a null input gives an empty
        // list.
        List<UploadData> result = new ArrayList<UploadData>();
        if (mediaToUploads != null) {
            for (int i = 0; i < mediaToUploads.size(); i++) {
                final Media uploadMedia = mediaToUploads.get(i);
                UploadData uploadData = new UploadData(uploadMedia,
                        UploadData.UPLOAD_INQUEU);
                result.add(uploadData);
            }
        }
        return result;
    }

    private void finishUpload(final Media media) {
        // Removing the media from both structures means startUpload next sees the following file
        // as head.
        mMediaProgress.put(media, 100);
        mUploadingFile.remove(media);
        mFilesToUpload.remove(media);
        mediaAdapter.updateData(media, UploadData.UPLOAD_OK);
        // Example: queue [A, B, C], A finishes; A is marked OK and removed, and startUpload either
        // runs B or, if B's file is gone, moves B to the fail list and runs C.
        startUpload();
        runNotifyDataSetChanged();
    }

    private List<Media> getSongs() {
        // Loads the downloaded items of type MUSIC.
        return MediaDao.loadAllDownloadFiles(getApplicationContext(), MediaStore.ItemType.MUSIC);
    }

    /**
     * Tu duong dan kiem tra xem file co ton tai tren dia khong.
     * 
     * @param pathFile
     * @return true neu file ton tai
     */
    private boolean isFileExist(String pathFile) {
        File filetoUpload = new File(pathFile);
        return filetoUpload.exists();
    }

    private void loadSongsAsync() {
        // Loads, filters and queues in the background behind a non-cancellable progress dialog,
        // then builds the adapter and starts uploading on completion.
        new AsyncTask<Object, List<Media>, List<Media>>() {
            @Override
            protected List<Media> doInBackground(Object... arg) {
                List<Media> songsList = new ArrayList<Media>();
                List<Media> listFromDb = getSongs();
                if (listFromDb != null && listFromDb.size() > 0) {
                    for (int i = 0; i < listFromDb.size(); i++) {
                        Media uploadMedia = listFromDb.get(i);
                        // Media whose file is gone are skipped entirely and never appear in the
                        // list.
                        if (isFileExist(uploadMedia.getData())) {
                            songsList.add(uploadMedia);
                            // Tasks are created here on the loader's background thread, but none
                            // runs until startUpload below.
                            createUploadAsync(uploadMedia);
                        }
                    }
                }
                return songsList;
            }

            protected void onPostExecute(List<Media> mediaSongs) {
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                }
                // The adapter is built only here, so task callbacks that call mediaAdapter can
                // only run after it exists.
                if (mediaSongs != null && mediaSongs.size() > 0) {
                    List<UploadData> object = createUploadData(mediaSongs);
                    mediaAdapter = new ArrayMediaAdapter(
                            UploadFilesToDropboxActivity.this,
                            R.layout.listitem_media, object);
                    mListView.setAdapter(mediaAdapter);

                    // Uploading starts only after the adapter is set.
                    startUpload();
                } else {
                    TextView TxtSMS = (TextView) findViewById(R.id.txtSMS);
                    TxtSMS.setVisibility(View.VISIBLE);
                    TxtSMS.setText(getString(R.string.cloud_data_is_empty));
                    TxtSMS.setTextColor(Color.BLACK);

                    // With nothing to upload the left item becomes Done and the right item is
                    // hidden.
                    mButtonLeftState = UPLOAD_DONE;
                    mButtonRightState = UPLOAD_NONE;
                    refreshActionBar();
                }
            }

            protected void onPreExecute() {
                mProgressDlg = new ProgressDialog(
                        UploadFilesToDropboxActivity.this);
                // The dialog cannot be dismissed by the user; it is dismissed when loading ends.
                mProgressDlg.setCancelable(false);
                mProgressDlg.getWindow().setGravity(Gravity.CENTER);
                mProgressDlg.show();
            };
        }.execute();
    }

    private void pauseUploadFile() {
        if (mFilesToUpload != null && mFilesToUpload.size() > 0) {
            // The head of the queue is the file being uploaded; it is stopped and cancelled but
            // left in both structures so restartUpload can rebuild its task.
            Media uploadingFile = mFilesToUpload.get(0);
            UploadFileToDropboxTask uploadTask = mUploadingFile.get(uploadingFile);
            if (!uploadTask.isCancelled()) {
                uploadTask.stop();
                uploadTask.cancel(true); // interrupt the running request
                // The row goes back to queued, which hides its progress views.
                mediaAdapter.updateData(uploadingFile, UploadData.UPLOAD_INQUEU);
                runNotifyDataSetChanged();
            }
        }
    }

    private void refreshActionBar() {
        // Applies the static button states to the bar texts; the click handler has already changed
        // the state before this runs.
        if (mButtonLeftState == UPLOAD_CANCEL) {
            mLeftBarItem.setText(R.string.cancel);
        } else if (mButtonLeftState == UPLOAD_DONE) {
            mLeftBarItem.setText(R.string.done);
        }

        if (mButtonRightState == UPLOAD_PAUSE) {
            mRightBarItem.setText(R.string.pause_upload);
        } else if (mButtonRightState == UPLOAD_REUPLOAD) {
            mRightBarItem.setText(R.string.resume);
        } else if (mButtonRightState == UPLOAD_RETRY) {
            mRightBarItem.setText(R.string.retry);
        } else {
            // Covers UPLOAD_NONE and any other value.
            mRightBarItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * bat dau upload lai tat ca cac bai co trong danh sach upload
     */
    private void restartUpload() {
        // Rebuilds a fresh task for every media still queued, in the same order, resetting each
        // progress to 0; tasks are never executed a second time, resuming always makes new ones.
        List<Media> UploadFileCopy = new ArrayList<Media>(mFilesToUpload);
        mUploadingFile.clear();
        mFilesToUpload.clear();
        for (int i = 0; i < UploadFileCopy.size(); i++) {
            createUploadAsync(UploadFileCopy.get(i));
        }
        startUpload();
    }

    /**
     * retry upload for fail files.
     */
    private void retryUploadFile() {
        // Whatever is still queued is dropped; after stopUploadAllMedias(true) those media were
        // already copied into the fail list, so they come back through the loop below.
        mUploadingFile.clear();
        mFilesToUpload.clear();
        for (int i = 0; i < mFailUploadFiles.size(); i++) {
            // Each failed row is reset to 0, which is UploadData.UPLOAD_INQUEU, before a new task
            // is queued for it.
            final Media recoverUploadFile = mFailUploadFiles.get(i);
            // reset ui for the file
            mediaAdapter.updateData(recoverUploadFile, 0);
            runNotifyDataSetChanged();
            createUploadAsync(recoverUploadFile);
        }
        mFailUploadFiles.clear();
        startUpload();
    }
    
    /**
     * Posts the refresh to the UI thread, so methods called from upload callbacks or other threads
     * can use it.
     */
    private void runNotifyDataSetChanged() {
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mediaAdapter.notifyDataSetChanged();
                
            }
        });
    }
    /**
     * Add event click listener for left & right item
     */
    private void setOnBarItemsClickListener() {
        mLeftBarItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While uploading, leaving asks for confirmation; in the Done state it behaves
                // like the back key.
                if (UploadFilesToDropboxActivity.mButtonLeftState == UPLOAD_CANCEL) {
                    cancelUploadingAllMediasConfirmDialog();
                } else {
                    onBackPressed();
                }
            }
        });
        mRightBarItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause moves to Resume, Resume back to Pause with a full restart, Retry to Pause
                // with only the failed files; the bar is refreshed after every branch.
                if (UploadFilesToDropboxActivity.mButtonRightState == UPLOAD_PAUSE) {
                    UploadFilesToDropboxActivity.mButtonRightState = UPLOAD_REUPLOAD;
                    pauseUploadFile();
                } else if (UploadFilesToDropboxActivity.mButtonRightState == UPLOAD_REUPLOAD) {
                    UploadFilesToDropboxActivity.mButtonRightState = UPLOAD_PAUSE;
                    refreshActionBar();
                    restartUpload();
                } else if (UploadFilesToDropboxActivity.mButtonRightState == UPLOAD_RETRY) {
                    UploadFilesToDropboxActivity.mButtonRightState = UPLOAD_PAUSE;
                    retryUploadFile();
                }
                refreshActionBar();
            }
        });
    }

    private void startUpload() {
        // Without a network, every queued file is failed and the right button becomes Retry.
        if (!NetUtil.hasNetworkConnection(this)) {
            stopUploadAllMedias(true);
            return;
        }
        // Stays null when no head with an existing file is found, which selects the branch below.
        Media mediaForUpload = null;
        while (mUploadingFile != null
                && mUploadingFile.size() > 0 && mFilesToUpload != null
                && mFilesToUpload.size() > 0) {
            // kiem tra xem co tim dc 1 bai hat de upload khong
            mediaForUpload = mFilesToUpload.get(0);
            // A file deleted since loading is moved from the queue to the fail list and the next
            // head is tried.
            if (!isFileExist(mediaForUpload.getData())) {
                // remove out of all list control
                mUploadingFile.remove(mediaForUpload);
                mFilesToUpload.remove(mediaForUpload);
                mFailUploadFiles.add(mediaForUpload); // luu vao 1 danh sach khac
                // reset adapter
                mediaAdapter.updateData(mediaForUpload, UploadData.UPLOAD_FAILED);
                runNotifyDataSetChanged();
                // reset mediaForUpload
                mediaForUpload = null;
                continue;
            }
            break;
        }
        // Queue exhausted: any failure offers Retry, otherwise the left item becomes Done and the
        // right item is hidden.
        if (mediaForUpload == null) {
            // danh sach file khong ton tai
            if (mFailUploadFiles != null && mFailUploadFiles.size() > 0) {
                // co file bi loi
                mButtonRightState = UPLOAD_RETRY; // thuc hien retry
            } else {
                // khong co file loi
                mButtonLeftState = UPLOAD_DONE;
                mButtonRightState = UPLOAD_NONE;
            }
            refreshActionBar();
            
        } else {
            // Only the head's task is executed, so uploads run one at a time; the next starts from
            // finishUpload or stopUploadMedia.
            UploadFileToDropboxTask mediaToUpload = mUploadingFile.get(mediaForUpload);
            if (mediaToUpload != null) {
                mediaToUpload.execute();
            }
        }
    }

    private void stopUploadAllMedias(boolean isError) {
        // The cancel path gives rows UPLOAD_CANCEL (0, shown as queued); the error path gives
        // UPLOAD_FAILED, records each file for retry and sets the right button to Retry.
        int result = UPLOAD_CANCEL;
        if (isError) {
            result = UploadData.UPLOAD_FAILED;
            mButtonRightState = UPLOAD_RETRY;
        }
        // Queue and task map are left untouched, so retryUploadFile and onBackPressed still see
        // these media.
        for (int i = 0; i < mFilesToUpload.size(); i++) {
            Media mediaToUpload = mFilesToUpload.get(i);
            UploadFileToDropboxTask uploadingFile = mUploadingFile.get(mediaToUpload);
            if (uploadingFile != null) {
                uploadingFile.cancel(true);
                if (isError) {
                    mFailUploadFiles.add(mediaToUpload);
                }
                mediaAdapter.updateData(mediaToUpload, result);
                runNotifyDataSetChanged();
            }
        }
        // The bar refresh is posted because this runs from startUpload, which may be called from
        // upload callbacks.
        final Activity thisActivity = this;
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshActionBar();
            }
        });
    }

    private void stopUploadMedia(Media media) {
        // Stops and cancels the task if one is still mapped, then moves the media to the fail list
        // so it can be retried.
        UploadFileToDropboxTask uploadingMedia = mUploadingFile.get(media);
        if (uploadingMedia != null) {
            uploadingMedia.stop();
            uploadingMedia.cancel(true);
        }
        // Recorded before removal from the queue so the Retry state set by startUpload includes
        // it.
        mFailUploadFiles.add(media);
        mUploadingFile.remove(media);
        mFilesToUpload.remove(media);
        mediaAdapter.updateData(media, UploadData.UPLOAD_FAILED);
        runNotifyDataSetChanged();

        startUpload(); // continue upload
    }

    // ========================================================================
    // override normal event of activity
    // ========================================================================
    /** Asks to cancel pending uploads before leaving, otherwise finishes. */
    @Override
    public void onBackPressed() {
        mDropBoxParentPath = null;
        // The map holds only media not yet finished or failed, so a fully processed queue finishes
        // without asking.
        if (mUploadingFile != null && mUploadingFile.size() > 0) {
            cancelUploadingAllMediasConfirmDialog();
        } else {
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the default case exists, so every item goes to the superclass.
        switch (item.getItemId()) {
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_dropbox);
        // Resets the static bar states, which may still hold values from an earlier instance.
        mButtonLeftState = UPLOAD_CANCEL;
        mButtonRightState = UPLOAD_PAUSE;

        mLeftBarItem = (TextView) findViewById(R.id.bar_left_item);
        mRightBarItem = (TextView) findViewById(R.id.bar_right_item);
        setOnBarItemsClickListener();

        Bundle b = getIntent().getExtras();
        // The starting intent must carry extras; path_folder is the destination folder passed to
        // every upload task.
        mParentFolder = b.getString("path_folder");
        mMediaProgress = new Hashtable<Media, Integer>();
        mUploadingFile = new Hashtable<Media, UploadFileToDropboxTask>();
        mFilesToUpload = new ArrayList<Media>();
        mFailUploadFiles = new ArrayList<Media>();
        mListView = (ListView) findViewById(R.id.listMediaToUploadToDropbox);

        loadSongsAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume rather than once in onCreate.
        setTitle(getString(R.string.cloud_dropbox));
    }
}
