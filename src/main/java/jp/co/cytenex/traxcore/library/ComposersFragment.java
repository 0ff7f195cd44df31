/*
 * Lists every composer in the library, each row showing the name, an artwork icon and its album
 * and track counts. Each finished load recomputes the column indexes into mIndexes, and the
 * adapter uses them to build a Composer for every row it binds. Tapping a row outside contextual
 * mode opens that composer's albums. Context actions delete the checked composers or add them to a
 * playlist. An edit action is offered only when the metadata_enabled resource flag is true.
 */
package jp.co.cytenex.traxcore.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import jp.co.cytenex.traxcore.db.dao.ComposerAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * This Fragment lists the composers of the library.
 */
public class ComposersFragment extends LibraryViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Logger log = new Logger(ComposersFragment.class.getSimpleName(), true);

    /**
     * Column positions for the current cursor, built from the same projection as the loader. It is
     * null until a load finishes with a non-null cursor.
     */
    private Composer.ComposerIndexes mIndexes;

    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        // With metadata editing enabled, the edit action is listed before the playlist and delete
        // actions.
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            return new int[]{R.id.metadata_edit_album, R.id.add_to_playlist, R.id.delete_item};
        }

        return new int[]{R.id.add_to_playlist, R.id.delete_item};
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new ComposersCursorAdapter(this, this.getActivity(), null, 0);
    }

    /**
     * Gets the projection used by the composers loader.
     */
    protected ComposerDao.ComposerProjection getProjection() {
        return ComposerDao.ComposerProjection.LIST_PROJECTION;
    }

    @Override
    protected int[] getSingleItemActionsIds() {
        if (getResources().getBoolean(R.bool.metadata_enabled)) {
            // Editing is a single-item action; with the flag off there are none, and an empty
            // array is returned.
            return new int[]{R.id.metadata_edit_album};
        }

        return new int[]{};
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getResources().getString(R.string.composers));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());

        ListFragmentServant servant = new ListFragmentServant(this);
        // Collects the ids of the checked rows from the adapter's current cursor.
        long[] checkedIds = servant.getCheckedIds(getCursorAdapter().getCursor());

        if (item.getItemId() == R.id.delete_item) {
            // Deletes the composers by id. When the callback reports deleted entries, the activity
            // returns to normal mode.
            ComposerDao.delete(getActivity(), checkedIds, new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(boolean hasDeletedEntries) {
                    if (hasDeletedEntries) {
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                    }
                }
            });

            return true;
        } else if (item.getItemId() == R.id.add_to_playlist) {
            AddToPlaylistListFragment fragment = AddToPlaylistListFragment.newComposersInstance(getActivity(), checkedIds, null);
            fragment.show(getFragmentManager(), "add_to_playlist");
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.albums_context_menu, menu);
    }

    /**
     * Creates and returns the composers loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ComposerDao.loadCursorLoader(getActivity(), getProjection());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In contextual mode the tap is left to the superclass handling and opens nothing.
        if (inContextualMode()) {
            return;
        }

        Cursor cursor = this.getCursorAdapter().getCursor();
        // No cursor exists before the first load finishes, so a tap then does nothing.
        if (cursor == null) {
            return;
        }
        cursor.moveToPosition(position);
        // Reads the id of the tapped row; for example, id 7 opens the albums URI for composer 7.
        Uri uri = ComposersStore.Albums.getContentUri(BaseObject.getId(cursor));
        startLibraryActivityAnimateIn(uri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // A null cursor leaves the previous indexes in place.
        if (cursor == null) {
            return;
        }
        // Indexes come from getProjection, the same projection given to the loader, so a subclass
        // changing the projection changes both together.
        mIndexes = new Composer.ComposerIndexes(cursor, getProjection());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader is reset.
        getCursorAdapter().swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class ComposersCursorAdapter extends SimpleCursorAdapter {
        ContentResolver mContentResolver;

        public ComposersCursorAdapter(ExtendedListFragment parentFragment, Context context, Cursor cursor, int flags) {
            super(parentFragment, context, cursor, flags);
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            // Needs mIndexes from a finished load to read this row's columns.
            Composer composer = new Composer(cursor, mIndexes);

            holder.getTitle().setText(composer.getComposer());
            // The composer's artwork is set on the row icon through the composer-albums artwork
            // loader, using the composer id.
            ComposerAlbumsDao.ComposerAlbumsArtworksAsyncLoader.setIcon(holder.getIcon(), composer.getId());
            // Shows the album and track counts as one formatted string on the right side of the
            // row.
            setRightDetails(UiFormatter.formatNumberOfAlbumsAndTracks(context, composer.getNumberOfAlbums(), composer.getNumberOfTracks()));
        }
    }

}
