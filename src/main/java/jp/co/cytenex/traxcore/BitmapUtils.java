package jp.co.cytenex.traxcore;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Bitmap decoding at a reduced size, so that large artwork does not fill the memory.
 */
public class BitmapUtils {

    /**
     * Decodes the file with the largest power-of-two sample size that still keeps both sides at
     * or above the requested size; null when the file can not be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second pass would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Scales the bitmap to fit into maxWidth x maxHeight keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter) {
        final float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // E.g. 1000x500 into 200x200: ratio 0.2 gives 200x100. Each side is at least 1, since
        // createScaledBitmap rejects zero.
        final int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        final int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Shows the image at the given path (or file uri) without any cache.
     */
    public static void setImageBitmap(ImageView imageView, String imageUrl) {
        final Uri uri = Uri.parse(imageUrl);
        final String path = uri.getScheme() == null ? imageUrl : uri.getPath();
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // E.g. 4000x3000 for 500x500: 2 and 4 pass, 8 would give 375 in height, so 4 and a
        // 1000x750 bitmap. A file that can not be read leaves outWidth at -1 and the size at 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
