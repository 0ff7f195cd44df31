/*
 * Lists the tracks of one composer. processUri accepts only a composer-media URI, parses its third
 * path segment as the composer id and loads the Composer; the loader, the title, the item URIs and
 * the adapter buttons all use it. The info item switches the LibraryActivity to this composer's
 * albums view.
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
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.dao.ComposerMediaDao;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.ComposersStore;

/**
 * Fragment to display the list of media of a composer.
 */
public class ComposerMediaFragment extends FilteredMediaFragment {
    private final Logger log = new Logger(ComposerMediaFragment.class.getSimpleName(), true);
    /**
     * Set by processUri; null when the URI did not match or no composer was found for the id.
     */
    private Composer mComposer;

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new ComposerMediaCursorAdapter(getActivity(), null, 0);
    }

    public Uri getFilteredAlbumsView() {
        // Uses mComposer without a check, so it is only usable after processUri succeeded.
        return ComposersStore.Albums.getContentUri(mComposer.getId());
    }

    @Override
    protected Uri getOnListItemClickUri(long songId) {
        // For example, composer id 5 and song id 40 give the content URI for track 40 within
        // composer 5's media.
        return ComposersStore.Media.getItemContentUri(mComposer.getId(), songId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates and returns the songs loader for the composer given by the URI parameter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ComposerMediaDao.getCursorLoader(getActivity(), mComposer, getProjection());
    }

    /**
     * Inflates and shows the options menu if needed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_composermedia_menu, menu);
    }

    @Override
    public void onInfoItemClick(ListView withListView, View clickedView, int clickedPosition, long infoItemId) {
        // The host activity must be a LibraryActivity for this cast to succeed.
        new LibraryActivityServant((LibraryActivity) getActivity()).changeToUri(getFilteredAlbumsView());
    }

    /**
     * Shows the composer's name as the title.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!isValid()) {
            return;
        }

        getActivity().setTitle(mComposer.getComposer());
    }

    /**
     * Validates and processes its URI parameter.
     */
    @Override
    protected boolean processUri() {
        // The matching case returns directly from inside the try. A NumberFormatException falls
        // through to the break, and the method ends up returning false.
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_COMPOSERS_ID_MEDIA:
                try {
                    // The third path segment is taken as the composer id; the result is true only
                    // if the DAO found that composer.
                    mComposer = ComposerDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    return mComposer != null;
                } catch (NumberFormatException nfe) {
                    log.e(Log.getStackTraceString(nfe));
                }
                break;

            default:
                log.e("Unknown uri " + getUri());
                break;
        }

        return false;
    }

    public class ComposerMediaCursorAdapter extends FilteredMediaButtonCursorAdapter {
        public ComposerMediaCursorAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        protected Uri getButton1Uri() {
            // Returns Uri.EMPTY while no composer is loaded, instead of building a URI from a null
            // id.
            if (mComposer == null) {
                return Uri.EMPTY;
            }
            return ComposersStore.Albums.getContentUri(mComposer.getId());
        }

        @Override
        protected Uri getButton2Uri() {
            if (mComposer == null) {
                return Uri.EMPTY;
            }
            return ComposersStore.Media.getContentUri(mComposer.getId());
        }
    }

}
