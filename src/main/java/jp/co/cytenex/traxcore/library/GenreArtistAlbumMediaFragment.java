/*
 * Lists the tracks of one album by one artist within one genre. When the "unknown_album" argument
 * is true, it instead lists that genre-and-artist's tracks that have no album. processUri reads
 * that flag first, then takes the genre id from path segment 2, the artist from segment 4 and, for
 * a known album only, the album from segment 6. onCreateLoader chooses between two GenreArtistDao
 * queries by the same flag, so both methods must see the same value.
 */
package jp.co.cytenex.traxcore.library;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreArtistDao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;

public class GenreArtistAlbumMediaFragment extends AlbumMediaFragment {
    private final Logger log = new Logger(GenreArtistAlbumMediaFragment.class.getSimpleName(), true);
    protected Genre mGenre;
    protected Artist mArtist;
    public GenreArtistAlbumMediaFragment() {
    }
    @Override
    protected boolean processUri() {
        // The flag is read from the arguments Bundle, where a missing key yields false. It must be
        // set before onCreateLoader runs.
        isUnknownAlbum = getArguments().getBoolean("unknown_album");
        switch (MediaUriMatcher.getCode(mUri)) {
            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA: { // all tracks from one album
                try {
                    mGenre = GenreDao.load(getActivity(), Long.parseLong(mUri.getPathSegments().get(2)));
                    mArtist = ArtistDao.load(getActivity(), Long.parseLong(mUri.getPathSegments().get(4)));
                    if (!isUnknownAlbum) {
                        mAlbum = AlbumDao.load(getActivity(), Long.parseLong(mUri.getPathSegments().get(6)));
                    } else {
                        // In unknown-album mode segment 6 is never parsed, and the album comes
                        // from setupUnknownAlbum instead.
                        setupUnknownAlbum();
                    }
                    // A known album must also exist; the unknown-album placeholder is not checked.
                    return (mGenre != null && mArtist != null && (isUnknownAlbum || mAlbum != null));
                } catch (NumberFormatException e) {
                    log.e(Log.getStackTraceString(e));
                }
                break;
            }
            default:
                log.e("Unknown uri " + mUri);
        }
        return false;
    }
    @Override
    protected Uri getOnListItemClickUri(long id) {
        // A track URI here is keyed only by album id and track id, without the genre or artist.
        return AlbumsStore.Media.getItemContentUri(mAlbum.getId(), id);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The unknown-album query also passes getActualType(), while the known-album query passes
        // the loaded album's id.
        if (isUnknownAlbum) {
            return GenreArtistDao.getUnknownAlbumMediaCursorLoader(getActivity(), mGenre.getId(), mArtist.getId(), getActualType(), getProjection());
        } else {
            return GenreArtistDao.getAlbumMediaCursorLoader(getActivity(), mGenre.getId(), mArtist.getId(), mAlbum.getId(), getProjection());
        }
    }
}
