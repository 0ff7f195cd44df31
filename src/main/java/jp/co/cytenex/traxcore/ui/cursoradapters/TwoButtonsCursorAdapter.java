/*
 * Base for list adapters whose menu row is a pair of navigation buttons with an optional
 * shuffle-all row beneath them. The layout and holder come from HorizontalTwoButtonsHolder. Each
 * time the menu row is bound, both buttons get a click listener that moves the library activity to
 * that button's URI. A toggle button is checked when its URI path equals the current fragment's
 * URI path. Subclasses supply the two button URIs and may override titles, icons and the
 * shuffle-row flags. The static helpers let other code prepare buttons and shuffle rows the same
 * way without an adapter.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.library.LibraryActivityServant;
import jp.co.cytenex.traxcore.library.LibraryViewFragment;
import jp.co.cytenex.traxcore.library.MediaFragment;
import jp.co.cytenex.traxcore.library.ViewHolder;
import jp.co.cytenex.traxcore.ui.viewholders.HorizontalTwoButtonsHolder;

public abstract class TwoButtonsCursorAdapter extends MenuCursorAdapter {

    protected LibraryActivity mActivity;

    /**
     * Uses a menu-position array holding only 0.
     */
    public TwoButtonsCursorAdapter(
            LibraryViewFragment listFragment, Context context, Cursor c, int flags,
            LibraryActivity activity) {
        this(listFragment, context, c, flags,
                new int[]{
                        0
                }, activity
        );
    }

    public TwoButtonsCursorAdapter(
            LibraryViewFragment listFragment, Context context, Cursor c, int flags,
            int[] menuPositions, LibraryActivity activity) {
        super(listFragment, context, c, flags, menuPositions);
        mActivity = activity;
    }

    @Override
    protected int getMenuLayoutResourceId(int position) {
        return HorizontalTwoButtonsHolder.getResourceId();
    }

    @Override
    protected ViewHolder createNewMenuHolder(View convertView, int position) {
        return new HorizontalTwoButtonsHolder(convertView);
    }

    @Override
    protected void setHolderForMenuView(ViewHolder holder, View convertView, Context context,
            int position) {
        HorizontalTwoButtonsHolder viewHolder = (HorizontalTwoButtonsHolder) holder;

        // Read once and shared by both buttons, so both compare against the same current URI.
        Uri uri = getActualUri();

        prepareButton(
                mActivity, viewHolder.getButton1(), getButton1Title(), getButton1Uri(),
                getButton1Icon(), uri
        );
        prepareButton(
                mActivity, viewHolder.getButton2(), getButton2Title(), getButton2Uri(),
                getButton2Icon(), uri
        );

        // The shuffle row belongs to the menu holder; when isShowShuffleAllRow is false (the
        // default), it is hidden and nothing else about it is changed.
        LinearLayout layout = viewHolder.getShuffleAllRow();
        if (!isShowShuffleAllRow()) {
            layout.setVisibility(View.GONE);
            return;
        }

        layout.setVisibility(View.VISIBLE);
        // A shown but disabled row stays visible while taking no focus or clicks.
        if (isEnableShuffleAllRow()) {
            layout.setFocusable(true);
            layout.setClickable(true);

            prepareShuffleAllRow(mActivity, viewHolder.getShuffleAllRow());
        } else {
            layout.setFocusable(false);
            layout.setClickable(false);
        }
    }

    /**
     * Defaults: the shuffle row is hidden, and enabled whenever a subclass shows it.
     */
    protected boolean isShowShuffleAllRow() {
        return false;
    }

    protected boolean isEnableShuffleAllRow() {
        return true;
    }

    protected abstract Uri getButton1Uri();

    protected String getButton1Title() {
        return mActivity.getString(R.string.albums);
    }

    protected int getButton1Icon() {
        return R.drawable.ic_dark_album_normal;
    }

    protected abstract Uri getButton2Uri();

    protected String getButton2Title() {
        return mActivity.getString(R.string.tracks);
    }

    protected int getButton2Icon() {
        return R.drawable.ic_dark_track_normal;
    }

    public Uri getActualUri() {
        // The cast needs mListFragment to be a LibraryViewFragment; both constructors pass one to
        // the superclass.
        LibraryViewFragment libraryFragment = (LibraryViewFragment) mListFragment;
        return getActualUri(libraryFragment);
    }

    public static Uri getActualUri(LibraryViewFragment libraryFragment) {
        return libraryFragment.getUri();
    }

    /**
     * Compares paths only, so "/albums?x=1" and "/albums" match. A URI with no path makes getPath
     * return null, and the call then throws.
     */
    public static boolean isActualButton(Uri uriFragment, Uri uriButton) {
        return uriFragment.getPath().equals(uriButton.getPath());
    }

    public static class ButtonOnClickListener implements View.OnClickListener {
        Uri mUri;
        Button mButton;
        LibraryActivity mActivity;

        public ButtonOnClickListener(Button button, Uri pushedUri, LibraryActivity activity) {
            mButton = button;
            mUri = pushedUri;
            mActivity = activity;
        }

        @Override
        public void onClick(View view) {
            // Contextual mode is ended first, then the activity changes to the stored URI.
            if (mActivity.getActionBarHelper().isInContextualMode()) {
                mActivity.switchToNormalMode();
            }
            new LibraryActivityServant(mActivity).changeToUri(mUri);
        }
    }

    public static void prepareButton(LibraryActivity activity, Button button, String title,
                                     Uri buttonUri, int icon, Uri actualUri) {
        // Each bind sets a new listener that replaces the earlier one, so a recycled button always
        // targets the URI passed this time.
        button.setOnClickListener(new ButtonOnClickListener(button, buttonUri, activity));
        button.setContentDescription(title);
        // Plain buttons get only the listener and description. Toggle buttons also show the title
        // in both states and are checked when they match the current URI.
        if (button instanceof ToggleButton) {
            ToggleButton toggleButton = (ToggleButton) button;
            toggleButton.setTextOn(title);
            toggleButton.setTextOff(title);
            toggleButton.setChecked(isActualButton(actualUri, buttonUri));
        }
    }

    public static class ShuffleAllOnClickListener implements View.OnClickListener {
        LibraryActivity mActivity;
        LinearLayout mLinearLayout;

        public ShuffleAllOnClickListener(LinearLayout linearLayout, LibraryActivity activity) {
            mLinearLayout = linearLayout;
            mActivity = activity;
        }

        @Override
        public void onClick(View v) {
            // Does nothing unless the activity's current fragment is a MediaFragment.
            if (mActivity.getFragment() instanceof MediaFragment) {
                MediaFragment frag = (MediaFragment) mActivity.getFragment();
                frag.executeShuffleButton();
            }
        }
    }

    public static void prepareShuffleAllRow(LibraryActivity activity, LinearLayout linearLayout) {
        linearLayout.setOnClickListener(new ShuffleAllOnClickListener(linearLayout, activity));
    }
}
