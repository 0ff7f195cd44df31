/*
 * Shows the library's albums in a cursor-backed list, loading rows through AlbumDao and binding
 * them with the inner AlbumsCursorAdapter. When the adapter is a MenuCursorAdapter and items
 * without an album exist, an extra unknown-album row is appended after the cursor rows. Its
 * position is kept in mUnknownAlbumPosition, which click handling, context actions and row binding
 * all consult. Tapping a cursor row opens that album's track view through LibraryActivity, and the
 * context menu adds the checked albums to a playlist, deletes them or opens the metadata editor.
 * onActivityCreated sets the item type used by later calls and registers two local sync receivers,
 * which onDestroy unregisters.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;
import jp.co.cytenex.traxcore.mdj.MetadataEditActivity;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.cursoradapters.ExtendedAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.MenuCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.ThreeViewTypeCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class AlbumsFragment extends LibraryViewFragment {

    private final Logger log = new Logger(AlbumsFragment.class.getSimpleName(), true);

    /**
     * Read from the "show_song_artist_in_album" argument and passed on unchanged in the extras of
     * each album opened by tapping a cursor row.
     */
    private boolean isShowSongArtist;

    protected BroadcastReceiver mMediaSyncProgressReceiver;

    protected ContextMenuHelper mContextMenuHelper;
    
    /**
     * Column indexes for the current cursor and projection. They are rebuilt in onLoadFinished for
     * each non-null cursor, and row binding reads them, so they must be set before the adapter
     * binds any album row.
     */
    protected Album.AlbumIndexes mIndexes;

    protected BroadcastReceiver mTotalSyncReceiver;

    /**
     * Adapter position of the appended unknown-album row, equal to the cursor's row count when it
     * is set, and null while no such row has been added. For example, with 12 albums the unknown
     * row sits at position 12.
     */
    protected Integer mUnknownAlbumPosition;

    /**
     * Set in onActivityCreated from the "type" argument, with MUSIC as the default, so
     * getActualType returns null before that call.
     */
    private MediaStore.ItemType mType;

    /**
     * Only logs a warning. The chosen action still runs afterwards on the checked ids in
     * onContextItemSelected.
     */
    private void processUnknownAlbum(final MenuItem item, final Integer position) {
        log.w("Context process Unknown album");
    }

    /**
     * Opens a dialog fragment that picks a playlist for the checked album ids, and returns true so
     * the menu item counts as handled.
     */
    public boolean contextAddToPlaylist(long[] checkedIds) {
        AddToPlaylistListFragment addFragment = AddToPlaylistListFragment.newAlbumsInstance(getActivity(), checkedIds, null);
        addFragment.show(getFragmentManager(), "add_to_playlist");
        return true;
    }

    /**
     * Each checked album id becomes a media content uri, and the uris are handed to
     * PlaybackService.addToPlaylist in the same order as the ids.
     */
    public boolean contextAddToTracklist(long[] checkedIds) {
        Uri[] uris = AlbumsStore.Media.getItemsContentUris(checkedIds);
        PlaybackService.addToPlaylist(getActivity(), uris);
        return true;
    }

    public boolean contextDelete(long[] checkedIds) {
        // The playlist ids are collected before the delete starts, so the callback can still clear
        // those playlists' icons once the albums are gone.
        final long[] playlistIds = PlaylistDao.getPlaylistIdFromAlbumIds(getActivity(), checkedIds);
        AlbumDao.delete(getActivity(), checkedIds, new Dao.OnPostDeleteCallback() {
            @Override
            public void onDelete(boolean successful) {
                if (successful) {
                    // The callback can run after the activity has gone. In that case the mode
                    // switch and the icon removal are both skipped.
                    if (!isActivityRunning()) {
                        return;
                    }
                    ((ActionBarActivity) getActivity()).switchToNormalMode();
                    PlaylistDao.removePlaylistIcon(playlistIds);
                }
            }

        });
        return true;
    }

    /**
     * Returns how many menu rows come before a list position, so the position minus this count
     * gives the cursor row. For example, with one menu row before position 3, the cursor row is 2.
     */
    public int countOfPreviousMenuItems(int index) {
        return ((ExtendedAdapter) getCursorAdapter()).getCountOfPreviousUncheckablePositions(index);
    }

    public MediaStore.ItemType getActualType() {
        return mType;
    }

    protected long getAlbumId(Cursor cursor) {
        return BaseObject.getLong(cursor, BaseColumns._ID);
    }

    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        // The resource flag decides whether metadata editing is offered as a context action, both
        // here and in getSingleItemActionsIds.
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            return new int[]{R.id.metadata_edit_album, R.id.add_to_playlist, R.id.delete_item};
        }
        return new int[]{R.id.add_to_playlist, R.id.delete_item};
    }


    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new AlbumsCursorAdapter(this, getActivity(), null, 0);
    }

    /**
     * Writes the item type into the given extras as a side effect and returns the album's media
     * uri. Subclasses may return another uri.
     */
    protected Uri getOnListItemClickUri(Long id, Bundle extras) {
        extras.putInt("type", getActualType().get());
        return AlbumsStore.Media.getContentUri(id);
    }

    protected AlbumDao.AlbumProjection getProjection() {
        return AlbumDao.AlbumProjection.LIST_PROJECTION;
    }

    @Override
    protected int[] getSingleItemActionsIds() {
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            return new int[]{R.id.metadata_edit_album};
        }
        return new int[]{};
    }

    /**
     * Asks MediaDao whether items of the current type exist without an album. prepareCursorAdapter
     * uses the answer to decide whether to add the extra row.
     */
    protected boolean hasUnknownAlbum() {
        return MediaDao.loadAllWithNullAlbum(getActivity(), getActualType());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mContextMenuHelper = new ContextMenuHelper();
        this.mType = MediaStore.ItemType.getType(
                this.getArguments().getInt("type", MediaStore.ItemType.MUSIC.get()));
        this.isShowSongArtist = this.getArguments().getBoolean("show_song_artist_in_album");
        // Receivers left over from an earlier call are unregistered first, so a repeated
        // onActivityCreated does not leave two copies of each receiver registered.
        if (this.mMediaSyncProgressReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.mMediaSyncProgressReceiver);
        }
        if (this.mTotalSyncReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.mTotalSyncReceiver);
        }

        // Register a listener to receive messages that will update the media sync completion percentage
        this.mMediaSyncProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlbumsFragment.this.showMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
            }
        };
        final IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.mMediaSyncProgressReceiver, progressFilter);

        // Register a listener to receive a message when the full sync process is finished
        this.mTotalSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the sync-stopped action removes the progress display. It reads the same
                // "progress" extra as the progress receiver.
                if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(intent.getAction())) {
                    AlbumsFragment.this.removeMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
                }
            }
        };
        IntentFilter totalSyncFilter = new IntentFilter();
        totalSyncFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.mTotalSyncReceiver, totalSyncFilter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());
        ListFragmentServant listServant = new ListFragmentServant(this);
        long[] checkedIds;
        // A MenuCursorAdapter reports its own checked ids. Any other adapter is read from its
        // cursor with an offset of minus the uncheckable row count, which maps list positions back
        // to cursor rows.
        if (this.getCursorAdapter() instanceof MenuCursorAdapter) {
            checkedIds = listServant.getCheckedIds((MenuCursorAdapter) getCursorAdapter());
        } else {
            checkedIds = listServant.getCheckedIds(
                    getCursorAdapter().getCursor(),
                    0 - getCountOfUncheckablePositions());
        }
        return onContextItemSelected(item, checkedIds);
    }

    protected boolean onContextItemSelected(MenuItem item, long[] checkedIds) {
        // When the unknown-album row is among the checked rows, processUnknownAlbum runs first,
        // and the selected action below then still runs on checkedIds.
        if (this.mUnknownAlbumPosition != null
                && new ListFragmentServant(this).isCheckedRealPosition(this.mUnknownAlbumPosition)) {
            processUnknownAlbum(item, this.mUnknownAlbumPosition);
        }
        /* Common actions */
        if (item.getItemId() == R.id.add_to_playlist) {
            ((ActionBarActivity) this.getActivity()).switchToNormalMode();
            return contextAddToPlaylist(checkedIds);
        }
        if (item.getItemId() == R.id.delete_item) {
            return contextDelete(checkedIds);
        }
        // The metadata editor receives only the first checked album's uri, even when several
        // albums are checked.
        if (getResources().getBoolean(R.bool.metadata_enabled)
                && item.getItemId() == R.id.metadata_edit_album) {
            Uri[] uris = AlbumsStore.getItemsContentUris(checkedIds);
            Intent intent = new Intent(getActivity(), MetadataEditActivity.class);
            intent.setData(uris[0]);
            this.getActivity().startActivity(intent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.albums_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String sortOrder;
        // The reading-based projection is sorted explicitly: artist sorting and reading, then
        // album sorting and reading, then type and album name. Every other projection passes null
        // and leaves the order to AlbumDao.
        if (getProjection() == AlbumDao.AlbumProjection.LIST_ARTIST_READING_PROJECTION) {
            sortOrder = "mdj_artist_sorting, mdj_artist_reading COLLATE LOCALIZED ASC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
        } else {
            sortOrder = null;
        }
        return AlbumDao.getCursorLoader(getActivity(), getProjection(), sortOrder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the two receivers from onActivityCreated. Both fields are null-checked
        // because that method may never have run.
        if (this.mMediaSyncProgressReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.mMediaSyncProgressReceiver);
        }
        if (this.mTotalSyncReceiver != null) {
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.mTotalSyncReceiver);
        }
    }

    /**
     * Subtracts the menu rows that come before the position to find the cursor row, and does
     * nothing when the cursor is null or the move fails. For example, position 5 with one menu row
     * before it reads cursor row 4.
     */
    protected void onListItemClick(int position) {
        Cursor cursor = this.getCursorAdapter().getCursor();
        if (cursor == null) {
            return;
        }
        if (cursor.moveToPosition(position - countOfPreviousMenuItems(position))) {
            final long albumId = this.getAlbumId(cursor);
            final Bundle extras = new Bundle();
            // getOnListItemClickUri also writes "type" into the same extras, so the new view
            // receives the uri, the type and the song-artist flag.
            extras.putParcelable("_uri", this.getOnListItemClickUri(albumId, extras));
            extras.putBoolean("show_song_artist_in_album", this.isShowSongArtist);
            ((LibraryActivity) this.getActivity()).changeLibraryView(extras, LibraryActivity.SwitchFragment.AnimateIn);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // While contextual mode is on, a tap never navigates.
        if (inContextualMode()) {
            return;
        }
        // Cursor rows open their album. Any other position is a menu row, such as the
        // unknown-album entry.
        if (ListFragmentServant.isCursorItemPosition(this.getCursorAdapter(), position,
                getCountOfUncheckablePositions())) {
            onListItemClick(position);
        } else {
            onListMenuItemClick(listView, view, position, id);
        }
    }

    protected void onListMenuItemClick(ListView listView, View view, int menuItemPosition, long id) {
        log.d("Clicked on menu item at position " + menuItemPosition);
        // Of the menu rows, only the unknown-album row has an action. Clicks on other menu rows
        // are just logged.
        if (this.mUnknownAlbumPosition != null
                && this.mUnknownAlbumPosition.equals(menuItemPosition)) {
            log.d("Clicked on unknown album" + menuItemPosition);
            onUnknowAlbumClick();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> eventLoader, Cursor cursor) {
        super.onLoadFinished(eventLoader, cursor);
        // A null cursor keeps the previous indexes, but it still goes on to prepareCursorAdapter.
        if (cursor != null) {
            this.mIndexes = new Album.AlbumIndexes(cursor, getProjection());
        }
        prepareCursorAdapter(cursor);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.d("onResume ");
        if (!this.isValid()) {
            return;
        }
        // When MediaStoreSyncService reports the post-tracks sync still running, the progress
        // display is shown again on return.
        if (MediaStoreSyncService.postTracksSyncRunning()) {
            this.redisplayMediaSyncProgress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getActivity().setTitle(R.string.albums);
    }

    /**
     * Opens the track view for items without an album, using id 0 for the uri and setting the
     * "unknown_album" flag. "type" is written a second time with the same value.
     */
    protected void onUnknowAlbumClick() {
        final Bundle extras = new Bundle();
        extras.putParcelable("_uri", this.getOnListItemClickUri(0L, extras));
        extras.putBoolean("unknown_album", true);
        extras.putInt("type", this.getActualType().get());
        ((LibraryActivity) this.getActivity()).changeLibraryView(extras, LibraryActivity.SwitchFragment.AnimateIn);
    }

    /**
     * Only a MenuCursorAdapter with albumless items gets the extra row. It is placed right after
     * the last cursor row and made checkable, so 12 cursor rows put it at position 12. In every
     * other case mUnknownAlbumPosition keeps its earlier value.
     */
    public void prepareCursorAdapter(Cursor cursor) {
        if (this.getCursorAdapter() instanceof MenuCursorAdapter && hasUnknownAlbum()) {
            this.mUnknownAlbumPosition = cursor.getCount();
            ((MenuCursorAdapter) getCursorAdapter()).
                    setMenuPositions(new int[]{this.mUnknownAlbumPosition});
            ((MenuCursorAdapter) getCursorAdapter()).
                    setCheckableMenuPositions(new int[]{this.mUnknownAlbumPosition});
        }
    }

    /**
     * Binds cursor rows as album rows, binds the unknown-album position as a special row, and
     * supplies section labels taken from the cursor.
     */
    public class AlbumsCursorAdapter extends ThreeViewTypeCursorAdapter implements LabelListAdapter.LabelProvider {

        public AlbumsCursorAdapter(ExtendedListFragment fragment, Context context, Cursor c, int flags) {
            super(fragment, context, c, flags, new int[]{});
        }

        @Override
        public Iterator<String> getLabelIterator() {
            // The column indexes are built lazily from the first cursor seen and reused for later
            // rows. The label is the artist reading under the artist-reading projection and the
            // album reading otherwise.
            return new LabelListAdapter.LabelCursorIterator(this.getCursor()) {
                private Album.AlbumIndexes indexes = null;

                @Override
                public String getLabel(Cursor cursor) {
                    String album;
                    if (this.indexes == null) {
                        this.indexes = new Album.AlbumIndexes(cursor, getProjection());
                    }
                    if (getProjection() == AlbumDao.AlbumProjection.LIST_ARTIST_READING_PROJECTION) {
                        album = new Album(cursor, this.indexes).getArtistReading();
                    } else {
                        album = new Album(cursor, this.indexes).getReading();
                    }
                    return album;
                }
            };
        }

        public boolean isUnknownAlbumPosition(int position) {
            // A null position means no unknown row exists, so every position is answered false.
            return mUnknownAlbumPosition != null
                    && mUnknownAlbumPosition.equals(position);
        }

        @Override
        protected boolean isUnknownPosition (int position) {
            return isUnknownAlbumPosition(position);
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            // Uses the fragment's mIndexes from onLoadFinished, not indexes built from this
            // cursor.
            final Album album = new Album(cursor, mIndexes);
            this.setTitle(album.getAlbum());
            this.setIcon(album.getAlbumArt());
            this.setDetails(album.getArtists());
            this.setRightDetails(UiFormatter.formatNumberOfTracks(getActivity(), album.getNumberOfTracks()));
        }

        @Override
        protected void setHolderForUnknownView(ViewHolder holder, View view, Context context, int position) {
            // Only the unknown-album position is filled in, with a fixed title and no icon. Its
            // checkbox is visible only in contextual mode and is never focusable, so the row
            // itself still takes the clicks.
            if (isUnknownAlbumPosition(position)) {
                ContextImageRowHolder contextHolder = (ContextImageRowHolder)holder;
                contextHolder.getTitle().setText(R.string.unknown_album);
                contextHolder.getIcon().setImageDrawable(null);
                if (inContextualMode()) {
                    contextHolder.getCheckBox().setVisibility(View.VISIBLE);
                } else {
                    contextHolder.getCheckBox().setVisibility(View.GONE);
                }
                contextHolder.getCheckBox().setFocusable(false);
            }
        }

    } //END CLASS
}
