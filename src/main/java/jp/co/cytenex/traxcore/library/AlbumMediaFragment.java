/*
 * Lists the tracks of one album, or of the group of tracks with no album, beneath an album info
 * header. processUri reads the album id from a path segment chosen by the URI's match code and
 * loads the Album, or builds a placeholder Album when the "unknown_album" argument is set.
 * validate calls processUri and may finish the activity if it fails. onCreateLoader picks the
 * loader from isUnknownAlbum, mAlbum and mType, and the adapter reads mAlbum and the loaded cursor
 * to fill the header and each track row. These fields must therefore be set (onCreate for mType,
 * processUri for the album) before the loader and adapter use them.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.AlbumMediaDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.mdj.MetadataEditActivity;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Fragment showing media list filtered by album item.
 */
public class AlbumMediaFragment extends FilteredMediaFragment {

    private final Logger log = new Logger(AlbumMediaFragment.class.getSimpleName(), true);

    /**
     * Read from the "unknown_album" argument in processUri. When true, the edit and shuffle
     * buttons stay hidden and a placeholder album with id 0 stands in for mAlbum.
     */
    protected boolean isUnknownAlbum;   // consider empty Album
    protected Album mAlbum;

    /**
     * Set in onCreate from the "type" argument. It is passed to the loaders, to navigate-up
     * arguments and to play intents, so all three agree on the media type.
     */
    protected MediaStore.ItemType mType;           // Used to determine type of Media list

    /**
     * Read from the "show_song_artist_in_album" argument. bindView uses it to decide whether a row
     * may show the track's own artist.
     */
    private boolean isShowSongArtist;
    /**
     * Stays null until the header view is first built, which is why onEnableShuffle checks it
     * before use.
     */
    private ImageButton mShuffleBtn;    // Preserve this link to disable button later

