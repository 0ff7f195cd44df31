/*
 * Bitmap variant of AsyncLoader keyed by Long: assign puts the loaded bitmap into the single icon
 * of a MultiImageView, and the default restores its default image while loading.
 */
package jp.co.cytenex.traxcore.db;

import android.graphics.Bitmap;

import jp.co.cytenex.traxcore.widget.MultiImageView;

public abstract class AsyncThumbnailLoader extends AsyncLoader<MultiImageView, Long, Bitmap> {

    public AsyncThumbnailLoader(int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected void assign(MultiImageView view, Bitmap value) {
        view.getSingleIcon().setImageBitmap(value);
    }

    @Override
    protected void assignDefault(MultiImageView view) {
        view.setDefaultImageDrawable();
    }
}
