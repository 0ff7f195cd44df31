/*
 * Maps content URIs under one provider authority to UriCode constants, so callers can switch on an
 * enum instead of raw integers. A static initializer registers the provider's path patterns in one
 * shared UriMatcher, using each constant's ordinal as its match code. getCode(Uri) runs that
 * matcher and turns the integer it returns back into a constant through UriCode.getType.
 * Registration, the matcher's root code and the reverse lookup all rely on ordinals, so they stay
 * in step as long as every code goes through UriCode.getCode. Null URIs and URIs matching no
 * pattern come back as NO_MATCH.
 */
package jp.co.cytenex.traxcore.db;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * All members are static. The matcher is created with AUDIO_MEDIA's ordinal as its root code and
 * filled once when the class is loaded. After that, get and getCode only read it.
 */
public class MediaUriMatcher {

    // UriMatcherを生成
    public static final UriMatcher sUriMatcher =  new UriMatcher(UriCode.AUDIO_MEDIA.getCode());			// デフォルトをmediaにする

    /**
     * Prefix string for audio paths. The registrations below spell out "audio/" literally rather
     * than using this constant, so changing its value does not change which URIs match.
     */
    public static final String AUDIOSLASH = "audio/";
    /**
     * These table names double as path segments in the patterns below, so renaming a value changes
     * the URIs that match. For example, COMPOSERS_TABLE_NAME produces the pattern
     * audio/media/#/composers.
     */
    public static final String ALBUMS_TABLE_NAME = "albums";
    public static final String COMPOSERS_TABLE_NAME = "composers";
    public static final String GENRES_TABLE_NAME = "genres";
    public static final String MEDIA_TABLE_NAME = "media";


    /**
     * Returns the shared matcher itself. Anything a caller registers on it with addURI affects
     * matching for every user of this class.
     */
    public static UriMatcher get() {
        return sUriMatcher;
    }



    /**
     * The integer code registered for each pattern is the constant's ordinal. Inserting, removing
     * or reordering constants therefore shifts the code of every constant after the change.
     * Matching inside this class still lines up because both sides use ordinals, but an integer
     * code held anywhere else would then resolve to a different constant.
     */
    public enum UriCode {
        /**
         * Ordinal 0. No pattern registers it, so the matcher never returns 0. getType hands this
         * constant back for any code outside the range of values().
         */
        NO_MATCH,
        INFO,
        FINAL_SEARCH,
        SEARCH,
        /**
         * Ordinal 4, which is also the matcher's root code. A URI with neither an authority nor a
         * path resolves here rather than to NO_MATCH, and so does audio/media under the provider
         * authority.
         */
        AUDIO_MEDIA,
        AUDIO_MEDIA_ID,
        AUDIO_MEDIA_ID_LOG,
        AUDIO_MEDIA_ID_ARTISTS,
        AUDIO_MEDIA_ID_ARTISTS_ID,
        AUDIO_MEDIA_ID_ARTISTS_ID_LOG,
        AUDIO_MEDIA_ID_COMPOSERS,
        AUDIO_MEDIA_ID_COMPOSERS_ID,
        AUDIO_MEDIA_ID_COMPOSERS_ID_LOG,
        AUDIO_MEDIA_ID_GENRES,
        AUDIO_MEDIA_ID_GENRES_ID,
        AUDIO_MEDIA_ID_GENRES_ID_LOG,
        AUDIO_MEDIA_ID_EXTERN,
        AUDIO_MEDIA_BATCH_BEGIN,
        AUDIO_MEDIA_BATCH_END,
        AUDIO_ALBUMS,
        AUDIO_ALBUMS_ID,
        AUDIO_ALBUMS_ID_ARTISTS,
        AUDIO_ALBUMS_ID_ARTISTS_ID,
        AUDIO_ALBUMS_ID_MEDIA,
        AUDIO_ALBUMS_ID_MEDIA_ID,
        AUDIO_ALBUMS_ID_COMPOSERS,
        AUDIO_ALBUMS_ID_COMPOSERS_ID,
        AUDIO_ALBUMS_ID_GENRES,
        AUDIO_ALBUMS_ID_GENRES_ID,
        AUDIO_ARTISTS,
        AUDIO_ARTISTS_ID,
        AUDIO_ARTISTS_ID_ALBUMS,
        AUDIO_ARTISTS_ID_ALBUMS_ID,
        AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA,
        AUDIO_ARTISTS_ID_MEDIA,
        AUDIO_ARTISTS_ID_MEDIA_ID,
        AUDIO_PLAYLISTS,
        AUDIO_PLAYLISTS_ID,
        AUDIO_PLAYLISTS_ID_MEDIA,
        AUDIO_PLAYLISTS_ID_MEDIA_ID,
        AUDIO_PLAYLISTS_ID_MEDIA_ID_MOVE,
        AUDIO_COMPOSERS,
        AUDIO_COMPOSERS_ID,
        AUDIO_COMPOSERS_ID_ALBUMS,
        AUDIO_COMPOSERS_ID_ALBUMS_ID,
        AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA,
        AUDIO_COMPOSERS_ID_MEDIA,
        AUDIO_COMPOSERS_ID_MEDIA_ID,
        AUDIO_GENRES,
        AUDIO_GENRES_ID,
        AUDIO_GENRES_ID_ALBUMS,
        AUDIO_GENRES_ID_ALBUMS_ID,
        AUDIO_GENRES_ID_ALBUMS_ID_MEDIA,
        AUDIO_GENRES_ID_MEDIA,
        AUDIO_GENRES_ID_MEDIA_ID,
        AUDIO_GENRES_ID_ARTISTS,
        AUDIO_GENRES_ID_ARTISTS_ID_MEDIA,
        AUDIO_GENRES_ID_ARTISTS_ID_MEDIA_ID,
        AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS,
        AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA,
        AUDIO_PODCASTS,
        AUDIO_AUDIOBOOKS,
        VIDEO_MEDIA,
        VIDEO_MEDIA_ID,
        VIDEO_THUMBNAILS,
        VIDEO_THUMBNAILS_ID,
        MODIFICATIONS,
        MODIFICATIONS_ID,
        UPNP_SERVERS,
        UPNP_SERVERS_UDN_CONTAINERS,
        WIFISYNCLIST,
        BEGIN,
        COMMIT,
        END_TRANSACTION,
        QUERY,
        EXEC_SQL;

