/*
 * Sizes and resets the static caches of several asynchronous loaders. init hands each loader the
 * context and a fixed capacity, while clearCaches empties only the album-artwork loaders.
 */
package jp.co.cytenex.traxcore.app;

import android.content.Context;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.AlbumArtistDao;
import jp.co.cytenex.traxcore.db.dao.ArtistAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.ComposerAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.GenreAlbumsDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.library.VideoFragment;

public class CacheHelper {
    private static final Logger log = new Logger(CacheHelper.class.getSimpleName(), true);

    /**
     * One public capacity shared by all four artwork-path loaders, so changing it resizes the
     * artist, composer, genre and playlist artwork caches together.
     */
    public static final int ARTWORKS_PATH_CACHE_SIZE = 40;
    private static final int LYRICS_CACHE_SIZE = 10;
    private static final int MEDIA_ARTISTS_CACHE_SIZE = 300;
    private static final int ALBUM_ARTISTS_CACHE_SIZE = 300;
    private static final int VIDEO_THUMBNAILS_CACHE_SIZE = 40;

    /**
     * Clears only the four artwork loaders; the media-artist, album-artist and video-thumbnail
     * caches keep their entries.
     */
    public static void clearCaches() {
        log.d("Clear caches");
        ArtistAlbumsDao.ArtistAlbumsArtworksAsyncLoader.clearCache();
        ComposerAlbumsDao.ComposerAlbumsArtworksAsyncLoader.clearCache();
        GenreAlbumsDao.GenreAlbumsArtworksAsyncLoader.clearCache();
        PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.clearCache();
    }

    /**
     * Each loader gets the same context plus its own capacity: 300 for both artist loaders, 40 for
     * each artwork loader and 40 for video thumbnails.
     */
    public static void init(final Context context) {
        MediaArtistsDao.MediaArtistsAsyncLoader.init(context, MEDIA_ARTISTS_CACHE_SIZE);
        AlbumArtistDao.AlbumArtistsAsyncLoader.init(context, ALBUM_ARTISTS_CACHE_SIZE);
        ArtistAlbumsDao.ArtistAlbumsArtworksAsyncLoader.init(context, ARTWORKS_PATH_CACHE_SIZE);
        ComposerAlbumsDao.ComposerAlbumsArtworksAsyncLoader.init(context, ARTWORKS_PATH_CACHE_SIZE);
        GenreAlbumsDao.GenreAlbumsArtworksAsyncLoader.init(context, ARTWORKS_PATH_CACHE_SIZE);
        PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.init(context, ARTWORKS_PATH_CACHE_SIZE);
        VideoFragment.VideoThumbnailsAsyncCreator.init(context, VIDEO_THUMBNAILS_CACHE_SIZE);
    }

}
