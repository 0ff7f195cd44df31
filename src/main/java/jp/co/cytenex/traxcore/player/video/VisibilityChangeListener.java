/*
 * Forwards system UI visibility changes to an AlbumArtOverlayHandler held through a weak
 * reference, so the listener does not keep the handler alive; once the handler is collected,
 * changes are silently dropped.
 */
package jp.co.cytenex.traxcore.player.video;

import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.cytenex.traxcore.player.utils.AlbumArtOverlayHandler;

public class VisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {

    private final WeakReference<AlbumArtOverlayHandler> mHandler;

    public VisibilityChangeListener(AlbumArtOverlayHandler videoCompletionListener) {
        this.mHandler = new WeakReference<AlbumArtOverlayHandler>(videoCompletionListener);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
       if(mHandler.get()!=null) {
           mHandler.get().onSystemUiVisibilityChange(visibility);
       }
    }
}
