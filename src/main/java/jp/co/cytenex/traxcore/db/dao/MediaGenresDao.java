/*
 * Links media items to genres through MediaStore.Genres item URIs. Reads pass a callback to
 * loadInDbThread, walk a cursor already on its first row and close it in finally. The current
 * links are always read through the content URI with ID_PROJECTION, because only ids are compared.
 * map and unmap are private and take the per-instance mLog flag; update computes both differences
 * inline and removes stale links before adding missing ones.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class MediaGenresDao extends Dao {
    private boolean mLog = false;

    public MediaGenresDao() {};
    public MediaGenresDao(boolean logMedia) {
        mLog = logMedia;
    }

    /**
     * The null projection is resolved by GenreProjection.check in both loadCursor and loadUnsafe.
     */
    public static List<Genre> load(Context context, long mediaId) {
        return load(context, mediaId, null, null);
    }

    public static List<Genre> load(Context context, long mediaId, String sortOrder) {
        return load(context, mediaId, null, sortOrder);
    }

    public static List<Genre> load(final Context context, final long mediaId, final GenreDao.GenreProjection projection, final String sortOrder) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Genre>>() {
            @Override
            public List<Genre> run() {
                return loadUnsafe(context, mediaId, projection, sortOrder);
            }
        });
    }

    public static List<Genre> load(Context context, Media media) {
        return load(context, media.getId());
    }

    public static List<Genre> load(Context context, Media media, String sortOrder) {
        return load(context, media.getId(), null, sortOrder);
    }

    public static List<Genre> load(Context context, Media media, GenreDao.GenreProjection projection) {
        return load(context, media.getId(), projection, null);
    }

    public static Cursor loadCursor(Context context, long mediaId) {
        return loadCursor(context, mediaId, null, null);
    }

    public static Cursor loadCursor(Context context, long mediaId, GenreDao.GenreProjection projection, String sortOrder) {
        return moveToFirst(context.getContentResolver().query(
                MediaStore.Genres.getContentUri(mediaId),
                GenreDao.GenreProjection.check(projection).getProjectionStringArray(), // projection
                null, // selection
                null, // selectionArgs
                sortOrder)); // order
    }

    /**
     * Builds one Genre per row with the checked projection, returns an empty list when there is no
     * cursor, and always closes the cursor.
     */
    private static List<Genre> loadUnsafe(Context context, long mediaId, GenreDao.GenreProjection projection, String sortOrder) {
        Cursor cursor = null;

        try {
            cursor = loadCursor(context, mediaId, projection, sortOrder);

            List<Genre> genres = new ArrayList<Genre>();

            if (cursor == null) {
                return genres;
            }
            do {
                genres.add(new Genre(cursor, GenreDao.GenreProjection.check(projection)));
            } while (cursor.moveToNext());

            return genres;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Inserts with null values because the link is fully described by the item URI.
     */
    private void map(Context context, Media media, Genre genre) {
        context.getContentResolver().insert(MediaStore.Genres.getItemContentUri(media.getId(), genre.getId(), mLog), null);
    }

    /**
     * Deletes only the requested genres that match a linked genre by id.
     */
    private void removeGenresFromMedia(Context context, Media media, List<Genre> genres, List<Genre> ids) {
        for (Genre genre : genres) {
            boolean found = false;

            listLoop:
            for (Genre linked : ids) {
                if (genre.getId().equals(linked.getId())) {
                    found = true;
                    break listLoop;
                }
            }

            if (found) {
                unmap(context, media, genre);
            }
        }
    }

    private void unmap(Context context, Media media, Genre genre) {
        Uri uri = MediaStore.Genres.getItemContentUri(media.getId(), genre.getId(), mLog);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Maps every genre without checking existing links.
     */
    public void addAll(Context context, Media media, List<Genre> genres) {
        if (context == null || media == null || genres == null) {
            return;
        }

        for (Genre genre : genres) {
            map(context, media, genre);
        }
    }

    /**
     * An empty list returns before querying; ID_PROJECTION is enough because only ids are
     * compared.
     */
    public void remove(Context context, Media media, List<Genre> genres) {
        if (context == null || media == null || genres == null || genres.isEmpty()) return;

        List<Genre> ids = load(context, media, GenreDao.GenreProjection.ID_PROJECTION);

        removeGenresFromMedia(context, media, genres, ids);
    }

    /**
     * With linked [1,2] and genres [2,3], the first pass deletes 1 and the second inserts 3.
     */
    public void update(Context context, Media media, List<Genre> genres) {
        if (context == null || media == null || genres == null) {
            return;
        }

        List<Genre> currentGenres = load(context, media, GenreDao.GenreProjection.ID_PROJECTION);

        boolean genreFound;

        // Deletes each linked genre that is absent from the new list.
        for (Genre currentGenre : currentGenres) {
            genreFound = false;
            for (Genre updatedGenre : genres) {
                if (updatedGenre.getId().equals(currentGenre.getId())) {
                    genreFound = true;
                    break;
                }
            }
            if (!genreFound) {
                unmap(context, media, currentGenre);
            }
        }
        // The snapshot is not reloaded; that is harmless here, because this pass inserts only new
        // ids that were never in it and so cannot overlap the ones just deleted.
        for (Genre updatedGenre : genres) {
            genreFound = false;
            for (Genre currentGenre : currentGenres) {
                if (currentGenre.getId().equals(updatedGenre.getId())) {
                    genreFound = true;
                    break;
                }
            }
            if (!genreFound) {
                map(context, media, updatedGenre);
            }
        }
    }
}
