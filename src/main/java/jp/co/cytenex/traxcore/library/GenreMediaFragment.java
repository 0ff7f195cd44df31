/*
 * Lists the tracks of one genre, found from the genre id in the fragment's URI. processUri loads
 * the Genre into mGenre, which the loader, the title, item clicks and the info item then use. The
 * info item switches the library view to the genre's artists, and each track click yields a URI
 * for that track within the genre.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;

public class GenreMediaFragment extends FilteredMediaFragment {
    private final Logger log = new Logger(GenreMediaFragment.class.getSimpleName(), true);

    /**
     * Null until processUri succeeds. getFilteredArtistsView, getOnListItemClickUri and
     * onCreateLoader use it without a check.
     */
    private Genre mGenre;

    @Override
    public int getButtonTextId() {
        return R.string.all_artists;
    }

    @Override
    public CursorAdapter getCursorAdapterInstance() {
        return new GenreMediaCursorAdapter(getActivity(), null, 0);
    }

    public Uri getFilteredArtistsView() {
        return GenresStore.Artists.getContentUri(mGenre.getId());
    }

    @Override
    protected Uri getOnListItemClickUri(final long Id) {
        // Combines the genre id with the clicked track's row id into a URI for that track within
        // the genre.
        return GenresStore.Media.getItemContentUri(mGenre.getId(), Id);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return GenreMediaDao.loadCursorLoader(this.getActivity(), mGenre, getProjection());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_genremedia_menu, menu);
    }

    @Override
    public void onInfoItemClick(final ListView l, final View v, final int position, final long id) {
        final LibraryActivityServant servant = new LibraryActivityServant(((LibraryActivity) getActivity()));
        servant.changeToUri(getFilteredArtistsView());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Leaves the title unchanged when isValid() is false, so mGenre is not read.
        if (!isValid()) {
            return;
        }
        getActivity().setTitle(mGenre.getGenre());
    }

    @Override
    protected boolean processUri() {
        // Accepts only AUDIO_GENRES_ID_MEDIA URIs and parses the third path segment (index 2) as
        // the genre id. A segment such as "12" loads genre 12 and succeeds only if GenreDao finds
        // it. A non-numeric segment logs the stack trace and returns false, as does any other URI
        // code.
        switch (MediaUriMatcher.getCode(getUri())) {
        case AUDIO_GENRES_ID_MEDIA:
            try {
                mGenre = GenreDao.load(this.getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                return mGenre != null;
            } catch (final NumberFormatException ex) {
                log.e(Log.getStackTraceString(ex));
            }
            break;
        default:
            log.e("Unknown uri " + getUri());
            break;
        }
        return false;
    }

    public class GenreMediaCursorAdapter extends FilteredMediaThreeButtonCursorAdapter {
        public GenreMediaCursorAdapter(final Context context, final Cursor c, final int flags) {
            super(context, c, flags);
        }

        @Override
        protected Uri getButton1Uri() {
            // Each button getter returns Uri.EMPTY when no genre is loaded; otherwise it returns
            // the genre's artists, albums or tracks URI.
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
    }
}
