/*
 * Looks up, inserts and deletes composer rows in ComposersStore and turns them into Composer
 * objects. A composer is found either by its id or by its name and type together;
 * loadCursor(Context, Composer) picks between the two. loadOrInsert builds on that lookup to reuse
 * an existing row, or to insert a new one and read it back through the returned URI. The load
 * methods pass a TransactionCallback to Dao.loadInDbThread, and the private loadUnsafe overloads
 * close their cursors. parse turns a ";"-separated string into unsaved Composer objects that can
 * then go through loadOrInsert or loadExists.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class ComposerDao extends Dao {

    private static final Logger log = new Logger(ComposerDao.class.getSimpleName(), true);

    public static void delete(Context context, long[] composerIds, OnPostDeleteCallback callback) {
        // Uses the plural message resource when more than one id is given. The per-item callback
        // deletes each composer by its item URI and reports how many rows the resolver removed.
        DialogUtils.deleteDialog(context, composerIds.length > 1 ? R.string.composers_will_be_deleted : R.string.composer_will_be_deleted, composerIds, callback, new DialogUtils.DeleteItemCallback<Long>() {
            @Override
            public int delete(Context context, Long composerId) {
                final Uri uri = ComposersStore.getItemContentUri(composerId);

                final int deleteCount = context.getContentResolver().delete(
                        uri,
                        null,
                        null
                );

                return deleteCount;
            }
        });
    }

    /**
     * Reads the row back through the URI the resolver returned, so the result carries the values
     * as stored, including the new id.
     */
    public static Composer insert(Context context, Composer composer) {
        final Uri uri = context.getContentResolver().insert(ComposersStore.CONTENT_URI, composer.toContentValues());
        return load(context, uri);
    }

    /**
     * Returns null when the context or list is null. Otherwise it returns one entry per input in
     * the same order, and an entry is null where the single-item loadOrInsert returned null.
     */
    public static List<Composer> loadOrInsert(Context context, List<Composer> composers) {
        if (context == null || composers == null) {
            return null;
        }

        final List<Composer> result = new ArrayList<Composer>();

        for (Composer composer : composers) {
            final Composer readComposer = loadOrInsert(context, composer);
            result.add(readComposer);
        }

        return result;
    }

    public static Composer loadOrInsert(Context context, Composer composer) {
        if (composer == null) {
            return null;
        }

        // A composer without an id can be matched or inserted only when both name and type are
        // set; otherwise nothing is looked up or inserted.
        if (composer.getId() == null && (composer.getComposer() == null || composer.getType() == null)) {
            return null;
        }

        Composer actualComposer = ComposerDao.load(context, composer);
        if (actualComposer == null) {
            actualComposer = ComposerDao.insert(context, composer);
        }

        return actualComposer;
    }

    public static Composer load(final Context context, final long id) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Composer>() {
            @Override
            public Composer run() {
                return loadUnsafe(context, id);
            }
        });
    }

    /**
     * Logs an error and returns null when no row has the id; otherwise builds the Composer from
     * the first row.
     */
    private static Composer loadUnsafe(Context context, long id) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, id);

            if (cursor == null) {
                log.e("Cannot find composer with ID: " + id);

                return null;
            }

            return new Composer(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public static Composer load(Context context, final Uri uri) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Composer>() {
            @Override
            public Composer run() {
                return loadUnsafe(context, uri);
            }
        });
    }

    /**
     * Returns before the try block because a null cursor has nothing to close.
     */
    private static Composer loadUnsafe(Context context, Uri uri) {
        Cursor cursor = null;
        cursor = Dao.loadCursor(context, uri);

        if (cursor == null) {
            return null;
        }

        try {
            return new Composer(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Splits on ";" and gives each piece the same type: "A;B" gives two composers, "A;;B" gives
     * three with an empty middle name, and "A;B;" gives two because String.split drops trailing
     * empty strings. Null or empty input yields an empty list.
     */
    public static List<Composer> parse(String composers, MediaStore.ItemType type) {
        final List<Composer> result = new ArrayList<Composer>();

        if (composers == null || composers.length() == 0) {
            return result;
        }

        for (String composer : composers.split(";")) {
            result.add(new Composer(composer, type));
        }

        if (result.isEmpty()) {
            return null;
        }

        return result;
    }

    /**
     * Keeps only the composers found in the store, as their stored versions; composers not found
     * are dropped, so the result can be shorter than the input.
     */
    public static List<Composer> loadExists(Context context, List<Composer> composers) {
        final List<Composer> result = new ArrayList<Composer>();
        for (Composer composer : composers) {
            composer = load(context, composer);
            if (composer != null) {
                result.add(composer);
            }
        }
        return result;
    }

    public static Composer load(final Context context, final Composer composer) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Composer>() {
            @Override
            public Composer run() {
                return loadUnsafe(context, composer);
            }
        });
    }

    private static Composer loadUnsafe(Context context, Composer composer) {
        Cursor cursor = null;
        cursor = loadCursor(context, composer);

        if (cursor == null) {
            return null;
        }

        try {
            final Composer resultComposer = new Composer(cursor);
            return resultComposer;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Cursor loadCursor(Context context, long id) {
        return loadCursor(context, id, null);
    }

    /**
     * A null projection falls back to EVERYTHING_PROJECTION. The caller must close the returned
     * cursor, and null means no row.
     */
    public static Cursor loadCursor(Context context, long id, ComposerProjection projection) {
        final Uri uri = ComposersStore.getItemContentUri(id);

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection != null ? projection.getProjectionStringArray() : ComposerProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                null,
                null,
                null
        );

        cursor = Dao.moveToFirst(cursor);

        return cursor;
    }

    public static Cursor loadCursor(Context context, String name, MediaStore.ItemType type) {
        return loadCursor(context, name, type, null);
    }

    /**
     * Matches on the exact name and the type, with the type value passed as a string argument.
     */
    public static Cursor loadCursor(Context context, String name, MediaStore.ItemType type, ComposerProjection projection) {
        Cursor cursor = context.getContentResolver().query(
                ComposersStore.CONTENT_URI,
                projection != null ? projection.getProjectionStringArray() : ComposerProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                "composer=? AND type=?",
                new String[]{name, type.get() + ""},
                null
        );

        cursor = Dao.moveToFirst(cursor);

        return cursor;
    }

    /**
     * An id takes priority over name and type; a null composer, or one with neither an id nor both
     * name and type, gives null without a query.
     */
    public static Cursor loadCursor(Context context, Composer composer) {
        if (composer == null) {
            return null;
        }

        Cursor cursor = null;
        if (composer.getId() != null) {
            cursor = loadCursor(context, composer.getId());
        } else if (composer.getComposer() != null && composer.getType() != null) {
            cursor = loadCursor(context, composer.getComposer(), composer.getType());
        }

        return cursor;
    }

    /**
     * Lists composers through the read-only URI, limited by SqlHelper.inMusic(null).
     */
    public static CursorLoader loadCursorLoader(Context context, ComposerProjection projection) {
        return new CursorLoader(
                context,
                DbUtils.convertToReadOnlyUri(ComposersStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        );
    }

    public static enum ComposerProjection implements Dao.IDatabaseProjection {
        EVERYTHING_PROJECTION,
        LIST_PROJECTION,
        ID_PROJECTION,
        COMPOSER_PROJECTION;

        /**
         * Maps null to EVERYTHING_PROJECTION so callers can pass an optional projection.
         */
        public static ComposerProjection check(ComposerProjection projection) {
            if (projection == null) {
                return EVERYTHING_PROJECTION;
            }

            return projection;
        }

        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case EVERYTHING_PROJECTION:
                    // EVERYTHING_PROJECTION and LIST_PROJECTION request the same five columns.
                    return new String[]{"_id", "composer", "type", "number_of_albums", "number_of_tracks"};
                case LIST_PROJECTION:
                    return new String[]{"_id", "composer", "type", "number_of_albums", "number_of_tracks"};
                case ID_PROJECTION:
                    return new String[]{"_id"};
                case COMPOSER_PROJECTION:
                    return new String[]{"composer"};
            }
            return null;
        }
    }
}
