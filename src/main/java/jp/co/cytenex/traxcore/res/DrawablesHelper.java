package jp.co.cytenex.traxcore.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;

/**
 * Theme-dependent lookups of artwork drawables by styled attribute.
 */
public class DrawablesHelper {
    private static final Logger log = new Logger(
            DrawablesHelper.class.getSimpleName(), true);

    /**
     * Returns the resource ID of the default album artwork used by widgets
     * (R.drawable.dark_default_album_artwork).
     */
    public static int getDefalutAlbumArtworkIdForWidgets() {
        return R.drawable.dark_default_album_artwork;
    }

    /**
     * Retrieves a default album artwork drawable from styled attribute in
     * theme.
     */
    public static Drawable getDefaultAlbumArtwork(Context context) {
        return getStyledDrawable(context, R.attr.WidgetUnknownAlbumDrawable);
    }

    /**
     * Retrieves theme specific resource ID of the default artwork.
     */
    public static int getDefaultAlbumArtworkId(Context context) {
        return getStyledDrawableId(context, R.attr.WidgetUnknownAlbumDrawable);
    }

    /**
     * Uses the bordered variant of the unknown album attribute; returns -1 when the theme does not
     * define it.
     */
    public static int getDefaultAlbumArtworkWithBorderId(Context context) {
        return getStyledDrawableId(context, R.attr.WidgetUnknownAlbumDrawableWithBorder);
    }

    /**
     * Retrieves a drawable from styled attribute in theme, or null if the
     * attribute is not set.
     */
    public static Drawable getStyledDrawable(Context context, int resource) {
        // A negative ID means the theme lacks the attribute, so null is returned rather than a
        // failed lookup.
        final int styleId = getStyledDrawableId(context, resource);
        if (styleId < 0) {
            log.e("Attribute " + resource + "not found in this theme");
            return null;
        }
        return context.getResources().getDrawable(styleId);
    }

    /**
     * Retrieves resource ID from styled attribute in theme, -1 if not found.
     */
    public static int getStyledDrawableId(Context context, int resource) {
        // Resolves the attribute against the current theme, so the result changes with the active
        // theme.
        TypedArray delegateDrawableAttributes = context.getTheme()
                .obtainStyledAttributes(new int[] {
                    resource
                });
        // Index 0 because only one attribute is requested; -1 is the not-found default.
        return delegateDrawableAttributes.getResourceId(0, -1);
    }

}
