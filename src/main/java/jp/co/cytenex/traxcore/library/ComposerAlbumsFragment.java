/*
 * Lists the albums of one composer. processUri checks that the fragment URI is a composer-albums
 * URI, parses its third path segment as the composer id and loads the Composer. The loader, the
 * title, the item-click URI and both adapter buttons are then all built from that composer.
 * Tapping an album opens a URI for that composer's tracks on that album.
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
import jp.co.cytenex.traxcore.db.dao.ComposerAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.dao.ComposerMediaDao;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.ComposersStore;

public class ComposerAlbumsFragment extends FilteredAlbumsFragment {
    private final Logger log = new Logger(ComposerAlbumsFragment.class.getSimpleName(), true);
    /**
     * Null until processUri loads a composer. getAllTracksUri and getOnListItemClickUri use it
     * directly, so they must not run before then.
     */
    private Composer mComposer;

    @Override
    protected Uri getAllTracksUri() {
        return ComposersStore.Media.getContentUri(mComposer.getId());
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new ComposerAlbumsCursorAdapter(this, this.getActivity(), null, 0);
    }

    @Override
    protected Uri getOnListItemClickUri(Long id, Bundle args) {
        // For example, composer id 5 and album id 12 give the content URI for composer 5's media
        // on album 12.
        return ComposersStore.Albums.Media.getContentUri(mComposer.getId(), id);
    }

    @Override
    protected boolean hasUnknownAlbum() {
        // Before the composer is resolved there is nothing to check, so the method reports no
        // unknown album.
        if (mComposer == null) {
            return false;
        }

        // Asks the DAO whether this composer has tracks of the current media type with no album,
        // and returns that boolean.
        return ComposerMediaDao.loadAllWithNullAlbum(getActivity(), getActualType(), mComposer.getId());
    }

    /**
     * Enables the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Creates and returns the albums loader for the composer given by the URI parameter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is scoped to mComposer, so processUri must have succeeded first.
        return ComposerAlbumsDao.getCursorLoader(getActivity(), mComposer, getProjection());
    }

    /**
     * Inflates and shows the options menu if needed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.fragment_composeralbums_menu, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the composer's name as the title.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Skips the title when URI processing failed, which also avoids reading a null mComposer.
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
        boolean result = false;

        // Only the composer-albums pattern is accepted. Any other URI is logged and makes the
        // method return false.
        switch (MediaUriMatcher.getCode(getUri())) {
            case AUDIO_COMPOSERS_ID_ALBUMS:
                try {
                    // The third path segment is parsed as the composer id. A non-numeric segment
                    // is logged and leaves result false.
                    mComposer = ComposerDao.load(getActivity(), Long.parseLong(getUri().getPathSegments().get(2)));
                    // True only when the DAO returned a composer for that id.
                    result = mComposer != null;
                } catch (NumberFormatException nfe) {
                    log.e(Log.getStackTraceString(nfe));
                }
                break;

            default:
                log.e("Unknown uri " + getUri());
                break;
        }

        return result;
    }

    public class ComposerAlbumsCursorAdapter extends FilteredTwoButtonsAlbumsCursorAdapter {

        public ComposerAlbumsCursorAdapter(LibraryViewFragment parentFragment, Context context, Cursor cursor, int flags) {
            super(parentFragment, context, cursor, flags);
        }

        @Override
        public Uri getButton1Uri() {
            // Returns Uri.EMPTY until the composer is known, so the button never builds a URI from
            // a null id.
            if (mComposer == null) {
                return Uri.EMPTY;
            }
            return ComposersStore.Albums.getContentUri(mComposer.getId());
        }

        @Override
        public Uri getButton2Uri() {
            if (mComposer == null) {
                return Uri.EMPTY;
            }
            return ComposersStore.Media.getContentUri(mComposer.getId());
        }
    }

}
