/*
 * Shows the tracks of one playlist in a drag-and-drop list and starts playback from it.
 * processArguments loads the playlist from the fragment URI, and onCreate reads the ids of the
 * three special playlists (recently, top ranking, favorite) from the default shared preferences.
 * The cursor loader's result is rebuilt into the adapter in onLoadFinished, which also re-arms the
 * shuffle button. A row tap or a shuffle builds a PlaybackService play intent, saves the playing
 * list and playlist item id, and stamps the playlist's played time. The three special playlists
 * cannot be reordered, long-pressed or time-stamped; for any other playlist a drop moves the row
 * in the adapter and persists the new index through PlaylistItemsDao.move.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.app.menu.PlaylistContextMenuHelper;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.TrackListModel;
import jp.co.cytenex.traxcore.player.utils.SimplePlayingBroadcastReceiver;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.BaseActivity;
import jp.co.cytenex.traxcore.ui.listitems.DraggableContextImageRowHolder;
import jp.co.cytenex.traxcore.widget.TouchListView;

public class PlaylistItemsFragment extends LibraryViewFragment {

    /**
     * Static logger, also reached from MediaListItem.onClick through the fragment reference it
     * receives.
     */
    private final static Logger log = new Logger(PlaylistItemsFragment.class.getSimpleName(), true);

    /**
     * Loader id passed to initLoader; onCreateLoader, onLoadFinished and onLoaderReset act only on
     * this id and ignore any other.
     */
    private final static int ITEMS_LOADER = 1;

    /**
     * Created in initAdapter; the inner adapter reads this fragment's playlist, preferences and
     * current media id.
     */
    private PlaylistItemsAdapter mAdapter;

    /**
     * Built in onActivityCreated with a delete message that depends on how many items are
     * selected; used for properties and activity results.
     */
    protected ContextMenuHelper mContextMenuHelper;

    /**
     * Set by processArguments; onCreateLoader returns null while it is null, and most other
     * methods dereference it without checking.
     */
    private Playlist mPlaylist;
    /**
     * Column indexes computed from the first delivered cursor and reused for every later load, so
     * the LIST_PROJECTION layout must not change between loads.
     */
    private PlaylistItem.PlaylistItemsIndexes mPlaylistItemsIndexes;

    protected PlaylistContextMenuHelper mPlaylistContextMenuHelper;

    /**
     * Registered in onResume and unregistered and nulled in onPause, so at most one receiver is
     * live while the fragment is resumed.
     */
    protected SimplePlayingBroadcastReceiver mIntentReceiver;

    /**
     * Media id of the current track, refreshed by updateCurrentTrackId and passed to every
     * bindView call to decide the play icon; null marks no row.
     */
    protected Long mCurrentMediaId;

    private SharedPreferences mPrefs;
    /**
     * Special playlist ids read in onCreate; each defaults to -1 when the preference is absent.
     */
    private long mPlaylistIdRecently;
    private long mPlaylistIdTopRanking;
    private long mPlaylistIdFavorite;
    /**
     * Whether rows show ranking position and play count; read in onCreate and re-read in onStart
     * so a changed setting triggers a reload.
     */
    private boolean mIsShowPlaybackNumber;

    /**
     * Row contract for the adapter: getId gives the media id, while getAdditionalId gives the id
     * of the playlist-item row, which differs when the same track appears twice.
     */
    protected interface PlaylistItemsListItem {

        /**
         * Bind UI of adapter item.
         *
         * @param context        Context.
         * @param view           DraggableContextImageRowHolder.
         * @param inCtxModeState In contectual menu mode or not.
         * @param currentId      Current media id.
         */
        void bindView(Context context, DraggableContextImageRowHolder view, boolean inCtxModeState, Long currentId);

        /**
         * Bind UI of adapter item with parameter for check recently playlist.
         *
         * @param context        Context.
         * @param view           DraggableContextImageRowHolder
         * @param inCtxModeState In contectual menu mode or not
         * @param currentId      Current media id.
         * @param isRecently     Is the recently, top ranking or favorite playlist or not.
         */
        void bindView(Context context, DraggableContextImageRowHolder view, boolean inCtxModeState, Long currentId, boolean isRecently);

        /**
         * @return Media record DB ID.
         */
        Long getId();

        /**
         * @return Media PlaylistItem record DB ID.
         */
        Long getAdditionalId();

        /**
         * @return media title.
         */
        String getTitle();

        /**
         * Handles a tap on the row; the fragment is passed in so the item can reach its activity,
         * the playback intent builder and the saved-state helpers.
         */
        void onClick(PlaylistItemsFragment mediaFragment);
    }

    /**
     * MediaListItem presents media item in library fragment list.
     */
    public static class MediaListItem implements PlaylistItemsListItem {
        /**
         * Built from the cursor's current row when the item is constructed.
         */
        private final PlaylistItem mItem;
        /**
         * One-based rank, set only by the ranking constructor; 0 otherwise.
         */
        private int mPosition;
        /**
         * False unless the ranking constructor sets it, so rows from the short constructor never
         * show the ranking block.
         */
        private boolean mIsShowPlaybackNumber;

        /**
         * Used for every playlist except top ranking; position stays 0 and the ranking flag stays
         * false.
         */
        public MediaListItem(Cursor cursor, PlaylistItem.PlaylistItemsIndexes indexes) {
            mItem = new PlaylistItem(cursor, indexes);
        }

        /**
         * Used for the top ranking playlist; playCount comes from a stored preference and position
         * is the one-based row number.
         */
        public MediaListItem(Cursor cursor, PlaylistItem.PlaylistItemsIndexes indexes,
                             long playCount, int position,
                             boolean isShowPlaybackNumber) {
            mItem = new PlaylistItem(cursor, indexes, playCount);
            mPosition = position;
            mIsShowPlaybackNumber = isShowPlaybackNumber;
        }

        @Override
        public void bindView(Context context, DraggableContextImageRowHolder rowMoveView, boolean inContextualMode, Long currentId) {
            // Title and artists go through toFullWidthKatakana before display; the right-hand
            // detail shows the duration formatted from milliseconds.
            rowMoveView.getTitle().setText(MdjJapaneseUtils.toFullWidthKatakana(mItem.getTitle()));
            rowMoveView.getIcon().setImageDrawable(DbUtils.pathToUrlString(mItem.getAlbumArt()));
            rowMoveView.getDetails().setVisibility(View.VISIBLE);
            rowMoveView.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(mItem.getArtists()));
            rowMoveView.getRightDetails().setVisibility(View.VISIBLE);
            rowMoveView.getRightDetails().setText(DateUtils.durationMsToDisplayableString(mItem.getDuration().intValue()));
            // Show ranking position and play count
            if (mItem.getCount() > 0 && mIsShowPlaybackNumber) {
                // Shown only when the play count is positive and the setting is on; for example
                // the third row with count 12 gets position 3 and count 12 formatted into the two
                // string resources.
                rowMoveView.getRankingLayout().setVisibility(View.VISIBLE);
                rowMoveView.getRankingPosition().setText(context.getResources()
                        .getString(R.string.stt_item_top_ranking, mPosition));
                rowMoveView.getCount().setText(String.valueOf(context.getResources()
                        .getString(R.string.count_item_top_ranking, mItem.getCount())));
            } else {
                rowMoveView.getRankingLayout().setVisibility(View.GONE);
            }
            // The icon shows only if the media id matches, the saved playlist item id equals this
            // row's item id, and the player is playing or paused; with the same track listed
            // twice, only the row whose item id was saved gets the icon.
            rowMoveView.setPlayIcon(context, currentId != null && currentId.equals(mItem.getId()) &&
                    getPlayListItemId(context) == getAdditionalId() && PlayerStateInformator.isPlayingOrPaused(context));

            // Contextual mode swaps the drag grabber for the selection checkbox; outside it the
            // checkbox is INVISIBLE rather than GONE, so it keeps its space in the row.
            ImageView grabber = rowMoveView.getGrabber();
            if (inContextualMode) {
                grabber.setVisibility(View.GONE);
                rowMoveView.getCheckBox().setVisibility(View.VISIBLE);
            } else {
                grabber.setVisibility(View.VISIBLE);
                rowMoveView.getCheckBox().setVisibility(View.INVISIBLE);
            }
            // Keeps the checkbox from taking focus away from the list row.
            rowMoveView.getCheckBox().setFocusable(false);
        }

        /**
         * Same binding as the four-argument form, which getView in this file never calls; the
         * extra flag hides both the grabber and the checkbox afterwards, overriding the mode-based
         * visibility.
         */
        @Override
        public void bindView(Context context, DraggableContextImageRowHolder rowMoveView, boolean inContextualMode, Long currentId, boolean isRecently) {
            rowMoveView.getTitle().setText(MdjJapaneseUtils.toFullWidthKatakana(mItem.getTitle()));
            rowMoveView.getIcon().setImageDrawable(DbUtils.pathToUrlString(mItem.getAlbumArt()));
            rowMoveView.getDetails().setVisibility(View.VISIBLE);
            rowMoveView.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(mItem.getArtists()));
            rowMoveView.getRightDetails().setVisibility(View.VISIBLE);
            rowMoveView.getRightDetails().setText(DateUtils.durationMsToDisplayableString(mItem.getDuration().intValue()));
            // Show ranking position and play count
            if (mItem.getCount() > 0 && mIsShowPlaybackNumber) {
                rowMoveView.getRankingLayout().setVisibility(View.VISIBLE);
                rowMoveView.getRankingPosition().setText(context.getResources()
                        .getString(R.string.stt_item_top_ranking, mPosition));
                rowMoveView.getCount().setText(String.valueOf(context.getResources()
                        .getString(R.string.count_item_top_ranking, mItem.getCount())));
            } else {
                rowMoveView.getRankingLayout().setVisibility(View.GONE);
            }
            rowMoveView.setPlayIcon(context, currentId != null && currentId.equals(mItem.getId()) &&
                    getPlayListItemId(context) == getAdditionalId() && PlayerStateInformator.isPlayingOrPaused(context));

            ImageView grabber = rowMoveView.getGrabber();
            if (inContextualMode) {
                grabber.setVisibility(View.GONE);
                rowMoveView.getCheckBox().setVisibility(View.VISIBLE);
            } else {
                grabber.setVisibility(View.VISIBLE);
                rowMoveView.getCheckBox().setVisibility(View.INVISIBLE);
            }
            rowMoveView.getCheckBox().setFocusable(false);
            // Set by getView for the recently, top ranking and favorite playlists, which offer
            // neither dragging nor selection.
            if (isRecently) {
                rowMoveView.getGrabber().setVisibility(View.GONE);
                rowMoveView.getCheckBox().setVisibility(View.GONE);
            }
        }

        @Override
        public Long getAdditionalId() {
            // Playlist item id, used for deletes, the playback URI and the saved playing item.
            return mItem.getItemId();
        }

        @Override
        public Long getId() {
            // Media id, used for properties, the media-type lookup and the play icon match.
            return mItem.getId();
        }

        public PlaylistItem getItem() {
            return mItem;
        }

        public MediaStore.ItemType getItemType() {
            return mItem.getType();
        }

        @Override
        public String getTitle() {
            return mItem.getTitle();
        }

        @Override
        public void onClick(PlaylistItemsFragment mediaFragment) {
            mediaFragment.log.d("Start service with play action");
            FragmentActivity activity = mediaFragment.getActivity();
            // Starts playback first, then records which fragment list and which playlist item are
            // playing, then stamps the played time, which updatePlayedTime skips for special
            // playlists.
            activity.startService(mediaFragment.getPlaybackServiceIntent(mItem.getItemId()));
            mediaFragment.log.d("continue after start service");

            LibraryViewFragment.savePlayingFragmentList(activity, mediaFragment.getFragmentUriCode(), mediaFragment.getFragmentMediaType());
            LibraryViewFragment.savePlayListItemId(activity, getAdditionalId());
            mediaFragment.updatePlayedTime();
        }


        @Override
        public String toString() {
            return mItem.toString();
        }
    }

    /**
     * Non-static inner class so it can read the fragment's playlist, preferences, special ids and
     * current media id while building and binding rows.
     */
    public class PlaylistItemsAdapter extends SimpleArrayAdapter<PlaylistItemsListItem> {


        public PlaylistItemsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            setNotifyOnChange(true);
        }


        /**
         * Rebuilds rows from the cursor: returns without touching the adapter when the list view
         * is unavailable, clears first when replace is set, and leaves the adapter empty if the
         * cursor is null or has no rows.
         */
        private void addMedia(Cursor cursor, PlaylistItem.PlaylistItemsIndexes indexes, boolean replace) {
            log.d("addMedia start ------ " + this.getCount());
            List<PlaylistItemsListItem> items = new ArrayList();
            int firstVisiblePosition;
            ListView listView;
            if (getListViewSafe() == null) {
                return;
            }

            if (replace) {
                clear();
            }

            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                listView = getListView();
                firstVisiblePosition = listView.getFirstVisiblePosition();

                // Rows are collected into a local list and added in one addAll with notifications
                // off, then a single notifyDataSetChanged refreshes the list before notifications
                // are turned back on.
                setNotifyOnChange(false);
                int position = 0;
                do {
                    // The value in column 4 of the cursor keys the stored play count preference
                    // "top_ranking_playlist_" plus that value.
                    long id = cursor.getLong(4);
                    MediaListItem item;
                    if (mPlaylist.getId() == mPlaylistIdTopRanking) {
                        // Position is pre-incremented so the first row is rank 1; a missing
                        // preference yields count 0, which hides the ranking block.
                        item = new MediaListItem(cursor, indexes, mPrefs.getLong("top_ranking_playlist_" + id, 0), ++position, mIsShowPlaybackNumber);
                    } else {
                        item = new MediaListItem(cursor, indexes);
                    }

                    if (mPlaylist.getId() == mPlaylistIdFavorite) {
                        // Favorite rows are prepended, reversing cursor order: rows A, B, C are
                        // shown as C, B, A.
                        items.add(0, item);
                    } else {
                        items.add(item);
                    }
                    String add = item.getAdditionalId() + "";
                } while (cursor.moveToNext());
                this.addAll(items);
                // Restores the scroll position captured before the new rows were added.
                listView.setSelection(firstVisiblePosition);
                notifyDataSetChanged();
                this.setNotifyOnChange(true);
                log.d("addMedia end 2------" + this.getCount());
            }
        }

        /**
         * Get Media Item Ids array by positions.
         *
         * @param positions Media Item positions.
         * @return Media Item Ids.
         */
        public long[] getItemIds(int[] positions) {
            // Positions must be adapter positions, with header rows already removed and within
            // range; each maps to its playlist item id.
            long res[] = new long[positions.length];
            for (int i = 0; i < positions.length; i++) {
                res[i] = this.getItem(positions[i]).getAdditionalId();
            }
            return res;
        }

        /**
         * Get Media Ids array by positions.
         *
         * @param positions Media Item positions.
         * @return Media Ids.
         */
        public long[] getMediaIds(int[] positions) {
            // Maps adapter positions to media ids; the result can hold duplicates when one track
            // appears twice in the playlist.
            long res[] = new long[positions.length];
            for (int i = 0; i < positions.length; i++) {
                res[i] = this.getItem(positions[i]).getId();
            }
            return res;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep the holder that newView stored as their tag.
            if (convertView == null)
                convertView = newView(getActivity(), parent);

            DraggableContextImageRowHolder holder = (DraggableContextImageRowHolder) convertView.getTag();
            // Special playlists bind with the flag set so their rows show neither grabber nor
            // checkbox.
            if (mPlaylist.getId() == mPlaylistIdRecently || mPlaylist.getId() == mPlaylistIdTopRanking || mPlaylist.getId() == mPlaylistIdFavorite) {
                getItem(position).bindView(getActivity(), holder, inContextualMode(), mCurrentMediaId, true);
            } else {
                getItem(position).bindView(getActivity(), holder, inContextualMode(), mCurrentMediaId, false);
            }
            return convertView;
        }

        public void log() {
            log.d("Adapter content:");
            for (int i = 0; i < getCount(); i++) {
                // Numbered from 1 in the log output.
                log.d((i + 1) + "." + getItem(i));
            }
        }

        /**
         * Move media in adapter to new position.
         */
        public void moveMedia(int oldPos, int newPos) {
            // The item is fetched before removal so it can be reinserted at newPos, which is
            // interpreted against the shortened list.
            PlaylistItemsListItem item = getItem(oldPos);
            remove(item);
            insert(item, newPos);
        }

        public View newView(Context context, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the holder set as tag is what getView casts back.
            View view = inflater.inflate(DraggableContextImageRowHolder.getLayout(), null);
            view.setTag(new DraggableContextImageRowHolder(view));
            return view;
        }

        public void remove(int[] positions) {
            // Sorts the caller's array in place, then removes from the highest position down so
            // earlier removals do not shift positions still pending; for [4, 1], row 4 goes first,
            // then row 1.
            Arrays.sort(positions);
            for (int i = 0; i < positions.length; i++) {
                int index = positions.length - i - 1;
                PlaylistItemsListItem remItem = getItem(positions[index]);
                remove(remItem);
            }
        }

        public void replaceMedia(Cursor data, PlaylistItem.PlaylistItemsIndexes indexes) {
            addMedia(data, indexes, true);
        }
    }

    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        return new int[]{R.id.set_as, R.id.remove};
    }

    @Override
    protected View getFragmentLayout(LayoutInflater inflater) {
        log.i("getFragmentLayout");
        // getListView is cast to TouchListView elsewhere, so this layout must supply that list
        // type.
        return inflater.inflate(R.layout.fragment_list_library_dnd, null);
    }

    protected Uri getOnListItemClickUri(long id) {
        return MediaStore.getItemContentUri(id);
    }

    @Override
    protected int[] getSingleItemActionsIds() {
        return new int[]{R.id.set_as};
    }

    @Override
    protected void initAdapter() {
        // Resource id 0 is passed because getView inflates its own rows through newView.
        mAdapter = new PlaylistItemsAdapter(getActivity(), 0);
        setListAdapter(mAdapter);
    }

    @Override
    protected void updateContextualMenu() {
        // The set_as button appears only when exactly one row is checked and its media type,
        // looked up in the database, is MUSIC.
        boolean isSingleSelection = getListCheckedItemCount() == 1;
        boolean isTrack = false;

        if (isSingleSelection) {
            // With exactly one checked position, the key of the entry found by indexOfValue(true)
            // is its list position; header views are subtracted to get the adapter position.
            SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
            int checked = checkedPositions.keyAt(checkedPositions.indexOfValue(true))
                    - getListView().getHeaderViewsCount();
            // A negative value means the checked position was a header row, which leaves the
            // button hidden.
            if (checked >= 0) {
                long itemId = mAdapter.getItem(checked).getId();
                MediaStore.ItemType type = MediaDao.loadMediaType(getActivity(), itemId);
                if (type == MediaStore.ItemType.MUSIC) {
                    isTrack = true;
                }
            }
        }

        FragmentActivity a = getActivity();
        // The button is found in the activity's view hierarchy and must exist there.
        ImageButton menuBtn = (ImageButton) a.findViewById(R.id.set_as);
        menuBtn.setVisibility(isTrack ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.i("onActivityCreated");
        getLoaderManager().initLoader(ITEMS_LOADER, null, this);
        TouchListView tlv = (TouchListView) getListView();
        // Drag-and-drop reordering is attached only for ordinary playlists.
        if (mPlaylist.getId() != mPlaylistIdRecently && mPlaylist.getId() != mPlaylistIdTopRanking && mPlaylist.getId() != mPlaylistIdFavorite) {
            tlv.setDropListener(mDropListener);
        }
        mContextMenuHelper = new ContextMenuHelper() {
            @Override
            protected int getDeleteDialogMessageId(Uri[] uris) {
                // Two or more URIs pick the plural message, a single URI the singular one.
                return uris.length > 1 ? R.string.playlist_items_will_be_deleted : R.string.playlist_item_will_be_deleted;
            }
        };

        mPlaylistContextMenuHelper = new PlaylistContextMenuHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int rc, Intent data) {
        super.onActivityResult(requestCode, rc, data);
        mContextMenuHelper.onActivityResultAssignToContact(getActivity(), rc, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());

        //Getting selected positions
        int checked[] = Utils.getTruesFromSparseBooleanArray(getListView().getCheckedItemPositions(), 0);
        // Checked list positions are converted to adapter positions by subtracting one for a
        // single header row; position 0 itself is dropped.
        int checkedData[] = new int[checked.length];
        boolean firstPositionChecked = false; //Set when position 0 is among the checked ones
        int cnt = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] > 0) {
                checkedData[cnt++] = checked[i] - 1;
            } else {
                firstPositionChecked = true;
            }
        }

        if (firstPositionChecked) {
            // When position 0 was checked, the last slot of checkedData was never filled, so the
            // array is cut by one; for example checked [0, 2, 3] gives [1, 2, 0] and then [1, 2].
            int tmp[] = new int[checkedData.length - 1];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = checkedData[i];
            }
            checkedData = tmp;
        }


        if (item.getItemId() == R.id.remove) {
            // Removal works on playlist item ids, so only the selected occurrences of a track
            // leave the playlist; on success the activity returns to normal mode.
            final long[] playListItemsIds = mAdapter.getItemIds(checkedData);
            Playlist[] playlists = new Playlist[0];

            PlaylistItemsDao.delete(getActivity(), mPlaylist, playListItemsIds, playlists, new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(boolean success) {
                    if (success) {
                        log.d("delete success");
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                    }
                }
            });
            return true;
        }

        // Every other action works on media ids.
        long[] ids = mAdapter.getMediaIds(checkedData);
        if (item.getItemId() == R.id.properties) {
            mContextMenuHelper.contextMediaProperties(getActivity(), getFragmentManager(), ids, null, null);
            validate();
            return true;
        }

        // Actions not handled here go to the shared base handling with the media ids, and
        // otherwise to the default handler.
        if (super.handleContextItemSelected(item, ids)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true); //Set of menu callbacks for activity and fragment

        // The special playlist ids come from the application's default preferences, so every
        // instance of this fragment sees the same values.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mPlaylistIdRecently = mPrefs.getLong("recently_playlist", -1);
        mPlaylistIdTopRanking = mPrefs.getLong("top_ranking_playlist", -1);
        mPlaylistIdFavorite = mPrefs.getLong("favorite_playlist", -1);
        mIsShowPlaybackNumber = mPrefs.getBoolean("on_off_display_playback_number", true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        // Both menus are inflated before the base call, and updateContextualMenu then decides
        // whether set_as is visible.
        inflater.inflate(R.menu.remove_playlist_context_menu, menu);
        inflater.inflate(R.menu.set_as_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
        updateContextualMenu();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        log.d("onCreateLoader");
        log.d("List height: " + getListView().getHeight());
        Loader<Cursor> loader = null;
        // No loader is created until processArguments has loaded the playlist.
        if (mPlaylist == null) {
            log.d("Playlist not loaded.");
            return null;
        }

        switch (id) {
            case ITEMS_LOADER:
                loader = PlaylistItemsDao.loadCursorLoader(getActivity(), mPlaylist,
                        PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        FragmentActivity a = getActivity();
        MenuInflater menuInflater = a.getMenuInflater();
        // Adds the playlist items menu after the base class has added its own entries.
        menuInflater.inflate(R.menu.fragment_playlistitems_menu, menu);
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy start");
        // The adapter is emptied before the base teardown.
        mAdapter.clear();
        super.onDestroy();
        log.d("onDestroy end");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v,
                                   int position, long id) {
        // Returning true consumes the long press without calling the base handler, so nothing the
        // base does on a long press happens for the special playlists.
        if (mPlaylist.getId() == mPlaylistIdRecently || mPlaylist.getId() == mPlaylistIdTopRanking || mPlaylist.getId() == mPlaylistIdFavorite) {
            return true;
        } else {
            return super.onItemLongClick(l, v, position, id);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (inContextualMode())
            return;
        // Header rows are subtracted and the result bounds-checked, so a tap on a header does
        // nothing.
        position -= getListView().getHeaderViewsCount();
        if (position >= 0 && position < mAdapter.getCount()) {
            mAdapter.getItem(position).onClick(PlaylistItemsFragment.this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        log.d("onLoaderReset");
        switch (loader.getId()) {
            case ITEMS_LOADER:
                break;
            default:
                return;
        }
        // Only the items loader's reset empties the adapter.
        mAdapter.clear();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        log.d("onLoadFinished");
        switch (loader.getId()) {
            case ITEMS_LOADER:
                log.d("ITEMS_LOADER");
                break;
            default:
                log.d("ELSE_LOADER");
                return;
        }
        // Indexes are resolved once from the first cursor and reused.
        if (mPlaylistItemsIndexes == null) {
            mPlaylistItemsIndexes = new PlaylistItem.PlaylistItemsIndexes(data, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
        }
        log.d("onLoadFinished cursorCount: " + data.getCount());
        log.d("onLoadFinished adapterCount: " + mAdapter.getCount());
        // Rows are always rebuilt in full; the title listener is set up only when there are rows,
        // and processShuffle runs after every load so the shuffle range matches the new count.
        mAdapter.replaceMedia(data, mPlaylistItemsIndexes);
        if (data != null && data.getCount() > 0) {
            initTitleListener();
        }
        processShuffle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create_playlist) {
            // Opens the playlist creation screen seeded with this playlist's id.
            CreateNewPlaylistFragment.show(getActivity(), mPlaylist.getId());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        log.d("onPause");
        // Unregistered before the base pause so no track updates reach a paused fragment.
        if (mIntentReceiver != null) {
            mIntentReceiver.unregisterReceiver();
            mIntentReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        log.d("onResume");

        super.onResume();
        if (!isValid())
            return;
        BaseActivity ba = (BaseActivity) getActivity();

        // The receiver's callback refreshes the current track, and the immediate call after it
        // covers any change that happened while the fragment was paused.
        mIntentReceiver = CurrentTrackServant.initBroadcastReceiver(log, ba,
                new CurrentTrackServant.Updater() {
                    @Override
                    public void updateCurrentTrackId() {
                        PlaylistItemsFragment.this.updateCurrentTrackId();
                    }
                });

        updateCurrentTrackId();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a changed setting the flag is updated and initLoader is called with the existing id;
        // LoaderManager then reuses that loader and delivers its cursor to onLoadFinished, which
        // rebuilds the rows with the new flag.
        if (mIsShowPlaybackNumber != mPrefs.getBoolean("on_off_display_playback_number", true)) {
            mIsShowPlaybackNumber = mPrefs.getBoolean("on_off_display_playback_number", true);
            getLoaderManager().initLoader(ITEMS_LOADER, null, this);
        }
        getActivity().setTitle(MdjJapaneseUtils.toFullWidthKatakana(mPlaylist.getTitle()));
    }

    @Override
    protected boolean processArguments() {

        super.processArguments();

        Uri u = getUri();
        // Only URIs whose content type is "vnd.android.cursor.dir/audio" and whose match code is
        // AUDIO_PLAYLISTS_ID_MEDIA are accepted; the playlist id is the third path segment, so a
        // segment "42" loads playlist 42.
        if (!getActivity().getContentResolver().getType(mUri).equals(
                "vnd.android.cursor.dir/audio")) {
            log.e("Unknown type of uri " + mUri);
        } else {
            switch (MediaUriMatcher.getCode(u)) {
                case AUDIO_PLAYLISTS_ID_MEDIA: {
                    try {
                        long id = Long.parseLong(u.getPathSegments().get(2));
                        mPlaylist = PlaylistDao.load(getActivity(), id, PlaylistDao.PlaylistProjection.PLAYLIST_ITEMS_LIST_PROJECTION);
                    } catch (NumberFormatException nfe) {
                        log.e(Log.getStackTraceString(nfe));
                        break;
                    }
                    // Returns true only when the playlist loaded, and false without finishing when
                    // the load gave null.
                    return mPlaylist != null;
                }
                default:
                    log.e("Unknown uri " + getUri());
            }
        }

        // A wrong type, another match code or an unparsable id all reach this point, which closes
        // the activity and reports failure.
        getActivity().finish();

        return false;
    }

    @Override
    public void selectAll() {
        super.selectAll();
        // Selecting all changes the checked count, which decides whether set_as is shown.
        updateContextualMenu();
    }

    @Override
    protected void switchListViewToContextualMode(int[] actionIds) {
        super.switchListViewToContextualMode(actionIds);
        TouchListView tlv = (TouchListView) getListView();
        // Dragging is switched off while rows are being selected.
        tlv.setDropListener(null);
    }

    @Override
    public void switchToNormalMode() {
        // The drop listener is restored only when actually leaving contextual mode, and only for
        // ordinary playlists.
        if (inContextualMode()) {
            super.switchToNormalMode();
            TouchListView tlv = (TouchListView) getListView();
            if (mPlaylist.getId() != mPlaylistIdRecently && mPlaylist.getId() != mPlaylistIdTopRanking && mPlaylist.getId() != mPlaylistIdFavorite) {
                tlv.setDropListener(mDropListener);
            }
        }
    }

    public void updateCurrentTrackId() {
        // The current media id comes from the servant; the track-list position is then used
        // directly as an adapter position, and when it is in range that row's playlist item id is
        // saved.
        mCurrentMediaId = CurrentTrackServant.updateCurrentTrackId(log, getActivity(), mAdapter);

        // If the position is valid, store the current playlist item id
        int currentPosition = TrackListModel.getCurrentTrackPosition(getActivity());
        if (currentPosition >= 0 && mAdapter != null && currentPosition < mAdapter.getCount()) {

            PlaylistItemsListItem item = mAdapter.getItem(currentPosition);

            // Store playlist item id
            LibraryViewFragment.savePlayListItemId(getActivity(), item.getAdditionalId());
        }
    }

    /**
     * DnD listener
     */
    private final TouchListView.DropListener mDropListener =
            new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Any header count above zero shifts both positions down by one, so a single
                    // header row is assumed.
                    if (getListView() != null && getListView().getHeaderViewsCount() > 0) {
                        // Compensate positions[] for header views
                        from--;
                        to--;
                    }

                    // Dropping a row back in place does nothing and avoids a database write.
                    if (from == to)
                        return;

                    // The item is captured before the move so the database update refers to the
                    // dragged row; the adapter changes first and the new index is then persisted.
                    PlaylistItem item = ((MediaListItem) mAdapter.getItem(from)).getItem();

                    mAdapter.moveMedia(from, to);
                    PlaylistItemsDao.move(getActivity(), item, to);
                }
            };

    private void processShuffle() {
        log.d("processShuffle");
        // Nothing happens until both the shuffle button and the adapter exist.
        if (mShuffleBtn == null || mAdapter == null) {
            return;
        }
        final int numItems = mAdapter.getCount();
        // An empty list leaves the button unfocusable and unclickable; otherwise the listener
        // captures the row count of this load, which each later load replaces.
        if (numItems == 0) {
            mShuffleBtn.setFocusable(false);
            mShuffleBtn.setClickable(false);
        } else {
            mShuffleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeShuffleButton(numItems);
                }
            });
        }

    }

    public void executeShuffleButton(int numItems) {
        log.d("executeShuffleButton");
        Random random = new Random();
        // Picks a row in the range 0 to numItems - 1; numItems must be positive, since
        // Random.nextInt rejects zero.
        int position = random.nextInt(numItems);
        log.d("position random: " + position);
        // Keep the position within the list bounds
        if (position >= numItems) {
            position = numItems - 1;
        }
        PlaylistItemsListItem item = mAdapter.getItem(position);
        // The random row's playlist item id drives the same start-and-save steps as a row tap.
        long id = item.getAdditionalId();
        FragmentActivity a = getActivity();
        a.startService(getPlaybackServiceIntent(id));
        LibraryViewFragment.savePlayingFragmentList(a, getFragmentUriCode(), getFragmentMediaType());
        LibraryViewFragment.savePlayListItemId(a, id);
        updatePlayedTime();
    }

    public void updatePlayedTime() {
        // Special playlists never get a played time; other playlists get the current time in epoch
        // milliseconds.
        if (mPlaylist.getId() != mPlaylistIdRecently &&
                mPlaylist.getId() != mPlaylistIdTopRanking &&
                mPlaylist.getId() != mPlaylistIdFavorite) {
            // Update last played time
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            PlaylistDao.setPlayedTime(getActivity(), mPlaylist.getId(), date.getTime());
        }
    }

    public Intent getPlaybackServiceIntent(long itemId) {
        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        // The data URI names the item within this playlist, built from the playlist id and the
        // playlist item id.
        intent.setData(PlaylistsStore.Items.getMediaItemContentUri(mPlaylist.getId(), itemId));
        return intent;
    }
}
