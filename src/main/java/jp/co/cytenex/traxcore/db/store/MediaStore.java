/*
 * Names the audio media table, its content URIs and its three media-to-artist, composer and genre
 * map tables, and turns the integer type and source codes stored in rows into enums. Path
 * constants grow by suffix from PATH, so a pattern such as PATH_ID_ARTISTS_ID_LOG reads
 * "audio/media/#/artists/#/log", with one '#' for each id its builder takes. Each id-based builder
 * hands such a pattern and its ids to DbUtils.completeUriString and parses the result. Overloads
 * with a boolean log flag pick the "/log" variant when it is true and the plain pattern otherwise.
 */
package jp.co.cytenex.traxcore.db.store;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;

public class MediaStore implements AudioColumns {
    /**
     * Shared by both nested enums, which report an unexpected code through it from getType and
     * getSource.
     */
    private static final Logger log = new Logger(MediaStore.class.getSimpleName(), true);

    /**
     * Suffix that turns an item pattern into the log variant chosen when a builder's log flag is
     * true.
     */
    private static final String LOG = "/log";

    protected MediaStore() {
    }

    public static final String PATH = "audio/media";
    /**
     * The '#' segment marks where a media id goes; every nested media pattern below extends this
     * string, so changing it changes all of them.
     */
    public static final String PATH_ID = PATH + "/#";
    public static final String PATH_ID_CHAKU = "audio/CHAKU/media";
    public static final String PATH_ID_LOG = PATH_ID + LOG;
    public static final String PATH_ID_EXTERNAL = PATH_ID + "/external";

    /**
     * Batch paths hang directly off PATH, not PATH_ID, so they carry no id.
     */
    public static final String BATCH_BEGIN = PATH + "/batch_begin";
    public static final String BATCH_END = PATH + "/batch_end";
    /**
     * Collection URI for audio media; the batch URIs below use the same authority prefix with the
     * batch paths.
     */
    public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + PATH;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    public static final Uri BATCH_BEGIN_URI = Uri.parse("content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + BATCH_BEGIN);
    public static final Uri BATCH_END_URI = Uri.parse("content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/" + BATCH_END);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/audio";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/audio";

    public static final String TABLE_NAME = "media";
    /**
     * Orders by mdj_sorting, then mdj_reading, then title; COLLATE LOCALIZED binds only to the
     * term it follows, so mdj_sorting uses the default collation, and all three terms sort
     * ascending.
     */
    public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";

    //sort order
    //mdj artist sorting, mdj artist reading, mdj sorting, mdj reading, title
    public static final String ARTISTS_SORT_ORDER = "mdj_artist_sorting, mdj_artist_reading COLLATE LOCALIZED ASC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";

    /**
     * PATH_ID_ARTISTS_ID carries two '#' segments, media id first and artist id second, matching
     * the two ids that Artists.getItemContentUri passes.
     */
    public static final String PATH_ID_ARTISTS = PATH_ID + "/artists";
    public static final String PATH_ID_ARTISTS_ID = PATH_ID_ARTISTS + "/#";
    public static final String PATH_ID_ARTISTS_ID_LOG = PATH_ID_ARTISTS_ID + LOG;

    /**
     * Plain item URI without the log suffix; gives the same result as getItemContentUri(id,
     * false).
     */
    public static Uri getItemContentUri(long id) {
        return Uri.parse(DbUtils.completeUriString(PATH_ID, id));
    }

    public static Uri getItemContentUri(long id, boolean log) {
        return Uri.parse(log ? DbUtils.completeUriString(PATH_ID_LOG, id) : DbUtils.completeUriString(PATH_ID, id));
    }

    /**
     * Converts ids in input order into an array of exactly mediaIds.length slots, so an empty
     * input gives an empty array and a null input throws NullPointerException at the length read.
     */
    public static Uri[] getItemsContentUris(long[] mediaIds) {
        Uri[] mediaItemsUris = new Uri[mediaIds.length];
        int i = 0;
        for (long mediaId : mediaIds) {
            Uri uri = getItemContentUri(mediaId);
            mediaItemsUris[i++] = uri;
        }
        return mediaItemsUris;
    }

    /**
     * Same conversion as getItemsContentUris but into a growable ArrayList, keeping input order
     * and any duplicate ids.
     */
    public static ArrayList<Uri> getItemsContentUrisList(long[] mediaIds) {
        ArrayList<Uri> mediaItemsUris = new ArrayList<>();
        for (long mediaId : mediaIds) {
            mediaItemsUris.add(getItemContentUri(mediaId));
        }
        return mediaItemsUris;
    }

    /**
     * Uses the "/external" variant of the item pattern, "audio/media/#/external", with the media
     * id in the '#' slot.
     */
    public static Uri getExternalItemContentUri(long mediaId) {
        return Uri.parse(DbUtils.completeUriString(PATH_ID_EXTERNAL, mediaId));
    }

    //extra columns
    public interface ArtistsColumns extends BaseColumns {
        String ARTIST_ID = "artist_id";
        String MEDIA_ID = "media_id";
    }

    /**
     * Each row of media_artists_map holds an artist_id and a media_id pair plus its own _id.
     */
    public static final class Artists implements ArtistsColumns {
        private Artists() {
        }

        public static final String TABLE_NAME = "media_artists_map";

        @Deprecated
        public static final String[] MEDIA_ARTIST_FULL_PROJECTION = {
                ARTIST_ID,
                MEDIA_ID,
                _ID,
        };

        /**
         * Collection URI for one media's artist rows, filling the single '#' of PATH_ID_ARTISTS
         * with the media id.
         */
        public static Uri getContentUri(long mediaId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_ARTISTS, mediaId));
        }

