/*
 * Static helpers that write media, albums, artists, composers, genres and playlists to the
 * database through the DAO classes. Each write method opens a transaction with Dao.begin and calls
 * Dao.commit and Dao.endTransaction in a finally block, so commit runs even on an exception or an
 * early return inside the try. Before linked entities are passed to loadOrInsert, each one is
 * given the type of the media it belongs to. An "Unknown artist" row for that type stands in
 * whenever a media or album would otherwise have no artist.
 */
package jp.co.cytenex.traxcore.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaCrate;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.MediaComposersDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaGenresDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjMp4MetaReader;

import junit.framework.Assert;

public class SyncMediaHelper {
    private static final Logger log = new Logger(SyncMediaHelper.class.getSimpleName(), true);


    /**
     * Loads or inserts the "Unknown artist" row for the given type and appends it to the caller's
     * list, which must therefore be mutable. A null result throws a RuntimeException, which leaves
     * a caller's transaction through its finally block.
     */
    public static void addUnknownArtist(Context context, List<Artist> artists, MediaStore.ItemType type) {
        final Artist unknownArtist =
                ArtistDao.loadOrInsert(
                        context,
                        new Artist("Unknown artist", type
                        )
                );
        if (unknownArtist == null) {
            throw new RuntimeException(
                    "In datatase must be Unknown artist inserted for type (" + type + ")!"
            );
        }

        artists.add(
                unknownArtist
        );
    }


    /**
     * MediaDao.processMediaType adjusts the loaded media toward the intended type, and that loaded
     * object is what MediaDao.update writes back.
     */
    public static void changeMediaType(Context context, long mediaId, MediaStore.ItemType intended) {
        final Media mediaForCompare = MediaDao.load(context, mediaId);
        MediaDao.processMediaType(context, mediaForCompare, intended);

        Media m = new Media(mediaId);
        m.setType(mediaForCompare.getType());
        m.setAlbumId(mediaForCompare.getAlbumId());
        MediaDao.update(context, mediaForCompare);
    }


    /**
     * Always returns a non-null list: null becomes a new list, and an empty list gets the unknown
     * artist. Example: null gives [Unknown artist]; [A] is returned unchanged as [A].
     */
    public static List<Artist> checkOrAddUnknownArtist(Context context, List<Artist> artists, MediaStore.ItemType type) {
        if (artists == null) {
            artists = new ArrayList<Artist>();
        }
        if (artists.isEmpty()) {
            addUnknownArtist(context, artists, type);
        }

        return artists;
    }

    /**
     * Unpacks the crate and passes the application context to the full overload.
     */
    public static Media insertMedia(Context context, MediaCrate crate) {
        return insertMedia(context.getApplicationContext(), crate.media, crate.mediaArtists, crate.composers,
                crate.genres, crate.album, crate.albumArtists);
    }

