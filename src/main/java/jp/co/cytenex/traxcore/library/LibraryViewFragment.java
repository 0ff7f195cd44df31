/*
 * Base list fragment for library screens. In onActivityCreated it reads a content URI ("_uri") and
 * an item type ("type") from the arguments and lets subclasses reject them through
 * processArguments. It then adds a shuffle header for some music lists, installs the subclass's
 * cursor adapter and starts loader 0, whose cursor is swapped into that adapter. The shuffle
 * button records the playing list's URI code and media type in the default SharedPreferences, and
 * isCurrentPlayingFragment compares against those saved values. The fragment also manages a media
 * sync progress overlay in the extended view and relaunches its own activity class for navigation.
 * Two inner adapters are included: one adds an info row at position 0, the other uses draggable
 * rows.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MetadataEditActivity;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiNavigationHelper;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.DraggableContextImageRowHolder;
import jp.co.cytenex.traxcore.ui.viewholders.InfoViewHolder;

public abstract class LibraryViewFragment extends ExtendedListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keys into the app's default SharedPreferences, written by savePlayingFragmentList and
     * savePlayListItemId and read back by the private getters below.
     */
    public static final String PLAYING_FRAGMENT_LIST_CODE = "playing_fragment_list_code";
    public static final String PLAYING_FRAGMENT_LIST_MEDIA_TYPE =
            "playing_fragment_list_media_type";
    public static final String PLAYLIST_ITEM_ID = "playlist_item_id";

    private static final Logger log = new Logger(LibraryViewFragment.class.getSimpleName(), true);

    // main adapter
    private CursorAdapter mCursorAdapter;
    // context menu helper
    protected ContextMenuHelper mContextMenuHelper;
    /**
     * Set from the "_uri" argument in onActivityCreated and null before then; it decides whether
     * the shuffle header is added and what getFragmentUriCode reports.
     */
    protected Uri mUri;
    /**
     * Parsed from the "type" int argument; getFragmentMediaType turns it back into an int, or -1
     * while it is null.
     */
    private MediaStore.ItemType mType;
    /**
     * Inflated only when addShuffleButton decides a header belongs on this list; isAddedShuffle
     * treats null here as "no header added".
     */
    protected View mShuffleLayout;
    protected LinearLayout mShuffleBtn;
    protected Intent mIntentReceiverIntent = null;
    /**
     * Set to false when processArguments rejects the arguments; InfoCursorAdapter.getView checks a
     * flag of this name before it binds data rows.
     */
    protected boolean mDataValid = true;

    // override this to choose right adapter for cursor
    protected CursorAdapter getCursorAdapterInstance() {
        // initAdapter stores whatever this returns in mCursorAdapter and passes it to
        // setListAdapter; onLoadFinished and onLoaderReset later swap cursors into that same
        // object.
        return null;
    }

    protected CursorAdapter getCursorAdapter() {
        return mCursorAdapter;
    }

    // return false to mark the data invalid and skip the rest of onActivityCreated
    protected boolean processArguments() { return true; }

    @Override
    protected void onEnableShuffle(boolean hasItems) {
        super.onEnableShuffle(hasItems);
        // The button and each of its direct children get the same enabled state, so the child
        // views follow the button when the list is empty.
        if (mShuffleBtn != null) {
            mShuffleBtn.setEnabled(hasItems);
            for (int Ix = 0; Ix < mShuffleBtn.getChildCount(); Ix++)
            {
                View child = mShuffleBtn.getChildAt(Ix);
                child.setEnabled(hasItems);
            }
        }
    }

    protected void setLoadingIconVisibility(boolean visible) {
        // Assumes the host activity is an ActionBarActivity; any other host causes a
        // ClassCastException here.
        ActionBarActivity actionBarAct = (ActionBarActivity)getActivity();
        actionBarAct.setProgress(visible);
    }

    /**
     * Stops addShuffleButton from adding a second header. onDestroyView resets it because the
     * ListView and its headers go away with the view, and isAddedShuffle clears it when no layout
     * exists.
     */
    private boolean mAddedShuffle = false;
    private class InitAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mCursorAdapter = getCursorAdapter();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setListAdapter(mCursorAdapter);
            restoreListView();
        }
    }

    /**
     * Called from both onActivityCreated and setListAdapter, and mAddedShuffle makes the second
     * call do nothing. Because a ListView header comes before the data rows, the header takes list
     * position 0 and shifts every cursor row down by one.
     */
    private void addShuffleButton(final LayoutInflater inflater) {
        if (mAddedShuffle)
            return;

        if (mUri != null) {
            final MediaUriMatcher.UriCode uriCode =  MediaUriMatcher.getCode(mUri);
            log.d("addShuffleButton, uriCode: " + uriCode +
                        " , mType: " + mType + " ,mUri: "+ mUri);

            // Three cases get a header: the root content URI when the type is MUSIC, a playlist's
            // member list (AUDIO_PLAYLISTS_ID_MEDIA), and the AUDIO_MEDIA case on the third line.
            // Any other URI gets no header, and mShuffleBtn stays null.
            if ((mUri.equals(MediaStore.CONTENT_URI) &&  mType == MediaStore.ItemType.MUSIC) ||
                    uriCode == MediaUriMatcher.UriCode.AUDIO_PLAYLISTS_ID_MEDIA ||
                    (mUri.toString().equals("") && uriCode == MediaUriMatcher.UriCode.AUDIO_MEDIA)) {
                mShuffleLayout = inflater.inflate(R.layout.viewgroup_shuffle_control, null);
                mShuffleBtn = (LinearLayout) mShuffleLayout.findViewById(R.id.shuffle_control);
                mShuffleBtn.setVisibility(View.VISIBLE);
                // The header is added as selectable, with no extra data object.
                getListViewSafe().addHeaderView(mShuffleLayout, null, true);
                mAddedShuffle = true;
            }
        }
    }

    /**
     * Runs after every load. If the adapter is empty, the button is made non-focusable and
     * non-clickable. Otherwise a listener that calls executeShuffleButton is attached, and
     * setOnClickListener also makes the view clickable again after an earlier empty load.
     */
    private void enableShuffleBtn() {
        if(mCursorAdapter != null && mShuffleBtn != null){
            if(mCursorAdapter.getCount() == 0){
                mShuffleBtn.setFocusable(false);
                mShuffleBtn.setClickable(false);
            } else {
                mShuffleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        executeShuffleButton();
                    }
                });
            }
        }
    }

    /**
     * A missing layout counts as "not added" and resets the flag to match, so setListAdapter can
     * add the header again after the view has been recreated.
     */
    private boolean isAddedShuffle(){

        if(mShuffleLayout ==null){
            mAddedShuffle =false;
            return false;
        }
        return mAddedShuffle;
    }

    private static int getPlayingFragmentListCode(Context context){
        // Falls back to NO_MATCH's code when no list has been saved, so a fresh install matches
        // only fragments whose URI code is also NO_MATCH.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PLAYING_FRAGMENT_LIST_CODE,
                MediaUriMatcher.UriCode.NO_MATCH.getCode());
    }

    private static int getPlayingFragmentListType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when nothing has been saved; isCurrentPlayingFragment treats -1 as matching
        // any media type.
        return prefs.getInt(PLAYING_FRAGMENT_LIST_MEDIA_TYPE, -1);
    }

    protected static long getPlayListItemId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no playlist item id has been saved.
        return prefs.getLong(PLAYLIST_ITEM_ID, -1);
    }

    public static void savePlayListItemId(Context context, long pid) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(PLAYLIST_ITEM_ID, pid);
        // commit writes synchronously; its success result is ignored.
        ed.commit();
    }

    public static void savePlayingFragmentList(Context context, int code, int type){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(PLAYING_FRAGMENT_LIST_CODE, code);
        ed.putInt(PLAYING_FRAGMENT_LIST_MEDIA_TYPE, type);
        // Code and type go into a single commit, so isCurrentPlayingFragment never reads a new
        // code together with an old type.
        ed.commit();
    }

    /** set up what to do when shuffle button is clicked */
    protected void executeShuffleButton() {
        // Marks this fragment's list as the playing one. Subclasses that override this change what
        // isCurrentPlayingFragment will later match.
        savePlayingFragmentList(getActivity(), getFragmentUriCode(),
                getFragmentMediaType());
    }

    public Uri getUri() {
        return mUri;
    }

    protected int getFragmentUriCode() {
        // Falls back to NO_MATCH when mUri is still null, which is the case before
        // onActivityCreated has run.
        final MediaUriMatcher.UriCode code = mUri != null ? MediaUriMatcher.getCode(mUri) :
                MediaUriMatcher.UriCode.NO_MATCH;
        return code.getCode();
    }

    protected int getFragmentMediaType() {
        return mType != null ? mType.get() : -1;
    }

    /**
     * The saved code must equal this fragment's code. For AUDIO_MEDIA lists the saved type must
     * also match, unless it is -1. Example: both codes are AUDIO_MEDIA, the saved type is 3 and
     * this fragment's type is 1, so the result is false; if the saved type were -1, the result
     * would be true.
     */
    public boolean isCurrentPlayingFragment(){
        // Without an attached activity there is no Context to read preferences from, so the
        // fragment reports that it is not playing.
        if(getActivity() == null){
            return false;
        }

        final int listCode = getPlayingFragmentListCode(getActivity());
        if (listCode == getFragmentUriCode()) {
            if (getFragmentUriCode() ==
                    MediaUriMatcher.UriCode.AUDIO_MEDIA.getCode()){
                final int type = getPlayingFragmentListType(getActivity());
                if(type != -1 && type != getFragmentMediaType()){
                        return false;
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.i("onActivityCreated");

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments Bundle.
        mUri = getArguments().getParcelable("_uri");
        // If "type" is missing, getInt returns 0, and that 0 is passed on to getType unchanged.
        mType = MediaStore.ItemType.getType(getArguments().getInt("type"));

        // Rejected arguments skip the header, adapter, loader and contextual bar setup, which
        // leaves mCursorAdapter null.
        if (!processArguments()) {
            mDataValid = false;
            return;
        }

        /** add shuffle header view */
        addShuffleButton(getLayoutInflater(savedInstanceState));
        // The header is already in place at this point, so the setListAdapter call inside
        // initAdapter finds mAddedShuffle set and does not add a second one.
        initAdapter();
        restoreListView();
        try {
            // Loader id 0 reports back to this fragment; onLoadFinished then swaps its cursor into
            // mCursorAdapter. A failure is only logged, and the list stays without a cursor.
            getLoaderManager().initLoader(0, null, this);
        } catch (Exception e) {
            e.printStackTrace(); log.w("Loader init failed");
        }
        registerForContextualActionBar(getListView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it already exists when handleContextItemSelected uses it.
        mContextMenuHelper = new ContextMenuHelper();
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        UiNavigationHelper.setHomeUpAction(getActivity(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        log.i("onDestroy");
        // Passing null skips the header logic in setListAdapter and detaches the adapter from the
        // list before destruction.
        setListAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The headers belonged to the ListView that is being destroyed, so the next view needs its
        // header added again.
        mAddedShuffle = false;
        if (getListViewSafe() != null) {
            getListViewSafe().setDivider(null);
            getListViewSafe().setDividerHeight(0);
        }
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mCursorAdapter.swapCursor(arg1);
        // Re-checked after each load, because whether the shuffle button is clickable depends on
        // the new cursor having rows.
        enableShuffleBtn();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A handled Up item ends here; all other items go to the superclass.
        if (navigateUp(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Redisplays the "Media Scan in progress..." alert.
     *
     * @see #removeMediaSyncProgress(MediaSync.Progress)
     * @see #showMediaSyncProgress(MediaSync.Progress)
     */
    protected void redisplayMediaSyncProgress() {
        // Shows only the "still processing" text, without a bar or counts, and creates the
        // container if it does not exist yet.
        final FrameLayout extendedView = getExtendedView();

        if (extendedView == null) {
            return; // nothing to do
        }

        // The container is found by id, so repeated calls reuse one view instead of stacking new
        // ones.
        View progressContainer = extendedView.findViewById(R.id.media_sync_progress);

        if (progressContainer == null) {
            progressContainer = getActivity().getLayoutInflater().inflate(
                    R.layout.media_sync_progress, extendedView, false);
            extendedView.addView(progressContainer);
            // The frame is made visible only when the container is newly added; an existing
            // container relies on the setVisibility call below.
            extendedView.setVisibility(View.VISIBLE);
        }

        if (progressContainer == null) {
            return; // nothing to do
        }

        final ProgressBar progress = (ProgressBar) progressContainer.findViewById(
                android.R.id.progress);
        final TextView progressText1 = (TextView) progressContainer.findViewById(
                android.R.id.text1);
        progressContainer.setVisibility(View.VISIBLE);
        // The bar and the count text are hidden, so text2 is the only visible content.
        progress.setVisibility(View.GONE);
        progressText1.setVisibility(View.GONE);

        final TextView progressText2 = (TextView) progressContainer.findViewById(android.R.id.text2);

        if (progressText2 != null) {
            progressText2.setText(R.string.sync_db_still_processing);
        }
    }

    /**
     * Removes the "Media Scan in progress..." alert (if there is one).
     *
     * @param progress Progress to remove from the UI.
     * @see #redisplayMediaSyncProgress()
     * @see #showMediaSyncProgress(MediaSync.Progress)
     */
    protected void removeMediaSyncProgress(MediaSync.Progress progress) {
        final FrameLayout extendedView = getExtendedView();

        if (extendedView == null) {
            return; // nothing to do
        }

        // The progress parameter is not read; any existing container is removed.
        View progressContainer = extendedView.findViewById(R.id.media_sync_progress);

        if (progressContainer == null) {
            return; // nothing to do
        }

        extendedView.removeView(progressContainer);

        // The frame is hidden only when it has no other children left, so other views sharing it
        // stay visible.
        if (extendedView.getChildCount() <= 0) {
            extendedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Only a non-null adapter triggers the header, and only when none has been added yet. The
        // list view is refreshed first if getListViewSafe returns null, so addHeaderView has a
        // target.
        if (adapter != null && !isAddedShuffle()) {
            if (getListViewSafe() == null) {
                updateListViewSafe();
            }
            addShuffleButton(LayoutInflater.from(getActivity()));
        }
        // The header is added before super sets the adapter, because older Android releases
        // require headers to be added before setAdapter.
        super.setListAdapter(adapter);
    }

    /**
     * Shows the "Media Scan in progress..." alert, updated with the current progress.
     *
     * @param progress Progress to use to update the UI.
     * @see #redisplayMediaSyncProgress()
     * @see #removeMediaSyncProgress(MediaSync.Progress)
     */
    protected void showMediaSyncProgress(MediaSync.Progress progress) {
        final FrameLayout extendedView = getExtendedView();

        if (extendedView == null) {
            return; // nothing to do
        }
        // Nothing is drawn without progress data or an activity to inflate the layout.
        if (progress == null || getActivity() == null) {
            return; // if you're attempting progress on a nonexistent activity, bail
        }

        View progressContainer = extendedView.findViewById(R.id.media_sync_progress);

        // A container is created only while items remain. For example, 40 of 100 inflates it; 100
        // of 100 with no container returns early and shows nothing.
        if (progressContainer == null && progress.processedCount < progress.itemTotal) {
            progressContainer = getActivity().getLayoutInflater().inflate(
                    R.layout.media_sync_progress, extendedView, false);
            extendedView.addView(progressContainer);
        }

        if (progressContainer == null) {
            return; // nothing to do
        }

        final ProgressBar progressBar = (ProgressBar) progressContainer.findViewById(
                android.R.id.progress);
        final TextView progressText1 = (TextView) progressContainer.findViewById(
                android.R.id.text1);

        // The bar and text reflect the counts, e.g. max 100, progress 40 and the text "40 / 100".
        progressBar.setMax(progress.itemTotal);
        progressBar.setProgress(progress.processedCount);
        progressText1.setText(String.format("%d / %d", progress.processedCount, progress.itemTotal));
        // When processing is complete, the counts give way to the "still processing" text,
        // matching redisplayMediaSyncProgress. The container stays until removeMediaSyncProgress
        // takes it out.
        if (progress.processedCount == progress.itemTotal) {
            progressBar.setVisibility(View.GONE);
            progressText1.setVisibility(View.GONE);
            final TextView progressText2 = (TextView) progressContainer.findViewById(android.R.id.text2);
            if (progressText2 != null) {
                progressText2.setText(R.string.sync_db_still_processing);
            }
        } else {
            // The frame is forced visible only while items remain.
            if (extendedView.getVisibility() != View.VISIBLE) {
                extendedView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void startLibraryActivity(Uri data) {
        // The overloads below differ only in their animations and extras. Fades are the default,
        // roll_left is used for going forward, and roll_right matches the transition navigateUp
        // uses.
        startLibraryActivity(data, R.anim.fade_in, R.anim.fade_out, null, null);
    }

    public void startLibraryActivity(Uri data, int animIn, int animOut) {
        startLibraryActivity(data, animIn, animOut, null, null);
    }

    public void startLibraryActivity(Uri data, int animIn, int animOut, Bundle extras) {
        startLibraryActivity(data, animIn, animOut, null, extras);
    }

    public void startLibraryActivity(Uri data, int animIn, int animOut, Integer flags, Bundle extras) {
        // Starts a new instance of the host's own activity class with data as its intent data, so
        // the same screen type shows the new library URI.
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.setData(data);
        // Non-null flags replace the intent's flags rather than adding to them.
        if (flags != null)
            intent.setFlags(flags);
        if (extras != null)
            intent.putExtras(extras);
        startActivity (intent);
        // Must run right after startActivity so the animations apply to this transition.
        getActivity().overridePendingTransition(animIn, animOut);
    }

    public void startLibraryActivity(Uri data, Bundle extras) {
        startLibraryActivity(data, R.anim.fade_in, R.anim.fade_out, null, extras);
    }

    public void startLibraryActivityAnimateIn(Uri data) {
        startLibraryActivity(data, R.anim.roll_left_in, R.anim.roll_left_out, null, null);
    }

    public void startLibraryActivityAnimateIn(Uri data, Bundle extras) {
        startLibraryActivity(data, R.anim.roll_left_in, R.anim.roll_left_out, null, extras);
    }

    public void startLibraryActivityAnimateOut(Uri data) {
        startLibraryActivity(data, R.anim.roll_right_in, R.anim.roll_right_out, null, null);
    }

    public void startLibraryActivityAnimateOut(Uri data, Bundle extras) {
        startLibraryActivity(data, R.anim.roll_right_in, R.anim.roll_right_out, null, extras);
    }

    @Override
    protected View getFragmentLayout(LayoutInflater inflater) {
        // Inflated without a parent, so layout params from the root of the layout are not applied.
        return inflater.inflate(R.layout.fragment_list_library, null);
    }

    /**
     * Returns true when the item was handled. The ids are converted to item content URIs with
     * MediaStore.getItemsContentUris where a URI form is needed.
     */
    public boolean handleContextItemSelected(MenuItem item, long[]ids) {
        if (item.getItemId() == R.id.add_to_playlist) {
            ((ActionBarActivity) getActivity()).switchToNormalMode();
            final Uri[] uris = MediaStore.getItemsContentUris(ids);
            return mContextMenuHelper.contextAddToPlaylist(this, uris);
        }
        if (item.getItemId() == R.id.set_as) {
            // On Android 6.0 and later, contextSetAs runs only if the app may write system
            // settings. Otherwise the settings screen for this package is opened, and the method
            // falls through to return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getContext())) {
                    return mContextMenuHelper.contextSetAs(this, getActivity(), ids);
                }
                // ask the user to allow modifying system settings first
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI makes the settings screen open on this app's own entry.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                return mContextMenuHelper.contextSetAs(this, getActivity(), ids);
            }
        } else if (getResources().getBoolean(R.bool.metadata_enabled)
                && item.getItemId() == R.id.metadata_edit_track) {
            // Only runs when the metadata_enabled resource is true. Only the first selected id is
            // edited, so at least one id must be passed.
            final Uri[] uris = MediaStore.getItemsContentUris(ids);
            Intent intent = new Intent(getActivity(), MetadataEditActivity.class);
            intent.setData(uris[0]);
            getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    public void addNavigateUpArgs(Bundle args) {}

    /**
     * To do something before anything is being done in activity.
     */
    public void validate() {}
    public boolean isValid() {
        // Needs an attached activity; once the activity starts finishing, the fragment reports
        // itself as invalid.
        return !getActivity().isFinishing();
    }

    protected boolean navigateUp(MenuItem item) {
        // Navigates to the parent activity and reuses the roll_right pair, the same one
        // startLibraryActivityAnimateOut uses.
        if (UiNavigationHelper.isUpItem(item)) {
            NavUtils.navigateUpFromSameTask(getActivity());
            // apply same transition as back
            getActivity().overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
            return true;
        }
        return false;
    }

    protected void initAdapter() {
        // setListAdapter also adds the shuffle header here when one is needed and not yet present.
        mCursorAdapter = getCursorAdapterInstance();
        setListAdapter(mCursorAdapter);
        restoreListView();
    }

    /**
     * INFO_VIEW (0) marks the info row and TRACK_VIEW (1) marks data rows; VIEW_COUNT of 2 covers
     * these two types.
     */
    public static class ItemViewType {
        public static final int MENU_VIEW      = 0;
        public static final int INFO_VIEW      = 0;
        public static final int TRACK_VIEW     = 1;
        public static final int VIEW_COUNT     = 2;
    }

    /**
     * Puts one info row at list position 0 ahead of the cursor rows. Counts grow by one and
     * lookups shift down by one, e.g. list position 3 reads cursor row 2.
     */
    public abstract class InfoCursorAdapter extends SimpleCursorAdapter {
        public InfoCursorAdapter(Context context, Cursor c, int flags) {
            super(LibraryViewFragment.this, context, c, flags);
        }

        // info layout used by default
        protected int getInfoLayoutResourceId() {
            return InfoViewHolder.getResourceId();
        }

        protected void setHolderForInfoView(ViewHolder holder,
                                            View            view,
                                            Context         context) {}
        protected ViewHolder createNewInfoHolder(View view) {
            return new InfoViewHolder(view);
        }

        /**
         * A new view gets its holder stored as the view tag, and a recycled view reuses the holder
         * from its tag. Subclasses fill the holder in setHolderForInfoView.
         */
        public View getInfoView(Context context, View convertView) {

            View result;
            ViewHolder holder;

            if (convertView == null) {
                result = LayoutInflater.from(context).inflate(getInfoLayoutResourceId(), null);
                holder = createNewInfoHolder(result);
                result.setTag(holder);
            }
            else {
                result = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            setHolderForInfoView(holder, result, context);

            return result;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the info row; getView draws it without calling this lookup.
            return super.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position - 1);
        }

        @Override
        public int getItemViewType(int position) {

            // Only position 0 is INFO_VIEW, so the ListView never recycles an info view as a track
            // row or the other way round.
            return position == 0 ? ItemViewType.INFO_VIEW : ItemViewType.TRACK_VIEW;
        }

        @Override
        public int getViewTypeCount(){
            return ItemViewType.VIEW_COUNT;
        }

        @Override
        public int getCountOfUncheckableItems() {
            return 1;
        }

        @Override
        public int getCountOfUncheckablePositions() {
            return 1;
        }

        @Override
        public int getCount() {
            // Adds one for the info row, so an empty cursor still gives a count of 1 and the info
            // row is shown.
            return super.getCount() + 1;
        }

        @Override
        public int getCountOfPreviousUncheckablePositions(int position) {
            // For the single info row this gives 0 at position 0 and 1 at every later position.
            return Math.min(position, getCountOfUncheckablePositions());
        }

        @Override
        public boolean isCheckablePosition(int position) {
            // Position 0, the info row, can never be checked.
            return position >= getCountOfUncheckablePositions();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            if (type == ItemViewType.INFO_VIEW) {
                return getInfoView(mContext, convertView);
            }
            else {

                // Data rows are bound only while the data is marked valid.
                if (!mDataValid) {
                    throw new IllegalStateException(
                            "this should only be called when the cursor is valid");
                }

                // getItem shifts the position by one, so list position p binds cursor row p-1.
                Cursor cursor = (Cursor) getItem(position);
                if (cursor == null) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }

                View view;

                if (convertView == null) {
                    // A new row is created only when there is no recycled view; otherwise the
                    // recycled TRACK_VIEW row is rebound.
                    view = newView(mContext, cursor, parent);
                } else {
                    view = convertView;
                }

                bindView(view, mContext, cursor);

                return view;
            }
        }
    }

    /**
     * CursorAdapter using draggable context holders.
     */
    public class DraggableCursorAdapter extends SimpleCursorAdapter {
        public DraggableCursorAdapter(Context context, Cursor c, int flags) {
            super(LibraryViewFragment.this, context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            // Each new row is inflated without a parent and gets its own holder, which is kept in
            // mHolder and in the view's tag.
            view = inflater.inflate(DraggableContextImageRowHolder.getLayout(), null);
            mHolder = new DraggableContextImageRowHolder(view);
            view.setTag(mHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
        }
    }
}
