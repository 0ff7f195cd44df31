/*
 * Loads the genres of one album through the AlbumsStore.Genres content URI built from that album's
 * id. The public load overloads run loadUnsafe inside loadInDbThread, and loadUnsafe turns every
 * cursor row into a Genre and then closes the cursor. The overloads that take an Album only pass
 * album.getId(), and a null projection becomes GenreDao's default through GenreProjection.check.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;

public class AlbumGenresDao extends Dao {

    public static List<Genre> load(final @NonNull Context context, final long albumId) {
        return load(context, albumId, null);
    }

    public static List<Genre> load(final @NonNull Context context, final long albumId,
                                   final @Nullable GenreDao.GenreProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Genre>>() {
            @Nullable
            @Override
            public List<Genre> run() {
                return loadUnsafe(context, albumId, projection);
            }
        });
    }

    /**
     * getId() is unboxed to long here, so the album must already have an id.
     */
    public static List<Genre> load(final @NonNull Context context,
                                   final @NonNull Album album) {
        return load(context, album.getId());
    }

    public static List<Genre> load(final @NonNull Context context, final @NonNull Album album,
                                   final @Nullable GenreDao.GenreProjection projection) {
        return load(context, album.getId(), projection);
    }

    public static Cursor loadCursor(final @NonNull Context context, final long albumId) {
        return loadCursor(context, albumId, null);
    }

    /**
     * Returns a cursor on the first row, through moveToFirst, or null when that finds no row.
     */
    public static Cursor loadCursor(final @NonNull Context context, final long albumId,
                                    final @Nullable GenreDao.GenreProjection projection) {
        return moveToFirst(context.getContentResolver().query(
                AlbumsStore.Genres.getContentUri(albumId),
                GenreDao.GenreProjection.check(projection).getProjectionStringArray(),
                null, null, null));
    }

    /**
     * Returns an empty list rather than null when the album has no genres. Genre is built with the
     * same checked projection that was queried, so it reads the columns that were actually
     * returned.
     */
    @Nullable
    private static List<Genre> loadUnsafe(final @NonNull Context context, final long albumId,
                                          final @Nullable GenreDao.GenreProjection projection) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, albumId, projection);
            final List<Genre> result = new ArrayList<>();
            if (cursor == null) {
                return result;
            }
            do {
                result.add(new Genre(cursor, GenreDao.GenreProjection.check(projection)));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }
}
