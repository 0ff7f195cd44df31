/*
 * Binds String[] values loaded per Long id to a MultiImageView through AsyncLoader: a loaded array
 * becomes its image drawables, and a pending view shows the default image.
 */
package jp.co.cytenex.traxcore.db;

import jp.co.cytenex.traxcore.widget.MultiImageView;

public abstract class AsyncAlbumArtLoader extends AsyncLoader<MultiImageView, Long, String[]> {

    public AsyncAlbumArtLoader(int cacheSize) {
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
}
