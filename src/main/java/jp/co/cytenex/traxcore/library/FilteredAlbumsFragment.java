package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.loader.content.Loader;

import java.util.Iterator;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;
import jp.co.cytenex.traxcore.ui.UiFormatter;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.ThreeButtonsCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.TwoButtonsCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

/**
 * Base for album lists narrowed by a media URI (an artist's, composer's or genre's albums);
 * subclasses parse that URI in processUri and load their filter objects from it. The adapters put
 * a row of navigation buttons at list position 0.
 */
public abstract class FilteredAlbumsFragment extends AlbumsFragment {
    private final Logger log = new Logger(FilteredAlbumsFragment.class.getSimpleName(), true);

    /**
     * URI of all tracks of the filter object, for the subclasses' "all tracks" navigation.
     */
    protected abstract Uri getAllTracksUri();

    /**
     * Returns false when the filter object cannot be resolved from mUri. validate calls it again
     * after an empty load.
     */
    protected abstract boolean processUri();

    @Override
    protected boolean processArguments() {
        // The parent runs first; mUri is read right after.
        super.processArguments();
        // Only album-list content URIs are accepted; any other type, or a processUri failure,
        // finishes the host activity and returns false.
        if (getActivity().getContentResolver().getType(mUri).equals(MediaStore.Audio.Albums.CONTENT_TYPE)) {
            if (processUri()) {
                return true;
            }
        } else {
            log.e("Unknown type of uri " + mUri);
        }
        // Reached on both failure paths, so the host activity closes and the caller gets false.
        getActivity().finish();
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // An empty result may mean the filter target no longer exists, so validate re-runs
        // processUri and can close the screen.
        if (c != null && c.getCount() == 0) {
            // The count logged here is always 0.
            log.d("onLoadFinished " + c.getCount());
            validate();
        }
        // The cursor still reaches the parent even when validate has just started finishing the
        // activity.
        super.onLoadFinished(loader, c);
    }

    @Override
    public void validate() {
        log.d("validate()");
        // processUri is always run; the resource flag only decides whether a failed lookup closes
        // the screen.
        if (!processUri() && getResources().getBoolean(R.bool.empty_list_go_to_previous_screen)) {
            ListFragmentServant.showInvalidMessageAndFinish(getActivity());
        }
    }

    /**
     * Fills an album row the way AlbumsCursorAdapter does; mIndexes comes from onLoadFinished.
     */
    protected void setAlbumHolder(SimpleCursorAdapter adapter, Cursor cursor) {
        // A new Album is built for every bound row; mIndexes must already match the cursor's
        // columns.
        final Album album = new Album(cursor, mIndexes);
        adapter.setTitle(album.getAlbum());
        adapter.setIcon(album.getAlbumArt());
        adapter.setDetails(album.getArtists());
        adapter.setRightDetails(UiFormatter.formatNumberOfTracks(getActivity(), album.getNumberOfTracks()));
    }

    public abstract class FilteredTwoButtonsAlbumsCursorAdapter extends TwoButtonsCursorAdapter implements LabelListAdapter.LabelProvider {

        public FilteredTwoButtonsAlbumsCursorAdapter(LibraryViewFragment fragment, Context context, Cursor c, int flags) {
            // The cast assumes the host activity is a LibraryActivity.
            super(fragment, context, c, flags, (LibraryActivity) FilteredAlbumsFragment.this.getActivity());
        }

        @Override
        public Iterator<String> getLabelIterator() {
            return new LabelListAdapter.LabelCursorIterator(getCursor()) {
                // Built lazily from the first row and reused for the rest. A new iterator per
                // getLabelIterator call picks up a changed projection.
                private Album.AlbumIndexes indexes = null;

                @Override
                public String getLabel(Cursor cursor) {
                    if (indexes == null) {
                        indexes = new Album.AlbumIndexes(cursor, getProjection());
                    }
                    // Compared by reference, so only that exact projection array labels rows by
                    // artist reading; an equal copy falls back to the album reading.
                    if (getProjection() == AlbumDao.AlbumProjection.LIST_ARTIST_READING_PROJECTION) {
                        return new Album(cursor, indexes).getArtistReading();
                    }
                    return new Album(cursor, indexes).getReading();
                }
            };
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            // The holder argument is unused; the row is filled through the adapter's setters.
            setAlbumHolder(this, cursor);
        }
    }

    public abstract class FilteredThreeButtonsAlbumsCursorAdapter extends ThreeButtonsCursorAdapter {

        public FilteredThreeButtonsAlbumsCursorAdapter(LibraryViewFragment fragment, Context context, Cursor c, int flags) {
            super(fragment, context, c, flags, (LibraryActivity) FilteredAlbumsFragment.this.getActivity());
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            setAlbumHolder(this, cursor);
        }
    }
}
