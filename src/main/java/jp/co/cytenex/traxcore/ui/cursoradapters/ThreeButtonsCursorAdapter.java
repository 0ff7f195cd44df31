/*
 * Extends the two-button menu row to three buttons. It swaps in the three-button holder and
 * layout, fills in the artist and album titles and icons for the first two buttons, and adds a
 * tracks button. setHolderForMenuView lets the parent class fill the holder first, then prepares
 * the third button with the subclass's getButton3Uri and getActualUri.
 */
package jp.co.cytenex.traxcore.ui.cursoradapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.library.LibraryViewFragment;
import jp.co.cytenex.traxcore.library.ViewHolder;
import jp.co.cytenex.traxcore.ui.viewholders.HorizontalThreeButtonsHolder;

public abstract class ThreeButtonsCursorAdapter extends TwoButtonsCursorAdapter {

    public ThreeButtonsCursorAdapter(LibraryViewFragment listFragment, Context context, Cursor c, int flags,
            LibraryActivity activity) {
        super(listFragment, context, c, flags, activity);
    }

    public ThreeButtonsCursorAdapter(LibraryViewFragment listFragment, Context context, Cursor c, int flags,
            int[] menuPositons, LibraryActivity activity) {

        super(listFragment, context, c, flags, menuPositons, activity);
    }

    /**
     * Must match getMenuLayoutResourceId, since setHolderForMenuView casts the holder to
     * HorizontalThreeButtonsHolder.
     */
    @Override
    protected ViewHolder createNewMenuHolder(View view, int position) {

        return new HorizontalThreeButtonsHolder(view);
    }

    @Override
    protected int getButton1Icon() {

        return R.drawable.ic_dark_artist2_normal;
    }

    @Override
    protected String getButton1Title() {

        return mActivity.getString(R.string.artists);
    }

    @Override
    protected int getButton2Icon() {

        return R.drawable.ic_dark_album_normal;
    }

    @Override
    protected String getButton2Title() {

        return mActivity.getString(R.string.albums);
    }

    protected int getButton3Icon() {

        return R.drawable.ic_dark_track_normal;
    }

    protected String getButton3Title() {

        return mActivity.getString(R.string.tracks);
    }

    /**
     * Subclasses give the target of the tracks button.
     */
    protected abstract Uri getButton3Uri();

    @Override
    protected int getMenuLayoutResourceId(int position) {

        return HorizontalThreeButtonsHolder.getResourceId();
    }

    @Override
    protected void setHolderForMenuView(ViewHolder holder, View convertView, Context context, int position) {
        // The parent class fills the holder first, then only the third button is prepared here.
        super.setHolderForMenuView(holder, convertView, context, position);

        HorizontalThreeButtonsHolder threeButtonsHolder = (HorizontalThreeButtonsHolder) holder;
        // The third button gets the tracks title and icon, the subclass's URI and the current
        // getActualUri value.
        prepareButton(mActivity, threeButtonsHolder.getButton3(), getButton3Title(), getButton3Uri(), getButton3Icon(),
                getActualUri());
    }
}
