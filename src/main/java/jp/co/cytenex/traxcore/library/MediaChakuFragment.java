/*
 * Lists music items from the media content provider whose album matches the R.string.chaku_album
 * pattern, shows each row's title, art, artists and duration, and starts playback through
 * PlaybackService on a row click or shuffle. onCreateLoader builds the query, and onLoadFinished
 * caches the cursor's column indexes in mMediaIndexes; getMediaId, getMediaType and row binding
 * read those indexes, so they only work after a load has finished. Receivers created in
 * onActivityCreated and released in unregisterReceivers keep the current-track marker and the
 * media-sync progress display up to date. Context-menu actions go to the parent handler first, and
 * delete is handled here.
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

public class MediaChakuFragment extends LibraryViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public MediaChakuFragment() {
        super();
    }

    private final Logger log = new Logger(MediaChakuFragment.class.getSimpleName(), true);

    /**
     * The only id passed to log.setAllowed in onActivityCreated.
     */
    private static final int LOG_BROADCAST = 1;

    protected BroadcastReceiver mMediaSyncProgressReceiver;
    protected BroadcastReceiver mTotalSyncReceiver;

    protected SimplePlayingBroadcastReceiver mIntentReceiver;

    /**
     * Column positions for the loaded cursor. They stay null until the first onLoadFinished with a
     * non-null cursor, and a null cursor leaves the previous value in place.
     */
    protected Media.MediaIndexes mMediaIndexes;
    /**
     * Id returned by CurrentTrackServant, or null when there is none. Row binding compares it to
     * each row's id to choose the play icon.
     */
    protected Long mCurrentMediaId;


    public void onResume() {
        super.onResume();
        log.d("onResume ");
        // When the fragment is not valid, the current-track refresh and the progress redisplay are
        // skipped.
        if (!isValid())
            return;

        updateCurrentTrackId();
        if (MediaStoreSyncService
                .postTracksSyncRunning()
                ) {
            // Progress broadcasts sent while the fragment was paused may have been missed, so a
            // sync that is still running is shown again here.
            redisplayMediaSyncProgress();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.setAllowed(new int[]{LOG_BROADCAST});

        // Receivers from an earlier view of this fragment are released before new ones are made.
        unregisterReceivers();

        // The servant's receiver calls back into this fragment's updateCurrentTrackId, so the
        // marked row and the scroll position follow playback changes.
        mIntentReceiver = CurrentTrackServant.initBroadcastReceiver(log, (BaseActivity)getActivity(), new CurrentTrackServant.Updater() {
            @Override
            public void updateCurrentTrackId() {
                log.d("onIntentReceiver");
                MediaChakuFragment.this.updateCurrentTrackId();
            }
        });


        // Expects a MediaSync.Progress parcelable under the "progress" extra. It is registered
        // with LocalBroadcastManager, so only broadcasts sent inside this process reach it.
        mMediaSyncProgressReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMediaSyncProgressReceiver, filter);
        mTotalSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check repeats the filter registered below. Only the sync-stopped
                // action clears the progress display.
                if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(intent.getAction())) {
                    removeMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
                }
            }
        };
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTotalSyncReceiver, filter2);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.d("onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        // The result goes to the contact-assignment helper whatever the requestCode is.
        mContextMenuHelper.onActivityResultAssignToContact(getActivity(), resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registrations made in onActivityCreated.
        unregisterReceivers();
    }

    /**
     * Each receiver is null-checked because this also runs from onActivityCreated before anything
     * has been registered.
     */
    private void unregisterReceivers() {
        if (mIntentReceiver != null)
            mIntentReceiver.unregisterReceiver();
        if (mMediaSyncProgressReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaSyncProgressReceiver);
        if (mTotalSyncReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTotalSyncReceiver);
    }

    /**
     * Example: a duration of null or 0 gives an empty right detail, while a positive value is
     * formatted in milliseconds. The play icon is shown only when the row's id equals
     * currentTrackId and the player is playing or paused.
     */
    public static void setupHolderForBindView(Media track, Long currentTrackId, SimpleCursorAdapter adapter, ContextImageRowHolder holder, View view, Context context) {
        adapter.setTitle(track.getTitle());
        adapter.setIcon(track.getAlbumArt());
        adapter.setDetails(track.getArtists());

        Integer duration = track.getDuration();
        adapter.setRightDetails(duration == null || duration <= 0 ? "" : DateUtils.durationMsToDisplayableString(track.getDuration()));
        holder.setPlayIcon(context, currentTrackId != null
                && currentTrackId.equals(track.getId())
                && PlayerStateInformator.isPlayingOrPaused(context));

        // Clears any decoration on the row icon, so rows in this list show the plain album art.
        holder.getIcon().undecorate();
    }

    /**
     * Sends a PLAY action for the clicked URI with add_all, the item type and chaku_song set. The
     * intent goes to the startPlayingInActivity(Intent) hook first and is started as a service
     * afterwards, so an override sees the intent before playback begins.
     */
    public void startPlayingInActivity(Context context, Uri clicked, MediaStore.ItemType type) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.setData(clicked);

        intent.putExtra("add_all", true);
        intent.putExtra("type", type.get());
        intent.putExtra("chaku_song", true);

        startPlayingInActivity(intent);
        context.startService(intent);
    }

    /**
     * No-op hook that subclasses can override to react to, or change, the play intent.
     */
    public void startPlayingInActivity(Intent intent) {}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In contextual (selection) mode a click only toggles the selection, so no playback
        // starts.
        if (inContextualMode())
            return;

        Cursor cursor = getCursorAdapter().getCursor();
        if (cursor == null)
            return;
        // The cursor has to be on the clicked row before getMediaId and getMediaType read it.
        cursor.moveToPosition(position);

        startPlayingInActivity(
                getActivity(),
                getOnListItemClickUri(getMediaId(cursor)),
                getMediaType(cursor)
        );

        // Records this list's URI code and media type as the list that playback came from.
        savePlayingFragmentList(
                getActivity(),
                getFragmentUriCode(),
                getFragmentMediaType()
        );
    }

    public void executeShuffleButton() {
        if (getCursorAdapter() == null)
            return;

        log.d("executeShuffleButton");

        Cursor cursor = getCursorAdapter().getCursor();
        // moveToFirst succeeding means there is at least one row, so the count passed to nextInt
        // below is positive.
        if ((cursor == null || !cursor.moveToFirst()))
            return;

        // Example: with 5 rows, r is between 0 and 4. The clamp on the next line keeps r inside
        // the cursor if the adapter count is larger than the cursor count.
        int r = new Random().nextInt(getCursorAdapter().getCount() - 0);
        log.d("position random: " + r);

        cursor.moveToPosition(r >= cursor.getCount() ? cursor.getCount() - 1 : r);


        long mediaId = getMediaId(cursor);
        Uri uri = getOnListItemClickUri(mediaId);

        MediaStore.ItemType type = getMediaType(cursor);

        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        intent.setData(uri);
        intent.putExtra("add_all", true);
        intent.putExtra("type", type.get());
        intent.putExtra("chaku_song", true);
        // Uses the same extras as startPlayingInActivity but bypasses the intent hook.
        getActivity().startService(intent);

        // Remembers the randomly chosen id so the playing item can be found again.
        savePlayListItemId(getActivity(), mediaId);

        super.executeShuffleButton();
    }

    protected MediaStore.ItemType getMediaType(Cursor cursor) {
        return Media.getType(cursor, mMediaIndexes);
    }

    /**
     * When the metadata_enabled resource is true, the edit-track action is added to both action
     * lists.
     */
    protected int[] getAllContextMenuItemActionsIds() {

        return getResources().getBoolean(R.bool.metadata_enabled) ?
                new int[]{ R.id.set_as, R.id.metadata_edit_track, R.id.add_to_playlist, R.id.delete_item } :
                new int[]{ R.id.set_as, R.id.add_to_playlist, R.id.delete_item };
    }

    /**
     * Unlike the full list above, this one never contains add_to_playlist or delete_item.
     */
    protected int[] getSingleItemActionsIds() {
        return getResources().getBoolean(R.bool.metadata_enabled) ?
                new int[]{ R.id.set_as, R.id.metadata_edit_track } :
                new int[]{ R.id.set_as };
    }

    @Override
    protected void switchToContextualMode(int[] allowedGroupIds) {
        super.switchToContextualMode(allowedGroupIds);
        // The menu is refreshed after the parent has switched mode, so it reflects the allowed
        // groups just set.
        updateContextualMenu();
    }

    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());
        // The checked row ids are collected from the adapter's current cursor.
        return onContextItemSelected(item, new ListFragmentServant(this).getCheckedIds(getCursorAdapter().getCursor()));

    }

    public boolean onContextItemSelected(MenuItem item, long [] allCheckedIds) {
        // The parent's handler gets the first chance; a true result ends handling here.
        if (super.handleContextItemSelected(item, allCheckedIds))
            return true;

        if (item.getItemId() == R.id.delete_item) {
            // Checked ids are turned into content URIs, and the deletion is passed to the
            // context-menu helper.
            Uri[] uriList = MediaStore.getItemsContentUris(allCheckedIds);
            return mContextMenuHelper.contextDelete(getActivity(), uriList, allCheckedIds);
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Works the same as the overload above, but passes callback to the delete so it can run after
     * the deletion.
     */
    public boolean onContextItemSelectedWithCallback(MenuItem item, long [] allCheckedIds, Dao.OnPostDeleteCallback callback) {
        if (super.handleContextItemSelected(item, allCheckedIds))
            return true;

        if (item.getItemId() == R.id.delete_item) {
            Uri[] uriList = MediaStore.getItemsContentUris(allCheckedIds);
            return mContextMenuHelper.contextDelete(getActivity(), uriList, allCheckedIds, callback);
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater inflater = getActivity().getMenuInflater();
        // Both menu resources are inflated into the same menu, media actions first and then
        // delete.
        inflater.inflate(R.menu.media_context_menu, menu);
        inflater.inflate(R.menu.delete_context_menu, menu);
    }

    protected Uri getOnListItemClickUri(long id) {
        return MediaStore.getItemContentUri(id);
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // Created without a cursor; the loader supplies it later.
        return new MediaCursorAdapter(getActivity(), null, 0);
    }

    /**
     * Adapter base class whose row binding goes through the fragment's setHolderForBindView, like
     * MediaCursorAdapter.
     */
    public abstract class InfoMediaCursorAdapter extends LibraryViewFragment.InfoCursorAdapter {

        public InfoMediaCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            MediaChakuFragment.this.setHolderForBindView(this, holder, view, context, cursor);
        }
    }

    public class MediaCursorAdapter extends SimpleCursorAdapter implements LabelListAdapter.LabelProvider {

        public MediaCursorAdapter(Context context, Cursor c, int flags) {
            super(MediaChakuFragment.this, context, c, flags);
        }

        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            MediaChakuFragment.this.setHolderForBindView(this, holder, view, context, cursor);
        }

        /**
         * Each label is the Media reading of a row. The iterator computes its own column indexes
         * from its cursor on the first label instead of using mMediaIndexes.
         */
        public Iterator<String> getLabelIterator() {
            return new LabelListAdapter.LabelCursorIterator(getCursor()) {
                private Media.MediaIndexes indexes = null;
                public String getLabel(Cursor cursor) {
                    if (indexes == null)
                        indexes = new Media.MediaIndexes(cursor, MediaChakuFragment.this.getProjection());
                    return new Media(cursor, indexes).getReading();
                }
            };
        }

    }

    public void setHolderForBindView(SimpleCursorAdapter adapter, ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
        // Relies on mMediaIndexes having been set by onLoadFinished.
        setupHolderForBindView(new Media(cursor, mMediaIndexes), mCurrentMediaId, adapter, holder, view, context);
    }

    protected MediaDao.MediaProjection getProjection() {
        return MediaDao.MediaProjection.LIST_PROJECTION;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        if (cursor == null)
            return;
        // The indexes are rebuilt from every new cursor, so they always match the projection that
        // was actually queried.
        mMediaIndexes = new Media.MediaIndexes(cursor, getProjection());
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries a read-only form of the content URI with no selection arguments and no sort
        // order. The selection adds an album LIKE match to the music filter, so % and _ in the
        // resource string act as wildcards.
        Uri contentUri = MediaStore.CONTENT_URI;

        contentUri = DbUtils.convertToReadOnlyUri(contentUri);

        return new CursorLoader(getActivity(),
                contentUri,
                getProjection().getProjectionStringArray(),
                SqlHelper.inMusic(null) + " AND album LIKE '" + getString(R.string.chaku_album) + "'",
                null,
                null);
    }

    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.trackchaku);
    }

    /**
     * Reads the id column at the index cached in mMediaIndexes.
     */
    protected long getMediaId(Cursor cursor) {
        return BaseObject.getLong(cursor, mMediaIndexes.getId());
    }

    protected boolean getMediaDownloadQueued(Cursor cursor) {
        // Reports whether MdjSyncService has this row's id queued.
        return MdjSyncService.isQueued(BaseObject.getId(cursor, mMediaIndexes));
    }

    public void updateCurrentTrackId() {
        CursorAdapter adapter = getCursorAdapter();

        // Scans rows in order and scrolls to the first one whose id equals the current track. When
        // the id is null, nothing scrolls.
        mCurrentMediaId = CurrentTrackServant.updateCurrentTrackId(log, getActivity(), adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (mCurrentMediaId != null && adapter.getItemId(i) == mCurrentMediaId) {
                scrollToRevealPosition(i, false);
                break;
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    public void onStop() {
        super.onStop();
        // Hides the extended view each time the fragment stops.
        setExtendedViewVisibility(false);
    }
}
