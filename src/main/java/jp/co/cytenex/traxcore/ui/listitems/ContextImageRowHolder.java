/*
 * Holds a two-line image row that also has a checkbox and a decorated icon. The checkbox and icon
 * are looked up lazily on top of RowHolder's views, and an overlay image is shown or hidden
 * according to play state.
 */
package jp.co.cytenex.traxcore.ui.listitems;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.library.LibraryViewFragment;
import jp.co.cytenex.traxcore.mdj.MdjDecoratedMultiImageView;

public class ContextImageRowHolder extends RowHolder {
    private MdjDecoratedMultiImageView icon;
    private CheckBox checkbox;

    public static int getLayout() {
        return R.layout.listitem_twolines_image_context;
    }

    public ContextImageRowHolder(View view) {
        super(view);
    }

    /**
     * Looked up on first request and cached for the life of the holder.
     */
    public CheckBox getCheckBox() {
        if (checkbox == null) {
            checkbox = (CheckBox) mBase.findViewById(R.id.checkBox);
        }
        return checkbox;
    }

    public MdjDecoratedMultiImageView getIcon() {
        if (icon == null) {
            icon = (MdjDecoratedMultiImageView) mBase.findViewById(R.id.icon);
        }
        return icon;
    }

    public void setPlayIcon(Context context, boolean isPlaying) {
        // Only a LibraryActivity context is checked. Its current fragment is cast to
        // LibraryViewFragment, so a different fragment type there throws ClassCastException.
        final boolean isControlFragment = (context instanceof LibraryActivity)
                ? ((LibraryViewFragment) ((LibraryActivity) context).getFragment()).isCurrentPlayingFragment()
                : false;

        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so the row does not
        // shift when playback changes.
        if (isControlFragment && isPlaying) {
            getOverlayImageView().setVisibility(View.VISIBLE);
        } else {
            getOverlayImageView().setVisibility(View.INVISIBLE);
        }
    }

}
