/*
 * Shows search results for one query as a list of suggestion rows (media, artists and albums) read
 * from the suggestion store, with a centred label that takes the list's place when nothing
 * matches. The query is read from the fragment arguments or from saved state. It is passed to the
 * cursor loader as the only selection argument and also appears in the title and in the not-found
 * text. Context actions turn each checked row into a Suggestion. Those suggestions are then mapped
 * to content URIs for a delete confirmation dialog or passed to the add-to-playlist dialog.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.SuggestionStore;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiNavigationHelper;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public class BaseSearchableFragment extends LibraryViewFragment {
    private final Logger log = new Logger(BaseSearchableFragment.class.getSimpleName(), true);

    /**
     * Search text set from the arguments in processArguments, or from saved state under the key
     * "query"; it is read by the loader, the title and the empty label.
     */
    public String query;

    /**
     * Built in getFragmentLayout; onLoadFinished uses it without a null check, so the layout must
     * exist before a load finishes.
     */
    private TextView mEmptyLabel;

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        return new SuggestionCursorAdapter(this, getActivity(), null, 0);
    }

    @Override
    protected View getFragmentLayout(LayoutInflater inflater) {
        View view = super.getFragmentLayout(inflater);

        // The label is added to the list container with -1 for both width and height, which is
        // MATCH_PARENT, so it fills the same area as the list and starts hidden.
        mEmptyLabel = new TextView(getActivity());
        mEmptyLabel.setTextAppearance(getActivity(), R.style.MdjListText);
        mEmptyLabel.setGravity(Gravity.CENTER);
        mEmptyLabel.setVisibility(View.GONE);

        ((FrameLayout) view.findViewById(R.id.library_list_container)).addView(mEmptyLabel, -1, -1);

        return view;
    }

    @Override
    protected boolean navigateUp(MenuItem item) {
        // The Up item closes the host activity. Any other item returns false so that other
        // handlers can process it.
        if (UiNavigationHelper.isUpItem(item)) {
            getActivity().finish();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When state was saved, the stored query replaces the field; on a fresh start the field
        // keeps whatever was already set.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    protected int[] getAllContextMenuItemActionsIds() {
        return new int[]{R.id.add_to_playlist, R.id.delete_item};
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log.d("Selected:" + item.getTitle());

        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        // With no checked rows the item is not handled here, and the method returns false.
        int[] checkedPositions = Utils.getTruesFromSparseBooleanArray(checked, 0);

        if (checkedPositions.length <= 0) {
            return false;
        }

        Cursor cursor = getCursorAdapter().getCursor();
        Suggestion[] suggestions = new Suggestion[checkedPositions.length];
        for (int i = 0; i < checkedPositions.length; i++) {
            // A position the cursor cannot move to leaves its slot in the array null.
            boolean moveSuccess = cursor.moveToPosition(checkedPositions[i]);
            if (moveSuccess) {
                suggestions[i] = new Suggestion(cursor);
            }
        }

        if (item.getItemId() == R.id.delete_item) {
            // Builds one URI per checked row, in the same order as the suggestions. When the
            // callback reports deleted entries, the activity returns to normal mode.
            Uri[] contentUris = getCheckedUris(checkedPositions, suggestions);

            DialogUtils.deleteDialog(getActivity(), R.string.suggestions_will_be_deleted, contentUris, new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(boolean hasDeletedEntries) {
                    if (hasDeletedEntries) {
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                    }
                }
            });

            return true;
        } else if (item.getItemId() == R.id.add_to_playlist) {
            // Passes the Suggestion objects themselves rather than ids, so the playlist dialog
            // gets the row type along with each id.
            AddToPlaylistListFragment fragment = AddToPlaylistListFragment.newSuggestionInstance(getActivity(), suggestions, null);

            fragment.show(getFragmentManager(), "add_to_playlist");

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.searchable_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection string is null and the query is the single selection argument, so how it
        // is matched depends on FINAL_SEARCH_URI.
        return new CursorLoader(getActivity(), SuggestionStore.FINAL_SEARCH_URI, SuggestionStore.SUGGESTION_PROJECTION, null, new String[]{query}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // An empty result hides the list and shows the label. For example, a query "abc" with no
        // matches shows search_not_found formatted with "abc".
        boolean hasValues = data.getCount() > 0;

        if (getListView() != null) {
            getListView().setVisibility(hasValues ? View.VISIBLE : View.GONE);
        }
        mEmptyLabel.setVisibility(hasValues ? View.GONE : View.VISIBLE);

        if (!hasValues) {
            mEmptyLabel.setText(getActivity().getString(R.string.search_not_found, query));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is the search string resource, a space, then the query.
        getActivity().setTitle(getString(R.string.search) + " " + query);
    }

    /**
     * Reads the search query from the fragment arguments.
     */
    @Override
    protected boolean processArguments() {
        super.processArguments();

        // Arguments must carry a "query" string; the method always reports success.
        query = getArguments().getString("query");

        return true;
    }

    /**
     * Returns an array the same length as the checked positions. Index i holds the URI for
     * suggestions[i], picked by its type through the matching store. Any other type leaves that
     * slot null, but i still advances so later entries stay aligned.
     */
    private Uri[] getCheckedUris(int[] checkedPositions, Suggestion[] suggestions) {
        Uri[] contentUris = new Uri[checkedPositions.length];
        int i = 0;
        for (Suggestion suggestion : suggestions) {
            if (suggestion.getType() == Suggestion.Type.MEDIA) {
                contentUris[i] = MediaStore.getItemContentUri(suggestion.getId().longValue());
            } else if (suggestion.getType() == Suggestion.Type.ARTIST) {
                contentUris[i] = ArtistsStore.getItemContentUri(suggestion.getId());
            } else if (suggestion.getType() == Suggestion.Type.ALBUM) {
                contentUris[i] = AlbumsStore.getItemContentUri(suggestion.getId());
            }

            i++;
        }

        return contentUris;
    }

    /**
     * Binds each row by wrapping the cursor's current row in a Suggestion: the first suggest text
     * becomes the title and the second becomes the details.
     */
    public class SuggestionCursorAdapter extends SimpleCursorAdapter {
        public SuggestionCursorAdapter(ExtendedListFragment parentFragment, Context context, Cursor cursor, int flags) {
            super(parentFragment, context, cursor, flags);
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
            Suggestion suggestion = new Suggestion(cursor);

            this.setTitle(suggestion.getSuggestText1());
            this.setDetails(suggestion.getSuggestText2());
            holder.getIcon().undecorate();

            // let album art display custom icon instead of using default icon
            if (suggestion.getType() == Suggestion.Type.ALBUM) {
                this.setIcon(suggestion.getAlternativeIconPath());
            } else {
                this.setIcon(suggestion.getIcon1ResourceId());
            }
        }
    }

}
