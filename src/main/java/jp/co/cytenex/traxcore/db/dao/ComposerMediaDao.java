/*
 * Reads the media linked to one composer through ComposersStore.Media.getContentUri(composerId).
 * It returns them as a CursorLoader, a positioned Cursor, a list of ids or a list of Media
 * objects, and also checks for items of one type that have no album. SqlHelper.inMusic(null)
 * limits every query except the null-album check. The list and boolean methods pass a
 * TransactionCallback to Dao.loadInDbThread that calls the matching Unsafe method; that method
 * queries and closes the cursor in a finally block. getMediaIds(Context, Uri) first maps a content
 * URI to a composer id.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class ComposerMediaDao extends Dao {

    public static Loader<Cursor> getCursorLoader(Context context, Composer composer, MediaDao.MediaProjection projection) {
        return new CursorLoader(
                context,
                DbUtils.convertToReadOnlyUri(ComposersStore.Media.getContentUri(composer.getId())),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        );
    }

    public static List<Long> getMediaIds(final Context context, final long composerId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return getMediaIdsUnsafe(context, composerId);
            }
        });
    }

    /**
     * Handles only a URI that MediaUriMatcher reports as AUDIO_COMPOSERS_ID; any other URI yields
     * null, not an empty list. The id comes from path segment index 2 and goes through
     * Long.valueOf, so a non-numeric segment throws NumberFormatException.
     */
    public static List<Long> getMediaIds(Context context, Uri uri) {
        final List<Long> result;
        final MediaUriMatcher.UriCode code = MediaUriMatcher.getCode(uri);
        if (code == MediaUriMatcher.UriCode.AUDIO_COMPOSERS_ID) {
            final String id = uri.getPathSegments().get(2); // third path segment
            result = getMediaIds(context, Long.valueOf(id));
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Requests only ID_PROJECTION and reads each id through BaseObject.getId with indexes built
     * for that projection; no rows gives an empty list.
     */
    private static List<Long> getMediaIdsUnsafe(Context context, long composerId) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, composerId, MediaDao.MediaProjection.ID_PROJECTION);

            final List<Long> result = new ArrayList<Long>();

            if (cursor == null) {
                return result;
            }

            final Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, MediaDao.MediaProjection.ID_PROJECTION);

            //noinspection ConstantConditions
            do {
                final long id = BaseObject.getId(cursor, indexes);
                result.add(id);
            } while (cursor.moveToNext());

            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns whether at least one item of the given type has a NULL album_id. The boxed
     * composerId is unboxed when passed to the long parameter, so a null id throws
     * NullPointerException inside run().
     */
    public static boolean loadAllWithNullAlbum(final Context context, final MediaStore.ItemType itemType, final Long composerId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                return loadAllWithNullAlbumUnsafe(context, itemType, composerId);
            }
        });
    }

    private static Boolean loadAllWithNullAlbumUnsafe(Context context, MediaStore.ItemType itemType, long composerId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ComposersStore.Media.getContentUri(composerId),
                    MediaDao.MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    "album_id IS NULL AND type=?",
                    new String[]{itemType.get() + ""},
                    null
            );

            cursor = Dao.moveToFirst(cursor);

            if (cursor == null) { // there are no tracks with null album
                return false;
            }

            return true;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The caller owns the returned cursor, and null means no rows.
     */
    public static Cursor loadCursor(Context context, long composerId, MediaDao.MediaProjection projection) {
        final Cursor cursor = context.getContentResolver().query(
                ComposersStore.Media.getContentUri(composerId),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        );

        return Dao.moveToFirst(cursor);
    }

    public static List<Media> loadMedia(final Context context, final long composerId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaUnsafe(context, composerId);
            }
        });
    }

    /**
     * Public, and runs its query directly on the calling thread; loadMedia routes the same work
     * through loadInDbThread. Builds each Media from EVERYTHING_PROJECTION columns, with indexes
     * computed once before the loop.
     */
    public static List<Media> loadMediaUnsafe(Context context, long composerId) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, composerId, MediaDao.MediaProjection.EVERYTHING_PROJECTION);

            final List<Media> result = new ArrayList<Media>();

            if (cursor == null) {
                return result;
            }

            final Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, MediaDao.MediaProjection.EVERYTHING_PROJECTION);

            //noinspection ConstantConditions
            do {
                final Media item = new Media(cursor, indexes);
                result.add(item);
            } while (cursor.moveToNext());

            return result;
        } finally {
            closeCursor(cursor);
        }
    }
}
