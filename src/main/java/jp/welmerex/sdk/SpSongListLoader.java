/*
 * Fetches a song list from the server and turns the response into an SpSongList. execute wraps the
 * caller's listener so that a null result is reported as an SpDataError with code EMPTY instead of
 * a completion. Every callback is skipped when the listener is null. The nested Parser receives
 * start-tag, text and end-tag callbacks, and between them keeps the list being built, the current
 * song and the pending lyrics type and data. Lyrics are decoded only when a song element closes,
 * and only once both lyricsType and lyricsData have been seen.
 */
package jp.welmerex.sdk;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 楽曲のリストを取得する処理です。
 */
abstract class SpSongListLoader extends SpRestAbstractClient {
    
    @Override
    public void execute(Bundle options, final SpRestListener listener) {
        // The wrapper forwards cancellation and every error type unchanged; only onCompleted is
        // filtered.
        super.execute(options, new SpRestListener() {
            @Override
            public void onCompleted(Object result) {
                if (listener != null) {
                    // A null result means no list was produced, so it becomes a data error rather
                    // than a null passed to the caller.
                    if (result == null) {
                        SpDataError error = new SpDataError(
                                "WelmeRex server returned empty data.",
                                SpDataError.EMPTY);
                        listener.onDataError(error);
                    } else {
                        listener.onCompleted(result);
                    }
                }
            }
            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }

            @Override
            public void onNetworkError(SpNetworkError error) {
                if (listener != null) {
                    listener.onNetworkError(error);
                }
            }
            @Override
            public void onServerError(SpServerError error) {
                if (listener != null) {
                    listener.onServerError(error);
                }
            }
            @Override
            public void onDataError(SpDataError error) {
                if (listener != null) {
                    listener.onDataError(error);
                }
            }
        });
    }

    
    @Override
    protected SpRestParser newParser() {
        // Returns a fresh Parser on each call, so parse state is not shared between parsers.
        return new Parser();
    }
    
    /**
     * List-level element names act on songs and song-level names act on song, and each is ignored
     * while that object does not exist yet.
     */
    private static class Parser extends SpRestParser {

        private static final String NAME = "name";
        private static final String DATE = "date";
        private static final String MATCHED_COUNT = "matchedCount";
        private static final String RETURNED_COUNT = "returnedCount";
        private static final String START_PERIOD = "startDate";
        private static final String END_PERIOD = "endDate";
        private static final String SONG = "song";
        private static final String ORDER = "order";
        private static final String LYRICS_ID = "lyricsId";
        private static final String TITLE = "title";
        private static final String ARTIST_ID = "artistId";
        private static final String ARTIST = "artist";
        private static final String ALBUM = "album";
        private static final String DURATION = "duration";
        private static final String RELEASE_DATE = "releaseDate";
        private static final String COMPOSER = "composer";
        private static final String WRITER = "writer";
        private static final String JANCODE = "jancode";
        private static final String POSTUSER_ID = "postUserId";
        private static final String POSTUSER_NAME = "postUserName";
        private static final String POST_DATE = "uploadDate";
        private static final String KASHI_MESSE_FLAG = "kashiMesse";
        private static final String DAILY_COUNT = "viewCount";
        private static final String AVAILABLE_LYRICS_TYPE = "availableLyricsType";
        private static final String PREFFERED_LYRICS_TYPE = "prefferedLyricsType";
        private static final String RESTRICTION = "restriction";
        private static final String LYRICS_TYPE = "lyricsType";
        private static final String LYRICS_DATA = "lyricsData";

        /**
         * Null until a response element opens; getResult returns it as is.
         */
        private SpSongList songs;
        /**
         * The song whose element is open. It is cleared at the song's end tag so that later text
         * cannot modify it.
         */
        private SpSong song;
        /**
         * Pending lyrics type and data for the open song. They are held here rather than on the
         * song because decoding needs both and their order inside the element is not fixed.
         */
        private SpLyricsType type;
        private String data;


        @Override
        public boolean onStartTag(String qname) {
            // The base parser gets the tag first, and tags it handles are not examined here.
            if (super.onStartTag(qname)) {
                return true;
            }

            if ("response".equals(qname)) {
                songs = new SpSongList();
                return true;
            }

            if (SONG.equals(qname)) {
                // The song is added to the list as soon as its element opens, so it keeps document
                // order even though its fields arrive later. With no list yet, the song is still
                // filled but is kept in no list.
                song = new SpSong();
                if (songs != null) {
                    songs.add(song);
                }
                return true;
            }

            return false;
        }


        @Override
        public boolean onText(String qname, String str) {
            if (super.onText(qname, str)) {
                return true;
            }

            if (NAME.equals(qname)) {
                if (songs != null) {
                    songs.setName(str);
                }
                return true;
            }

            if (DATE.equals(qname)) {
                if (songs != null) {
                    // List-level dates go through SpUtils.parseServerTime, while the song dates
                    // below use SpUtils.parseDate.
                    songs.setTimeStamp(SpUtils.parseServerTime(str));
                }
                return true;
            }

            if (MATCHED_COUNT.equals(qname)) {
                if (songs != null) {
                    // Each numeric tag passes 0 as the fallback to SpUtils.intValue. The count
                    // setters then clamp negatives, but order and duration are stored unchanged.
                    int count = SpUtils.intValue(str, 0);
                    songs.setMatchedCount(count);
                }
                return true;
            }

            if (RETURNED_COUNT.equals(qname)) {
                if (songs != null) {
                    int count = SpUtils.intValue(str, 0);
                    songs.setReturnedCount(count);
                    // capacity of ArrayList
                    if (count > songs.size()) {
                        // Pre-sizes the backing list when the reported count exceeds the songs
                        // already added. For example, returnedCount 50 arriving before any song
                        // grows capacity to 50 in one step.
                        ArrayList<SpSong> list = (ArrayList<SpSong>) songs
                                .getSongList();
                        list.ensureCapacity(count);
                    }
                }
                return true;
            }

            if (START_PERIOD.equals(qname)) {
                if (songs != null) {
                    songs.setStartPeriod(SpUtils.parseServerTime(str));
                }
                return true;
            }

            if (END_PERIOD.equals(qname)) {
                if (songs != null) {
                    songs.setEndPeriod(SpUtils.parseServerTime(str));
                }
                return true;
            }

            if (ORDER.equals(qname)) {
                if (song != null) {
                    song.setOrder(SpUtils.intValue(str, 0));
                }
                return true;
            }

            if (LYRICS_ID.equals(qname)) {
                if (song != null) {
                    song.setLyricsId(str);
                }
                return true;
            }

            if (TITLE.equals(qname)) {
                if (song != null) {
                    song.setTitle(str);
                }
                return true;
            }

            if (ARTIST_ID.equals(qname)) {
                if (song != null) {
                    song.setArtistId(str);
                }
                return true;
            }

            if (ARTIST.equals(qname)) {
                if (song != null) {
                    song.setArtist(str);
                }
                return true;
            }

            if (ALBUM.equals(qname)) {
                if (song != null) {
                    song.setAlbum(str);
                }
                return true;
            }

            if (DURATION.equals(qname)) {
                if (song != null) {
                    int d = SpUtils.intValue(str, 0);
                    song.setDuration(d);
                }
                return true;
            }

            if (RELEASE_DATE.equals(qname)) {
                if (song != null) {
                    song.setReleaseDate(SpUtils.parseDate(str));
                }
                return true;
            }

            if (COMPOSER.equals(qname)) {
                if (song != null) {
                    song.setComposer(str);
                }
                return true;
            }

            if (WRITER.equals(qname)) {
                if (song != null) {
                    song.setWriter(str);
                }
                return true;
            }

            if (JANCODE.equals(qname)) {
                if (song != null) {
                    song.setJancode(str);
                }
                return true;
            }

            if (POSTUSER_ID.equals(qname)) {
                if (song != null) {
                    song.setPostUserId(str);
                }
                return true;
            }

            if (POSTUSER_NAME.equals(qname)) {
                if (song != null) {
                    song.setPostUserName(str);
                }
                return true;
            }

            if (POST_DATE.equals(qname)) {
                if (song != null) {
                    song.setPostDate(SpUtils.parseDate(str));
                }
                return true;
            }

            if (KASHI_MESSE_FLAG.equals(qname)) {
                if (song != null) {
                    // The raw flag string goes to the package-private overload, which decides true
                    // or false.
                    song.setKashimesseFlag(str);
                }
                return true;
            }

            if (DAILY_COUNT.equals(qname)) {
                if (song != null) {
                    int count = SpUtils.intValue((str), 0);
                    song.setDailyCount(count);
                }
                return true;
            }

            if (AVAILABLE_LYRICS_TYPE.equals(qname)) {
                if (song != null) {
                    // This local type shadows the field of the same name, so the pending
                    // lyricsType used for decoding is not touched.
                    SpLyricsType type = SpLyricsType.getInstance(str);
                    song.setAvailableLyricsType(type);
                }
                return true;
            }

            if (PREFFERED_LYRICS_TYPE.equals(qname)) {
                if (song != null) {
                    SpLyricsType type = SpLyricsType.getInstance(str);
                    song.setPrefferedLyricsType(type);
                }
                return true;
            }

            if (LYRICS_TYPE.equals(qname)) {
                if (song != null) {
                    // Stored on the parser, not on the song; it is used and cleared when the song
                    // element ends.
                    type = SpLyricsType.getInstance(str);
                }
                return true;
            }

            if (LYRICS_DATA.equals(qname)) {
                if (song != null) {
                    data = str;
                }
                return true;
            }

            if (RESTRICTION.equals(qname)) {
                if (song != null) {
                    SpLyricsRestriction res = SpLyricsRestriction
                            .getInstance(str);
                    song.setLyricsRestriction(res);
                }
            }

            return false;
        }


        @Override
        protected boolean onEndTag(String qname) throws SpDataError {
            if (super.onEndTag(qname)) {
                return true;
            }

            if (SONG.equals(qname)) {
                // Both parts must be present, and a song missing either keeps null lyrics. type
                // and data are only set while song is non-null, so song is non-null whenever
                // decoding runs.
                if ((data != null) && (type != null)) {
                    // onEndTag declares SpDataError, so an error raised while decoding leaves this
                    // method before the state below is cleared.
                    SpLyrics lyrics = SpLyricsDecoder.decode(type, data);
                    song.setLyrics(lyrics);
                }
                // Clearing all three stops the next song from inheriting this song's lyrics parts.
                song = null;
                type = null;
                data = null;
                return true;
            }

            return false;
        }


        @Override
        public Object getResult() {
            // Null when no response element has started.
            return songs;
        }


        @Override
        public SpRestParser reset() {
            // Clears every field before delegating, so a reused parser starts with no list and no
            // pending song.
            songs = null;
            song = null;
            type = null;
            data = null;
            return super.reset();
        }

    }

}
