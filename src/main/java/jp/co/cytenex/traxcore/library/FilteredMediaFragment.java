/*
 * Shows a media list filtered by a content URI, as an abstract base for such screens.
 * processArguments accepts only a URI whose resolver type equals the audio media content type. It
 * then calls the subclass's processUri to load the entities the filter names, and finishes the
 * activity if either step fails. The list can start with header rows, numbered below
 * getCountOfUncheckablePositions(). Clicks on those rows go to onInfoItemClick, while clicks on
 * later rows and context actions reach the superclass shifted by that count. When a load returns
 * an empty cursor, validate runs processUri again and may show a message and finish. The inner
 * adapters hand row binding back to the fragment.
 */
package jp.co.cytenex.traxcore.library;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.ui.cursoradapters.ThreeButtonsCursorAdapter;
import jp.co.cytenex.traxcore.ui.cursoradapters.TwoButtonsCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

public abstract class FilteredMediaFragment extends MediaFragment {
    private final Logger log = new Logger(FilteredMediaFragment.class.getSimpleName(), true);
    public FilteredMediaFragment() {
    }
    /**
     * Defaults to the "all albums" label; subclasses may override it to label their button
     * differently.
     */
    public int getButtonTextId() {
        return R.string.all_albums;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Header rows sit before the media rows. With 2 header rows, a click on position 5 reaches
        // the superclass as position 3, while a click on position 1 goes to onInfoItemClick with
        // its position unchanged.
        if (hasUncheckablePositions()) {
            if (position >= getCountOfUncheckablePositions()) {
                super.onListItemClick(listView, view, position - getCountOfUncheckablePositions(), id);
            } else {
                onInfoItemClick(listView, view, position, id);
            }
        } else {
            super.onListItemClick(listView, view, position, id);
        }
    }
    /**
     * Does nothing by default, so clicks on header rows are ignored unless a subclass overrides
     * this.
     */
    public void onInfoItemClick(ListView listView, View view, int position, long id) {
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The offset is the negative of the header-row count, the same shift onListItemClick
        // applies to clicks.
        return super.onContextItemSelected(item,
                new ListFragmentServant(this).getCheckedIds(getCursorAdapter().getCursor(), 0 - getCountOfUncheckablePositions()));
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // replacePopAnimation is a one-shot static flag. The first exiting fragment that sees it
        // set plays fade_out and clears it, so later transitions use the default animation again.
        if (Utils.replacePopAnimation && !enter) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            Utils.replacePopAnimation = false;
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Only a non-null cursor with no rows triggers validation, and this happens before the
        // superclass receives the cursor.
        if (c != null && c.getCount() == 0) {
            log.d("onLoadFinished " + c.getCount());
            validate();
        }
        super.onLoadFinished(loader, c);
    }
    @Override
    protected boolean processArguments() {
        super.processArguments();
        // Any other resolver type is logged and falls through to finishing the activity, as does a
        // processUri that returns false.
        if (getActivity().getContentResolver().getType(mUri).equals(MediaStore.Audio.Media.CONTENT_TYPE)) {
            if (processUri()) {
                return true;
            }
        } else {
            log.e("Unknown type of uri " + mUri);
        }
        // Both failure paths end here. The activity is finished, and false tells the caller that
        // the arguments were rejected.
        getActivity().finish();
        return false;
    }
    /**
     * Implementations parse the URI, load the entities it names into fields and return true only
     * if all of them loaded.
     */
    protected abstract boolean processUri();
    @Override
    public void validate() {
        log.d("validate()");
        // processUri runs again and reloads the fields. The activity is finished only if that
        // fails and the resource flag for empty lists is set.
        if (!processUri() && getResources().getBoolean(R.bool.empty_list_go_to_previous_screen)) {
            ListFragmentServant.showInvalidMessageAndFinish(getActivity());
        }
    }
    public class FilteredMediaCursorAdapter extends MediaCursorAdapter {
        public FilteredMediaCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }
    }
    public abstract class FilteredMediaButtonCursorAdapter extends TwoButtonsCursorAdapter {
        public FilteredMediaButtonCursorAdapter(Context context, Cursor cursor, int flags) {
            // The hosting activity must be a LibraryActivity, or this cast throws
            // ClassCastException when the adapter is built.
            super(FilteredMediaFragment.this, context, cursor, flags, (LibraryActivity) FilteredMediaFragment.this.getActivity());
        }
        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View row, Context context, Cursor cursor) {
            // The adapter passes itself to the fragment, so the two-button and three-button
            // adapters share a single binding routine.
            FilteredMediaFragment.this.setHolderForBindView(this, holder, row, context, cursor);
        }
    }
    public abstract class FilteredMediaThreeButtonCursorAdapter extends ThreeButtonsCursorAdapter {
        public FilteredMediaThreeButtonCursorAdapter(Context context, Cursor cursor, int flags) {
            super(FilteredMediaFragment.this, context, cursor, flags, (LibraryActivity) FilteredMediaFragment.this.getActivity());
        }
        @Override
        public void setHolderForBindView(ContextImageRowHolder holder, View row, Context context, Cursor cursor) {
            FilteredMediaFragment.this.setHolderForBindView(this, holder, row, context, cursor);
        }
    }
}
