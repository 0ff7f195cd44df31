/*
 * Builds the library's search screen: a single-line text box added to the list's extended view
 * drives a suggestion query, and the results are listed with SuggestionCursorAdapter. Each text
 * change stores the text in query and restarts loader 0, and onCreateLoader passes query to the
 * final-search Uri. The keyboard Done action or an Enter release restarts the loader as well.
 * query is seeded from the "query" argument and kept across recreation through instance state.
 * Tapping a media row starts playback, other rows open their Uri in the library view, and the
 * context menu deletes or adds the checked rows to a playlist.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.Suggestion;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.SuggestionStore;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.UiNavigationHelper;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

import java.util.Arrays;

public class SearchPageFragment extends LibraryViewFragment {
    private final Logger log = new Logger(SearchPageFragment.class.getSimpleName(), true);
    /**
     * The current search text, read by onCreateLoader each time loader 0 is restarted.
     */
    public String query;

    private EditText mQueryBox;
    /**
     * Keeps the last cursor that had at least one row; an empty result leaves the earlier cursor
     * here.
     */
    private Cursor mSearchResults;

    /**
     * Maps each suggestion to its content Uri, keeping the index. The array is sized from
     * suggestions; any other type leaves a null Uri at that index.
     */
    private Uri[] getCheckedUris(int[] items, Suggestion[] suggestions) {
        Uri[] result = new Uri[suggestions.length];
        int count = 0;
        for (Suggestion sugg : suggestions) {
            if (sugg.getType() == Suggestion.Type.MEDIA) {
                result[count] = MediaStore.getItemContentUri(sugg.getId().longValue());
            } else if (sugg.getType() == Suggestion.Type.ARTIST) {
                result[count] = ArtistsStore.getItemContentUri(sugg.getId());
            } else if (sugg.getType() == Suggestion.Type.ALBUM) {
                result[count] = AlbumsStore.getItemContentUri(sugg.getId());
            }
            // count moves on for every suggestion, so for [MEDIA 5, ARTIST 2] the result is [media
            // Uri of 5, artist Uri of 2] in the same order.
            count++;
        }
        return result;
    }

    @Override
    protected CursorAdapter getCursorAdapterInstance() {
        // The adapter starts without a cursor and with flags 0.
        return new SuggestionCursorAdapter(this, getActivity(), null, 0);
    }

    @Override
    protected View getFragmentLayout(LayoutInflater inflater) {
        return super.getFragmentLayout(inflater);
    }

    @Override
    protected boolean navigateUp(MenuItem item) {
        // Up closes the whole activity rather than stepping back within it.
        if (UiNavigationHelper.isUpItem(item)) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores the text saved by onSaveInstanceState under the same key; onViewCreated
            // repeats this restore.
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        log.d("Selected:" + item.getTitle());
        ListView listView = getListView();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int[] items = Utils.getTruesFromSparseBooleanArray(checked, 0);
        // With no positions taken from the checked states, the event is left unhandled and false
        // is returned.
        if (items.length <= 0) {
            return false;
        }
        Cursor cursor = getCursorAdapter().getCursor();
        Suggestion[] suggestions = new Suggestion[items.length];
        int reached = 0;
        for (int i = 0; i < items.length; i++) {
            // A position that can no longer be reached in the cursor is left out.
            if (cursor.moveToPosition(items[i])) {
                Suggestion track = new Suggestion(cursor);
                suggestions[reached++] = track;
            }
        }
        // Trims the array to the rows actually read. For items [0, 3, 7] on a five-row cursor,
        // position 7 fails, reached is 2, and the length becomes 2.
        suggestions = Arrays.copyOf(suggestions, reached);
        if (item.getItemId() == R.id.delete_item) {
            // The Uris come from the trimmed suggestions, so each reachable checked row gives one
            // Uri.
            Uri[] uris = getCheckedUris(items, suggestions);
            Dao.OnPostDeleteCallback callback = new Dao.OnPostDeleteCallback() {
                @Override
                public void onDelete(boolean isDeleted) {
                    // Leaves the selection mode only when the delete really happened.
                    if (isDeleted) {
                        ((ActionBarActivity) getActivity()).switchToNormalMode();
                    }
                }
            };
            DialogUtils.deleteDialog(getActivity(), R.string.suggestions_will_be_deleted, uris,
                    callback);
            return true;
        } else if (item.getItemId() == R.id.add_to_playlist) {
            AddToPlaylistListFragment fragment = AddToPlaylistListFragment.newSuggestionInstance(getActivity(),
                    suggestions, null);
            fragment.show(getFragmentManager(), "add_to_playlist");

            return true;
        }
        // Any other menu item is handed to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.searchable_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Uri requestUri = SuggestionStore.FINAL_SEARCH_URI;

        // query is bound as the only selection argument, with a null selection, sort order and the
        // fixed suggestion projection.
        return new CursorLoader(getActivity(), requestUri,
                SuggestionStore.SUGGESTION_PROJECTION, null, new String[]{query}, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Activity activity = getActivity();
        Window win = activity.getWindow();
        View win_v = win.getCurrentFocus();
        // The keyboard is hidden only when some view in the window holds focus.
        if (win_v != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(win_v.getWindowToken(), 0);
        }
        Cursor cursor = getCursorAdapter().getCursor();

        // A tap before any results have loaded does nothing.
        if (cursor == null) {
            return;
        }

        // The move result is not checked; the position from the list is taken as a valid cursor
        // row.
        cursor.moveToPosition(position);

        Suggestion sugg = new Suggestion(cursor);
        // default sits with ALBUM and ARTIST, so any type other than MEDIA opens its Uri in the
        // library view.
        switch (sugg.getType()) {
            case MEDIA:
                PlaybackService.start(getActivity(), sugg.getIntentDataUri());
                // Passes the audio-media Uri code and the music item type to
                // savePlayingFragmentList alongside starting playback.
                savePlayingFragmentList(getActivity(), MediaUriMatcher.UriCode.AUDIO_MEDIA.getCode(),
                        MediaStore.ItemType.MUSIC.get());
                break;

            default:
            case ALBUM:
            case ARTIST:
                Bundle args = new Bundle();
                // The row's Uri goes under "_uri". The cast below needs the host activity to be a
                // LibraryActivity.
                args.putParcelable("_uri", sugg.getIntentDataUri());
                ((LibraryActivity) getActivity()).changeLibraryView(args, LibraryActivity.SwitchFragment.AnimateIn);
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // After the superclass has seen the result, a null cursor changes nothing here.
        if (data == null) {
            return;
        }
        boolean resultsReceived = data.getCount() > 0 ? true : false;
        // With zero rows the list is removed from layout (GONE); with any rows it is shown.
        getListView().setVisibility(resultsReceived ? View.VISIBLE : View.GONE);
        if (resultsReceived) {
            mSearchResults = data;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "query", the key that onActivityCreated and onViewCreated read back.
        outState.putString("query", query);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.menu_search));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        }
        // A new text box is built each time the view is created, so it is never reused across
        // views.
        mQueryBox = new EditText(getActivity());

        mQueryBox.setTextAppearance(getActivity(), R.style.MdjListText);
        mQueryBox.setGravity(Gravity.TOP);
        mQueryBox.setHint(R.string.search_hint);
        mQueryBox.setSingleLine();
        mQueryBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mQueryBox.setImeActionLabel(getResources().getString(R.string.menu_search),
                EditorInfo.IME_ACTION_DONE);
        mQueryBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the release of key code 66 counts, so the press and release of one key do
                // not both restart the search.
                boolean press_enter = event != null && event.getKeyCode() == 66
                        && event.getAction() == KeyEvent.ACTION_UP;
                if (actionId == EditorInfo.IME_ACTION_DONE || press_enter) {
                    getLoaderManager().restartLoader(0, null, SearchPageFragment.this);
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false leaves the action unconsumed, so default handling still runs
                // after the search restarts.
                return false;
            }
        });
        mQueryBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text and restarts loader 0, so results follow every
                // keystroke.
                query = s.toString();
                getLoaderManager().restartLoader(0, null, SearchPageFragment.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        FrameLayout extendedView = getExtendedView();
        // Without an extended view the box is never attached, and the results depend only on the
        // query from arguments or saved state.
        if (extendedView == null) {
            return;
        }
        extendedView.addView(mQueryBox);
        setExtendedViewVisibility(true);
    }

    @Override
    protected boolean processArguments() {
        super.processArguments();
        Bundle args = getArguments();
        // Each call overwrites query with the "query" argument; this method always returns true.
        query = args.getString("query");
        return true;
    }

    /**
     * A non-static inner class, so each adapter is tied to its fragment instance.
     */
    public class SuggestionCursorAdapter extends SimpleCursorAdapter {

        public SuggestionCursorAdapter(ExtendedListFragment listener, Context context, Cursor c,
                int flags) {
            super(listener, context, c, flags);
        }

        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View view,
                Context context,
                Cursor cursor) {

            Suggestion suggestion = new Suggestion(cursor);

            setTitle(suggestion.getSuggestText1());
            setDetails(suggestion.getSuggestText2());
            // The icon is undecorated on every bind before its image is set.
            holder.getIcon().undecorate();
            // Albums use the alternative icon path, and every other type uses the icon resource
            // id.
            if (suggestion.getType() == Suggestion.Type.ALBUM){
                setIcon(suggestion.getAlternativeIconPath());
            } else {
                setIcon(suggestion.getIcon1ResourceId());
            }
        }
    }

}
