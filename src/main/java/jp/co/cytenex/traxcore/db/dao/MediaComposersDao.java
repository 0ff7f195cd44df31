/*
 * Links media items to composers through MediaStore.Composers item URIs, using the same cursor and
 * loadInDbThread reading pattern as the artist DAO. Here the write methods and the mLog flag
 * belong to each instance. add and update read the current composer ids from media_composers_map
 * with raw SQL. update deletes stale links before inserting missing ones, and both passes use one
 * snapshot taken beforehand. remove compares against full Composer rows loaded through the content
 * URI, and addAll only logs lookups of the media and each composer before mapping them all.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class MediaComposersDao extends Dao {
    private final Logger log = new Logger(MediaComposersDao.class.getSimpleName(), true);

    /**
     * Per instance; passed into each item URI built by map and unmap, and overwritten by the
     * four-argument update for all later calls on this instance.
     */
    private boolean mLog = false;

    public MediaComposersDao(){}
    public MediaComposersDao(boolean logMedia) {
        mLog = logMedia;
    }

    /**
     * Returns null when the composer column is NULL or holds the literal "<unknown>"; otherwise
     * builds a Composer with the given item type.
     */
    public static Composer getFromMediaStoreCursor(Cursor c, MediaMs.MediaMsIndexes indexes, MediaStore.ItemType type) {
        if (!c.isNull(indexes.getComposer())) {
            String composer = MediaMs.getComposer(c, indexes);
            if (composer.equals("<unknown>")) return null;
            return new Composer(composer, type);
        } else {
            return null;
        }
    }

    /**
     * Uses EVERYTHING_PROJECTION, as do the Media and sortOrder overloads.
     */
    private static List<Composer> load(Context context, long mediaId) {
        return load(context, mediaId, ComposerDao.ComposerProjection.EVERYTHING_PROJECTION, null);
    }

    public static List<Composer> load(Context context, long mediaId, String sortOrder) {
        return load(context, mediaId, ComposerDao.ComposerProjection.EVERYTHING_PROJECTION, sortOrder);
    }

    public static List<Composer> load(final Context context, final long mediaId, final ComposerDao.ComposerProjection projection) {
        return load(context, mediaId, projection, null);
    }

    /**
     * Every other load overload ends here; the query runs in the callback given to loadInDbThread,
     * and the result is returned.
     */
    public static List<Composer> load(final Context context, final long mediaId, final ComposerDao.ComposerProjection projection, final String sortOrder) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Composer>>() {
            @Override
            public List<Composer> run() {
                return loadUnsafe(context, mediaId, projection, sortOrder);
            }
        });
    }

    public static List<Composer> load(Context context, Media media) {
        return load(context, media.getId());
    }

    public static List<Composer> load(Context context, Media media, String sortOrder) {
        return load(context, media.getId(), ComposerDao.ComposerProjection.EVERYTHING_PROJECTION, sortOrder);
    }

    public static List<Composer> load(Context context, Media media, ComposerDao.ComposerProjection projection) {
        return load(context, media.getId(), projection, null);
    }

    public static Cursor loadCursor(Context context, long mediaId) {
        return loadCursor(context, mediaId, null, null);
    }

    /**
     * The returned cursor is already on its first row and must be closed by the caller; a null
     * projection is resolved by ComposerDao.ComposerProjection.check.
     */
    public static Cursor loadCursor(Context context, long mediaId, ComposerDao.ComposerProjection projection, String sortOrder) {
        return moveToFirst(context.getContentResolver().query(
                MediaStore.Composers.getContentUri(mediaId),
                ComposerDao.ComposerProjection.check(projection).getProjectionStringArray(), // projection
                null, // selection
                null, // selectionArgs
                sortOrder)); // order
    }

    private static List<Long> loadMediaComposerIds(Context context, final Media media, final ComposerDao.ComposerProjection idProjection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
           @Override
           public List<Long> run() {
               return loadMediaComposerIdsUnsafe(context, media, idProjection);
           }
        });
    }

    /**
     * Queries the map table directly, binding the media id; unlike the artist version, a NULL
     * composer_id is added to the list as null instead of being skipped.
     */
    private static List<Long> loadMediaComposerIdsUnsafe(Context context, final Media media, final ComposerDao.ComposerProjection projection) {
        List<Long> idList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String query = "select composer_id from media_composers_map where media_composers_map.media_id=?";
            cursor = directQuery(context, query, new String[] { String.valueOf(media.getId()) });
            cursor = moveToFirst(cursor);

            if (cursor == null) {
                return idList;
            }

            do {
                Long id = BaseObject.getLong(cursor, "composer_id");
                idList.add(id);
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return idList;
    }

    private static List<Composer> loadUnsafe(Context context, long mediaId, ComposerDao.ComposerProjection projection, String sortOrder) {
        Cursor cursor = null;

        try {
            cursor = loadCursor(context, mediaId, projection, sortOrder);

            List<Composer> composerList = new ArrayList<>();

            if (cursor == null) {
                return composerList;
            }

            // Runs as a do-while because loadCursor leaves the cursor on its first row.
            do {
                Composer composer = new Composer(cursor, ComposerDao.ComposerProjection.check(projection));
                composerList.add(composer);
            } while (cursor.moveToNext());

            return composerList;

        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Inserts a link for each composer that has a non-null id and is absent from the snapshot:
     * linked [1,2] with composers [2,3] inserts 3 only.
     */
    private void mapComposersToMedia(Context context, Media media, List<Composer> composers, List<Long> mediaComposers) {
        for (Composer composer : composers) {
            boolean composerFound = false;

            ListLoop:
            for (Long cuid : mediaComposers) {
                if (cuid.equals(composer.getId())) {
                    composerFound = true;
                    break ListLoop;
                }
            }
            if (!composerFound && composer.getId() != null) {
                map(context, media, composer);
            }
        }
    }

    /**
     * Unmaps only the requested composers that appear among the linked ones, matching on id.
     */
    private void removeComposersFromMedia(Context context, Media media, List<Composer> composers, List<Composer> linkedComposers) {
        for (Composer composer : composers) {
            boolean composerFound = false;

            ListLoop:
            for (Composer linked : linkedComposers) {
                if (composer.getId().equals(linked.getId())) {
                    composerFound = true;
                    break ListLoop;
                }
            }
            if (composerFound) {
                unmap(context, media, composer);
            }
        }
    }

    /**
     * Deletes each linked id that matches no new composer: with linked [1,2] and composers [2,3],
     * the link to 1 is deleted through a Composer built from the id alone.
     */
    private void unmapComposersFromMedia(Context context, Media media, List<Composer> composers, List<Long> mediaComposerIds) {
        for (Long cuid : mediaComposerIds) {
            boolean composerFound = false;

            ListLoop:
            for (Composer composer : composers) {
                // A composer with a null id is skipped.
                if (composer.getId() != null && composer.getId().equals(cuid)) {
                    composerFound = true;
                    break ListLoop;
                }
            }
            if (!composerFound) {
                unmap(context, media, new Composer(cuid));
            }
        }
    }

    /**
     * Only adds the missing links; nothing is removed.
     */
    public void add(Context context, Media media, List<Composer> composers) {
        if (context == null || media == null || composers == null) {
            return;
        }

        List<Long> mediaComposers = loadMediaComposerIds(context, media, ComposerDao.ComposerProjection.ID_PROJECTION);
        mapComposersToMedia(context, media, composers, mediaComposers);
    }

    /**
     * The media and composer lookups only feed debug logs; each composer is mapped whether or not
     * those lookups return null, and existing links are not checked.
     */
    public void addAll(Context context, Media media, List<Composer> composers) {
        if (context == null || media == null || composers == null) {
            return;
        }

        Media ulmedia = MediaDao.load(context, media.getId());
        if (ulmedia == null) {
            log.d("Media is null");
        } else {
            log.d("Media is not null - " + ulmedia.getTitle() + " albumid " + ulmedia.getAlbumId());
        }

        for (Composer composer : composers) {
            Composer ulcomposer = ComposerDao.load(context, composer.getId());
            if (ulcomposer == null) {
                log.d("Composer is null");
            } else {
                log.d("Composer is not null - " + ulcomposer.getComposer());
            }
            map(context, media, composer);

        }
    }

    /**
     * Does no null checks, so media and composer must be non-null.
     */
    public void map(Context context, Media media, Composer composer) {
        context.getContentResolver().insert(MediaStore.Composers.getItemContentUri(media.getId(), composer.getId(), mLog), null);
    }

    public void remove(Context context, Media media, List<Composer> composers) {
        if (context == null || media == null || composers == null || composers.isEmpty()) {
            return;
        }

        // Loads full linked Composer rows through the content URI with EVERYTHING_PROJECTION, not
        // the raw id query.
        List<Composer> artistIds = load(context, media);

        removeComposersFromMedia(context, media, composers, artistIds);
    }

    public void unmap(Context context, Media media, Composer composer) {
        Uri uri = MediaStore.Composers.getItemContentUri(media.getId(), composer.getId(), mLog);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Unmaps first and maps second, both from the one snapshot: linked [1,2] updated to [2,3]
     * deletes 1, then inserts 3.
     */
    public void update(Context context, Media media, List<Composer> composers) {
        if (context == null || media == null || composers == null) {
            return;
        }

        List<Long> mediaComposers = loadMediaComposerIds(context, media, ComposerDao.ComposerProjection.ID_PROJECTION);

        log.d("Update media composers: " + media);
        log.d("  Current composer ids: " + mediaComposers);
        log.d("  Updated composers: " + composers);
        unmapComposersFromMedia(context, media, composers, mediaComposers);
        mapComposersToMedia(context, media, composers, mediaComposers);
    }

    /**
     * Stores the flag on the instance before updating, so it stays in force for later map and
     * unmap calls.
     */
    public void update(Context context, Media media, List<Composer> composers, boolean logMedia) {
        mLog = logMedia;
        update(context, media, composers);
    }
}
