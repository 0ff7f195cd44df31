/*
 * Shows the artists in one genre, found from the genre id in the fragment's URI. processUri parses
 * that id and loads the Genre into mGenre. The loader, the list adapter, the context actions and
 * the title all read mGenre afterwards, so they rely on it having been loaded first. Context
 * actions turn the checked artist ids into genre-scoped track URIs and hand them to the playback
 * service or the playlist dialog. Clicking an artist opens that artist's albums within the genre.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class GenreArtistsFragment extends FilteredArtistsFragment {
    private final Logger log = new Logger(GenreArtistsFragment.class.getSimpleName(), true);

    /**
     * Set only by processUri and null when the genre could not be loaded. The context actions, the
     * loader, the click handlers and the adapter constructor use it without a null check.
     */
    Genre mGenre;

    @Override
    public boolean contextAddToPlaylist(final long[] checkedIds) {
        final AddToPlaylistListFragment fragment = AddToPlaylistListFragment.newGenreArtistsInstance(getActivity(), checkedIds, mGenre.getId(), null);
        fragment.show(getFragmentManager(), "add_to_playlist");
        return true;
    }

    @Override
    public boolean contextAddToTracklist(final long[] checkedIds) {
        // Each checked artist id becomes a track URI scoped to this genre through mGenre's id, and
        // the whole array is queued in one call.
        final Uri[] uris = GenresStore.Artists.Media.getContentUris(mGenre.getId(), checkedIds);
        PlaybackService.addToPlaylist(getActivity(), uris);
        return true;
    }

    @Override
    public boolean contextPlayNow(final long[] checkedIds) {
        final Uri[] uris = GenresStore.Artists.Media.getContentUris(mGenre.getId(), checkedIds);
        return mContextMenuHelper.contextPlayNow(getActivity(), uris);
    }

    /**
     * Used by the info item to switch the library to every track of the genre.
     */
    public Uri getAllTracksUri() {
        return GenresStore.Media.getContentUri(mGenre.getId());
    }

    @Override
    public CursorAdapter getCursorAdapterInstance() {
        return new GenreArtistsCursorAdapter(getActivity(), null, 0);
    }

    @Override
    public Uri getOnListItemClickUri(final long Id) {
        // Builds the URI for the clicked artist's albums inside this genre, pairing the genre id
        // with the row id.
        return GenresStore.Artists.Albums.getContentUri(mGenre.getId(), Id);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return GenreArtistDao.getCursorLoader(getActivity(), mGenre, ArtistDao.ArtistProjection.LIST_PROJECTION);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_genreartists_menu, menu);
    }

    @Override
    public void onInfoItemClick(final ListView l, final View v, final int position, final long id) {
        final LibraryActivityServant servant = new LibraryActivityServant(((LibraryActivity) getActivity()));
        servant.changeToUri(getAllTracksUri());
    }

    @Override
    public void onResume() {
        super.onResume();
        log.d("onResume()");
        if (!isValid()) {
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log.d("onStart()");

        // Returns early when isValid() is false, so mGenre.getGenre() is never reached for a genre
        // that did not resolve.
        if (!isValid()) {
            return;
        }

        getActivity().setTitle(mGenre.getGenre());
    }

    @Override
    protected boolean processUri() {
        // Only AUDIO_GENRES_ID_ARTISTS URIs are accepted, and the genre id is read from the third
        // path segment (index 2). For example, a segment of "7" loads genre 7 and returns true
        // only if GenreDao finds it. A non-numeric segment logs the NumberFormatException and
        // falls through to false, as does any other URI code.
        switch (MediaUriMatcher.getCode(getUri())) {
        case AUDIO_GENRES_ID_ARTISTS:
            try {
                mGenre = GenreDao.load(this.getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                return mGenre != null;
            } catch (final NumberFormatException ex) {
                log.e(ex);
            }
            break;
        default:
            log.e("Unknown uri " + getUri());
            break;
        }
        return false;
    }

    public class GenreArtistsCursorAdapter extends FilteredMediaButtonCursorAdapter {
        public GenreArtistsCursorAdapter(final Context context, final Cursor c, final int flags) {
            super(context, c, flags);
            // Reads mGenre without a check, so processUri must have loaded the genre before the
            // adapter is created. The artwork loader is initialised here with the context, 50 and
            // the genre id, before any row calls setIcon.
            ArtistAlbumsDao.GenreArtistAlbumsArtworksAsyncLoader.init(context, 50, mGenre.getId());
        }

        @Override
        protected Uri getButton1Uri() {
            // Falls back to Uri.EMPTY instead of dereferencing a missing genre. The three buttons
            // otherwise point at this genre's artists, albums and tracks.
            if (mGenre == null) {
                return Uri.EMPTY;
            }
            return GenresStore.Artists.getContentUri(mGenre.getId());
        }

        @Override
        protected Uri getButton2Uri() {
            if (mGenre == null) {
                return Uri.EMPTY;
            }
            return GenresStore.Albums.getContentUri(mGenre.getId());
        }

        @Override
        protected Uri getButton3Uri() {
            if (mGenre == null) {
                return Uri.EMPTY;
            }
            return GenresStore.Media.getContentUri(mGenre.getId());
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            log.d("onContentChanged() " + getCount());
        }

        @Override
        public void setHolderForBindView(final ContextImageRowHolder holder, final View view, final Context context, final Cursor cursor) {

            // Each bind reads the current cursor row as an Artist. undecorate resets the recycled
            // icon before the async loader sets artwork for this artist id.
            final Artist artist = new Artist(cursor);

            setTitle(artist.getArtist());

            holder.getIcon().undecorate();
            ArtistAlbumsDao.GenreArtistAlbumsArtworksAsyncLoader.setIcon(holder.getIcon(), artist.getId());
        }
    }

}