    /**
     * The order matters. Album artists are stored first, because AlbumDao.loadOrInsert takes them.
     * The media is inserted with the stored album's fields. Its own artists, composers and genres
     * are then stored and linked to the returned media. Finally MdjMp4MetaReader reads using the
     * inserted media and the stored album.
     */
    public static Media insertMedia(Context context, Media media, List<Artist> artists, List<Composer> composers,
                                    List<Genre> genres, Album album, List<Artist> albumArtists) {

        MediaComposersDao mediaComposersDao = new MediaComposersDao();
        MediaGenresDao mediaGenresDao = new MediaGenresDao();
        MediaArtistsDao mediaArtistsDao = new MediaArtistsDao();
        Media ret = null;

        log.d("Insert media:" + media);
        log.d(" artists:" + artists);
        log.d(" composers:" + composers);
        log.d(" genres:" + genres);
        log.d(" album:" + album);
        log.d(" album artists:" + albumArtists);

        Dao.begin(context);
        try {
            // After these two calls neither list is null and each has at least one artist.
            artists = checkOrAddUnknownArtist(context, artists, media.getType());
            albumArtists = checkOrAddUnknownArtist(context, albumArtists, media.getType());


            // album is dereferenced without a null check, so callers must pass a non-null album.
            album.setType(media.getType());

            //set type to entities

            if (genres != null) {
                for (Genre genre : genres) {
                    genre.setType(media.getType());
                }
            }

            if (composers != null) {
                for (Composer composer : composers) {
                    composer.setType(media.getType());
                }
            }


            if (artists != null) {
                for (Artist artist : artists) {
                    artist.setType(media.getType());
                }
            }

            if (albumArtists != null) {
                for (Artist artist : albumArtists) {
                    artist.setType(media.getType());
                }
            }

            //load or insert entities
            albumArtists = ArtistDao.loadOrInsert(context, albumArtists);
            // storedAlbum may be null, in which case the album-art block is skipped and
            // fillAlbumFields receives null.
            Album storedAlbum = AlbumDao.loadOrInsert(context, album, albumArtists);

            if(storedAlbum != null) {
                // Art is copied only when the stored album has none and the new album has some;
                // existing art is never replaced on this path.
                if(storedAlbum.getAlbumArt() == null && album.getAlbumArt() != null) {
                    log.w("New album art for album " + storedAlbum.getId());

                    storedAlbum.setAlbumArt(album.getAlbumArt());
                    AlbumDao.update(context, storedAlbum, albumArtists);
                } else if(storedAlbum.getAlbumArt() != null) {
                    log.d("Album " + storedAlbum.getId() + " has albumArt");
                } else {
                    log.d("Album " + storedAlbum.getId() + " has no albumArt");
                }

            }
            //insert
            media.fillAlbumFields(storedAlbum);
            // The returned media, not the argument, is what the link rows below are attached to.
            ret = MediaDao.insert(context, media );
            artists = ArtistDao.loadOrInsert(context, artists);
            composers = ComposerDao.loadOrInsert(context, composers);
            genres = GenreDao.loadOrInsert(context, genres);


            //add media references
            mediaArtistsDao.addAll(context, ret, artists);
            mediaComposersDao.addAll(context, ret, composers);
            mediaGenresDao.addAll(context, ret, genres);


            MdjMp4MetaReader.read(ret, storedAlbum);

        } finally {
            // Commit precedes endTransaction and runs on exceptions as well as on success.
            Dao.commit(context);
            Dao.endTransaction(context);
        }

        return ret;
    }


    public static void insertPlaylist(Context context, Playlist playlist, List<Media> mediaList) {
        log.d("Insert " + playlist);

        // A null playlist or a missing title returns before any transaction is opened.
        if (playlist == null || playlist.getTitle() == null) {
            log.e("Invalid playlist. Cannot be inserted.");
            return;
        }


        Dao.begin(context);
        try {
            Playlist ret = PlaylistDao.insert(context, playlist);
            PlaylistItemsDao.insert(context, ret, mediaList);
            // The modified time comes from the playlist returned by insert, and it is written
            // after the items are inserted.
            PlaylistDao.setModifiedTime(context, ret.getId(), ret.getModifiedTime());
        } finally {
            Dao.commit(context);
            Dao.endTransaction(context);
        }
    }

    /**
     * junit Assert throws AssertionFailedError on a null media, id or guid. The stored row is
     * found by guid, not id, using a projection that carries only guid and type. Artists are added
     * only when that row has no artist links. The full media is then reloaded by the id found
     * through the guid.
     */
    public static Media repairMediaArtist(Context context, Media media, List<Artist> artists) {
        Assert.assertNotNull("Media must be not null.", media);
        Assert.assertNotNull("Media id must be not null.", media.getId());
        Assert.assertNotNull("Media guid must be not null.", media.getGuid());

        Media mediaForCompare = MediaDao.loadByGuid(context, media.getGuid(),
                MediaDao.MediaProjection.GUID_TYPE_PROJECTION);

        if (mediaForCompare == null) {
            log.e("Media really is not in database. ");
            return null;
        }

        Assert.assertNotNull("Type must be not null.", mediaForCompare.getType());


        MediaArtistsDao mediaArtistsDao = new MediaArtistsDao();
        List<Artist> existedArtists = mediaArtistsDao.load(context, mediaForCompare.getId());

        if(existedArtists.isEmpty()) {
            log.d("Media has no artists.");

            // A null or empty artists argument gets the unknown artist.
            if(artists == null || artists.isEmpty()) {
                // existedArtists is empty here, so this always adds the unknown artist for the
                // stored type.
                existedArtists = checkOrAddUnknownArtist(context, existedArtists, mediaForCompare.getType());
            }
            else {
                existedArtists = ArtistDao.loadOrInsert(context, artists);
            }

            mediaArtistsDao.add(context, mediaForCompare, existedArtists);
        } else {
            // Existing links are left as they are, and the artists argument is ignored.
            log.e("Media has artists");
        }

        // Reloading returns the complete record rather than the guid/type projection used above.
        return MediaDao.load(context, mediaForCompare.getId());
    }



