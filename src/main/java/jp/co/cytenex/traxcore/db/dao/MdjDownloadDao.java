/*
 * Keeps the mdj_downloads table, a list of item ids, each flagged by whether it was added
 * automatically. It works through raw SQL with execSQL and directQuery. Each public method runs
 * its statement or query inside loadInDbThread, and addDownloads issues all its inserts within one
 * such callback. The inserts use INSERT OR IGNORE, which makes SQLite skip a row that would break
 * a table constraint instead of raising an error.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;

public class MdjDownloadDao extends Dao {

    public static void addDownload(final Context c, final long id) {
        loadInDbThread(c, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                // A single item added here is always marked as not automatic, so
                // removeAutomaticDownloads keeps it.
                execSQL(c,
                        "INSERT OR IGNORE INTO mdj_downloads(item_id,automatic) VALUES(?,?)",
                        new String[] {
                                Long.toString(id),
                                "0"
                        }
                );
                return null;
            }
        });
    }

    public static void addDownloads(final Context c, final long[] ids, final boolean automatic) {
        loadInDbThread(c, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                // Runs one statement per id. An empty array inserts nothing. The flag is stored as
                // "1" or "0" for every id in the call.
                for (int i = 0; i < ids.length; i++)
                    execSQL(c,
                            "INSERT OR IGNORE INTO mdj_downloads(item_id,automatic) VALUES(?,?)",
                            new String[]{
                                    Long.toString(ids[i]),
                                    automatic ? "1" : "0"
                            }
                    );
                return null;
            }
        });
    }

    public static long[] getMdjDownloadIds(final Context c) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<long[]>() {
            @Override
            public long[] run() {
                return getMdjDownloadIdsUnsafe(c);
            }
        });
    }

    private static long[] getMdjDownloadIdsUnsafe(Context c) {
        // Selects only item_id, ordered by _id, so the array follows the order of the row ids.
        Cursor cursor = directQuery(
                c,
                SqlHelper.select(
                        "mdj_downloads",
                        new String[]{"item_id"}
                )
                + " ORDER BY _id",
                null
        );
        try {
            if (cursor == null)
                return new long[0];

            // The array is sized from getCount before reading, so each row fills exactly one slot.
            long[] ids = new long[cursor.getCount()];
            int idx = 0;
            // The while (moveToNext) loop starts from the position before the first row. It
            // depends on directQuery returning a cursor that has not been moved; otherwise the
            // first row would be skipped.
            while (cursor.moveToNext())
                ids[idx++] = cursor.getLong(0);

            return ids;
        } finally {
            closeCursor(cursor);
        }
    }

    public static void removeAllDownloads(final Context c) {
        loadInDbThread(c, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                execSQL(c,
                        "DELETE FROM mdj_downloads",
                        null);
                return null;
            }
        });
    }

    public static void removeAutomaticDownloads(final Context c) {
        loadInDbThread(c, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                // The bare column in WHERE matches rows whose automatic value SQLite treats as
                // true, meaning nonzero, such as the "1" that addDownloads stores.
                execSQL(c,
                        "DELETE FROM mdj_downloads WHERE automatic",
                        null);
                return null;
            }
        });
    }

    public static void removeDownload(final Context c, final long id) {
        loadInDbThread(c, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                // Removes every row with this item_id, whichever automatic flag it carries.
                execSQL(c,
                        "DELETE FROM mdj_downloads WHERE item_id=?",
                        new String[] {
                                Long.toString(id)
                        }
                );
                return null;
            }
        });
    }

}
