/*
 * Shows the list of music artists using a raw SQL query run against the app database, not a
 * content uri. The "artist_mode_only_album" preference picks the query: one counts each artist's
 * albums and the other counts their tracks. Both queries exclude albums matching
 * R.string.chaku_album and the "Unknown artist" row. Loader 0 is restarted, re-running the query,
 * on an "update_artist_action" local broadcast and on any options item. Receivers registered once
 * in onActivityCreated pass media sync progress and sync-stop events to the progress display and
 * are unregistered in onDestroy. Tapping a row opens either the artist's albums or, if it has
 * none, its tracks; the context menu deletes checked artists, plays them or adds them to a
 * playlist.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Iterator;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DatabaseHelper;
import jp.co.cytenex.traxcore.db.dao.ArtistAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class ArtistsFragment extends LibraryViewFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private final Logger log = new Logger(ArtistsFragment.class.getSimpleName(), true);
    //======================================================================
    // members
    //======================================================================
    // additional member to receive Media sync progress...
    protected BroadcastReceiver mMediaSyncProgressReceiver;
    /**
     * Reacts only to SYNC_STOPPED_ACTION, removing the sync progress carried in the intent.
     */
    protected BroadcastReceiver mTotalSyncReceiver;
    /**
     * Restarts the artist loader when "update_artist_action" is broadcast, so the list re-queries
     * with the current preference.
     */
    private BroadcastReceiver mUpdateArtistMode;
    //======================================================================
    // inner classes
    //======================================================================
    public class ArtistsCursorAdapter extends SimpleCursorAdapter implements LabelListAdapter.LabelProvider
    {

        //======================================================================
        // constructors / init
        //======================================================================
        public ArtistsCursorAdapter(ExtendedListFragment fragment, Context context, Cursor cursor,
                                    int flags)
        {
            super(fragment, context, cursor, flags);
        }
        //======================================================================
        // overridden functions
        //======================================================================

        @Override
        public Iterator<String> getLabelIterator()
        {
            return new LabelListAdapter.LabelCursorIterator(getCursor())
            {
                @Override
                public String getLabel(Cursor c)
                {
                    return new Artist(c).getReading();
                }
            };
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder,
                                         View view,
                                         Context context,
                                         Cursor cursor)
        {
            // The icon is undecorated and reset to the default before the async load, so a reused
            // row view does not keep the previous artist's artwork while the new one loads.
            holder.getIcon().undecorate();
            holder.getIcon().setDefaultImageDrawable();

            Artist a = new Artist(cursor);
            setTitle(a.getArtist());
            // Artwork is fetched asynchronously by artist id, replacing the default image when it
            // arrives.
            ArtistAlbumsDao.ArtistAlbumsArtworksAsyncLoader.setIcon(holder.getIcon(), a.getId());

            // The right-hand detail text shows the artist's album and track counts together.
            setRightDetails(UiFormatter.formatNumberOfAlbumsAndTracks(context, a.getNumberOfAlbums(), a.getNumberOfTracks()));
        }
    }

    //======================================================================
    // abstract functions
    //======================================================================
    @Override
    protected CursorAdapter getCursorAdapterInstance()
    {
        return new ArtistsCursorAdapter(this, getActivity(), null, 0);
    }

    /**
     * Reads "artist_mode_only_album" with a default of false; true makes onCreateLoader use the
     * album-counting query instead of the track-counting one.
     */
    private boolean isArtistModeShowAll(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("artist_mode_only_album", false);
    }

    /**
     * Reads the same preference key and default as isArtistModeShowAll.
     */
    private boolean isArtistAlbumShow(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("artist_mode_only_album", false);
    }

    public boolean contextAddToPlaylist(long[] ids)
    {
        // Shows the add-to-playlist dialog for the given artist ids under the tag
        // "add_to_playlist" and reports the item as handled.
        AddToPlaylistListFragment.newArtistsInstance(getActivity(), ids, null)
                .show(getFragmentManager(), "add_to_playlist");
        return true;
    }

    public boolean contextAddToTracklist(long[] ids)
    {
        // Each artist id becomes its content uri; the uris are queued in PlaybackService and the
        // activity then leaves contextual mode.
        Uri[] uris = ArtistsStore.getItemsContentUris(ids);
        PlaybackService.addToPlaylist(getActivity(), uris);
        ((ActionBarActivity) getActivity()).switchToNormalMode();
        return true;
    }

    public boolean contextPlayNow(long[] ids)
    {
        Uri[] uris = ArtistsStore.getItemsContentUris(ids);
        // Playback is delegated to the context menu helper, whose result is returned as the
        // handled flag.
        return mContextMenuHelper.contextPlayNow(getActivity(), uris);
    }

    public Uri getOnListItemClickUri(long id)
    {
        // Target for artists with albums; onListItemClick chooses between this and the media uri
        // below.
        return ArtistsStore.Albums.getContentUri(id);
    }

    public Uri getOnListItemClickUriNoAlbums(long id)
    {
        return ArtistsStore.Media.getContentUri(id);
    }

    //======================================================================
    // overridden functions
    //======================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs on every call; the guard below only protects the receiver registration.
        setHasOptionsMenu(true);
        // A repeated call on the same instance returns here, so the receivers are never registered
        // twice.
        if(mMediaSyncProgressReceiver != null) {
            return;
        }

        // register a receiver for the super to listen to progress in track sync
        mMediaSyncProgressReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The "progress" extra is handed to showMediaSyncProgress for display.
                showMediaSyncProgress((MediaSync.Progress) intent.getParcelableExtra("progress"));
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMediaSyncProgressReceiver, filter);

        mTotalSyncReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The filter below registers only this action, but the check keeps other intents
                // from reaching removeMediaSyncProgress.
                if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(intent.getAction()))
                {
                    MediaSync.Progress progress = intent.getParcelableExtra("progress");
                    removeMediaSyncProgress(progress);
                    return;
                }

            }
        };
        IntentFilter filterTotal = new IntentFilter();
        filterTotal.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mTotalSyncReceiver, filterTotal);

        mUpdateArtistMode = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the restart when the fragment is detached, since getLoaderManager needs an
                // attached activity.
                if(getActivity() != null) {
                    // Restarting loader 0 re-runs loadInBackground, which re-reads the preference
                    // and switches between album and track counting.
                    getLoaderManager().restartLoader(0, null, ArtistsFragment.this);
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mUpdateArtistMode, new IntentFilter("update_artist_action"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        log.d("Selected:" + item.getTitle());

        // The checked rows are turned into artist ids from the adapter's current cursor and passed
        // to the id-based handler below.
        ListFragmentServant servant = new ListFragmentServant(this);
        Cursor c = getCursorAdapter().getCursor();
        long[] ids = servant.getCheckedIds(c);
        return onContextItemSelected(item, ids);
    }

    public boolean onContextItemSelected(MenuItem item, long[] ids)
    {
        if (item.getItemId() == R.id.delete_item)
        {
            // Playlist ids tied to the artists are collected before the delete so the callback can
            // clear those playlists' icons afterwards.
            final long[] playlistId = PlaylistDao.getPlaylistIdFromArtistIds(getActivity(), ids);

            ArtistDao.delete(getActivity(), ids, new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(boolean bSuccess) {
                    if (bSuccess) {
                        // Only on success does the list requery and leave contextual mode; a
                        // failed delete changes nothing on screen.
                        getCursorAdapter().getCursor().requery();
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                        // remove the icons of the playlists related to the deleted artists
                        PlaylistDao.removePlaylistIcon(playlistId);
                    }
                }
            });
            return true;
        }
        else if(item.getItemId() == R.id.play_now){
            return contextPlayNow(ids);
        }
        else if(item.getItemId() == R.id.add_to_playlist){
            // Destroy the action mode, add to playlist finish the action mode
            ((ActionBarActivity) getActivity()).switchToNormalMode();
            return contextAddToPlaylist(ids);
        }
        // Any other item goes to the superclass handler.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.artists_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The uri, projection and selection given to CursorLoader go unused, because
        // loadInBackground is replaced by a direct database query.
        CursorLoader cl = new CursorLoader(getActivity(), null,
                ArtistDao.ArtistProjection.LIST_PROJECTION.getProjectionStringArray(), null, null, null){
            @Override
            public Cursor loadInBackground() {

                // Restricts artists to the MUSIC item type.
                String select = "type=" + MediaStore.ItemType.MUSIC.get();

                // Counts each artist's albums through album_artists_map, skipping albums whose
                // title matches R.string.chaku_album, and exposes the count as number_of_albums;
                // the LEFT JOIN plus numberOfAlbumArtist > 0 drops artists with no counted album,
                // e.g. an artist on three albums, one excluded, gets 2.
                String queryForAlbumArtist = "SELECT artists._id, artist, sort_artist, type, numberOfAlbumArtist as number_of_albums, " +
                        "mdj_reading, mdj_sorting, yomigana, number_of_not_own_albums " +
                        "FROM (artists LEFT JOIN " +
                        "( ( SELECT artist_id as tmp_album_artistid, count (*) as numberOfAlbumArtist FROM album_artists_map, albums " +
                        "WHERE album_id = albums._id AND album NOT LIKE '"+getString(R.string.chaku_album)+"' GROUP BY artist_id ) AS tempAlbumArtist) " +
                        "ON   tmp_album_artistid = artists._id) " +
                        "WHERE " + select + " AND artist!='Unknown artist'" +
                        "  AND  numberOfAlbumArtist > 0 AND artists._id IS NOT NULL  " +
                        "ORDER BY mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";

                // Same shape for tracks via media_artists_map and media, excluding tracks whose
                // album matches the same title; the count appears as number_of_tracks and artists
                // with zero counted tracks are dropped.
                String queryForMediaArtist = "SELECT artists._id, artist, sort_artist, type, numberOfTrackArtist as number_of_tracks, " +
                        "mdj_reading, mdj_sorting, yomigana, number_of_not_own_albums " +
                        "FROM (artists LEFT JOIN (" +
                        "( SELECT artist_id as tmp_mediaartist_id, count (*) as numberOfTrackArtist FROM media_artists_map , media " +
                        "WHERE media_id = media._id AND album NOT LIKE '"+getString(R.string.chaku_album)+"' " +
                        "GROUP BY artist_id ) AS tempMediaArtist) " +
                        "ON artists._id = tmp_mediaartist_id) " +
                        "WHERE " + select + " AND artist!='Unknown artist'" +
                        "  AND  numberOfTrackArtist > 0 AND artists._id IS NOT NULL  " +
                        "ORDER BY mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";

                String queryToSelectArtist;

                // Preference true selects the album query; the default false selects the track
                // query.
                if (isArtistModeShowAll(getActivity())) {
                    queryToSelectArtist = queryForAlbumArtist;
                } else {
                    queryToSelectArtist = queryForMediaArtist;
                }

                // Runs on the loader's background thread; the raw cursor is delivered to
                // onLoadFinished.
                return DatabaseHelper.getInsatnce(getActivity()).getReadableDatabase().rawQuery(queryToSelectArtist,null);
            }
        };

        return cl;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // the options menu is only inflated when the resources do not hide it
        if(!getResources().getBoolean(R.bool.hide_actionbar_options_menu)) {
            getActivity().getMenuInflater();
            inflater.inflate(R.menu.fragment_artists_menu, menu);
        }

        // The superclass menu hook runs whether or not this fragment's menu was inflated.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each receiver is unregistered only if onActivityCreated created it.
        if(mMediaSyncProgressReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaSyncProgressReceiver);
        }
        if(mTotalSyncReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTotalSyncReceiver);
        }

        if(mUpdateArtistMode != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateArtistMode);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The superclass handles the click first; in contextual mode the tap only toggles
        // selection, so no navigation follows.
        super.onListItemClick(l, v, position, id);

        if (inContextualMode())
            return;

        Cursor cursor = getCursorAdapter().getCursor();
        if (cursor == null)
            return;

        // The cursor is moved to the tapped row so both the id and the Artist come from it.
        cursor.moveToPosition(position);
        long artistId = cursor.getLong(cursor.getColumnIndex("_id"));

        Artist artistObj = new Artist(cursor);

        Bundle args;
        // Artists with at least one album open the albums view with song artists shown. Otherwise
        // "_no_albums" is set, the same key ArtistMediaFragment checks to choose its adapter, and
        // the artist's media uri is passed.
        if(artistObj.getNumberOfAllAlbums() > 0){
            args = new Bundle();

            Uri newUri = getOnListItemClickUri(artistId);
            args.putParcelable("_uri", newUri);
            args.putBoolean("show_song_artist_in_album", true);

        }else{
            args = new Bundle();

            args.putBoolean("_no_albums", true);
            Uri newUri = getOnListItemClickUriNoAlbums(artistId);
            args.putParcelable("_uri", newUri);
        }

        ((LibraryActivity)getActivity()).changeLibraryView(args, LibraryActivity.SwitchFragment.AnimateIn);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor hands the new cursor to the adapter without closing the old one, leaving
        // cursor lifetime to the loader.
        getCursorAdapter().swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The adapter drops its cursor when the loader resets so it no longer reads a cursor the
        // loader is about to release.
        getCursorAdapter().swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        log.i("onOptionsItemSelected " + item.getTitle());

        // Every options item restarts the loader, including those that then navigate up.
        if (getActivity() != null)
            getLoaderManager().restartLoader(0, null, this);

        // navigateUp takes priority; otherwise the superclass decides the result.
        return navigateUp(item) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        log.d("onResume ");

        // if it is not properly init skip ui...
        if (!isValid())
            return;

        // If track sync is still running when the fragment resumes, its progress display is shown
        // again.
        if (MediaStoreSyncService.postTracksSyncRunning())
            redisplayMediaSyncProgress();

        if(getCursorAdapter() != null && getCursorAdapter().getCursor() != null)
        {
            // The existing cursor is refreshed in place rather than through a loader restart.
            getCursorAdapter().getCursor().requery();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The artwork cache is cleared on every start so icons are reloaded.
        ArtistAlbumsDao.ArtistAlbumsArtworksAsyncLoader.clearCache();

        getActivity().setTitle(R.string.artists);

    }

    @Override
    protected int[] getAllContextMenuItemActionsIds()
    {
        // Action ids offered in the contextual action bar for checked artists.
        return new int[]{R.id.add_to_playlist, R.id.delete_item};
    }

}
