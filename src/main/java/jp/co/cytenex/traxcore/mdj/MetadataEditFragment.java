/*
 * Base for metadata editing screens that loads one item from a content URI and saves it back, with
 * subclasses supplying the layout, loading, checking, filling and saving through abstract hooks.
 * On create it reads the URI and the candidate-save flag from the arguments, starts DataLoadTask
 * and binds to the playback service. DataLoadTask swaps an album URI for its first media item,
 * calls loadData off the main thread, then calls fillContent, or on failure showError and closes
 * the activity. save() runs DataSaveTask, which may pause playback, hides the keyboard, shows
 * progress from saveData, and either closes the activity or lists the collected failure reports in
 * an error dialog.
 */
package jp.co.cytenex.traxcore.mdj;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;

/**
 * Metadata edit fragment public interface
 */
public abstract class MetadataEditFragment extends Fragment {
    private final Logger log = new Logger(MetadataEditFragment.class.getSimpleName(), true);
    /**
     * Subclass view from getContentView(LayoutInflater), set in onCreateView; getEdit and the
     * fetch button lookup read it, so they only work after onCreateView has run.
     */
    private View contentView;
    /**
     * Written only by getContext() while an activity is attached, so it keeps the last activity
     * seen after detach; the save error dialog reads this field directly.
     */
    private Context context;
    /**
     * Content URI from the "_uri" argument; for album URIs DataLoadTask edits the album's first
     * item, but this field keeps the album URI.
     */
    private Uri uri;
    /**
     * Non-null while a load is pending; onCreate starts one only when this is null, and the task's
     * onPostExecute clears it.
     */
    private DataLoadTask loadTask;

    /**
     * Non-null while a save runs, so save() does not start a second one; onPostExecute clears it
     * unless the fragment was destroyed first.
     */
    protected DataSaveTask saveTask;

    /**
     * Set from the "jp.co.cytenex.CANDIDATE_SAVE" argument; when true a successful load starts a
     * save at once, and the flag is cleared after the first save finishes.
     */
    private boolean mSaveCandidateOnLoad; //dirty hack
    /**
     * Set in onDestroy and onDestroyView and cleared in onCreate; DataSaveTask checks it to skip
     * its UI work once the views are gone.
     */
    protected boolean mIsDestroy = false; // dirty hack

    /**
     * MetadataQueryListener
     */
    protected MetadataEditActivity.MetadataQueryListener mQuery;

    /**
     * Failure reports
     */
    private List<String> mFailureReports;

    /**
     * Playback service
     */
    protected PlaybackService mPlaybackService;

    /**
     * Playback service connection
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.i("Sevice connected!");
            // Casting the binder to PlaybackServiceBinder gives direct access to the service
            // object; until this callback arrives mPlaybackService is null, and DataSaveTask
            // checks for that.
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.i("Sevice disconnected!");
            mPlaybackService = null;
        }
    };

    /**
     * Get fragment sub class content view
     * @return View instance
     */
    protected View getContentView()
    {
        return contentView;
    }

    /**
     * Get content view. Method need to be overrided.
     * @param inflater LayoutInflater
     * @return View instance
     */
    protected abstract View getContentView(LayoutInflater inflater);

    /**
     * Get edit text view.
     * @param id Edit text ID
     * @return EditText resource
     */
    protected EditText getEdit(int id)
    {
        // Searches only the subclass view, not the outer fragment layout; an unknown id gives
        // null, and getEditText or setEditText then fail on it.
        return (EditText)contentView.findViewById(id);
    }

    /**
     * Add failure report
     * @param failure Failure message
     */
    protected synchronized void addFailurReport(String failure)
    {
        // Synchronized with getFailureReports because saveData adds reports on the background
        // thread while the list may still be created lazily.
        getFailureReports().add(failure);
    }

