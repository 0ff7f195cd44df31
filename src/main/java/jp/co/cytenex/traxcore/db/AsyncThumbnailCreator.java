/*
 * String-array variant of AsyncCreator keyed by Long, giving loaded arrays to a MultiImageView as
 * image drawables and showing its default image while pending.
 */
package jp.co.cytenex.traxcore.db;

import jp.co.cytenex.traxcore.widget.MultiImageView;

public abstract class AsyncThumbnailCreator extends AsyncCreator<MultiImageView, Long, String[]> {

    public AsyncThumbnailCreator(int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected void assign(MultiImageView view, String[] value) {
        view.setImageDrawables(value);
    }

    @Override
    protected void assignDefault(MultiImageView view) {
        view.setDefaultImageDrawable();
    }

    /**
     * Delegates unchanged to the base allowed-map update.
     */
    @Override
    public void putToAllowedMap(MultiImageView view, Long id) {
        super.putToAllowedMap(view, id);
    }
}
