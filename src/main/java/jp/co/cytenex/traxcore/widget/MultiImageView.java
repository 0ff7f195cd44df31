/*
 * Shows one image, or two to three side by side, inside a layout inflated from
 * component_multiimageview, plus an optional info icon. Every setter first picks a mode. Single
 * mode shows mSingleImage and hides the mMultiImage row. Multi mode shows the row with either the
 * left and right slots or all three. URLs are passed to a thumbnail MdjImageLoader, which fills
 * the chosen ImageView. Null URLs are dropped by stepping down from the three-image to the
 * two-image to the one-image setter.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.net.URI;

import jp.co.cytenex.traxcore.BitmapUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.res.DrawablesHelper;

/**
 * Image per Viewタイプの場合、<br>
 * MultiImageViewに画像URLのリストを渡すだけで最大3枚の画像を表示します.<br>
 * プレイリストへTrax追加を行う際の画像表示などで使用してください.
 * 
 */
public class MultiImageView extends FrameLayout {

    private final Logger log = new Logger(MultiImageView.class.getSimpleName(), true);

    /**
     * One thumbnail loader per view, created in instantiate and used by every URL-based setter
     * except setNoCachedImageDrawable.
     */
    private MdjImageLoader mImageLoader;

    /** 単体View */
    private ImageView mSingleImage;

    /** MultiView */
    private View mMultiImage;

    /** 画像1 */
    private ImageView mLeftImage;

    /** 画像2 */
    private ImageView mCenterImage;

    /** 画像3 */
    private ImageView mRightImage;

    /**
     * Only setImageDrawables(String, int) changes this icon's image or visibility.
     */
    private ImageView mInfoImage;

    /**
     * Resource id shown by setDefaultImageDrawable, fixed at construction.
     */
    private int mDefaultImageId;

    private int mDefaultImageWithBorderId;

