/*
 * Lists the albums within one genre. processUri accepts only an AUDIO_GENRES_ID_ALBUMS URI. It
 * reads the genre id from the third path segment and loads that genre into mGenre. The activity
 * title, the loader, the unknown-album check, the all-tracks URI and the per-album click URIs all
 * read mGenre afterwards. The adapter's three buttons point to the genre's artists, albums and
 * tracks, and each returns Uri.EMPTY while no genre is loaded.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.GenreAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;

public class GenreAlbumsFragment extends FilteredAlbumsFragment {
    private final Logger log = new Logger(GenreAlbumsFragment.class.getSimpleName(), true);
    private Genre mGenre;
    public GenreAlbumsFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Returns before reading mGenre whenever isValid() reports false.
        if (!isValid()) {
            return;
        }
        getActivity().setTitle(mGenre.getGenre());
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected boolean processUri() {
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_GENRES_ID_ALBUMS: {
                try {
                    // Path segment index 2 carries the genre id; if that segment is "7", genre 7
                    // is loaded. A non-numeric segment throws NumberFormatException, which is
                    // logged and ends in false.
                    mGenre = GenreDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    // A numeric id with no matching genre also fails validation.
                    return mGenre != null;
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
    protected boolean hasUnknownAlbum() {
        // This relies on processUri having already set mGenre, because mGenre is dereferenced here
        // without a check.
        return GenreMediaDao.loadAllWithNullAlbum(getActivity(), getActualType(), mGenre.getId());
    }
    @Override
    protected Uri getAllTracksUri() {
        return GenresStore.Media.getContentUri(mGenre.getId());
    }
    @Override
    protected Uri getOnListItemClickUri(Long colvalue, Bundle bundle) {
        // colvalue is the clicked album's id. It is joined with the genre id to address that
        // album's tracks within the genre.
        return GenresStore.Albums.Media.getContentUri(mGenre.getId(), colvalue);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // No loader is created until a genre has been loaded.
        return (mGenre == null) ? null : GenreAlbumsDao.getCursorLoader(getActivity(), mGenre, getProjection());
    }
    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // The adapter starts with no cursor and receives one when the loader delivers its data.
        return new GenreAlbumsCursorAdapter(this, getActivity(), null, 0);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The genre-albums items are inflated through the activity's inflater, after whatever the
        // superclass menu added.
        getActivity().getMenuInflater().inflate(R.menu.fragment_genrealbums_menu, menu);
    }
    public class GenreAlbumsCursorAdapter extends FilteredThreeButtonsAlbumsCursorAdapter {
        public GenreAlbumsCursorAdapter(LibraryViewFragment lvf, Context context, Cursor cursor, int flags) {
            super(lvf, context, cursor, flags);
        }
        /**
         * The three buttons switch between artists, albums and tracks of the same genre. Uri.EMPTY
         * covers a call made before processUri succeeds.
         */
        @Override
        public Uri getButton1Uri() {
            return (mGenre == null) ? Uri.EMPTY : GenresStore.Artists.getContentUri(mGenre.getId());
        }
        @Override
        public Uri getButton2Uri() {
            return (mGenre == null) ? Uri.EMPTY : GenresStore.Albums.getContentUri(mGenre.getId());
        }
        @Override
        public Uri getButton3Uri() {
            return (mGenre == null) ? Uri.EMPTY : GenresStore.Media.getContentUri(mGenre.getId());
        }
    }
}