    /**
     * Gives one type to every entity in all six lists; null lists are skipped.
     */
    private static void setTypeToAll(MediaStore.ItemType type,
                                     List<Artist>  artists, List<Artist> removedArtists,
                                     List<Composer> composers, List<Composer> removedComposers,
                                     List<Genre> genres, List<Genre> removedGenres
                                    ) {
        //set type to entities
        if (artists != null) {
            for (Artist artist : artists) {
                artist.setType(type);
            }
        }

        if (removedArtists != null) {
            for (Artist artist : removedArtists) {
                artist.setType(type);
            }
        }

        if (composers != null) {
            for (Composer composer : composers) {
                composer.setType(type);
            }
        }

        if (removedComposers != null) {
            for (Composer composer : removedComposers) {
                composer.setType(type);
            }
        }

        if (genres != null) {
            for (Genre genre : genres) {
                genre.setType(type);
            }
        }

        if (removedGenres != null) {
            for (Genre genre : removedGenres) {
                genre.setType(type);
            }
        }
    }

    /**
     * Delta variant: artists, composers and genres are added, and the removed lists are unlinked.
     * Afterwards the media is given the unknown artist if no artist link is left.
     */
    public static Media updateMedia(Context context, Media media, List<Artist> artists, List<Artist> removedArtists,
                                    List<Composer> composers, List<Composer> removedComposers,
                                    List<Genre> genres, List<Genre> removedGenres, Album album) {

        MediaComposersDao mediaComposersDao = new MediaComposersDao();
        MediaGenresDao mediaGenresDao = new MediaGenresDao();
        MediaArtistsDao mediaArtistsDao = new MediaArtistsDao();

        Media ret = null;

        Dao.begin(context);
        try {


            // With an album, the stored media first gets the album fields. A missing row is looked
            // up again through repairMediaArtist, and a null from that returns null, with the
            // finally block still committing.
            if(album != null) {
                Media existedMedia = MediaDao.load(context, media.getId());

                if(existedMedia == null) {
                    existedMedia = SyncMediaHelper.repairMediaArtist(context, media, artists);

                    if(existedMedia == null) {
                        log.e("Media really is not in database. ");
                        return null;
                    }

                }
                existedMedia.fillAlbumFields(album);

                MediaDao.updateWithNullFields(context,
                        existedMedia,
                        false
                );

            }


            // A null from update falls back to repairMediaArtist; ret then holds the reloaded
            // media.
            ret = MediaDao.update(context, media);

            if(ret == null) {
                ret = SyncMediaHelper.repairMediaArtist(context, media, artists);

                if(ret == null) {
                    log.e("Media really is not in database! ");
                    return null;
                }
            }

            // The type comes from the stored media, ret, not from the media argument.
            setTypeToAll(ret.getType(), artists, removedArtists,
                    composers, removedComposers,
                    genres, removedGenres);

            artists = ArtistDao.loadOrInsert(context, artists);
            composers = ComposerDao.loadOrInsert(context, composers);
            genres = GenreDao.loadOrInsert(context, genres);


            //add media references
            mediaArtistsDao.add(context, ret, artists);
            mediaComposersDao.add(context, ret, composers);
            mediaGenresDao.addAll(context, ret, genres);

            //remove media references
            removedArtists = ArtistDao.loadExists(context, removedArtists);
            removedComposers = ComposerDao.loadExists(context, removedComposers);
            removedGenres = GenreDao.loadExists(context, removedGenres);


            mediaArtistsDao.remove(context, ret, removedArtists);
            mediaComposersDao.remove(context, ret, removedComposers);
            mediaGenresDao.remove(context, ret, removedGenres);

            // Checked after removals. Example: a media linked only to A, called with no artists
            // and removedArtists [A], ends with no links and gets Unknown artist.
            List<Artist> existedArtists = MediaArtistsDao.load(context, ret);

            if(existedArtists.isEmpty()) {
                existedArtists = checkOrAddUnknownArtist(context, existedArtists, ret.getType());
                mediaArtistsDao.add(context, ret, existedArtists);
            }

        } finally {
            Dao.commit(context);
            Dao.endTransaction(context);
        }


        return ret;
    }

