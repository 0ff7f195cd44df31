package jp.co.cytenex.traxcore.db.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.store.ComposersStore;

public class ComposerDbUtils {

    private final Logger log = new Logger(ComposerDbUtils.class.getSimpleName(), true);

    /**
     * Get all album Ids for the specified composer Id
     *
     * @param context    The {@link Context} to use
     * @param composerId The Id of the composer to return the album Ids for
     * @return The album Ids for the specified composer Id
     */
    public static List<Long> getComposerAlbumIds(final Context context, final long composerId) {
        Cursor cursor = null;
        List<Long> albumIds = null;

        try {
            final Uri composerAlbumsUri = ComposersStore.Albums.getContentUri(composerId);
            cursor = context.getContentResolver().query(composerAlbumsUri, new String[]{"album_id"},
                    null, null, null);

            albumIds = new ArrayList<Long>();

            // A null cursor or an empty result leaves the list empty rather than null, so callers
            // can always iterate it.
            if (null != cursor && cursor.moveToFirst()) {
                // The index is read once because the projection asks for exactly this one column.
                final int idx = cursor.getColumnIndex("album_id");

                do {
                    albumIds.add(cursor.getLong(idx));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if the query or a read throws, so no database handle
            // leaks.
            if (null != cursor) {
                cursor.close();
            }
        }

        return albumIds;
    }

    /**
     * Get all album Ids for the specified composer Ids
     *
     * @param context     The {@link Context} to use
     * @param composerIds The list of ids for the composers to return the album Ids for
     * @return The album Ids for the specified composer Ids
     */
    public static long[] getComposerAlbumIds(final Context context, final long[] composerIds) {
        // Results are concatenated in composer order without removing duplicates; an album shared
        // by two composers appears twice.
        final List<Long> albumIds = new ArrayList<>();

        // An empty id array yields an empty long array; each composer costs one separate query.
        for (final long composerId : composerIds) {
            albumIds.addAll(getComposerAlbumIds(context, composerId));
        }

        return Utils.longListToLongArray(albumIds);
    }

}
