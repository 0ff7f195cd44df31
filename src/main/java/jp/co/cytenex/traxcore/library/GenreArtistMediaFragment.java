/*
 * Lists every track by one artist within one genre. processUri accepts only an
 * AUDIO_GENRES_ID_ARTISTS_ID_MEDIA URI. It loads the genre from path segment 2 into mGenre and the
 * artist from segment 4 into the inherited mArtist. The loader, the per-track click URI and both
 * adapter buttons are then built from those two ids.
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

public class GenreArtistMediaFragment extends ArtistMediaFragment {
    private final Logger log = new Logger(GenreArtistMediaFragment.class.getSimpleName(), true);
    private Genre mGenre;
    public GenreArtistMediaFragment() {
    }
    @Override
    protected boolean processUri() {
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA: {
                try {
                    // Path segment 2 holds the genre id and segment 4 the artist id. A non-numeric
                    // segment is logged and the method returns false.
                    mGenre = GenreDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    mArtist = ArtistDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(4)));
                    // Both lookups must find a row, or the URI is rejected.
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
    protected Uri getOnListItemClickUri(long id) {
        // A clicked track is addressed under its genre and artist, not through its album.
        return GenresStore.Artists.Media.getItemContentUri(mGenre.getId(), mArtist.getId(), id);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // This dereferences mGenre and mArtist directly, so it depends on processUri having
        // succeeded first.
        return GenreArtistDao.getMediaCursorLoader(getActivity(), mGenre.getId(), mArtist.getId(), getProjection());
    }
    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // The adapter starts without a cursor, which arrives when the loader finishes.
        return new GenreArtistMediaCursorAdapter(getActivity(), null, 0);
    }
    public class GenreArtistMediaCursorAdapter extends ArtistMediaCursorAdapter {
        public GenreArtistMediaCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }
        @Override
        protected Uri getButton1Uri() {
            // Button 1 leads to this artist's albums in the genre and button 2 to the same track
            // list. Each returns Uri.EMPTY until both genre and artist are loaded.
            return (mGenre == null || mArtist == null) ? Uri.EMPTY : GenresStore.Artists.Albums.getContentUri(mGenre.getId(), mArtist.getId());
        }
        @Override
        protected Uri getButton2Uri() {
            return (mGenre == null || mArtist == null) ? Uri.EMPTY : GenresStore.Artists.Media.getContentUri(mGenre.getId(), mArtist.getId());
        }
    }
}