        /**
         * Turns a matcher result back into a constant by indexing values(). UriMatcher returns -1
         * for an unmatched URI; that value, or any code of 76 or more (there are 76 constants),
         * throws ArrayIndexOutOfBoundsException, which is caught and answered with NO_MATCH. For
         * example, 5 gives AUDIO_MEDIA_ID, while -1 and 76 both give NO_MATCH.
         */
        public static UriCode getType(int code) {
            try {
                return values()[code];
            }
            catch (ArrayIndexOutOfBoundsException exception) {
                return NO_MATCH;
            }
        }

        /**
         * The ordinal is the value passed to addURI, and it is what match returns for that
         * pattern. So getType(c.getCode()) yields c again for every constant.
         */
        public int getCode() {
            return ordinal();
        }
    }

    /**
     * A null URI is answered with NO_MATCH before the matcher is consulted. Otherwise the
     * authority and then each path segment are matched in turn. For example, the provider
     * authority followed by audio/media/42/artists/7 matches audio/media/#/artists/# and returns
     * ordinal 8, AUDIO_MEDIA_ID_ARTISTS_ID. The path audio/media/abc fails the digits-only #
     * segment and yields NO_MATCH.
     */
    public static UriCode getCode(Uri uri) {

        if (uri == null) {
            return UriCode.NO_MATCH;
        }

        return UriCode.getType(get().match(uri));
    }

    static {
        // Every pattern is registered under this one authority, so a URI with any other authority
        // gets -1 from the matcher and NO_MATCH from getCode. In these patterns, # matches a
        // segment made only of digits and * matches any single segment. The block runs once at
        // class load. It runs after sUriMatcher is created because static initializers execute in
        // textual order.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "info",
                UriCode.INFO.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "search_suggest_query",
                UriCode.SEARCH.getCode());