    /**
     * Get failure reports
     * @return List<String> of failure messages
     */
    protected synchronized List<String> getFailureReports()
    {
        // Created on first use, so the error dialog can loop over it even when no report was
        // added.
        if(mFailureReports == null)
        {
            mFailureReports = new ArrayList<>();
        }
        return mFailureReports;
    }

    /**
     * Get text from edit text
     * @param id Edit text resource ID
     * @return String of edit text
     */
    protected String getEditText(int id)
    {
        // Leading and trailing spaces are removed, so a field holding only spaces gives an empty
        // string.
        return getEdit(id).getText().toString().trim();
    }

    /**
     * Set text to edit text
     * @param id Edit text resource ID
     * @param value String to set
     */
    protected void setEditText(int id, String value)
    {
        getEdit(id).setText(value);
    }

    /**
     * Null if empty
     * @param value String value
     * @return Return null if string is empty
     */
    protected String nullIfEmpty(String value)
    {
        // Trims once to test and again to return: "  abc " gives "abc" and "   " gives null; a
        // null value fails on the trim call.
        if(value.trim().length() == 0)
            return null;

        return value.trim();
    }

    /**
     * Get content URI
     * @return Uri instance
     */
    protected Uri getUri()
    {
        return uri;
    }

    @Override
    public Context getContext() {
        // Refreshes the cached context while attached and otherwise returns the last activity
        // seen, so the background load can still get a context; it is null if no activity was ever
        // attached.
        FragmentActivity activity = getActivity();
        if(activity !=null)
            context = activity;
        return context;
    }

    /**
     * Verify based on content
     * @return Return true if verify success
     */
    protected abstract boolean verifyContent();

    /**
     * Verify based on Track No
     * @return Return true if verify success
     */
    protected abstract boolean verifyTrackNo();

    /**
     * Load data from the content resolver
     * @param uri Content URI
     * @return Return true if load success
     */
    protected abstract boolean loadData(Uri uri);

    /**
     * Save data to content resolver
     * @param task DataSaveTask object
     * @return Return true if save success
     */
    protected abstract boolean saveData(DataSaveTask task);

    /**
     * Fill content view
     */
    protected abstract void fillContent();

    /**
     * Show error message
     */
    protected void showError()
    {

    }

    /**
     * Fetch data from query listener
     */
    protected abstract void fetchData();

    /**
     * Is pause required before save
     */
    protected abstract boolean needPauseBeforeSave();

    /**
     * Returns true by default; subclasses can override it to refuse saving.
     */
    protected boolean canSaveData()
    {
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present with a "_uri" Parcelable; the candidate-save boolean defaults
        // to false when absent.
        Bundle args = getArguments();
        uri = args.getParcelable("_uri");
        mSaveCandidateOnLoad = args.getBoolean("jp.co.cytenex.CANDIDATE_SAVE");

        // Starts a load only when none is pending for this instance.
        if(loadTask == null)
        {
            loadTask = new DataLoadTask();
            loadTask.execute(uri);
        }

        // Binding completes asynchronously, so mPlaybackService may still be null when a save
        // starts, in which case playback is not paused.
        bindService();
        mIsDestroy = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_metadata_edit, null);
        ViewGroup lyoContent = (ViewGroup)view.findViewById(R.id.metadata_edit_content);

