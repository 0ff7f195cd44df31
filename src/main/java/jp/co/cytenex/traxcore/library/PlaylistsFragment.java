/*
 * Shows the user's playlists as an expandable list of groups: an optional group of up to four
 * recently played playlists, a group of special playlists (favorite, recently played, top ranking)
 * and a last group holding every playlist. The ids of the special playlists come from default
 * shared preferences in onCreate, and they are used throughout to keep those playlists out of
 * selection and out of the recent group. Each finished loader cursor rebuilds the groups in place,
 * and the adapter is notified. The list view is the expandable list, so a checked position must be
 * shifted by the expandable list count before it indexes the last group. Context actions remove,
 * rename or copy the selected playlists, and local broadcasts from media sync show or remove a
 * progress display.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.app.menu.PlaylistContextMenuHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.cursoradapters.PlaylistGroup;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleExpandableListAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class PlaylistsFragment extends LibraryViewFragment {

    final Logger log = new Logger(PlaylistsFragment.class.getSimpleName(), true);

    /**
     * Upper bound on the recent group; genaratePlaylistGroup queries two more rows than this,
     * which leaves room for rows it skips.
     */
    static final int NUMBER_OF_RECENTLY_PLAYLISTS = 4;


    protected PlaylistContextMenuHelper mPlaylistContextMenuHelper;
    private PlaylistsCursorAdapter mAdapter;
    protected BroadcastReceiver mMediaSyncProgressReceiver;
    protected BroadcastReceiver mTotalSyncReceiver;
    /**
     * Column indexes of PLAYLISTS_PROJECTION in the latest loaded cursor, rebuilt in each
     * onLoadFinished and read by PlaylistsCursorAdapter to turn rows into Playlist objects.
     */
    private Playlist.PlaylistIndexes mIndexes;
    private Button mCreatePlaylistButton;
    /**
     * Ids of the three special playlists, read from default shared preferences in onCreate, or -1
     * when no id is stored.
     */
    private long mPlaylistIdRecently;
    private long mPlaylistIdTopRanking;
    private long mPlaylistIdFavorite;

    /**
     * One-time cleanup flags, mirroring the stored preferences that the check methods set after
     * their first run.
     */
    private boolean mDeleteOldTopRanking;

    private boolean mDeleteOldRecently;

    private boolean mDeleteOldFavorite;


    /**
     * Returned by getListView, so every checked-position call in the base class works on this
     * expandable list.
     */
    ExpandableListView mExpandableListView;
    /**
     * Shared with mSimpleExpandableListAdapter and mutated in place; genaratePlaylistGroup always
     * puts the all group last, which getPressedPlaylist and onItemLongClick rely on.
     */
    ArrayList<PlaylistGroup> mPlaylistGroup;
    private SimpleExpandableListAdapter mSimpleExpandableListAdapter;


    @Override
    public void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);
        // Receivers are created once per fragment instance; returning early on a repeated call
        // avoids registering a second receiver that onDestroy would never unregister.
        if (mMediaSyncProgressReceiver != null) {
            return;
        }

        //Media sync stuff
        mMediaSyncProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress extra from the media sync broadcast is passed straight to the base
                // class display.
                showMediaSyncProgress((MediaSync.Progress)intent.getParcelableExtra("progress"));
            }
        };
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMediaSyncProgressReceiver, progressFilter);


        //TotalSync progress receiver
        mTotalSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the stop action clears the progress display, using the progress carried by
                // the broadcast.
                if("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(intent.getAction())) {
                    removeMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
                }
            }
        };
        IntentFilter contentServiceFilter = new IntentFilter();
        contentServiceFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTotalSyncReceiver, contentServiceFilter);
    }


    /**
     * The playlist at a checked list position: checked positions count the expandable list rows
     * first, so less that count they are rows of the last (all) group, the playlists the user pressed.
     */
    private Playlist getPressedPlaylist(int checkedPosition) {
        // Example: with an expandable list count of 5, checked position 7 returns child 2 of the
        // all group.
        return mPlaylistGroup.get(getExpandableListAdapter().getGroupCount() - 1).getChildren()
                .get(checkedPosition - getExpandableListAdapter().getExpandableListCount());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());
        //specially for removing
        if(item.getItemId() == R.id.remove) {
            // The pressed playlists; the cursor holds top-level playlists only.
            int[] absolutePositions = Utils.getTruesFromSparseBooleanArray(
                    getListView().getCheckedItemPositions(), 0);

            // Every position is resolved to a Playlist before the delete call, so the lookup uses
            // the groups as they are before any change.
            Playlist[] selectedPlaylists = new Playlist[absolutePositions.length];
            for (int i=0; i<absolutePositions.length; i++){
                selectedPlaylists[i] = getPressedPlaylist(absolutePositions[i]);
            }

            // The callback leaves contextual mode only when the DAO reports that it should.
            PlaylistDao.delete(
                    getActivity(),
                    selectedPlaylists,
                    new Dao.OnPostDeleteCallback() {
                        @Override
                        public void onDelete(boolean switchToNormalMode) {
                            if(switchToNormalMode) {
                                ((ActionBarActivity) getActivity()).switchToNormalMode();
                            }
                        }
                    }
            );

            return true;

        //generic stuff
        } else {
            ListFragmentServant servant = new ListFragmentServant(this);
            // The pressed playlists, as in the remove branch; the cursor holds top-level ones only.
            int[] positions = servant.getCheckedPositions(0);
            long[] checkedIds = new long[positions.length];
            for (int i = 0; i < positions.length; i++) {
                checkedIds[i] = getPressedPlaylist(positions[i]).getId();
            }

            if (item.getItemId() == R.id.add_to_playlist) {
                // The media ids of every item in all checked playlists are turned into item
                // content URIs for the add-to-playlist dialog.
                Uri[] uris = MediaStore.getItemsContentUris(
                        PlaylistItemsDao.getMediaIdsArray(getActivity(), checkedIds));

                mPlaylistContextMenuHelper.contextAddToPlaylist(this, uris);
                // Cached playlist artwork is dropped, so icons are loaded again afterwards.
                PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.clearCache();

                return true;
            } else if (item.getItemId() == R.id.rename_playlist) {
                // Only the first checked position is used, because renaming is a single-item
                // action; the cursor holds top-level playlists only, so its rows differ from the
                // pressed ones once sub-playlists exist.
                Playlist selectedPlaylist = getPressedPlaylist(
                        new ListFragmentServant(this).getCheckedPositions(0)[0]);
                // The recently played playlist is never renamed; the action is consumed with no
                // effect.
                if (selectedPlaylist.getId() == mPlaylistIdRecently) {
                    return true;
                }

                mPlaylistContextMenuHelper.contextRenamePlaylist(getActivity(),
                        getFragmentManager(), selectedPlaylist);

                return true;

            }

            // Any other item goes to the base class handling.
            return super.onContextItemSelected(item);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlaylistContextMenuHelper = new PlaylistContextMenuHelper();
        setHasOptionsMenu(true);
        // These run before any view or load exists, because the group building and click handling
        // that come later need the special ids they set.
        checkRecentlyPlayed();
        checkTopRankingPlayed();
        checkFavoritePlayed();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.playlists_context_menu, menu);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return PlaylistDao.loadCursorLoader(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is inflated only when the action bar menu is shown; otherwise onViewCreated
        // adds a create button to the extended view instead.
        if (!getResources().getBoolean(R.bool.hide_actionbar_options_menu)){
            getActivity().getMenuInflater().inflate(R.menu.fragment_playlists_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When there is no extended view, mExpandableListView stays unset and getListView returns
        // null.
        FrameLayout extendedFrameLayout = getExtendedView();
        if(extendedFrameLayout != null) {
            extendedFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            setExtendedViewVisibility(true);

            mExpandableListView = (ExpandableListView) extendedFrameLayout.findViewById(R.id.listView);
            mExpandableListView.setVisibility(View.VISIBLE);

            // create data
            if(mPlaylistGroup == null) {
                mPlaylistGroup = new ArrayList<PlaylistGroup>();
                mPlaylistGroup.addAll(genaratePlaylistGroup());
            }
            if(mSimpleExpandableListAdapter == null) {
                mSimpleExpandableListAdapter = new SimpleExpandableListAdapter(
                        this, getActivity(), mPlaylistGroup, 0);
            }

            // set adapter
            mExpandableListView.setAdapter(mSimpleExpandableListAdapter);

            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {



                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                        int childPosition, long id) {

                    // The playlist id comes from the group's own child list, not from the list
                    // view's row id.
                    long playlistId = (mPlaylistGroup.get(groupPosition).getChildren()).get(
                            childPosition).getId();

                    // Outside contextual mode, a child of any group opens that playlist's items.
                    if(!inContextualMode()) {
                        Bundle args = new Bundle();
                        args.putParcelable("_uri",
                            PlaylistsStore.Items.getContentUri(playlistId));

                        ((LibraryActivity) getActivity()).changeLibraryView(args,
                                LibraryActivity.SwitchFragment.AnimateIn);

                    } else {
                        // In contextual mode only children of the last group toggle selection;
                        // childPosition is then that playlist's index, which onItemClick shifts by
                        // the expandable list count.
                        if(groupPosition == getExpandableListAdapter().getGroupCount() - 1) {
                            onItemClick(getListView(),  v, childPosition, playlistId);
                        }
                    }

                    return true;
                }
            });

        }

            return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the case where onActivityCreated never created the receivers.
        if(mMediaSyncProgressReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mMediaSyncProgressReceiver);
        }

        if(mTotalSyncReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mTotalSyncReceiver);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Here position is an index into the all group; its list row is position plus the
        // expandable list count. Example: count 9 and position 2 give row 11. Special playlists
        // are forced unchecked and never reach the base class.
        if(id == mPlaylistIdRecently || id == mPlaylistIdTopRanking || id == mPlaylistIdFavorite) {

            getListView().setItemChecked(position + getExpandableListAdapter().getExpandableListCount(),
                    false);

        } else {
            // The check state is toggled on the shifted row before the base class is told of the
            // click.
            boolean checked = getListView().isItemChecked(getExpandableListAdapter().getExpandableListCount() + position);

            getListView().setItemChecked(getExpandableListAdapter().getExpandableListCount() + position,
                    !checked);

            super.onItemClick(parent, view, position, id);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the expandable list count are not children of the all group, so the long
        // press is consumed without starting selection.
        if (position < getExpandableListAdapter().getExpandableListCount()) {
            return true;
        }

        // The id is replaced with the pressed playlist's id, so the special check below and the
        // base class both see the real playlist.
        id = (mPlaylistGroup.get(getExpandableListAdapter().getGroupCount()-1).getChildren()).get(position -
                getExpandableListAdapter().getExpandableListCount()).getId();

        if(id == mPlaylistIdRecently || id == mPlaylistIdTopRanking || id == mPlaylistIdFavorite) {
            return true;
        }

        return super.onItemLongClick(parent, view, position, id);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(inContextualMode()) {
            return;
        }

        // Before the first load the adapter has no cursor, so the click does nothing.
        Cursor cursor = getCursorAdapter().getCursor();
        if(cursor == null) {
            return;
        }

        cursor.moveToPosition(position);

        int columnIndex = cursor.getColumnIndex("_id");
        long playlistId = cursor.getLong(columnIndex);
        Bundle args = new Bundle();

        args.putParcelable("_uri",
                PlaylistsStore.Items.getContentUri(playlistId));

        ((LibraryActivity) getActivity()).changeLibraryView(args,
                LibraryActivity.SwitchFragment.AnimateIn);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);

        if(cursor == null) {
            return;
        }

        // The indexes are rebuilt first, because the cursor adapter reads rows through them.
        mIndexes = new Playlist.PlaylistIndexes(cursor, PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        // The groups are cleared and refilled inside the same list object, so the adapter keeps
        // its reference; notifying after the clear and again after the refill keeps the adapter's
        // view of the data current at each step.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlaylistGroup.clear();
                getExpandableListAdapter()
                        .notifyDataSetChanged();
                mPlaylistGroup.addAll(genaratePlaylistGroup());
                getExpandableListAdapter()
                        .notifyDataSetChanged();



                // Rows are redrawn so check states and icons match the rebuilt groups.
                getListView().invalidateViews();


                getListView().refreshDrawableState();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.create_playlist) {
            CreateNewPlaylistFragment.show(getActivity(), null);
            return true;

        } else {
            return super.onOptionsItemSelected(menuItem);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        log.d("onResume ");
        // Playlist artwork is cleared on every resume, so icons are loaded again when the view
        // returns.
        PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.clearCache();

        if(!isValid()) {
            return;
        }

        // If a track sync is still running on return, its progress display is shown again.
        if(MediaStoreSyncService.postTracksSyncRunning()) {
            redisplayMediaSyncProgress();
        }

    }


    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.playlists);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is built only when the options menu is hidden, so creating a playlist stays
        // reachable in both layouts.
        if ( !getResources().getBoolean(R.bool.hide_actionbar_options_menu) ){
            return;
        }
        //Create a small "create playlist" from styled button
        mCreatePlaylistButton = new Button(getActivity());

        mCreatePlaylistButton.setGravity(Gravity.START | Gravity.FILL_VERTICAL);

        mCreatePlaylistButton.setBackgroundResource(R.color.dark_primary);

        mCreatePlaylistButton.setTextColor(getResources().getColor(
                R.color.dark_background_normal));

        mCreatePlaylistButton.setTypeface(null, Typeface.BOLD);
        mCreatePlaylistButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCreatePlaylistButton.setText(String.format(getResources().getString(R.string.
                create_new_playlist) + "..."));

        mCreatePlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewPlaylistFragment.show(getActivity(), null);
            }
        });

        // Without an extended view the button is built but never attached.
        FrameLayout frameLayout = getExtendedView();
        if(frameLayout == null) {
            return;
        }

        frameLayout.addView(mCreatePlaylistButton);
        setExtendedViewVisibility(true);
    }

    /**
     * Reads the stored recently played id, and on the first run only deletes every other playlist
     * whose title equals the recently played string. Example: stored id 12, with playlists 12 and
     * 30 both carrying that title, deletes 30; with no stored id (-1) every playlist with that
     * title is deleted. commit writes the flag synchronously, so later runs skip the deletion.
     */
    private void checkRecentlyPlayed(){
        List<Playlist> list = PlaylistDao.load(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        mPlaylistIdRecently = preference.getLong("recently_playlist", -1);
        mDeleteOldRecently = preference.getBoolean("delete_old_recently_playlist", false);

        // only do this once
        if (!mDeleteOldRecently) {
            for (Playlist aList : list) {
                if (aList.getId() != mPlaylistIdRecently &&
                        aList.getTitle().equals(getResources().getString(R.string.song_recently_played)))
                    PlaylistDao.delete(getActivity(), aList, true);
            }
            preference.edit().putBoolean("delete_old_recently_playlist", true).commit();
        }
    }

    /**
     * Same one-time cleanup as checkRecentlyPlayed, keyed by the top ranking id, its flag and the
     * top ranking title.
     */
    private void checkTopRankingPlayed(){
        List<Playlist> list = PlaylistDao.load(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        mPlaylistIdTopRanking = preference.getLong("top_ranking_playlist", -1);
        mDeleteOldTopRanking = preference.getBoolean("delete_old_top_ranking", false);

        // only do this once
        if (!mDeleteOldTopRanking) {
            for (Playlist aList : list) {
                if (aList.getId() != mPlaylistIdTopRanking &&
                        aList.getTitle().equals(getResources().getString(R.string.top_ranking_played)))
                    PlaylistDao.delete(getActivity(), aList, true);
            }
            preference.edit().putBoolean("delete_old_top_ranking", true).commit();
        }
    }

    /**
     * Same one-time cleanup as checkRecentlyPlayed, keyed by the favorite id, its flag and the
     * favorite title.
     */
    private void checkFavoritePlayed(){
        List<Playlist> list = PlaylistDao.load(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        mPlaylistIdFavorite = preference.getLong("favorite_playlist", -1);
        mDeleteOldFavorite = preference.getBoolean("delete_old_favorite_playlist", false);

        // only do this once
        if (!mDeleteOldFavorite) {
            for (Playlist aList : list) {
                if (aList.getId() != mPlaylistIdFavorite &&
                        aList.getTitle().equals(getResources().getString(R.string.song_favorite_played)))
                    PlaylistDao.delete(getActivity(), aList, true);
            }
            preference.edit().putBoolean("delete_old_favorite_playlist", true).commit();
        }
    }


    /**
     * Binds each cursor row to a row holder: the title is shown in full-width katakana, the
     * content summary on the right, and the playlist artwork as the icon.
     */
    public class PlaylistsCursorAdapter extends SimpleCursorAdapter {
        ContentResolver mContentResolver;

        public PlaylistsCursorAdapter(ExtendedListFragment fragment, Context context, Cursor c,
                int flags) {
            super(fragment, context, c, flags);
            mContentResolver = context.getContentResolver();
        }


        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view,
                Context context, Cursor cursor) {

            Playlist playlist = new Playlist(cursor, mIndexes);


            setTitle(MdjJapaneseUtils.toFullWidthKatakana(playlist.getTitle()));

            setRightDetails(playlist.getContentString(context));

            holder.getIcon().undecorate();

            // A playlist with no tracks has its cached icon released before setIcon asks for it
            // again.
            if(playlist.getNumberOfTracks() == 0) {
                PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.releaseIcon(playlist.getId());
            }

            PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.setIcon(holder.getIcon(),
                    playlist.getId());
        }

    }


    public SimpleExpandableListAdapter getExpandableListAdapter(){
        return mSimpleExpandableListAdapter;
    }


    /**
     * Builds the groups from two DAO queries: one load of all playlists for the special and all
     * groups, and one query ordered by date_play descending for the recent group.
     */
    public ArrayList<PlaylistGroup> genaratePlaylistGroup(){

        List<Playlist> list = PlaylistDao.load(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        //setting playlist specials
        PlaylistGroup special = new PlaylistGroup(getString(R.string.playlist_special));

        for (Playlist aList : list) {
            if(aList.getId() == mPlaylistIdRecently){
                // Recently played goes in first. Top ranking is then inserted at index 1 and
                // favorite at index 0, giving favorite, recently, top ranking. If recently played
                // is absent, top ranking is inserted at the end of the list instead.
                special.getChildren().add(0,aList);
                break;
            }
        }


        //setting playlist All
        PlaylistGroup all = new PlaylistGroup(getString(R.string.playlist_all));

        // The all group keeps every playlist, the special ones included, in the order the DAO
        // loaded them.
        for (Playlist aList : list) {
            all.getChildren().add(aList);
            if(aList.getId() == mPlaylistIdTopRanking){
                special.getChildren().add(Math.min(1, special.getChildren().size()), aList);
            }
        }

        for (Playlist aList : list) {
            if(aList.getId() == mPlaylistIdFavorite){
                special.getChildren().add(0, aList);
            }
        }

        list.clear();
        
        //setting recently played playlists
        List<Playlist> topList = PlaylistDao.loadWithSortOderAndLimit(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION, "date_play DESC", NUMBER_OF_RECENTLY_PLAYLISTS + 2);

        PlaylistGroup top = new PlaylistGroup(getString(R.string.playlist_recently));
        for(int i=0; i<topList.size() && i<NUMBER_OF_RECENTLY_PLAYLISTS+2; i++ )
        {
            // Special playlists and playlists with a played time of 0 are skipped. Example: rows
            // recently, A, B, favorite, C, D give the recent group A, B, C, D.
            if (topList.get(i).getId() != mPlaylistIdRecently && topList.get(i).getId() != mPlaylistIdTopRanking && topList.get(i).getId() != mPlaylistIdFavorite && topList.get(i).getPlayedTime() != 0)
            {
                top.getChildren().add(topList.get(i));
                if(top.getChildren().size() == NUMBER_OF_RECENTLY_PLAYLISTS)
                {
                    break;
                }
            }
        }


        ArrayList<PlaylistGroup> fullList = new ArrayList<PlaylistGroup>();
        // The recent group is added only when it is not empty, so there are two or three groups
        // and the all group is always last.
        if (top.getChildren().size()>0){
            fullList.add(top);
        }
        fullList.add(special);
        fullList.add(all);

        return fullList;
    }


    @Override
    public void selectAll(int topSize, int bottomSize) {
        // Here i indexes both this fresh load and the all group's rows, which are filled in the
        // same load order; each row is shifted by the expandable list count, so with count 5, i =
        // 0 checks row 5.
        List<Playlist> list = PlaylistDao.load(getActivity(),
                PlaylistDao.PlaylistProjection.PLAYLISTS_PROJECTION);

        for(int i=topSize; i<bottomSize; i++) {
            // Special playlists are always left unchecked, as in onItemClick.
            if(list.get(i).getId() == mPlaylistIdRecently||list.get(i).getId() == mPlaylistIdTopRanking
                    || list.get(i).getId() == mPlaylistIdFavorite)
                getListView().setItemChecked(i+getExpandableListAdapter().getExpandableListCount(), false);
            else
                getListView().setItemChecked(i+getExpandableListAdapter().getExpandableListCount(), true);
        }
    }


    @Override
    public void deselectAll(int topSize, int bottomSize) {
        for(int i=topSize; i<bottomSize; i++) {
            // Rows are shifted by the expandable list count, as in selectAll.
            getListView().setItemChecked(i + getExpandableListAdapter().getExpandableListCount(), false);
        }
    }


    @Override
    public boolean isSelectedAll() {
        // Uncheckable items are counted as checked, so a selection is complete once checked plus
        // uncheckable rows reach the adjusted adapter count plus the expandable list count.
        final int checkedItemCount = getListCheckedItemCount() + getCountOfUncheckableItems();
        final int allItemsCount = getListAdapter().getCount() - 3;
        return checkedItemCount >= allItemsCount + getExpandableListAdapter().getExpandableListCount();
    }


    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // The adapter starts with no cursor; the loader supplies one later.
        return new PlaylistsCursorAdapter(this, getActivity(), null, 0);
    }


    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        // Add-to-playlist is not listed here but is handled in onContextItemSelected all the same.
        return new int[] {
                R.id.remove,
                R.id.rename_playlist
        };
    }


    @Override
    protected int[] getSingleItemActionsIds() {
        // Rename is the only single-item action, which matches the rename branch reading just the
        // first checked position.
        return new int[] {
                R.id.rename_playlist
        };
    }


    @Override
    public ListView getListView() {
        // Overriding this sends all list work in the base class to the expandable list instead of
        // the default list view.
        return mExpandableListView;
    }
}