    /**
     * Replace variant: the link DAOs' update is called with the new lists, instead of add and
     * remove. An empty album copies album fields onto the stored media. Otherwise the album is
     * resolved and written with updateOrInsert.
     */
    public static Media updateMedia(Context context, Media media, List<Artist> artists,
                                    List<Composer> composers, List<Genre> genres, Album album,
                                    List<Artist> albumArtists) {

        MediaComposersDao mediaComposersDao = new MediaComposersDao();
        MediaGenresDao mediaGenresDao = new MediaGenresDao();
        MediaArtistsDao mediaArtistsDao = new MediaArtistsDao();
        Media ret = null;

        log.d("Update media:" + media);
        log.d(" artists:" + artists);
        log.d(" composers:" + composers);
        log.d(" genres:" + genres);
        log.d(" album:" + album);
        log.d(" album artists:" + albumArtists);

        Dao.begin(context);
        try {


            // Only a non-null list gets the unknown artist; a null artists list stays null and is
            // passed on as null.
            if (artists != null) {
                artists = checkOrAddUnknownArtist(context, artists, media.getType());
            }


            if (album != null) {
                album.setType(media.getType());

                if (albumArtists != null) {
                    // album's type was just set to the media's type, so both type sources give the
                    // same value.
                    albumArtists = checkOrAddUnknownArtist(context, albumArtists, album.getType());

                    for (Artist artist : albumArtists) {
                        artist.setType(media.getType());
                    }
                }

                if (album.isEmpty()) {
                    Media existedMedia = MediaDao.load(context, media.getId());

                    if (existedMedia == null) {
                        log.e("Media really is not in database. ");
                        return null;
                    }
                    existedMedia.fillAlbumFields(album);

                    MediaDao.updateWithNullFields(context,
                            existedMedia,
                            false
                    );

                } else {


                    // When the album cannot be identified from its artists, it takes the album id
                    // currently recorded for this media.
                    if (!album.isIdentifiable(albumArtists)) {
                        album.setId(MediaDao.getAlbumId(context, media));
                    }


                    albumArtists = ArtistDao.loadOrInsert(context, albumArtists);
                    album = AlbumDao.updateOrInsert(context, album, albumArtists);
                }
            }


            if (genres != null) {
                for (Genre genre : genres) {
                    genre.setType(media.getType());
                }
            }

            if (composers != null) {
                for (Composer composer : composers) {
                    composer.setType(media.getType());
                }
            }


            if (artists != null) {
                for (Artist artist : artists) {
                    artist.setType(media.getType());
                }
            }


            // album here is null when none was passed, is the argument when it was empty, and is
            // otherwise the result of updateOrInsert.
            media.fillAlbumFields(album);
            ret = MediaDao.update(context, media);

            artists = ArtistDao.loadOrInsert(context, artists);
            composers = ComposerDao.loadOrInsert(context, composers);
            genres = GenreDao.loadOrInsert(context, genres);

            mediaArtistsDao.update(context, ret, artists);
            mediaComposersDao.update(context, ret, composers);
            mediaGenresDao.update(context, ret, genres);
        } finally {
            Dao.commit(context);
            Dao.endTransaction(context);
        }

        return ret;
    }

    public static void updatePlaylist(Context context, Playlist playlist, List<Media> mediaList) {
        log.d("Update " + playlist);


        Dao.begin(context);
        try {
            // A playlist without an id gets it by loading with an ID-only projection. When none is
            // found, the method returns inside the try, and the finally still commits.
            if (playlist.getId() == null) {
                BaseObject existedId = PlaylistDao.load(context, playlist,
                        PlaylistDao.PlaylistProjection.ID_PROJECTION);

                if (existedId == null) {
                    log.e("Playlist is not found in our database. " + playlist.getGuid());
                    return;
                }

                playlist.setId(existedId.getId());
            }

            // Deleting all items before inserting replaces the whole item list; reversing the two
            // calls would delete the new items.
            PlaylistItemsDao.deleteAll(context, playlist);
            PlaylistItemsDao.insert(context, playlist, mediaList);
            PlaylistDao.update(context, playlist);

        } finally {
            Dao.commit(context);
            Dao.endTransaction(context);
        }
    }
}