        // The subclass view is inflated separately and placed inside the metadata_edit_content
        // container of the shared layout.
        contentView = getContentView(inflater);
        lyoContent.addView(contentView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subclass layouts may omit the fetch button; it is visible only if setQueryListener was
        // called before this point.
        Button butFetch = (Button)getContentView().findViewById(R.id.fetch_data);
        if(butFetch != null)
        {
            butFetch.setVisibility(mQuery != null ? View.VISIBLE : View.GONE);
            butFetch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchData();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroy = true; // dirty hack

        if(loadTask != null)
        {
            // Cancelling keeps fillContent and finish from running after the fragment is gone,
            // since a cancelled AsyncTask does not deliver onPostExecute.
            loadTask.cancel(true);
        }

        unbindService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsDestroy = true; // dirty hack
    }

    public void unbindService()
    {
        try
        {
            // unbindService throws IllegalArgumentException when this connection is not bound;
            // that case is only logged, and mPlaybackService is cleared either way.
            getActivity().unbindService(mServiceConnection);
        }
        catch (IllegalArgumentException ex)
        {
            log.w("Sevice wasn't connected!");
        }
        finally
        {
            mPlaybackService = null;
        }
    }
    public void bindService()
    {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives through
        // mServiceConnection.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    public void save()
    {
        // A call made while a save is still running is ignored.
        if (saveTask == null) {
            saveTask = new DataSaveTask();
            saveTask.execute();
        }
    }

    public void setQueryListener(MetadataEditActivity.MetadataQueryListener listener)
    {
        mQuery = listener;
    }

    /**
     * Returns false for no URI, a null URI, an unknown album, an album with no items, or any
     * exception.
     */
    class DataLoadTask extends AsyncTask<Uri, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Uri... params) {
            if(params.length == 0)
                return false;
            Uri contentUri = params[0];

            if(contentUri == null)
                return false;

            boolean success = false;
            try
            {
                // An album-media URI names no single track, so the album id is read from path
                // segment index 2 and the URI is replaced by that of the album's first listed
                // media item.
                MediaUriMatcher.UriCode code = MediaUriMatcher.getCode(contentUri);
                if(code == MediaUriMatcher.UriCode.AUDIO_ALBUMS_ID_MEDIA)
                {
                    /** Get first media item from album */
                    String albumId = contentUri.getPathSegments().get(2);
                    BaseObject album = AlbumDao.load(getContext(), Long.parseLong(albumId));
                    if(album == null)
                        return false;

                    List<Media> albumItems = AlbumMediaDao.load(getContext(),
                                                                album.getId(),
                                                                MediaDao.MediaProjection.ALBUM_MEDIA_LIST_PROJECTION);
                    if(albumItems == null || albumItems.size() == 0)
                        return false;

                    contentUri = MediaStore.getItemContentUri(albumItems.get(0).getId());

                }

                success = loadData(contentUri);
            }
            catch(Exception ex)
            {
                // Exceptions, such as a non-numeric album id, are printed, and success stays
                // false.
                ex.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // Only ActionBarActivity hosts get the progress indicator; other hosts show nothing
            // while loading.
            if(getActivity() instanceof ActionBarActivity)
                ((ActionBarActivity)getActivity()).setProgress(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(getActivity() instanceof ActionBarActivity)
                ((ActionBarActivity)getActivity()).setProgress(false);

            if(success)
            {
                // Fill content view
                fillContent();

                // In candidate-save mode the save starts right after the fields are filled, so
                // saveData sees the filled values.
                if(mSaveCandidateOnLoad)
                {
                    save();
                }
            }
            else {

                if (!isCancelled())
                {
                    showError();
                }
                // On failure the host activity is closed.
                getActivity().finish();
            }
            loadTask = null;
        }
    }

    /**
     * Runs saveData on a background thread; subclasses report through updateProgress and
     * setCurrentMedia, which feed the progress dialog on the main thread.
     */
    protected class DataSaveTask extends AsyncTask<Void, Integer, Boolean>
    {

        /**
         * Created in onPreExecute but shown only when the first progress update arrives.
         */
        private ProgressDialog spinner;
        /**
         * True only if this task paused playback, so onPostExecute resumes it only in that case.
         */
        private boolean paused = false;
        /**
         * Starts empty, so the dialog shows no item name until setCurrentMedia is called.
         */
        private String mMediaInProgress = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                // saveData receives this task so it can call updateProgress and setCurrentMedia;
                // an exception counts as a failed save.
                return saveData(this);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When the host is closing or the fragment was destroyed, the task cancels itself
            // before any pause, keyboard or dialog setup.
            if(getActivity().isFinishing() || mIsDestroy)
            {
                // Activity is finishing
                cancel(false);
                return;
            }

            // Pause playback if playing
            if(mPlaybackService != null &&
                    mPlaybackService.isPlaying() &&
                            needPauseBeforeSave()
                    )
            {
                // Pause is sent as a local toggle broadcast, and onPostExecute sends the same
                // toggle to resume, so it is sent only when playback was actually playing.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
                paused = true;
            }

            try
            {
                // Hides the soft keyboard from the focused view; failures are only logged, so the
                // save still goes ahead.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if(view != null)
                {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            }
            catch(Exception ignore)
            {
                log.e(ignore);
            }

            // The horizontal style shows a bar from progress and max; the user cannot cancel it,
            // and it is not shown yet.
            spinner=new ProgressDialog(getActivity());
            spinner.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            spinner.setCancelable(false);
            spinner.setMessage(getString(R.string.metadata_saving_changes) + "\n\n" + getCurrentMedia());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mIsDestroy)
                return;

            // Errors while updating the dialog are ignored, and isAdded() skips the work once the
            // fragment is detached.
            try
            {
                if(isAdded())
                {
                    // Values come as a pair from updateProgress: updateProgress(3, 10) sets max 10
                    // and progress 3, and the first update shows the dialog.
                    Integer progress = values[0];
                    Integer max = values[1];

                    spinner.setMax(max);
                    spinner.setProgress(progress);
                    spinner.setMessage(getString(R.string.metadata_saving_changes) + "\n\n" + getCurrentMedia());
                    if(!spinner.isShowing())
                        spinner.show();
                }
            }
            catch(Exception ignore)
            {
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            {
                // Returns before any UI work once the fragment was destroyed.
                if(mIsDestroy)
                    return;

                // A dialog that was never shown means no progress was reported; the result of
                // saveData still decides.
                if(spinner.isShowing())
                    spinner.dismiss();

                // Lets a new save() start once this one has finished.
                saveTask = null;

                if(success)
                {
                    // In candidate-save mode a successful save keeps the activity open.
                    if(!mSaveCandidateOnLoad)
                    {
                        if(spinner != null)
                            spinner.dismiss();
                        getActivity().finish();
                    }
                }
                else
                {
                    // The message is the error text followed by one line per report; reports "A"
                    // and "B" add "\nA" and "\nB".
                    StringBuilder sb = new StringBuilder(getText(R.string.metadata_saving_error_message));
                    for(String report : getFailureReports())
                    {
                        sb.append("\n" + report);
                    }

                    // Built with the cached context field rather than getActivity().
                    TextView textView = new TextView(context);
                    textView.setText(sb.toString());
                    //noinspection deprecation
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Theme_Dialog);
                    // LinkMovementMethod makes links in the message text tappable.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Dismissing the dialog in any way, including with the OK button, closes the
                    // activity.
                    new ThemableAlertDialog.Builder(context).
                            setTitle(R.string.metadata_saving_error_title).
                            setCancelable(true).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setPositiveButton(R.string.ok, null).
                            setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    getActivity().finish();
                                }
                            }).
                            setView(textView).
                            create().
                            show();
                }

                // The second toggle resumes the playback paused in onPreExecute.
                if(paused)
                {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
                }
                // Once cleared, a later save in this fragment closes the activity on success, as a
                // normal edit does.
                mSaveCandidateOnLoad = false;
            }
        }

        protected void updateProgress(Integer progress, Integer max)
        {
            // publishProgress hands both values to onProgressUpdate on the main thread; it is
            // meant to be called from saveData during doInBackground.
            publishProgress(progress, max);
        }

        protected String getCurrentMedia() {
            // Read on the main thread to build the dialog message while setCurrentMedia writes it
            // from the background thread.
            return mMediaInProgress;
        }
        protected void setCurrentMedia(String mediaName)
        {
            synchronized (mMediaInProgress)
            {
                mMediaInProgress = mediaName;
            }
        }
    }
}
