package jp.co.cytenex.traxcore.db.ms;

import android.content.Context;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.ms.AlbumMsDao;

public class MediaStoreAlbumArtHelper {

    private static final Logger log = new Logger(MediaStoreAlbumArtHelper.class.getSimpleName(), true);

    /**
     * Force generation of album art associated with a given album.
     *
     * @return album art path, or null if creation failed
     */
    public static String generateAlbumArt(Context context, long mediaId, long albumId) {

        String art = null;

        // Art is only looked up after creation reports success; otherwise the method returns null
        // without querying.
        boolean created = AlbumMsDao.createAlbumArtwork(context.getContentResolver(), albumId);
        if (created) {
            // May still return null if the lookup finds nothing after a successful creation.
            art = AlbumMsDao.getAlbumArt(context, albumId);
            log.d("Album force created:" + art);
        } else {
            log.d("Album(" + albumId + ") force creation failed");
        }

        return art;
    }
}