        public static Uri getItemContentUri(long mediaId, long artistId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_ARTISTS_ID, mediaId, artistId));
        }

        /**
         * True selects the log pattern; false delegates to the two-argument overload so both paths
         * yield an identical URI.
         */
        public static Uri getItemContentUri(long mediaId, long artistId, boolean log) {
            if (log) {
                return Uri.parse(DbUtils.completeUriString(PATH_ID_ARTISTS_ID_LOG, mediaId, artistId));
            } else {
                return getItemContentUri(mediaId, artistId);
            }
        }

        /**
         * Map rows come back in ascending _id order.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    }

    public static final String PATH_ID_COMPOSERS = PATH_ID + "/composers";
    public static final String PATH_ID_COMPOSERS_ID = PATH_ID_COMPOSERS + "/#";
    public static final String PATH_ID_COMPOSERS_ID_LOG = PATH_ID_COMPOSERS_ID + LOG;

    public interface ComposersColumns extends BaseColumns {
        String COMPOSER_ID = "composer_id";
        String MEDIA_ID = "media_id";
    }

    /**
     * Mirrors Artists for composers, using composer_id and the PATH_ID_COMPOSERS patterns.
     */
    public static final class Composers implements ComposersColumns {
        private Composers() {
        }

        public static final String TABLE_NAME = "media_composers_map";

        public static Uri getContentUri(long mediaId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_COMPOSERS, mediaId));
        }

        /**
         * The media id fills the first '#' of PATH_ID_COMPOSERS_ID and the second argument fills
         * the second.
         */
        public static Uri getItemContentUri(long mediaId, long artistId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_COMPOSERS_ID, mediaId, artistId));
        }

        public static Uri getItemContentUri(long mediaId, long composerId, boolean log) {
            if (log) {
                return Uri.parse(DbUtils.completeUriString(PATH_ID_COMPOSERS_ID_LOG, mediaId, composerId));
            } else {
                return getItemContentUri(mediaId, composerId);
            }
        }

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    }

    public static final String PATH_ID_GENRES = PATH_ID + "/genres";
    public static final String PATH_ID_GENRES_ID = PATH_ID_GENRES + "/#";
    public static final String PATH_ID_GENRES_ID_LOG = PATH_ID_GENRES_ID + LOG;

    /**
     * The fully qualified parent is required: inside this declaration the simple name
     * GenresColumns would mean the nested interface itself, so the parent is the top-level
     * interface of the same package.
     */
    public interface GenresColumns extends jp.co.cytenex.traxcore.db.store.GenresColumns {
        String MEDIA_ID = "media_id";
        String GENRE_ID = "genre_id";
        String ALBUM_ID = "album_id";
    }

    /**
     * Mirrors Artists for genres, using the PATH_ID_GENRES patterns.
     */
    public static final class Genres implements GenresColumns {
        private Genres() {
        }

        public static final String TABLE_NAME = "media_genres_map";

        public static Uri getContentUri(long mediaId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_GENRES, mediaId));
        }

        public static Uri getItemContentUri(long mediaId, long genreId) {
            return Uri.parse(DbUtils.completeUriString(PATH_ID_GENRES_ID, mediaId, genreId));
        }

        public static Uri getItemContentUri(long mediaId, long genreId, boolean log) {
            if (log) {
                return Uri.parse(DbUtils.completeUriString(PATH_ID_GENRES_ID_LOG, mediaId, genreId));
            } else {
                return getItemContentUri(mediaId, genreId);
            }
        }

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    }

    /**
     * Codes 0 to 8 run without a gap, 9 is unused and MDJ jumps to 10000, which is why getType
     * compares get() values rather than indexing values() by key.
     */
    public enum ItemType {

        MUSIC(0), //music
        PODCAST(1), //podcast
        AUDIOBOOK(2), //audiobook
        CLASSICAL_MUSIC(3), //classical music
        MUSIC_VIDEO(4), //music video
        VIDEO(5), //video
        TV(6), //tv
        VIDEO_PODCAST(7), //video podcast
        NEWS(8), //news
        MDJ(10000);

        private final int mType;

        ItemType(int type) {
            mType = type;
        }

        /**
         * Builds a fresh four-element array on each call, so a caller may change it without
         * affecting others; CLASSICAL_MUSIC, MUSIC_VIDEO, TV, VIDEO_PODCAST, NEWS and MDJ are left
         * out.
         */
        static public ItemType[] supportValues() {
            return new MediaStore.ItemType[]{
                    MUSIC,
                    PODCAST,
                    AUDIOBOOK,
                    VIDEO
            };
        }

        /**
         * Copies all ten values and removes every one passed; duplicates in the arguments are
         * harmless. getComplement(MUSIC, VIDEO) returns the other eight in declaration order, and
         * with no arguments all ten come back.
         */
        static public ItemType[] getComplement(ItemType... withoutTypes) {
            List<ItemType> complementList = new ArrayList<ItemType>(Arrays.asList(ItemType.values()));
            complementList.removeAll(Arrays.asList(withoutTypes));
            ItemType[] complement = new ItemType[complementList.size()];
            return complementList.toArray(complement);
        }

        /**
         * Scans values() in order; a key with no constant, such as 9, returns null, while
         * getType(10000) returns MDJ.
         */
        public static ItemType getType(int key) {
            try {
                for (ItemType type : ItemType.values()) {
                    if (type.get() == key) {
                        return type;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                log.e("Bad item type " + key);
            }
            return null;
        }

        public int get() {
            return mType;
        }

        /**
         * Yields the numeric code, not the constant name: PODCAST prints "1", so concatenating a
         * type into a string writes its stored value.
         */
        @Override
        public String toString() {
            return "" + get();
        }

        /**
         * Reads a localized label from the app's string resources; MDJ has no case and falls to
         * default, returning null.
         */
        public String toLabel(Context context) {
            switch (this) {
                case MUSIC:
                    return context.getString(R.string.music);
                case PODCAST:
                    return context.getString(R.string.podcast);
                case AUDIOBOOK:
                    return context.getString(R.string.audiobook);
                case CLASSICAL_MUSIC:
                    return context.getString(R.string.classical_music);
                case MUSIC_VIDEO:
                    return context.getString(R.string.music_video);
                case VIDEO:
                    return context.getString(R.string.video);
                case TV:
                    return context.getString(R.string.tv);
                case VIDEO_PODCAST:
                    return context.getString(R.string.video_podcast);
                case NEWS:
                    return context.getString(R.string.news);
                default:
                    return null;
            }
        }
    }

    // source 0, 1 (1 from MDJ)
    public enum ItemSource {

        LOCAL(0),
        MDJ(1);

        private final int mSource;

        ItemSource(int type) {
            mSource = type;
        }

        /**
         * Returns LOCAL for 0 and MDJ for 1; any other key, such as 2, returns null.
         */
        public static ItemSource getSource(int key) {
            try {
                for (ItemSource src : ItemSource.values()) {
                    if (src.get() == key) {
                        return src;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                log.e("Bad item source " + key);
            }
            return null;
        }

        public int get() {
            return mSource;
        }
    }
}