    /**
     * コンストラクタ.<br>
     * xmlからの生成に使用されます.
     */
    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the unnamespaced integer "default" attribute, falling back to DrawablesHelper's
        // default album artwork id when it is absent.
        final int defaultImageId = attrs.getAttributeIntValue(null, "default", DrawablesHelper.getDefaultAlbumArtworkId(context));
        instantiate(context, defaultImageId);
    }

    /**
     * コンストラクタ.
     */
    public MultiImageView(Context context, int defaultImageId) {
        super(context);
        instantiate(context, defaultImageId);
    }

    private void instantiate(Context context, int defaultImageId) {
        mDefaultImageId = defaultImageId;

        // Inflating with this as root attaches the layout to this view, so the findViewById calls
        // below search its children.
        final View view = LayoutInflater.from(context).inflate(R.layout.component_multiimageview, this);
        mSingleImage = (ImageView) view.findViewById(R.id.singleImage);
        mMultiImage = view.findViewById(R.id.multiImage);
        mLeftImage = (ImageView) view.findViewById(R.id.leftImage);
        mCenterImage = (ImageView) view.findViewById(R.id.centerImage);
        mRightImage = (ImageView) view.findViewById(R.id.rightImage);
        mInfoImage = (ImageView) view.findViewById(R.id.infoImage);

        mImageLoader = MdjImageLoader.createThumbnailLoader(context);
    }

    /**
     * Toggles only the containers; callers set each row slot's visibility themselves.
     */
    private void showMultiImage() {
        mMultiImage.setVisibility(View.VISIBLE);
        mSingleImage.setVisibility(View.GONE);
    }

    private void showSingleImage() {
        mMultiImage.setVisibility(View.GONE);
        mSingleImage.setVisibility(View.VISIBLE);
    }

    /**
     * アイコン表示用のImageViewを取得します.
     * 
     * @return 単体表示用ImageView
     */
    public ImageView getSingleIcon() {
        // Unlike getSingleImage, leaves the row slots' visibility as it was and only switches the
        // container.
        showSingleImage();
        return mSingleImage;
    }

    /**
     * 画像表示用のImageViewを取得します.
     * 
     * @return 単体表示用ImageView
     */
    public ImageView getSingleImage() {
        // Returns the ImageView for the caller to fill directly, bypassing the image loader.
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        return mSingleImage;
    }

    /**
     * デフォルト画像を設定します.
     */
    public void setDefaultImageDrawable() {
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        mSingleImage.setImageResource(mDefaultImageId);
    }

    /**
     * 1枚のBitmap画像を設定します.
     * 
     * @param bitmap 設定するBitmap
     */
    public void setImageBitmap(Bitmap bitmap) {
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        mSingleImage.setImageBitmap(bitmap);
    }

    /**
     * 1枚のDrawable画像を設定します.
     * 
     * @param imageUrl 設定するURL画像
     */
    public void setImageDrawable(String imageUrl) {
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        mImageLoader.displayImage(imageUrl, mSingleImage);
    }

    /**
     * 1枚のDrawable画像と情報アイコンを設定します.
     * 
     * @param imageUrl 設定するURL画像
     * @param imageResId 情報アイコンのリソースID
     */
    public void setImageDrawables(String imageUrl, int imageResId) {
        // Same effect as showSingleImage followed by hiding the row slots, and also makes the info
        // icon visible.
        mMultiImage.setVisibility(View.GONE);
        mSingleImage.setVisibility(View.VISIBLE);
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        mInfoImage.setVisibility(View.VISIBLE);

        mImageLoader.displayImage(imageUrl, mSingleImage);
        mInfoImage.setImageResource(imageResId);
    }

    /**
     * 2枚のDrawable画像を設定します.
     * 
     * @param imageUrl1, imageUrl2 設定するURL画像
     */
    public void setImageDrawables(String imageUrl1, String imageUrl2) {

        // A missing URL falls back to single mode with the other one, e.g. (null, "b") shows "b",
        // while (null, null) passes null on to setImageDrawable.
        if (imageUrl1 == null) {
            setImageDrawable(imageUrl2);
            return;
        }

        if (imageUrl2 == null) {
            setImageDrawable(imageUrl1);
            return;
        }

        showMultiImage();
        // Two images use the outer left and right slots, and the center slot stays hidden.
        mLeftImage.setVisibility(View.VISIBLE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.VISIBLE);

        mImageLoader.displayImage(imageUrl1, mLeftImage);
        mImageLoader.displayImage(imageUrl2, mRightImage);
    }

    /**
     * 3枚のDrawable画像を設定します.
     * 
     * @param imageUrl1,imageUrl2,imageUrl3 設定するURL画像
     */
    public void setImageDrawables(String imageUrl1, String imageUrl2, String imageUrl3) {
        // Each null is removed by delegating to the two-URL form, which may step down again, e.g.
        // (null, "b", null) becomes ("b", null) and then setImageDrawable("b").
        if (imageUrl1 == null) {
            setImageDrawables(imageUrl2, imageUrl3);
            return;
        }

        if (imageUrl2 == null) {
            setImageDrawables(imageUrl1, imageUrl3);
            return;
        }

        if (imageUrl3 == null) {
            setImageDrawables(imageUrl1, imageUrl2);
            return;
        }

        showMultiImage();
        mLeftImage.setVisibility(View.VISIBLE);
        mCenterImage.setVisibility(View.VISIBLE);
        mRightImage.setVisibility(View.VISIBLE);

        mImageLoader.displayImage(imageUrl1, mLeftImage);
        mImageLoader.displayImage(imageUrl2, mCenterImage);
        mImageLoader.displayImage(imageUrl3, mRightImage);
    }

    /**
     * 複数枚のDrawable画像をリストから設定します.<br>
     * 4枚以上が指定された場合は、Default画像が設定されます.
     * 
     * @param strings 設定するURL画像リスト
     */
    public void setImageDrawables(String[] strings) {
        if (strings == null) {
            setImageDrawable(null);
            return;
        }

        // Lengths 1 to 3 map to the matching setter, and the nulls inside them are handled there;
        // length 0 or more than 3 takes the default branch, which passes null to setImageDrawable
        // in single mode.
        switch (strings.length) {
        case 1:
            setImageDrawable(strings[0]);
            break;

        case 2:
            setImageDrawables(strings[0], strings[1]);
            break;

        case 3:
            setImageDrawables(strings[0], strings[1], strings[2]);
            break;

        default:
            setImageDrawable(null);
            break;
        }
    }

    /**
     * 1枚のリソースImage画像を設定します.
     * 
     * @param resId 設定するリソースID
     */
    public void setImageResource(int resId) {
        // Loads the resource synchronously, without the image loader.
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mSingleImage.setImageResource(resId);
    }

    /**
     * 1枚のDrawable画像を設定します.
     * 
     * @param uri 設定する画像のURI
     */
    public void setImageURL(URI uri) {
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        // A null uri throws NullPointerException here, after the view has already switched to
        // single mode.
        mImageLoader.displayImage(uri.toString(), mSingleImage);
    }

    /**
     * リクエストキャッシュを利用しない1枚のDrawable画像を設定します.
     * 
     * @param imageUrl 設定するURL画像
     */
    public void setNoCachedImageDrawable(String imageUrl) {
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        // Bypasses mImageLoader and hands the URL to BitmapUtils instead.
        BitmapUtils.setImageBitmap(mSingleImage, imageUrl);
    }

    /**
     * 1枚のDrawable画像を設定します.
     * 
     * @param imageUrl 設定するURL画像
     */
    public void setSingleImageDrawable(String imageUrl) {
        // Same steps as setImageDrawable(String).
        showSingleImage();
        mLeftImage.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mRightImage.setVisibility(View.GONE);
        mImageLoader.displayImage(imageUrl, mSingleImage);
    }

}
