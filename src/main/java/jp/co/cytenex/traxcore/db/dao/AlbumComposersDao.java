/*
 * Loads the composers linked to an album through the album's composers content URI. A list load
 * runs on the db thread through loadInDbThread. The cursor is positioned with moveToFirst, each
 * row becomes a Composer, and the cursor is closed in a finally block. The overloads fill in a
 * null projection, which ComposerProjection.check resolves.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.dao.ComposerDao.ComposerProjection;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;

/**
 * Composers multi map album to composers <br/>
 */
public class AlbumComposersDao extends Dao {
    public static List<Composer> load(Context context, long id) {
        return load(context, id, null);
    }

    public static List<Composer> load(final Context context, final long id,
                                      final ComposerProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Composer>>() {
            @Override
            public List<Composer> run() {
                return loadUnsafe(context, id, projection);
            }
        });
    }

    public static List<Composer> load(Context context, Album album) {
        return load(context, album.getId());
    }

    public static List<Composer> load(Context context, Album album, ComposerProjection projection) {
        return load(context, album.getId(), projection);
    }

    public static Cursor loadCursor(Context context, long id) {
        return loadCursor(context, id, null);
    }

    /**
     * The album id is carried in the URI, and null selection and sort order return every linked
     * composer in the provider's default order.
     */
    public static Cursor loadCursor(Context context, long id, ComposerProjection projection) {
        return moveToFirst(context.getContentResolver().query(
                          AlbumsStore.Composers.getContentUri(id),
                          ComposerProjection.check(projection).getProjectionStringArray(),
                                                 null, null, null));
    }

    /**
     * Must run inside a loadInDbThread callback. A null cursor gives an empty list, never null.
     */
    private static List<Composer> loadUnsafe(Context context,
                                             long id,
                                             ComposerProjection projection) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, id, projection);
            List<Composer> result = new ArrayList<Composer>();
            if (cursor == null) {
                return result;
            }
            // do-while because moveToFirst has already placed the cursor on the first row.
            // check(projection) matches the columns that were queried.
            do {
                result.add(new Composer(cursor, ComposerProjection.check(projection)));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }
}
