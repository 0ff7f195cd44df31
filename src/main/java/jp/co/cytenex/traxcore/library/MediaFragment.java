/*
 * Shows a list of music tracks read through a CursorLoader, leaves out the album named by a string
 * resource, and lets the user play a tapped or random track or delete checked tracks from a
 * context menu. When a load finishes, the fragment builds column indexes from the cursor. The id
 * and type helpers and row binding read the cursor through those indexes, so they depend on a
 * finished load. The adapters pass row binding back to the fragment, which marks the row of the
 * current track with a play icon. Broadcast receivers are registered in onActivityCreated and
 * released in onDestroy: one refreshes the current track id, and the others show or remove media
 * sync progress.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.Random;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.utils.SimplePlayingBroadcastReceiver;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.BaseActivity;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Library list of tracks; also the loader callback source for its own cursor.
 */
public class MediaFragment extends LibraryViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Logger log = new Logger(MediaFragment.class.getSimpleName(), true);
    /**
     * Category id passed to log.setAllowed in onActivityCreated.
     */
    private final int LOG_BROADCAST = 1;

    /**
     * Column positions for the cursor of the most recent load, rebuilt in onLoadFinished; null
     * until the first non-null cursor arrives.
     */
    protected Media.MediaIndexes mMediaIndexes;
    protected BroadcastReceiver mMediaSyncProgressReceiver;
    protected BroadcastReceiver mTotalSyncReceiver;
    protected SimplePlayingBroadcastReceiver mIntentReceiver;
    /**
     * Id of the track CurrentTrackServant reports as current, or null when none; compared against
     * each row's id during binding.
     */
    protected Long mCurrentMediaId;

    public MediaFragment() {
        super();
    }

    /**
     * Initialize adapter and common settings
     */
    public static void setupHolderForBindView(Media media, Long currentMediaId, SimpleCursorAdapter adapter, ContextImageRowHolder holder, View view, Context context) {
        // Static so the same row filling can be shared by any adapter that has a Media and the
        // current id.
        adapter.setTitle(media.getTitle());
        adapter.setIcon(media.getAlbumArt());

        adapter.setDetails(media.getArtists());
        // Duration text appears only for a positive, non-null duration; null or 0 gives an empty
        // string.
        adapter.setRightDetails((media
                .getDuration() != null && media.getDuration() > 0) ?
                DateUtils.durationMsToDisplayableString(
                        media.getDuration()) : "");

        // The play icon shows only when this row's id equals the current id and the player is
        // playing or paused; a matching id with a stopped player gives no icon.
        holder.setPlayIcon(context,
                currentMediaId != null
                        && currentMediaId.equals(media.getId())
                        && PlayerStateInformator.isPlayingOrPaused(context));
        holder.getIcon().undecorate();
    }

    @Override
    public void executeShuffleButton() {
        // With no adapter yet there is nothing to pick from.
        if (getCursorAdapter() == null)
            return;

        log.d("executeShuffleButton");

        Cursor cursor = getCursorAdapter().getCursor();
        // moveToFirst is false on an empty cursor, so an empty list starts nothing.
        if (cursor != null && cursor.moveToFirst()) {

            // The random index comes from the adapter count, in the range 0 to count-1.
            int pos = new Random().nextInt(getCursorAdapter().getCount());

            log.d("position random: " + pos);

            // Clamped to the cursor's last row in case the adapter count exceeds the cursor count;
            // e.g. pos 9 with an 8-row cursor moves to row 7.
            cursor.moveToPosition((pos >= cursor.getCount()) ? cursor.getCount() - 1 : pos);

            long id = getMediaId(cursor);
            Uri uri = getOnListItemClickUri(id);
            MediaStore.ItemType type = getMediaType(cursor);

            // Same play intent as startPlayingInActivity builds, with add_all set, but it is sent
            // straight to the service without the intent hook.
            Intent intent = new Intent(getActivity(), PlaybackService.class);
            intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
            intent.setData(uri);
            intent.putExtra("add_all", true);
            intent.putExtra("type", type.get());
            getActivity().startService(intent);

            // Records the chosen id before the base class finishes the shuffle handling.
            savePlayListItemId(getActivity(), id);

            super.executeShuffleButton();
        }
    }

    @Override
    protected int[] getAllContextMenuItemActionsIds() {

        // The metadata edit entry is offered only when the metadata_enabled resource is true;
        // set_as, add_to_playlist and delete_item are always present.
        return getResources().getBoolean(R.bool.metadata_enabled) ?
                new int[]{R.id.set_as, R.id.metadata_edit_track, R.id.add_to_playlist, R.id.delete_item} :
                new int[]{R.id.set_as, R.id.add_to_playlist, R.id.delete_item};
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new MediaCursorAdapter(getActivity(), null, 0);
    }

    /**
     * Reads the id through mMediaIndexes, so it needs a finished load.
     */
    protected boolean getMediaDownloadQueued(Cursor cursor) {
        return MdjSyncService.isQueued(BaseObject.getId(cursor, mMediaIndexes));
    }

    protected long getMediaId(Cursor cursor) {
        return BaseObject.getLong(cursor, mMediaIndexes.getId());
    }

    protected MediaStore.ItemType getMediaType(Cursor cursor) {
        return Media.getType(cursor, mMediaIndexes);
    }

    /**
     * Overridable hooks: subclasses can change the item URI, projection, id and type reading.
     */
    protected Uri getOnListItemClickUri(long id) {
        return MediaStore.getItemContentUri(id);
    }

    protected MediaDao.MediaProjection getProjection() {
        return MediaDao.MediaProjection.LIST_PROJECTION;
    }

    @Override
    protected int[] getSingleItemActionsIds() {
        // Actions allowed when a single item is checked; metadata edit again depends on the
        // resource flag.
        return getResources().getBoolean(R.bool.metadata_enabled) ?
                new int[]{R.id.set_as, R.id.metadata_edit_track} : new int[]{R.id.set_as};
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.setAllowed(new int[]{LOG_BROADCAST});

        // Receivers left from an earlier view of this fragment are released before new ones are
        // registered.
        unregisterReceivers();

        // The Updater callback reruns updateCurrentTrackId, which refreshes the play icons'
        // reference id and scrolls to the current track.
        mIntentReceiver = CurrentTrackServant.initBroadcastReceiver(log, (BaseActivity) getActivity(), new CurrentTrackServant.Updater() {
            @Override
            public void updateCurrentTrackId() {
                log.d("onIntentReceiver");
                MediaFragment.this.updateCurrentTrackId();
            }
        });

        mMediaSyncProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress object travels as the "progress" parcelable extra of the sync
                // progress broadcast.
                showMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
            }
        };

        IntentFilter mediaSyncProgressFilter = new IntentFilter();
        mediaSyncProgressFilter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
        // Both local receivers are registered here and unregistered in onDestroy or when the view
        // is rebuilt, so only one registration of each is live at a time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMediaSyncProgressReceiver, mediaSyncProgressFilter);

        mTotalSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only this action, so the check passes for every delivered
                // intent.
                if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(intent.getAction())) {
                    removeMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
                }
            }
        };

        IntentFilter syncStoppedFilter = new IntentFilter();
        syncStoppedFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTotalSyncReceiver, syncStoppedFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        log.d("onActivityResult");

        super.onActivityResult(requestCode, resultCode, intent);

        // After the base handling, the result is handed to mContextMenuHelper together with the
        // activity.
        mContextMenuHelper.onActivityResultAssignToContact(getActivity(), resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        log.d("Selected:" + item.getTitle());

        // Gathers the ids of checked rows from the current cursor and routes them through the
        // id-based overload.
        return onContextItemSelected(item, new ListFragmentServant(this).getCheckedIds(getCursorAdapter().getCursor()));
    }

    public boolean onContextItemSelected(final MenuItem item, final long[] longCheckedIds) {
        // Shared actions are tried first in the base class; delete is handled here by turning ids
        // into item URIs; anything else falls to the framework handler.
        if (super.handleContextItemSelected(item, longCheckedIds))
            return true;

        if (item.getItemId() == R.id.delete_item) {
            Uri[] uriCheckedIds = MediaStore.getItemsContentUris(longCheckedIds);

            return mContextMenuHelper.contextDelete(getActivity(), uriCheckedIds, longCheckedIds);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Same routing as onContextItemSelected(item, ids), but the delete path also passes a callback
     * to the helper to run after deletion.
     */
    public boolean onContextItemSelectedWithCallback(final MenuItem item, final long[] longCheckedIds, Dao.OnPostDeleteCallback onPostDeleteCallback) {

        if (super.handleContextItemSelected(item, longCheckedIds))
            return true;
        if (item.getItemId() == R.id.delete_item) {
            Uri[] uriCheckedIds = MediaStore.getItemsContentUris(longCheckedIds);

            return mContextMenuHelper.contextDelete(getActivity(), uriCheckedIds, longCheckedIds, onPostDeleteCallback);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both menu resources are inflated into the same menu, media entries first, then the
        // delete entry.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.media_context_menu, menu);
        inflater.inflate(R.menu.delete_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the read-only form of the media URI; the selection ANDs the music clause with an
        // album exclusion built from a string resource, and no sort order is given.
        return new CursorLoader(getActivity(), DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
                getProjection().getProjectionStringArray(), SqlHelper.inMusic(null)
                + " AND album NOT LIKE '" + getString(R.string.chaku_album) + "'", null, null
        );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Each receiver is null-checked, so this can run from onActivityCreated before anything was
     * registered.
     */
    private void unregisterReceivers() {
        if (mIntentReceiver != null)
            mIntentReceiver.unregisterReceiver();

        if (mMediaSyncProgressReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaSyncProgressReceiver);

        if (mTotalSyncReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTotalSyncReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // In contextual mode a click does not start playback.
        if (inContextualMode())
            return;

        Cursor cursor = getCursorAdapter().getCursor();

        // Before the first load there is no cursor to read from.
        if (cursor == null)
            return;

        // The cursor is moved to the clicked row before its id and type are read; the fragment's
        // URI code and media type are then saved as the playing list.
        cursor.moveToPosition(position);
        startPlayingInActivity(getActivity(), getOnListItemClickUri(getMediaId(cursor)), getMediaType(cursor));
        savePlayingFragmentList(getActivity(), this.getFragmentUriCode(), this.getFragmentMediaType());

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // A null cursor leaves the previous indexes in place.
        if (data == null)
            return;

        // Indexes are tied to this cursor's column layout and projection, so they are rebuilt on
        // every load.
        mMediaIndexes = new Media.MediaIndexes(data, getProjection());
    }

    @Override
    public void onResume() {
        super.onResume();

        log.d("onResume ");

        // Nothing below runs if isValid reports false.
        if (!isValid())
            return;

        updateCurrentTrackId();

        // Sync progress is shown again when the post-tracks sync is still running as the fragment
        // resumes.
        if (MediaStoreSyncService.postTracksSyncRunning()) {
            redisplayMediaSyncProgress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.tracks);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the extended view whenever the fragment stops.
        setExtendedViewVisibility(false);
    }

    public void setHolderForBindView(SimpleCursorAdapter adapter, ContextImageRowHolder holder, View view, Context context,
            Cursor cursor) {
        // Wraps the row the adapter has positioned the cursor on, using the shared indexes, and
        // passes the current id for the play icon.
        setupHolderForBindView(new Media(cursor, mMediaIndexes), mCurrentMediaId, adapter, holder, view, context);
    }

    public void startPlayingInActivity(final Context context, Uri uri, MediaStore.ItemType type) {

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.setData(uri);
        intent.putExtra("add_all", true);
        intent.putExtra("type", type.get());

        // The intent goes to the overridable hook before the service starts, so a subclass can see
        // or change it first.
        startPlayingInActivity(intent);

        context.startService(intent);
    }

    /**
     * Hook that does nothing here.
     */
    public void startPlayingInActivity(Intent intentPlay) {
    }

    @Override
    protected void switchToContextualMode(int[] checkedIds) {
        super.switchToContextualMode(checkedIds);
        // Refreshes the contextual menu after the base class enters contextual mode with the
        // checked ids.
        updateContextualMenu();
    }

    public void updateCurrentTrackId() {
        CursorAdapter adapter = getCursorAdapter();
        // The loop scrolls to the first adapter row whose id equals the current id; e.g. current
        // id 42 at row 5 gives scrollToRevealPosition(5, false); a null id matches no row.
        mCurrentMediaId = CurrentTrackServant.updateCurrentTrackId(log, getActivity(), adapter);

        for (int i = 0; i < adapter.getCount(); i++) {
            if (mCurrentMediaId != null && adapter.getItemId(i) == mCurrentMediaId) {
                scrollToRevealPosition(i, false);
                break;
            }
        }
    }

    /**
     * Abstract info adapter whose row binding is routed to the enclosing fragment, like
     * MediaCursorAdapter.
     */
    public abstract class InfoMediaCursorAdapter extends LibraryViewFragment.InfoCursorAdapter {

        public InfoMediaCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view,
                final Context context, Cursor cursor) {

            MediaFragment.this.setHolderForBindView(this, holder, view, context, cursor);
        }
    }

    /**
     * Default adapter built by getCursorAdapterInstance, starting with no cursor; it also supplies
     * list labels.
     */
    public class MediaCursorAdapter extends SimpleCursorAdapter implements LabelListAdapter.LabelProvider {

        public MediaCursorAdapter(Context context, Cursor c, int flags) {
            super(MediaFragment.this, context, c, flags);
        }

        @Override
        public Iterator<String> getLabelIterator() {

            return new LabelListAdapter.LabelCursorIterator(getCursor()) {
                // Indexes built lazily from the first cursor the iterator sees and reused for
                // later rows, independent of mMediaIndexes.
                private Media.MediaIndexes indexes = null;
                public String getLabel(Cursor cursor) {
                    if (indexes == null) {
                        indexes = new Media.MediaIndexes(cursor, getProjection());
                    }
                    // Each label is the reading value of the row's Media.
                    return new Media(cursor, indexes).getReading();
                }
            };
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {

            MediaFragment.this.setHolderForBindView(this, holder, view, context, cursor);
        }
    }
}
