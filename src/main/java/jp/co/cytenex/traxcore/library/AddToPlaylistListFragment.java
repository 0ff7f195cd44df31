/*
 * Builds a dialog that adds a set of tracks to a playlist the user picks. The static factories
 * turn URIs, album, artist, composer or genre ids, or search suggestions into media ids, and store
 * them in the arguments under "media_ids" with an optional "playlist_id". onCreateDialog reads
 * those arguments and the three automatic playlist ids from the default shared preferences, then
 * opens the starting level with openPlaylist. A cursor loader fills PlaylistsAdapter with the
 * child playlists of that level. Tapping a row adds the tracks, shows a toast and dismisses; the
 * header row hands the tracks to CreateNewPlaylistFragment, and Back inside a sub-level steps up
 * to its parent.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.ArtistMediaDao;
import jp.co.cytenex.traxcore.db.dao.ComposerMediaDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.GenreArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.db.utils.PlaylistHelper;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

public class AddToPlaylistListFragment extends DialogFragment {

    /**
     * Set by the factories; onCreateDialog falls back to the activity when it is still null, as
     * happens when the fragment is built through the no-argument constructor alone.
     */
    Context mContext;

    /**
     * The playlist level being browsed; a null id is treated as the top level by update, the key
     * handler and the new-playlist header.
     */
    @Nullable
    Playlist mPlaylist;

    /**
     * Created in onCreateDialog; the loader callbacks in openPlaylist swap their cursor into it.
     */
    PlaylistsAdapter mAdapter;

    /**
     * Null when the arguments carry no "media_ids" key.
     */
    long[] mMediaIds;

    /**
     * Null until onCreateDialog builds the dialog, which lets openPlaylist skip update on its
     * first call.
     */
    private ThemableAlertDialog mDialog;

    /**
     * This and the next two ids come from shared preferences, with -1 when unset; they are passed
     * to the loader query and rejected as targets by addToPlaylist(long).
     */
    private long mPlaylistIdRecently;

    private long mPlaylistIdTopRanking;

    private long mPlaylistIdFavorite;

    /**
     * The fragment framework re-creates fragments through this public no-argument constructor,
     * which is why the state travels in the arguments.
     */
    public AddToPlaylistListFragment() {
        super();
    }

    /**
     * Starts at the top level because no playlist id is given.
     */
    public static DialogFragment add(@NonNull Context context, @Nullable Uri[] uris) {
        return add(context, uris, null);
    }

    /**
     * Every URI is resolved to track ids first, then the fragment is built with addToPlaylist.
     */
    public static DialogFragment add(@NonNull Context context, @Nullable Uri[] uris, @Nullable Long playlistId) {
        List<Long> mediaIds = getMediaIdsFromUris(context, uris);

        return addToPlaylist(context, mediaIds, playlistId);
    }

    /**
     * "playlist_id" is only stored when non-null, so onCreateDialog can use containsKey to choose
     * between a sub-level and the top level.
     */
    private static AddToPlaylistListFragment addToPlaylist(@NonNull Context context, @NonNull List<Long> mediaIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylistListFragment = new AddToPlaylistListFragment();
        addToPlaylistListFragment.mContext = context;

        final long[] longArray = Utils.longListToLongArray(mediaIds);
        final Bundle args = new Bundle();
        args.putLongArray("media_ids", longArray);

        if (playlistId != null) {
            args.putLong("playlist_id", playlistId);
        }

        addToPlaylistListFragment.setArguments(args);

        return addToPlaylistListFragment;
    }

    /**
     * Same as the list-based builder but takes an array that is stored as given.
     */
    private static AddToPlaylistListFragment fillPlaylistDialog(@NonNull Context context, long[] mediaIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylistListFragment = new AddToPlaylistListFragment();
        addToPlaylistListFragment.mContext = context;

        final Bundle args = new Bundle();
        args.putLongArray("media_ids", mediaIds);

        if (playlistId != null) {
            args.putLong("playlist_id", playlistId);
        }

        addToPlaylistListFragment.setArguments(args);

        return addToPlaylistListFragment;
    }

    /**
     * The MediaUriMatcher code of each URI picks how ids are found: a direct track URI gives its
     * id through DbUtils.getPathSegments at 2, a track nested under an album, playlist, composer
     * or genre at 4, and any other URI is queried through MediaDao with no selection. Ids are
     * appended in URI order and duplicates are kept.
     */
    @NonNull
    public static List<Long> getMediaIdsFromUris(@NonNull Context context, @Nullable Uri[] uris) {
        final List<Long> mediaIds = new ArrayList<>();

        for (Uri uri : uris) {
            switch (MediaUriMatcher.getCode(uri)) {
                case AUDIO_MEDIA_ID: {
                    final long id = DbUtils.getPathSegments(uri, 2);
                    mediaIds.add(id);
                    break;
                }
                case AUDIO_ALBUMS_ID_MEDIA_ID:
                case AUDIO_PLAYLISTS_ID_MEDIA_ID:
                case AUDIO_COMPOSERS_ID_MEDIA_ID:
                case AUDIO_GENRES_ID_MEDIA_ID: {
                    final long id = DbUtils.getPathSegments(uri, 4);
                    mediaIds.add(id);
                    break;
                }
                default: {
                    final List<Long> mediaByUri = MediaDao.getMediaIds(context, uri, null, null, null);
                    mediaIds.addAll(mediaByUri);
                    break;
                }
            }
        }

        return mediaIds;
    }

    /**
     * Pass in a list of albums for which all tracks will be added to
     * the playlist.
     *
     * @param albumIds The list of albums
     */
    public static AddToPlaylistListFragment newAlbumsInstance(@NonNull Context context, long[] albumIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylist = new AddToPlaylistListFragment();
        addToPlaylist.mContext = context;

        // Tracks of each album are appended in the order of albumIds; nothing removes duplicates.
        final List<Long> mediaIds = new ArrayList<>();
        for (long albumId : albumIds) {
            final List<Long> albumMediaIds = AlbumMediaDao.getMediaIds(context, albumId);
            mediaIds.addAll(albumMediaIds);
        }

        final long[] mediaIdsArray = Utils.longListToLongArray(mediaIds);
        final Bundle b = new Bundle();
        b.putLongArray("media_ids", mediaIdsArray);

        if (playlistId != null) {
            b.putLong("playlist_id", playlistId);
        }

        addToPlaylist.setArguments(b);
        return addToPlaylist;
    }

    /**
     * Pass in a list of artists for which all tracks will be added to
     * the playlist.
     *
     * @param artistIds The list of artists
     */
    public static DialogFragment newArtistsInstance(@NonNull Context context, long[] artistIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylist = new AddToPlaylistListFragment();
        addToPlaylist.mContext = context;

        // Same collection pattern as for albums, using each artist's tracks.
        final List<Long> mediaIds = new ArrayList<>();
        for (long artistId : artistIds) {
            final List<Long> artistMediaIds = ArtistMediaDao.getMediaIds(context, artistId);
            mediaIds.addAll(artistMediaIds);
        }

        final long[] mediaIdsArray = Utils.longListToLongArray(mediaIds);
        final Bundle b = new Bundle();
        b.putLongArray("media_ids", mediaIdsArray);

        if (playlistId != null) {
            b.putLong("playlist_id", playlistId);
        }

        addToPlaylist.setArguments(b);
        return addToPlaylist;
    }

    /**
     * Pass in a list of composers for which all tracks will be added to
     * the playlist.
     *
     * @param composerIds The list of composers
     */
    public static AddToPlaylistListFragment newComposersInstance(@NonNull Context context, long[] composerIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylist = new AddToPlaylistListFragment();
        addToPlaylist.mContext = context;

        // Same pattern, using the tracks of each composer.
        final List<Long> mediaIds = new ArrayList<>();
        for (long composerId : composerIds) {
            final List<Long> artistMediaIds = ComposerMediaDao.getMediaIds(context, composerId);
            mediaIds.addAll(artistMediaIds);
        }

        final long[] mediaIdsArray = Utils.longListToLongArray(mediaIds);
        final Bundle b = new Bundle();
        b.putLongArray("media_ids", mediaIdsArray);

        if (playlistId != null) {
            b.putLong("playlist_id", playlistId);
        }

        addToPlaylist.setArguments(b);
        return addToPlaylist;
    }

    @Nullable
    public static DialogFragment newGenreArtistAlbumsInstance(@NonNull Context context, long[] albumIds, long genreId, long artistId, @Nullable Long playlistId) {
        // Only tracks that belong to the given genre and artist inside each album are collected.
        final List<Long> mediaIds = new ArrayList<>();
        for (long albumId : albumIds) {
            final List<Long> artistMediaIds = GenreArtistDao.getAlbumMediaIds(context, genreId, artistId, albumId);
            mediaIds.addAll(artistMediaIds);
        }

        return addToPlaylist(context, mediaIds, playlistId);
    }

    @Nullable
    public static AddToPlaylistListFragment newGenreArtistsInstance(@NonNull Context context, long[] artistIds, long genreId, @Nullable Long playlistId) {
        // Collects each artist's tracks limited to the given genre.
        final List<Long> mediaIds = new ArrayList<>();
        for (long artistId : artistIds) {
            final List<Long> artistMediaIds = GenreArtistDao.getMediaIds(context, genreId, artistId);
            mediaIds.addAll(artistMediaIds);
        }

        return addToPlaylist(context, mediaIds, playlistId);
    }

    public static AddToPlaylistListFragment newGenresInstance(@NonNull Context context, long[] genreIds, @Nullable Long playlistId) {
        final AddToPlaylistListFragment addToPlaylist = new AddToPlaylistListFragment();
        addToPlaylist.mContext = context;

        // Same pattern, using every track of each genre.
        final List<Long> mediaIds = new ArrayList<>();
        for (long genreId : genreIds) {
            final List<Long> genreMediaIds = GenreMediaDao.getMediaIds(context, genreId);
            mediaIds.addAll(genreMediaIds);
        }

        final long[] mediaIdsArray = Utils.longListToLongArray(mediaIds);
        final Bundle b = new Bundle();
        b.putLongArray("media_ids", mediaIdsArray);

        if (playlistId != null) {
            b.putLong("playlist_id", playlistId);
        }

        addToPlaylist.setArguments(b);
        return addToPlaylist;
    }

    /**
     * @param list An array of Audio Ids to be added to the playlist
     */
    public static AddToPlaylistListFragment newInstance(@NonNull Context context, long[] list, @Nullable Long playlistId) {
        // No lookup happens here; the given ids are used directly as the tracks to add.
        final AddToPlaylistListFragment frag = new AddToPlaylistListFragment();
        frag.mContext = context;

        final Bundle b = new Bundle();
        b.putLongArray("media_ids", list);

        if (playlistId != null) {
            b.putLong("playlist_id", playlistId);
        }

        frag.setArguments(b);
        return frag;
    }

    /**
     * A MEDIA suggestion contributes its own id, ARTIST and ALBUM suggestions expand to their
     * tracks, and any other type contributes nothing because list stays null.
     */
    public static AddToPlaylistListFragment newSuggestionInstance(@NonNull Context context, @NonNull Suggestion[] suggestionArray, @Nullable Long playlistId) {
        final List<Long> mediaIds = new ArrayList<>();

        for (Suggestion suggestion : suggestionArray) {
            if (suggestion.getType() == Suggestion.Type.MEDIA) {
                mediaIds.add(suggestion.getId());
            } else {
                List<Long> list = null;

                if (suggestion.getType() == Suggestion.Type.ARTIST) {
                    list = ArtistMediaDao.getMediaIds(context, suggestion.getId());
                } else if (suggestion.getType() == Suggestion.Type.ALBUM) {
                    list = AlbumMediaDao.getMediaIds(context, suggestion.getId());
                }

                if (list != null) {
                    mediaIds.addAll(list);
                }
            }
        }

        long[] mediaIdsArray = Utils.longListToLongArray(mediaIds);
        return fillPlaylistDialog(context, mediaIdsArray, playlistId);
    }

    /**
     * Switches the browsed level: null builds an empty Playlist for the top level, otherwise the
     * playlist is loaded with the add-to-playlists projection.
     */
    private void openPlaylist(@Nullable Long playlistId) {
        if (playlistId == null) {
            mPlaylist = new Playlist();
        } else {
            mPlaylist = PlaylistDao.load(getActivity(), playlistId, PlaylistDao.PlaylistProjection.ADD_TO_PLAYLISTS_PROJECTION);
        }

        // On the first call from onCreateDialog the dialog does not exist yet; the show listener
        // runs update instead.
        if (mDialog != null) {
            update();
        }

        // restartLoader with the fixed id 0 replaces any earlier query, so the list always shows
        // the children of the level just opened.
        LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                // The query gets the current level id together with the three automatic ids read
                // from preferences, so those must be read before the first openPlaylist call.
                return PlaylistDao.loadCursorLoader(getActivity(), mPlaylist.getId(), mPlaylistIdTopRanking, mPlaylistIdRecently, mPlaylistIdFavorite, PlaylistDao.PlaylistProjection.ADD_TO_PLAYLISTS_PROJECTION);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
                // swapCursor hands back the old cursor without closing it, leaving its lifetime to
                // the loader.
                mAdapter.swapCursor(cursor);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
                mAdapter.swapCursor(null);
            }
        });

    }

    /**
     * Uses the ids and context stored in the fields, so it only works after onCreateDialog has
     * filled mMediaIds.
     */
    protected void addToPlaylist(long pid) {
        final long[] ids = mMediaIds;
        final Context context = mContext;

        // The automatic playlists (recently played, top ranking, favorites) are not added to
        if (pid != mPlaylistIdRecently && pid != mPlaylistIdTopRanking && pid != mPlaylistIdFavorite) {
            PlaylistHelper.addToPlaylist(pid, ids, context);
        }
    }

    /**
     * The preferences are read and the arguments are parsed before openPlaylist runs, and
     * mPlaylist is set before the adapter is built from its id.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (mContext == null) {
            mContext = getActivity();
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mPlaylistIdRecently = sp.getLong("recently_playlist", -1);
        mPlaylistIdTopRanking = sp.getLong("top_ranking_playlist", -1);
        mPlaylistIdFavorite = sp.getLong("favorite_playlist", -1);

        // Every static factory here sets arguments containing "media_ids", so getArguments is
        // expected to be non-null.
        if (getArguments().containsKey("media_ids")) {
            mMediaIds = getArguments().getLongArray("media_ids");

        } else {
            mMediaIds = null;
        }

        // A stored playlist id opens that playlist as a sub-level; without one the dialog starts
        // at the top level.
        if (getArguments().containsKey("playlist_id")) {
            long playlistId = getArguments().getLong("playlist_id");
            openPlaylist(playlistId);

        } else {
            openPlaylist(null);
        }

        // The adapter starts without a cursor; rows appear once the loader delivers one.
        mAdapter = new PlaylistsAdapter(getActivity(), null, 0, mPlaylist.getId());
        final ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_to_playlist);
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        final ListView view = (ListView) inflater.inflate(R.layout.select_dialog, null);

        // Gives the inflated list the platform's standard list id.
        view.setId(android.R.id.list);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header view ("new playlist") occupies position 0
                final int subPosition = position - 1;

                // List position 3 becomes cursor row 2, whose id is the target; getSubplaylistId
                // moves the shared cursor, and both calls read that same row.
                AddToPlaylistListFragment.this.addToPlaylist(mAdapter.getSubplaylistId(subPosition));

                // The target is loaded again only to read its title for the toast.
                final Playlist p = PlaylistDao.load(mContext, mAdapter.getSubplaylistId(subPosition), PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION);

                final String template = getActivity().getString(R.string.added_to_playlist);
                final String message = String.format(template, p.getTitle());

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                dismiss();
            }
        });

        // The header reuses the adapter's row layout through newView, which ignores the null
        // cursor and parent.
        final View newPlaylistTextView = mAdapter.newView(mContext, null, null);
        ((TextView) newPlaylistTextView.findViewById(android.R.id.text1)).setText(R.string.new_playlist);

        newPlaylistTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = mContext;
                // The context that created the dialog is used as the host activity when it is a
                // FragmentActivity; otherwise the fragment's own activity is used.
                FragmentActivity activity = context instanceof FragmentActivity ? (FragmentActivity) context : null;
                if (activity == null) {
                    activity = getActivity();
                }
                // Passes the current level id, null at the top level, so the new playlist can be
                // created under it.
                CreateNewPlaylistFragment.show(activity, mMediaIds, mPlaylist.getId());
                dismiss();
            }
        });

        // The header is added before setAdapter, which older platform versions require.
        view.addHeaderView(newPlaylistTextView);

        view.setAdapter(mAdapter);
        builder.setView(view);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // At the top level, and for keys other than Back, false lets the dialog handle the
                // key normally, for example Back cancels. Inside a sub-level, Back is consumed and
                // its release moves up one level to the parent.
                if (mPlaylist.getId() == null || keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // A single press sends a down and then an up event; the down is consumed here so
                // that only the up navigates, once per press.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }

                // A null parent id opens the top level again through openPlaylist(null).
                openPlaylist(mPlaylist.getParentId());
                return true;
            }
        });

        mDialog = builder.create();
        // update runs once the dialog is shown, so the subtitle and buttons reflect the level
        // chosen before it appeared.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                update();
            }
        });

        return mDialog;
    }

    /**
     * At the top level the subtitle is hidden, positive is disabled and neutral is enabled; inside
     * a sub-level the reverse holds and the subtitle shows the playlist title.
     */
    public void update() {
        final TextView titleNameTextView = (TextView) mDialog.findViewById(R.id.alertSubtitle);
        final Button positiveButton = mDialog.getButton(Dialog.BUTTON_POSITIVE);
        final Button neutralButton = mDialog.getButton(Dialog.BUTTON_NEUTRAL);

        if (mPlaylist.getId() == null) {
            titleNameTextView.setVisibility(View.GONE);
            positiveButton.setEnabled(false);
            neutralButton.setEnabled(true);

        } else {
            titleNameTextView.setVisibility(View.VISIBLE);

            // Uses the same full-width katakana conversion as the list rows, so subtitle and rows
            // match.
            final String playlistName = MdjJapaneseUtils.toFullWidthKatakana(mPlaylist.getTitle());
            titleNameTextView.setText(playlistName);

            positiveButton.setEnabled(true);
            neutralButton.setEnabled(false);
        }
    }

    /**
     * Binds playlist rows from the loader's cursor; the playlist id it receives is fixed at
     * creation and is not changed when the user moves between levels.
     */
    public class PlaylistsAdapter extends CursorAdapter {

        private final Long mPlaylistId;

        public PlaylistsAdapter(Context context, Cursor cursor, int flags, Long playlistId) {
            super(context, cursor, flags);

            mPlaylistId = playlistId;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so every recycled row already carries one.
            final ItemHolder itemHolder = (ItemHolder) view.getTag();

            final TextView titleView = itemHolder.getTitle();

            // The cursor is already positioned on this row by CursorAdapter, so the title read
            // here belongs to it.
            final String title = Playlist.getTitle(cursor);
            titleView.setText(MdjJapaneseUtils.toFullWidthKatakana(title));
        }

        public Long getPlaylistId() {
            return mPlaylistId;
        }

        /**
         * The position is a cursor index, not a list position; callers subtract the header first.
         */
        public Long getSubplaylistId(int position) {
            final Cursor cursor = getCursor();
            Dao.moveToPosition(cursor, position);
            return BaseObject.getId(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent because the header built from this method is not attached
            // to any list yet.
            final View view = inflater.inflate(R.layout.simple_list_item_dialog, null);

            // Attaching the holder lets bindView skip repeated view lookups on recycled rows.
            final ItemHolder titleHolder = new ItemHolder(view);
            view.setTag(titleHolder);

            return view;
        }

        /**
         * Caches the row's views; each getter searches the row only while its cached view is still
         * null.
         */
        public class ItemHolder {

            private TextView titleView;
            private ImageView iconView;
            private final View base;

            public ItemHolder(View base) {
                this.base = base;
            }

            public ImageView getIcon() {
                if (iconView == null) {
                    iconView = base.findViewById(R.id.icon);
                }

                return iconView;
            }

            public TextView getTitle() {
                if (titleView == null) {
                    titleView = base.findViewById(android.R.id.text1);
                }

                return titleView;
            }
        }
    }
}
