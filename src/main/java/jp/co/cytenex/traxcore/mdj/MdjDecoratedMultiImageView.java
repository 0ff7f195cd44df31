/*
 * Inflates an inner MultiImageView into itself and forwards each overridden image method to it, so
 * the outer view's own background and the inner view's padding can frame the images. decorate sets
 * a background drawable and equal padding on all sides converted from dp to pixels; undecorate
 * clears both.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class MdjDecoratedMultiImageView extends MultiImageView {

    private final MultiImageView mMultiImage;

    public MdjDecoratedMultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View inner = LayoutInflater.from(context).inflate(
                R.layout.component_mdj_decorated_multiimage, this);
        // The inner view must exist with id multiimageview in component_mdj_decorated_multiimage,
        // or the delegated calls throw a NullPointerException.
        mMultiImage = (MultiImageView) inner.findViewById(R.id.multiimageview);
    }

    public void decorate(Context context, int backgroundResId, int paddingDP) {
        setBackgroundDrawable(context.getResources().getDrawable(backgroundResId));
        // The product is truncated toward zero. Example: 3 dp at density 1.5 gives 4.5, stored as
        // 4 pixels.
        int paddingPixels = (int) (paddingDP
                * context.getResources().getDisplayMetrics().density);
        mMultiImage.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    }

    @Override
    public ImageView getSingleIcon() {
        return mMultiImage.getSingleIcon();
    }

    @Override
    public ImageView getSingleImage() {
        return mMultiImage.getSingleImage();
    }

    @Override
    public void setDefaultImageDrawable() {
        mMultiImage.setDefaultImageDrawable();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mMultiImage.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(String src) {
        mMultiImage.setImageDrawable(src);
    }

    @Override
    public void setImageDrawables(String src, int count) {
        mMultiImage.setImageDrawables(src, count);
    }

    @Override
    public void setImageDrawables(String src0, String src1) {
        mMultiImage.setImageDrawables(src0, src1);
    }

    @Override
    public void setImageDrawables(String src0, String src1, String src2) {
        mMultiImage.setImageDrawables(src0, src1, src2);
    }

    @Override
    public void setImageDrawables(String[] src) {
        mMultiImage.setImageDrawables(src);
    }

    @Override
    public void setImageResource(int resId) {
        mMultiImage.setImageResource(resId);
    }

    @Override
    public void setImageURL(URI src) {
        mMultiImage.setImageURL(src);
    }

    @Override
    public void setNoCachedImageDrawable(String src) {
        mMultiImage.setNoCachedImageDrawable(src);
    }

    @Override
    public void setSingleImageDrawable(String src) {
        mMultiImage.setSingleImageDrawable(src);
    }

    /**
     * Resets to no background and zero padding rather than to any earlier values.
     */
    public void undecorate() {
        setBackgroundDrawable(null);
        mMultiImage.setPadding(0, 0, 0, 0);
    }

}
