/*
 * Lists one artist's albums restricted to one genre. processUri accepts only an
 * AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS URI. It loads the genre from path segment 2 into mGenre and
 * the artist from segment 4 into the inherited mArtist. Both ids then scope the query, the
 * all-tracks URI, the per-album click URI, the button URIs and both context actions. Adding to the
 * tracklist or a playlist turns the checked album ids into genre-and-artist-scoped album media.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.player.PlaybackService;

public class GenreArtistAlbumsFragment extends ArtistAlbumsFragment {
    private final Logger log = new Logger(GenreArtistAlbumsFragment.class.getSimpleName(), true);
    private Genre mGenre;
    public GenreArtistAlbumsFragment() {
    }
    @Override
    protected boolean processUri() {
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS: {
                try {
                    mGenre = GenreDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    // With segments ["audio", "genres", "3", "artists", "9", "albums"], for
                    // example, genre 3 and artist 9 are loaded. Both must exist for the URI to be
                    // accepted.
                    mArtist = ArtistDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(4)));
                    return (mGenre != null && mArtist != null);
                } catch (NumberFormatException e) {
                    log.e(Log.getStackTraceString(e));
                }
                break;
            }
            default:
                log.e("Unknown uri " + getUri());
        }
        return false;
    }
    @Override
    protected Uri getAllTracksUri() {
        return GenresStore.Artists.Media.getContentUri(mGenre.getId(), mArtist.getId());
    }
    @Override
    protected boolean hasUnknownAlbum() {
        // This guard lets the unknown-album check run before processUri succeeds and report no
        // unknown album.
        if (mGenre == null || mArtist == null) {
            return false;
        }
        return GenreArtistDao.loadAllWithNullAlbum(getActivity(), mGenre.getId(), mArtist.getId(), getActualType());
    }
    @Override
    protected Uri getOnListItemClickUri(Long colvalue, Bundle bundle) {
        // colvalue is the clicked album's id, nested under the current genre and artist.
        return GenresStore.Artists.Albums.Media.getContentUri(mGenre.getId(), mArtist.getId(), colvalue);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return GenreArtistDao.getAlbumsCursorLoader(getActivity(), mGenre.getId(), mArtist.getId(), getProjection());
    }
    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new GenreArtistAlbumsCursorAdapter(this, getActivity(), null, 0);
    }
    @Override
    public boolean contextAddToTracklist(long[] checkedIds) {
        // One media URI is built per checked album id, each scoped by genre and artist, and true
        // reports that the action was handled.
        PlaybackService.addToPlaylist(getActivity(), GenresStore.Artists.Albums.Media.getContentUris(mGenre.getId(), mArtist.getId(), checkedIds));
        return true;
    }
    @Override
    public boolean contextAddToPlaylist(long[] checkedIds) {
        // The dialog receives the checked album ids together with the genre and artist ids and is
        // shown under the "add_to_playlist" tag.
        AddToPlaylistListFragment.newGenreArtistAlbumsInstance(getActivity(), checkedIds, mGenre.getId(), mArtist.getId(), null).show(getFragmentManager(), "add_to_playlist");
        return true;
    }
    public class GenreArtistAlbumsCursorAdapter extends ArtistAlbumsCursorAdapter {
        public GenreArtistAlbumsCursorAdapter(LibraryViewFragment lvf, Context context, Cursor cursor, int flags) {
            super(lvf, context, cursor, flags);
        }
        @Override
        public Uri getButton1Uri() {
            // Button 1 shows this artist's albums in the genre, and button 2 shows that artist's
            // tracks in the genre. Both return Uri.EMPTY until genre and artist are loaded.
            return (mGenre == null || mArtist == null) ? Uri.EMPTY : GenresStore.Artists.Albums.getContentUri(mGenre.getId(), mArtist.getId());
        }
        @Override
        public Uri getButton2Uri() {
            return (mGenre == null || mArtist == null) ? Uri.EMPTY : GenresStore.Artists.Media.getContentUri(mGenre.getId(), mArtist.getId());
        }
    }
}
