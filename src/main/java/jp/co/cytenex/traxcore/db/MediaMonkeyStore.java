package jp.co.cytenex.traxcore.db;

import android.content.Context;
import android.net.Uri;

import jp.co.cytenex.traxcore.BuildConfig;
import jp.co.cytenex.traxcore.Logger;

/**
 * The contract of MediaMonkeyStoreProvider outside the table stores: direct SQL, transaction
 * operations and the modification history. Paths are the ones MediaUriMatcher registers.
 */
public class MediaMonkeyStore {

    /**
     * Tagged with the short class name so log lines can be traced to this class.
     */
    private static final Logger log = new Logger(MediaMonkeyStore.class.getSimpleName(), true);

    public static final String AUTHORITY = BuildConfig.AUTHORITY;

    /**
     * Base string for every URI here; the trailing slash lets paths be appended directly.
     */
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * Query with the SQL as selection and its arguments as selectionArgs.
     */
    public static final Uri QUERY_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "query");

    /**
     * Update with the SQL statement as selection.
     */
    public static final Uri EXEC_SQL_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "exec_sql");

    /**
     * A URI that no table is notified under, for cursors that must not follow changes.
     */
    public static final Uri NONSENCE_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "nonsence");

    /**
     * Holds only constants and nested classes, so it is never instantiated.
     */
    private MediaMonkeyStore() {
    }

    /**
     * Transaction operations, run by inserting on the URI.
     */
    public static final class Operation {
        public static final Uri BEGIN_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "begin");
        public static final Uri COMMIT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "commit");
        public static final Uri END_TRANSACTION_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "end_transaction");

        private Operation() {
        }
    }

    /**
     * The history of changed media fields (table modifications).
     */
    public static final class Modifications {
        public static final String PATH = "modifications";
        /**
         * In UriMatcher syntax "#" matches one numeric segment, so item URIs end in a plain id.
         */
        public static final String PATH_ID = PATH + "/#";

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + PATH);

        /**
         * Modifications older than this many seconds are dropped by cleanOld.
         */
        private static final long MAX_AGE_SECONDS = 30L * 24 * 60 * 60;

        private Modifications() {
        }

        public static Uri getItemContentUri(long id) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID, id));
        }

        /**
         * Deletes the modifications recorded more than 30 days ago (time_stamp is in seconds).
         */
        public static void cleanOld(Context context) {
            // time_stamp is in seconds, so milliseconds are divided first; MAX_AGE_SECONDS is
            // 2,592,000. For example, a clock at 1,700,000,000 s gives a cutoff of 1,697,408,000.
            long oldest = System.currentTimeMillis() / 1000L - MAX_AGE_SECONDS;
            // A strict "<" keeps rows stamped exactly at the cutoff; the cutoff is bound as a
            // string argument.
            int deleted = context.getContentResolver().delete(CONTENT_URI, "time_stamp<?",
                    new String[]{Long.toString(oldest)});
            log.d("Old modifications deleted: " + deleted);
        }
    }
}
