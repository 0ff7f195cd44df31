/*
 * Stores and reads the app info record through InfoStore's content URI. exist decides whether
 * insertOrUpdate and insertOrUpdateAppProvision insert a new row or update the existing ones.
 * Updates pass no selection, so they apply to every row the URI returns. provision reads the
 * app_provision column and reports whether it holds 1.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Info;
import jp.co.cytenex.traxcore.db.store.InfoStore;

public class InfoDao extends Dao {

    private final Logger log = new Logger(InfoDao.class.getSimpleName(), true);

    public static boolean exist(final Context c) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                return existUnsafe(c);
            }
        });
    }

    private static boolean existUnsafe(Context c) {
        final Cursor cursor = load(c);
        // A null cursor from moveToFirst means the info query found no row.
        final boolean exist = cursor != null;
        closeCursor(cursor);
        return exist;
    }

    public static Uri insert(Context c, Info info) {
        return c.getContentResolver().insert(InfoStore.CONTENT_URI, info.toContentValues());
    }

    public static Uri insertAppProvision(Context c, Info info) {
        // Insert passes true to toAppProvisionContentValues, and updateAppProvision passes false,
        // so the two paths can send different values.
        return c.getContentResolver().insert(InfoStore.CONTENT_URI, info.toAppProvisionContentValues(true));
    }

    public static boolean insertOrUpdate(Context c, Info info) {
        // When no row exists, success means the insert returned a URI. When a row exists, success
        // means at least one row was updated.
        return !exist(c)
                ? insert(c, info) != null
                : update(c, info) > 0;
    }

    public static boolean insertOrUpdateAppProvision(Context c, Info info) {
        return !exist(c)
                ? insertAppProvision(c, info) != null
                : updateAppProvision(c, info) > 0;
    }

    public static Cursor load(Context c) {
        return moveToFirst(c.getContentResolver().query(InfoStore.CONTENT_URI, null, null, null, null));
    }

    public static Cursor loadAppProvision(Context c) {
        return moveToFirst(c.getContentResolver().query(
                InfoStore.CONTENT_URI,
                new String[]{"app_provision"},
                null,
                null,
                null
        ));
    }

    public static boolean provision(final Context c) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                return provisionUnsafe(c);
            }
        });
    }

    private static boolean provisionUnsafe(Context c) {
        Cursor cursor = loadAppProvision(c);
        if (cursor == null) {
            closeCursor(cursor);
            return false;
        }

        // Stays 0 unless the read succeeds, and 0 gives false below.
        int appProvision = 0;
        try {
            appProvision = Info.getAppProvision(cursor);
        } finally {
            closeCursor(cursor);
        }

        // Only the value 1 means provisioned; 0 and every other value give false, as does a
        // missing row.
        return appProvision == 1;
    }

    public static int update(Context c, Info info) {
        return c.getContentResolver().update(InfoStore.CONTENT_URI, info.toContentValues(), null, null);
    }

    public static int updateAppProvision(Context c, Info info) {
        return c.getContentResolver().update(InfoStore.CONTENT_URI, info.toAppProvisionContentValues(false), null, null);
    }

}
