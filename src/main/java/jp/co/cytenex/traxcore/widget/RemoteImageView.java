/*
 * Shows an image fetched from a URL. Each request downloads on its own thread and passes the
 * result back through a Handler on the thread that created the view, where results from superseded
 * requests are dropped. The last drawable shown is reused when the same URL is asked for again,
 * and an optional default drawable covers a null URL or a failed download.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.cytenex.traxcore.Logger;

public class RemoteImageView extends ImageView
{
    private final Logger log = new Logger(RemoteImageView.class.getSimpleName(), true);

    private Context mContext;

    private String mImageUrl;

    private static final int COMPLETE = 0;
    private static final int FAILED = 1;

    private Drawable mDrawable;
    private Drawable mDefaultDrawable;
    private int mRequestId;


    /**
     * The Handler(Callback) constructor binds to the Looper of the thread constructing the view,
     * so handleMessage runs there rather than on the download thread. arg1 carries the request
     * number; obj carries the drawable.
     */
    private final Handler imageLoadedHandler = new Handler(new Handler.Callback()
    {

        public boolean handleMessage(Message msg)
        {
            // A stale result is dropped. For example, requests 1 and 2 both start, and request 1
            // finishes last: its arg1 of 1 no longer matches mRequestId of 2.
            if (msg.arg1 != mRequestId)
                return true;
            if (msg.what != COMPLETE)
                showDefaultDrawable();
            else
            {
                mDrawable = (Drawable) msg.obj;
                showDrawable();
            }
            return true;
        }
    });


    public RemoteImageView(Context context, String url)
    {
        super(context);
        instantiate(context, url);
    }


    public RemoteImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads the "image" attribute with no namespace. Without it, only the context is stored
        // and nothing is shown.
        String source = attrs.getAttributeValue(null, "image");
        if (source != null)
            instantiate(context, source);
        else
            instantiate(context, null);
    }


    private static Drawable getDrawableFromUrl(String url) throws IOException
    {
        return Drawable.createFromStream(((InputStream) new URL(url).getContent()), "name");
    }


    private void instantiate(Context context, String url)
    {
        mContext = context;
        if (url != null)
        {
            mImageUrl = url;
            setImageDrawable(url);
        }
    }


    private void showDefaultDrawable()
    {
        if (mDefaultDrawable != null)
            super.setImageDrawable(mDefaultDrawable);
    }


    /**
     * Calls super directly, because the override below would reassign mDrawable.
     */
    private void showDrawable()
    {
        // NOTE: Do not overwrite mDrawable
        super.setImageDrawable(mDrawable);
    }


    public void setDefaultDrawable(Drawable drawable)
    {
        mDefaultDrawable = drawable;
    }


    @Override
    public void setImageDrawable(Drawable drawable)
    {
        // The URL in mImageUrl is kept, so a later setImageDrawable(String) with that same URL
        // shows this drawable instead of downloading.
        mDrawable = drawable;
        showDrawable();
    }


    public void setImageDrawable(final String url)
    {
        if (url == null)
        {
            showDefaultDrawable();
            return;
        }

        // Use the cached Drawable
        if ((mDrawable != null) && url.equalsIgnoreCase(mImageUrl))
        {
            showDrawable();
            return;
        }

        // mDrawable is cleared here, so a failed download leaves no cached drawable and the same
        // URL downloads again next time.
        mImageUrl = url;
        mDrawable = null;

        // The number is taken and the counter bumped before the thread starts, so the thread
        // reports the number of its own request.
        final int requestId = ++mRequestId;
        new Thread()
        {
            public void run()
            {
                try
                {
                    Drawable drawable = getDrawableFromUrl(url);
                    imageLoadedHandler.obtainMessage(COMPLETE, requestId, 0, drawable).sendToTarget();
                }
                catch (MalformedURLException e)
                {
                    log.e("Failed to download drawable: " + e.getMessage());
                    // On failure the handler shows the default drawable, and only if this is still
                    // the newest request.
                    imageLoadedHandler.obtainMessage(FAILED, requestId, 0).sendToTarget();
                }
                catch (IOException e)
                {
                    log.e("Failed to download drawable: " + e.getMessage());
                    imageLoadedHandler.obtainMessage(FAILED, requestId, 0).sendToTarget();
                }
            }
        }.start();
    }
}
