package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.ui.cursoradapters.ThreeButtonsCursorAdapter;

/**
 * Base for artist lists narrowed by a media URI (a genre's artists); subclasses parse that URI in
 * processUri. The adapter puts a row of navigation buttons at list position 0, so list positions
 * are shifted by the uncheckable rows before they reach ArtistsFragment.
 */
public abstract class FilteredArtistsFragment extends ArtistsFragment {
    private final Logger log = new Logger(FilteredArtistsFragment.class.getSimpleName(), true);

    protected abstract Uri getAllTracksUri();

    protected abstract boolean processUri();

    @Override
    protected boolean processArguments() {
        // The parent runs first; mUri is read right after.
        super.processArguments();
        // Only artist-list content URIs are accepted; any other type, or a processUri failure,
        // finishes the host activity and returns false.
        if (getActivity().getContentResolver().getType(mUri).equals(MediaStore.Audio.Artists.CONTENT_TYPE)) {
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
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Leading uncheckable rows are the button row, not cursor rows.
        if (hasUncheckablePositions()) {
            // For example, with one button row, position 3 is passed to the parent as cursor row
            // 2.
            if (position >= getCountOfUncheckablePositions()) {
                super.onListItemClick(listView, view, position - getCountOfUncheckablePositions(), id);
            } else {
                // Clicks on the button row keep their raw position.
                onInfoItemClick(listView, view, position, id);
            }
        } else {
            super.onListItemClick(listView, view, position, id);
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle the button row.
     */
    public void onInfoItemClick(ListView listView, View view, int position, long id) {
    }

    /**
     * With one button row the offset is -1, so checked position 1 reads cursor row 0.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The negative offset lines checked list positions up with cursor rows.
        return onContextItemSelected(item,
                new ListFragmentServant(this).getCheckedIds(getCursorAdapter().getCursor(), 0 - getCountOfUncheckablePositions()));
    }

    /**
     * Binds to this outer fragment, so position handling follows the shifts above.
     */
    public abstract class FilteredMediaButtonCursorAdapter extends ThreeButtonsCursorAdapter {
        public FilteredMediaButtonCursorAdapter(Context context, Cursor cursor, int flags) {
            // The cast assumes the host activity is a LibraryActivity.
            super(FilteredArtistsFragment.this, context, cursor, flags, (LibraryActivity) FilteredArtistsFragment.this.getActivity());
        }
    }
}
