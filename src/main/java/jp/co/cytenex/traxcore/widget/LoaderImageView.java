/*
 * Shows an image fetched from a URL, with an indeterminate spinner in its place while the download
 * runs. setImageDrawable(String) hides the image, shows the spinner and starts a background
 * thread. That thread reads the URL's content into a Drawable and posts COMPLETE or FAILED to
 * imageLoadedHandler. The handler runs on the thread that built the view, and there it shows
 * either the downloaded drawable or the default one. mImageUrl and mDrawable are shared between UI
 * calls and those worker threads.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.cytenex.traxcore.Logger;

/**
 * 画像をロードして表示するWidgetです.
 * 
 */
public class LoaderImageView extends LinearLayout {

    /**
     * Message codes the worker thread sends to imageLoadedHandler; any value other than COMPLETE
     * is treated like FAILED.
     */
    private static final int COMPLETE = 0;
    private static final int FAILED = 1;

    /**
     * URLから画像を取得する.
     * 
     * @param imageUri 画像URL
     * @return 画像
     */
    private static Drawable getDrawableFromUrl(String imageUri) throws IOException {
        // A bad URL string throws MalformedURLException, a subclass of IOException, before any
        // network access; the worker catches both.
        URL url = new URL(imageUri);
        InputStream content = (InputStream) url.getContent();
        Drawable drawable = Drawable.createFromStream(content, "name");
        return drawable;
    }

    private final Logger log = new Logger(LoaderImageView.class.getSimpleName(), true);

    private Context mContext;
    private ProgressBar mSpinner;
    private ImageView mImage;
    private Drawable mDrawable;
    /**
     * Shown on failure or for a null URL; stays null until setDefaultDrawable is called.
     */
    private Drawable mDefaultDrawable;
    /**
     * The most recently requested URL, which the worker compares against to decide whether its
     * result is still wanted.
     */
    private String mImageUrl;

    /**
     * 画像ロードが完了した際のハンドラ.
     */
    private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
            case COMPLETE:
                showDrawable();
                break;

            case FAILED:
            default:
                showDefaultDrawable();
            }

            // Returning true marks the message as consumed, so no further handling runs.
            return true;
        }
    });

    /**
     * コンストラクタ.<br>
     * xmlからの生成に使用されます.
     * 
     * @param context コンテキスト
     * @param attrs 設定
     */
    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the unnamespaced "image" attribute, which is null when absent, so no download
        // starts.
        final String url = attrs.getAttributeValue(null, "image");
        if (url != null) {
            instantiate(context, url);
        } else {
            instantiate(context, null);
        }
    }

    /**
     * コンストラクタ.
     * 
     * @param context コンテキスト
     * @param url 画像URL
     */
    public LoaderImageView(Context context, String url) {
        super(context);
        instantiate(context, url);
    }

    private void instantiate(Context context, String url) {

        mContext = context;

        mImage = new ImageView(mContext);
        mImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        mSpinner = new ProgressBar(mContext);
        mSpinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mSpinner.setIndeterminate(true);

        // The spinner is added before the image, and later visibility changes decide which of the
        // two takes the space.
        addView(mSpinner);
        addView(mImage);

        // mDrawable is still null here, so the cache check in setImageDrawable(String) fails and a
        // download always starts.
        if (url != null) {
            mImageUrl = url;
            setImageDrawable(url);
        }
    }

    /**
     * デフォルトのdrawableを表示する.
     */
    private void showDefaultDrawable() {
        // With no default drawable set, nothing changes and the spinner keeps whatever visibility
        // it had.
        if (mDefaultDrawable != null) {
            mImage.setImageDrawable(mDefaultDrawable);
            mImage.setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * DownLoadしたdrawableを表示する.
     */
    private void showDrawable() {
        mImage.setImageDrawable(mDrawable);
        mImage.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
    }

    /**
     * Defaultのdrawableを設定します.
     * 
     * @param drawable 画像
     */
    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
    }

    /**
     * 画像を設定します.
     * 
     * @param drawable 画像
     */
    public void setImageDrawable(Drawable drawable) {
        // mImageUrl is left unchanged, so a later setImageDrawable(String) with that same URL
        // shows this drawable instead of downloading.
        mDrawable = drawable;
        showDrawable();
    }

    /**
     * URLを指定して画像を設定します.
     * 
     * @param imageUrl 画像URL.<br>
     *            null を指定した場合、
     *            Defaultのdrawableを表示します.
     */
    public void setImageDrawable(String imageUrl) {

        if (imageUrl == null) {
            showDefaultDrawable();
            return;
        }

        if (mDrawable != null && imageUrl.equalsIgnoreCase(mImageUrl)) {
            showDrawable();
            return;
        }

        mImageUrl = imageUrl;
        // Clearing the drawable makes a repeat call for the same URL, made while this download is
        // pending, start another download instead of taking the cache path.
        mDrawable = null;
        mSpinner.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);

        // Each call starts its own thread; when two loads overlap, only the one for the URL set
        // last sets mDrawable.
        new Thread() {

            @Override
            public void run() {
                try {
                    Drawable drawable = getDrawableFromUrl(imageUrl);
                    if (!imageUrl.equals(mImageUrl))
                        return;
                    mDrawable = drawable;
                    // mDrawable is assigned before the message is posted, so showDrawable on the
                    // handler thread reads the new value.
                    imageLoadedHandler.sendEmptyMessage(COMPLETE);
                } catch (MalformedURLException e) {
                    log.e("Failed to download drawable: " + e.getMessage());
                    // FAILED shows the default drawable if one was set.
                    imageLoadedHandler.sendEmptyMessage(FAILED);
                } catch (IOException e) {
                    log.e("Failed to download drawable: " + e.getMessage());
                    imageLoadedHandler.sendEmptyMessage(FAILED);
                }
            };
        }.start();
    }
}