    /**
     * Method which setup metadata edit button if it's required.
     *
     * @param infoview {@code View} layout where must be found need button.
     */
    private void setupMetadataEditButton(View infoview) {
        ImageButton btn = (ImageButton) infoview.findViewById(R.id.metadata_edit_button);
        if (isUnknownAlbum) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MetadataEditActivity.class);
                    Uri uri;
                    // A one-track album opens the editor on its media URI rather than the album
                    // item URI, so the single track is what gets edited.
                    if (mAlbum.getNumberOfTracks() == 1) {
                        uri = AlbumsStore.getMediaContentUri(mAlbum.getId());
                    } else {
                        uri = AlbumsStore.getItemContentUri(mAlbum.getId());
                    }
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    /**
     * Method which setup metadata shuffle button if it's required.
     *
     * @param infoview {@code View} layout where must be found need button.
     * @param listCount Number of songs in list.
     */
    private void setupMetadataShuffleButton(View infoview, int listCount) {
        mShuffleBtn = (ImageButton) infoview.findViewById(R.id.metadata_shuffle_button);
        // The count passed in is the adapter cursor's row count, or 0 when there is no cursor yet,
        // so the button stays hidden until rows have loaded.
        if (isUnknownAlbum || listCount <= 1) {
            // There is no need to show shuffle button if there is 1 song in album or less
            mShuffleBtn.setVisibility(View.GONE);
        } else {
            mShuffleBtn.setVisibility(View.VISIBLE);
            mShuffleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeShuffleButton();
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNavigateUpArgs(Bundle args) {
        // Carries the media type back up, so the previous screen reopens with the same type.
        args.putInt("type", getActualType().get());
    }

    /**
     * Return actual item type of the listed media.
     *
     * @return item type.
     */
    public MediaStore.ItemType getActualType() {
        return mType;
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // The adapter starts with no cursor; the loader's result supplies rows later.
        return new AlbumMediaCursorAdapter(getActivity(), null, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getFragmentLayout(LayoutInflater inflater) {
        log.i("getFragmentLayout");
        return inflater.inflate(R.layout.fragment_list_library, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri getOnListItemClickUri(long id) {
        // A list row's id is combined with the current album id, so the click opens that track
        // within this album.
        return AlbumsStore.Media.getItemContentUri(mAlbum.getId(), id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MediaDao.MediaProjection getProjection() {
        return MediaDao.MediaProjection.ALBUM_MEDIA_LIST_PROJECTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());
        // Checked list positions include the header rows, so the negative count of uncheckable
        // positions is passed as an offset to line them up with cursor rows before ids are read.
        long[] ids = DbUtils.getIdsFromPositions(
                getCursorAdapter().getCursor(),
                Utils.getTruesFromSparseBooleanArray(getListView().getCheckedItemPositions(),
                        0 - getCountOfUncheckablePositions())
        );

        // Actions shared with the parent fragment are handled there first; only delete is handled
        // here.
        if (super.handleContextItemSelected(item, ids)) {
            return true;
        }

        if (item.getItemId() == R.id.delete_item) {
            // Playlist ids are looked up before deletion starts, so the callback still knows which
            // playlists held these media.
            final long[] playlistIdFromMediaIds = PlaylistDao.getPlaylistIdFromMediaIds(getActivity(), ids);

            MediaDao.deleteWithConfirmation(
                    getActivity(),
                    ids,
                    new Dao.OnPostDeleteCallback() {
                        @Override
                        public void onDelete(boolean success) {
                            // Only a successful delete leaves selection mode and clears those
                            // playlists' icons; a failed or cancelled one leaves both as they
                            // were.
                            if (success) {
                                ((ActionBarActivity) getActivity()).switchToNormalMode();
                                PlaylistDao.removePlaylistIcon(playlistIdFromMediaIds);
                            }
                        }
                    }
            );
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "type" argument the list defaults to music.
        mType = MediaStore.ItemType.getType(getArguments().getInt("type", MediaStore.ItemType.MUSIC.get()));

        isShowSongArtist = getArguments().getBoolean("show_song_artist_in_album");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.album_context_menu, menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The unknown group has no album row to filter by, so its loader is built from the type
        // and projection alone.
        if (isUnknownAlbum) { // if empty album
            return AlbumMediaDao.getUnknownAlbumCursorLoader(
                    getActivity(),
                    getActualType(),
                    getProjection()
            );
        } else {
            return AlbumMediaDao.getCursorLoader(
                    getActivity(),
                    mAlbum,
                    getActualType(),
                    getProjection()
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_album_menu, menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onEnableShuffle(boolean enable) {
        super.onEnableShuffle(enable);
        // onEnableShuffle can run before the header exists, when there is no button to toggle yet.
        if (mShuffleBtn != null) {
            mShuffleBtn.setEnabled(enable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // An invalid fragment leaves the activity title untouched.
        if (!isValid()) {
            return;
        }
        if (isUnknownAlbum) {
            getActivity().setTitle(R.string.unknown_album);
        } else {
            if (mAlbum != null) {
                getActivity().setTitle(mAlbum.getAlbum());
            }
        }
    }

    /**
     * Method which parse Uri and setup {@code Album}.
     *
     * @return {@code true} if {@code Album} was setup correctly, {@code false} otherwise.
     */
    @Override
    protected boolean processUri() {
        // The flag is read before matching. For an unknown album, each case skips loading, and the
        // method falls through to setupUnknownAlbum and returns true, whatever the URI code.
        isUnknownAlbum = getArguments().getBoolean("unknown_album");
        switch (MediaUriMatcher.getCode(mUri)) {
            case AUDIO_ALBUMS_ID_MEDIA:
                try {
                    if (!isUnknownAlbum) {
                        // For this URI code the album id is taken from path segment index 2.
                        mAlbum = AlbumDao.load(getActivity(), Long.parseLong(mUri.getPathSegments().get(2)));
                        // Returns false when no album exists for the id, which lets validate
                        // finish the screen.
                        return null != mAlbum;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id is only logged; control breaks out and, since the album is
                    // not unknown, the method returns false.
                    log.e(Log.getStackTraceString(e));
                }
                break;
            case AUDIO_GENRES_ID_ALBUMS_ID_MEDIA:
            case AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA:
            case AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA: // the same behavior
                try {
                    if (!isUnknownAlbum) {
                        // For the nested genre, artist and composer URIs the album id sits at path
                        // segment index 4.
                        mAlbum = AlbumDao.load(getActivity(), Long.parseLong(mUri.getPathSegments().get(4)));
                        return null != mAlbum;
                    }
                } catch (NumberFormatException e) {
                    log.e(Log.getStackTraceString(e));
                }
                break;
            default:
                log.e("Unknown uri " + mUri);
                break;
        }

        // Reached for an unknown album, a bad id or an unmatched URI; only the unknown case counts
        // as success.
        if (isUnknownAlbum) {
            setupUnknownAlbum();
            return true;
        }
        return false;
    }

    public void setupUnknownAlbum() {
        // The placeholder gives the header and the title a localized name and id 0, so code that
        // reads mAlbum does not meet null.
        mAlbum = new Album();
        mAlbum.setAlbum(getString(R.string.unknown_album));
        mAlbum.setId(0l);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPlayingInActivity(Intent intent) {
        // The media type travels with the play intent, so playback uses the same type as this
        // list.
        intent.putExtra("type", getActualType().get());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() {
        log.d("validate()");
        // Returns when the URI was processed, or when the resource flag says an empty list should
        // stay on screen. Otherwise the activity is closed.
        if (processUri() || !getResources().getBoolean(R.bool.empty_list_go_to_previous_screen)) {
            return;
        }
        getActivity().finish();
    }

    private class AlbumMediaCursorAdapter extends LibraryViewFragment.InfoCursorAdapter {
        public AlbumMediaCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getInfoView(Context context, View infoview) {
            // The header view is inflated once and reused afterwards, with its holder kept in the
            // view tag.
            InfoViewHolder holder;
            if (infoview == null) {
                infoview = LayoutInflater.from(context).inflate(
                        R.layout.listitem_album_info,
                        null
                );

                // The edit button is wired only at first inflation and only when metadata editing
                // is enabled. A reused header keeps the listener set here.
                if (getResources().getBoolean(R.bool.metadata_enabled)) {
                    setupMetadataEditButton(infoview);
                }

                holder = new InfoViewHolder(infoview);
                infoview.setTag(holder);
            } else {
                holder = (InfoViewHolder) infoview.getTag();
            }

            String totalTimeDateFormat = context.getString(R.string.album_total_time);

            // With no album loaded, only the shuffle button is set up and the header text is left
            // as it was.
            if (mAlbum == null) {
                if (mCursor != null) {
                    setupMetadataShuffleButton(infoview, mCursor.getCount());
                } else {
                    setupMetadataShuffleButton(infoview, 0);
                }
                return infoview;
            }

            if (null != mCursor ) {
                // Total time is recomputed from the current cursor on every header bind, so it
                // follows reloads.
                mAlbum.setTotalTime(AlbumDao.getTotalTime(totalTimeDateFormat, mCursor));
                setupMetadataShuffleButton(infoview, mCursor.getCount());
            }

            // Render content of album info header
            String albumTotalTime = mAlbum.getTotalTime() != null
                    ? mAlbum.getTotalTime()
                    : String.format(totalTimeDateFormat, 0, 0);
            // The adapter count includes the header row, so one is subtracted. For example, a
            // count of 11 passes 10 tracks. When no total time is known, the format string is
            // filled with 0 and 0.
            holder.getFirstDetails().setText(UiFormatter.formatNumberOfTracks(getActivity(), getCount() - 1) + ", " + albumTotalTime);

            String firstYearString = "" + DateUtils.formatYearToSmartString(getActivity(), mAlbum.getFirstYear());
            // The release line is shown only when the formatted year is non-empty; otherwise the
            // view is cleared.
            holder.getSecondDetails().setText(
                    !firstYearString.equals("")
                            ? getResources().getString(R.string.released) + " " + firstYearString
                            : ""
            );

            // Album art is loaded through an uncached loader for this album's art URL.
            MdjImageLoader.createUncachedLoader(context).displayImage(mAlbum.getAlbumArtUrl(), holder.getAlbumArt());
            // Title and artist are shown with MdjJapaneseUtils.toFullWidthKatakana applied.
            holder.getTitle().setText(MdjJapaneseUtils.toFullWidthKatakana(mAlbum.getAlbum()));
            holder.getArtist().setText(MdjJapaneseUtils.toFullWidthKatakana(mAlbum.getArtists()));
            return infoview;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row is inflated with a ContextImageRowHolder in its tag, so
            // setHolderForBindView can reuse the looked-up views.
            View v = LayoutInflater.from(context).inflate(
                    R.layout.listitem_oneline_image_context,
                    null
            );

            v.setTag(new ContextImageRowHolder(v));

            return v;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            // The row's Media is built from the current cursor row, using the column indexes in
            // mMediaIndexes.
            Media v = new Media(cursor, mMediaIndexes);

            Integer duration = v.getDuration();
            // A null, zero or negative duration shows nothing on the right, so a bad value does
            // not render as a time.
            setRightDetails(
                    duration != null && duration > 0
                            ? DateUtils.durationMsToDisplayableString(v.getDuration())
                            : ""
            );

            // The play icon appears only on the row whose id equals mCurrentMediaId, and only
            // while the player is playing or paused.
            holder.setPlayIcon(
                    context,
                    (
                            null != mCurrentMediaId
                            && mCurrentMediaId.equals(v.getId())
                    ) && PlayerStateInformator.isPlayingOrPaused(context)
            );

            // Tracks numbered 0 or less get no prefix. For example, 2005 becomes "5. ".
            String trackPrefix = v.getTrack() > 0
                    ? (v.getTrack() % 1000) + ". "  // Leave only track number inside album (1001 % 1000 = 1)
                    : "";
            holder.getTitle().setText(trackPrefix + MdjJapaneseUtils.toFullWidthKatakana(v.getTitle()));

            // A song's artist is shown only when the option is on and it differs from the album
            // artist. Otherwise the details view is hidden, so a reused row does not keep an
            // earlier artist.
            if (isShowSongArtist
                    && !v.getArtists().equals(mAlbum.getArtists())
            ) {
                holder.getDetails().setVisibility(View.VISIBLE);
                holder.getDetails().setText(MdjJapaneseUtils.toFullWidthKatakana(v.getArtists()));
            } else {
                holder.getDetails().setVisibility(View.GONE);
                holder.getDetails().setText("");
            }
            // The row icon is always hidden in this list.
            holder.getIcon().setVisibility(View.GONE);
        }

        /**
         * Looks up each header view on its first getter call and keeps it, so later binds skip
         * findViewById.
         */
        public class InfoViewHolder {
            private final View base;

            private ImageView albumArt;
            private TextView artist;

            private TextView details1;
            private TextView details2;
            private TextView title;

            public InfoViewHolder(View base) {
                this.base = base;
            }

            public ImageView getAlbumArt() {
                if (null == albumArt) {
                    albumArt = (ImageView) base.findViewById(R.id.album_art);
                }
                return albumArt;
            }

            public TextView getArtist() {
                if (null == artist) {
                    artist = (TextView) base.findViewById(R.id.artist);
                }
                return artist;
            }

            public TextView getFirstDetails() {
                if (null == details1) {
                    details1 = (TextView) base.findViewById(R.id.details_1);
                }
                return details1;
            }

            public TextView getSecondDetails() {
                if (null == details2) {
                    details2 = (TextView) base.findViewById(R.id.details_2);
                }
                return details2;
            }

            public TextView getTitle() {
                if (null == title) {
                    title = (TextView) base.findViewById(R.id.title);
                }
                return title;
            }
        }
    }
}
