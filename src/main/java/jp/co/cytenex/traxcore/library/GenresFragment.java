/*
 * Shows every genre as a list with artwork and album and track counts, loaded through GenreDao
 * with the list projection. Tapping a genre opens its artists. In contextual mode, checked genres
 * can be deleted or added to a playlist through the context menu. The metadata_enabled boolean
 * resource decides whether the edit action is offered, and onLoaderReset detaches the cursor from
 * GenresCursorAdapter.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.GenreAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class GenresFragment extends LibraryViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Logger log = new Logger(GenresFragment.class.getSimpleName(), true);

    private GenreDao.GenreProjection getProjection() {
        return GenreDao.GenreProjection.LIST_PROJECTION;
    }

    /**
     * With metadata_enabled the edit action is offered alongside add-to-playlist and delete;
     * otherwise only those two are offered.
     */
    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            return new int[] { R.id.metadata_edit_album, R.id.add_to_playlist, R.id.delete_item };
        }
        return new int[] { R.id.add_to_playlist, R.id.delete_item };
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new GenresCursorAdapter(this, getActivity(), null, 0);
    }

    /**
     * Returns the edit action alone when metadata is enabled, and an empty array otherwise.
     */
    @Override
    protected int[] getSingleItemActionsIds() {
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            return new int[] { R.id.metadata_edit_album };
        }
        return new int[] {};
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        log.d("Selected:" + item.getTitle());

        // Checked ids are read from the adapter's current cursor before dispatch, so delete and
        // add-to-playlist act on the same selection. Any other item goes to the superclass.
        final long[] checkedIds = new ListFragmentServant(this).getCheckedIds(getCursorAdapter().getCursor());
        if (item.getItemId() == R.id.delete_item) {
            // Deletion reports through the callback, and the activity leaves contextual mode only
            // when success is true.
            GenreDao.delete(getActivity(), checkedIds, new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(final boolean success) {
                    if (success) {
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                    }
                }
            });
            return true;
        }
        if (item.getItemId() == R.id.add_to_playlist) {
            final AddToPlaylistListFragment fragment = AddToPlaylistListFragment.newGenresInstance(getActivity(), checkedIds, null);
            fragment.show(getFragmentManager(), "add_to_playlist");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.albums_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return GenreDao.loadCursorLoader(getActivity(), getProjection());
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // Taps in contextual mode do not navigate.
        if (inContextualMode()) {
            return;
        }
        final Cursor cursor = getCursorAdapter().getCursor();
        if (cursor == null) {
            return;
        }

        // Moves the cursor to the tapped row so that BaseObject.getId reads that genre's id, which
        // becomes the URI of the genre's artists.
        cursor.moveToPosition(position);
        startLibraryActivityAnimateIn(GenresStore.Artists.getContentUri(BaseObject.getId(cursor)));
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor that the loader is releasing.
        getCursorAdapter().swapCursor(null);
    }

    @Override
    public void onResume() {
        log.d("onStart");
        super.onResume();
    }

    @Override
    public void onStart() {
        log.d("onStart");
        super.onStart();
        getActivity().setTitle(R.string.genres);
    }

    public class GenresCursorAdapter extends SimpleCursorAdapter {
        public GenresCursorAdapter(final ExtendedListFragment fragment, final Context context, final Cursor c, final int flags) {
            super(fragment, context, c, flags);
        }

        @Override
        public void setHolderForBindView(final ContextImageRowHolder holder, final View view, final Context context, final Cursor cursor) {
            // Builds a Genre from the row. undecorate clears the recycled icon before the async
            // loader sets this genre's artwork, and the right-hand text shows its album and track
            // counts.
            final Genre genre = new Genre(cursor);
            setTitle(genre.getGenre());
            holder.getIcon().undecorate();
            GenreAlbumsDao.GenreAlbumsArtworksAsyncLoader.setIcon(holder.getIcon(), genre.getId());
            setRightDetails(UiFormatter.formatNumberOfAlbumsAndTracks(context, genre.getNumberOfAlbums(), genre.getNumberOfTracks()));
        }
    }
}
