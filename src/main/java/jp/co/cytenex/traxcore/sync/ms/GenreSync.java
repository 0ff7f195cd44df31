/*
 * Links newly added local media to genres taken from Android's MediaStore. syncGenreMedia reads
 * every MediaStore genre and its member ids, and maps each id through the new-media table loaded
 * by NewMediaDao to a local media id. For each match it finds or creates the local genre, records
 * the link and removes that table entry. At the end the whole new-media table is cleared, so media
 * that appear in no genre are dropped from it as well.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.dao.GenreMediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.NewMediaDao;
import jp.co.cytenex.traxcore.db.dao.ms.GenreMsDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.ms.GenreMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class GenreSync {
    private final Logger log = new Logger(GenreSync.class.getSimpleName(), true);

    private final Context context;
    private final ContentResolver contentResolver;
    private final NewMediaDao newMediaDao;
    /**
     * Static, so the genres loaded last by any instance stay visible to other code; it is null
     * when loading returned nothing.
     */
    public static GenreMs[] genresMs;


    public GenreSync(Context context, ContentResolver contentResolver) {
        this.context = context;
        this.contentResolver = contentResolver;
        this.newMediaDao = new NewMediaDao(this.context);
    }

    private String[] splitMultiGenres(String g) {
        // Splits a combined genre name on a semicolon plus any following spaces, so "Rock; Pop"
        // becomes "Rock" and "Pop".
        return g.split(";\\s*");
    }

    public void syncGenreMedia() {
        int startTime = (int) SystemClock.elapsedRealtime();
        log.d("GenreMedia synchronization start");

        genresMs = GenreMsDao.getAllGenres(contentResolver);
        // With no genres the method returns before deleteAll, so the new-media table is kept for a
        // later run.
        if (genresMs == null) return;


        // Keys are MediaStore media ids and values are local media ids; only ids found here are
        // linked.
        Map<Long, Long> newMediaList = newMediaDao.loadAll();

        for (GenreMs genre : genresMs) {
            for (long mediaId : GenreMsDao.getGenreMedia(contentResolver, genre.getId())) {
                Long localMediaId = newMediaList.get(mediaId);
                if (localMediaId != null) {

                    String[] genreList = splitMultiGenres(genre.getGenre());

                    // One transaction per media covers all of its genre names and the removal of
                    // its new-media entry.
                    Dao.begin(context);
                    try {

                        for (String genreName : genreList) {

                            // The type is loaded again for each genre name, and changeTypeByGenre
                            // may give the genre a type other than the media's current one.
                            MediaStore.ItemType type = MediaDao.loadMediaType(context, localMediaId);

                            if (type == null) {
                                // media type could not be loaded, skip the remaining genres
                                break;
                            }

                            MediaStore.ItemType newType = MediaDao.changeTypeByGenre(context, localMediaId, type, genreName);
                            BaseObject dbGenre = GenreDao.loadOrInsert(context, genreName, newType);
                            GenreMediaDao.insertGenreMedia(context, dbGenre.getId(), localMediaId);
                        }

                        // Removes only the stored entry. newMediaList still holds the id, so a
                        // media listed under several MediaStore genres is linked for each of them.
                        newMediaDao.delete(mediaId);

                    } finally {
                        Dao.commit(context);
                        Dao.endTransaction(context);
                    }
                }
            }
        }

        newMediaDao.deleteAll();

        int endTime = (int) SystemClock.elapsedRealtime() - startTime;
        log.d("GenreMedia synchronization end int time " + endTime);
    }
}