        // The query form, with one trailing segment of any text, maps to the same SEARCH code as
        // the bare path above. Callers therefore cannot tell the two forms apart by code alone.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "search_suggest_query/*",
                UriCode.SEARCH.getCode());

        // This path sits under audio/ beside media, so it does not clash with the audio/media/#
        // branch.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/search_final",
                UriCode.FINAL_SEARCH.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media",
                UriCode.AUDIO_MEDIA.getCode());

        // The batch markers sit under media/ without the audio/ prefix. A request for
        // audio/media/batch_begin fails the # segment of audio/media/# and gives NO_MATCH.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "media/batch_begin",
                UriCode.AUDIO_MEDIA_BATCH_BEGIN.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "media/batch_end",
                UriCode.AUDIO_MEDIA_BATCH_END.getCode());

        // Longer patterns below branch off this numeric node. For example, audio/media/9/log
        // returns AUDIO_MEDIA_ID_LOG, while audio/media/9 alone returns AUDIO_MEDIA_ID.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#",
                UriCode.AUDIO_MEDIA_ID.getCode());

        // The literal segment external distinguishes this from the log and artists children of the
        // same numeric node.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/external",
                UriCode.AUDIO_MEDIA_ID_EXTERN.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/log",
                UriCode.AUDIO_MEDIA_ID_LOG.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/artists",
                UriCode.AUDIO_MEDIA_ID_ARTISTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/artists/#",
                UriCode.AUDIO_MEDIA_ID_ARTISTS_ID.getCode());

        // A two-id path. For example, audio/media/3/artists/5/log gives
        // AUDIO_MEDIA_ID_ARTISTS_ID_LOG, ordinal 9.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/artists/#/log",
                UriCode.AUDIO_MEDIA_ID_ARTISTS_ID_LOG.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + COMPOSERS_TABLE_NAME,
                UriCode.AUDIO_MEDIA_ID_COMPOSERS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + COMPOSERS_TABLE_NAME + "/#",
                UriCode.AUDIO_MEDIA_ID_COMPOSERS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + COMPOSERS_TABLE_NAME + "/#/log",
                UriCode.AUDIO_MEDIA_ID_COMPOSERS_ID_LOG.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + GENRES_TABLE_NAME,
                UriCode.AUDIO_MEDIA_ID_GENRES.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + GENRES_TABLE_NAME + "/#",
                UriCode.AUDIO_MEDIA_ID_GENRES_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/media/#/" + GENRES_TABLE_NAME + "/#/log",
                UriCode.AUDIO_MEDIA_ID_GENRES_ID_LOG.getCode());

        // The album branch follows the same shape as the media branch: a collection, a numeric id,
        // then related collections with an optional numeric id.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums",
                UriCode.AUDIO_ALBUMS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#",
                UriCode.AUDIO_ALBUMS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/artists",
                UriCode.AUDIO_ALBUMS_ID_ARTISTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/artists/#",
                UriCode.AUDIO_ALBUMS_ID_ARTISTS_ID.getCode());

        // MEDIA_TABLE_NAME supplies the segment here, giving audio/albums/#/media and, below,
        // audio/albums/#/media/#.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_ALBUMS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_ALBUMS_ID_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + COMPOSERS_TABLE_NAME,
                UriCode.AUDIO_ALBUMS_ID_COMPOSERS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + COMPOSERS_TABLE_NAME + "/#",
                UriCode.AUDIO_ALBUMS_ID_COMPOSERS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + GENRES_TABLE_NAME,
                UriCode.AUDIO_ALBUMS_ID_GENRES.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/albums/#/" + GENRES_TABLE_NAME + "/#",
                UriCode.AUDIO_ALBUMS_ID_GENRES_ID.getCode());

        // The artists segment is a literal, while the child segments come from the table-name
        // constants.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists",
                UriCode.AUDIO_ARTISTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#",
                UriCode.AUDIO_ARTISTS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#/" + ALBUMS_TABLE_NAME,
                UriCode.AUDIO_ARTISTS_ID_ALBUMS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#/" + ALBUMS_TABLE_NAME + "/#",
                UriCode.AUDIO_ARTISTS_ID_ALBUMS_ID.getCode());

        // A three-level path. For example, audio/artists/3/albums/5/media gives
        // AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#/" + ALBUMS_TABLE_NAME + "/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_ARTISTS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/artists/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_ARTISTS_ID_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/playlists",
                UriCode.AUDIO_PLAYLISTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/playlists/#",
                UriCode.AUDIO_PLAYLISTS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/playlists/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_PLAYLISTS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/playlists/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_PLAYLISTS_ID_MEDIA_ID.getCode());

        // The trailing move segment separates this from the plain item URI. For example,
        // audio/playlists/2/media/8/move gives AUDIO_PLAYLISTS_ID_MEDIA_ID_MOVE, while
        // audio/playlists/2/media/8 gives AUDIO_PLAYLISTS_ID_MEDIA_ID.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/playlists/#/" + MEDIA_TABLE_NAME + "/#/move",
                UriCode.AUDIO_PLAYLISTS_ID_MEDIA_ID_MOVE.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers",
                UriCode.AUDIO_COMPOSERS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers/#",
                UriCode.AUDIO_COMPOSERS_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers/#/" + ALBUMS_TABLE_NAME,
                UriCode.AUDIO_COMPOSERS_ID_ALBUMS.getCode());

        // The album id is a # segment in the middle of the path, so
        // audio/composers/4/albums/6/media matches but audio/composers/4/albums/x/media does not.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers/#/" + ALBUMS_TABLE_NAME + "/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_COMPOSERS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/composers/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_COMPOSERS_ID_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres",
                UriCode.AUDIO_GENRES.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#",
                UriCode.AUDIO_GENRES_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/" + ALBUMS_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_ALBUMS.getCode());

        // This has the same shape as the composer and artist album-media paths: genre id, album
        // id, then media.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/" + ALBUMS_TABLE_NAME + "/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_ALBUMS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_GENRES_ID_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists",
                UriCode.AUDIO_GENRES_ID_ARTISTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists/#",
                UriCode.AUDIO_GENRES_ID_ARTISTS.getCode());

        // Genre and artist ids both have to be numeric. For example,
        // audio/genres/1/artists/2/media gives AUDIO_GENRES_ID_ARTISTS_ID_MEDIA.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_ARTISTS_ID_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists/#/" + MEDIA_TABLE_NAME + "/#",
                UriCode.AUDIO_GENRES_ID_ARTISTS_ID_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists/#/" + ALBUMS_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS.getCode());

        // This is the deepest pattern, with three numeric segments: genre, artist and album.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audio/genres/#/artists/#/" + ALBUMS_TABLE_NAME + "/#/" + MEDIA_TABLE_NAME,
                UriCode.AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA.getCode());

        // podcasts and audiobooks are top-level paths, not under audio/, even though their codes
        // carry the AUDIO_ prefix.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "podcasts",
                UriCode.AUDIO_PODCASTS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "audiobooks",
                UriCode.AUDIO_AUDIOBOOKS.getCode());

        // The video paths are top level and reach only one numeric level, for both media and
        // thumbnails.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "video/media",
                UriCode.VIDEO_MEDIA.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "video/media/#",
                UriCode.VIDEO_MEDIA_ID.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "video/thumbnails",
                UriCode.VIDEO_THUMBNAILS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "video/thumbnails/#",
                UriCode.VIDEO_THUMBNAILS_ID.getCode());

        // modifications and modifications/# follow the collection-then-id pattern at top level.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "modifications",
                UriCode.MODIFICATIONS.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "modifications/#",
                UriCode.MODIFICATIONS_ID.getCode());

        // A single fixed segment with no id variant, so wifisynclist/1 gives NO_MATCH.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "wifisynclist",
                UriCode.WIFISYNCLIST.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "upnp",
                UriCode.UPNP_SERVERS.getCode());

        // The * segment accepts any text, not only digits, so non-numeric identifiers fit between
        // upnp and content. The path upnp/x alone has no code of its own and gives NO_MATCH.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "upnp/*/content",
                UriCode.UPNP_SERVERS_UDN_CONTAINERS.getCode());

        // begin, commit, end_transaction, query and exec_sql are single-segment paths. The codes
        // only label the URI; any action is decided by the code that switches on the result.
        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "begin",
                UriCode.BEGIN.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "commit",
                UriCode.COMMIT.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "end_transaction",
                UriCode.END_TRANSACTION.getCode());

        sUriMatcher.addURI("pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "query",
                UriCode.QUERY.getCode());

        // This is the last registration. A new pattern needs both a new UriCode constant and an
        // addURI call in this block, or getCode will keep returning NO_MATCH for it.
        sUriMatcher.addURI(
                "pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider",
                "exec_sql",
                UriCode.EXEC_SQL.getCode());
    }
}
