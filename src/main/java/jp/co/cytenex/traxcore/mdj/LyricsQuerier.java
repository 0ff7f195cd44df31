/*
 * Runs lyrics searches and wish requests through the SDK's REST clients and reports results to a
 * QueryResultListener. query(Query) cancels pending searches, fills a Bundle from the Query, and
 * executes it on artistLoader for artist searches or on loader otherwise, with this object as the
 * callback. onCompleted turns the SDK list into ArtistResult or TrackResult arrays, or a single
 * lyrics id, reading the shared field current to know which. request() sends a wish on a separate
 * client whose outcome reaches onRequestSent through requestListener. A completed or failed search
 * ends with onQueryFinished; a cancelled one reports nothing.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.os.Bundle;

import jp.welmerex.sdk.SpArtistList;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSongList;

public class LyricsQuerier implements SpRestListener {

    /**
     * Search kinds passed as what; each picks the key parameter in query(Query) and, in
     * onCompleted, the list type and result shape.
     */
    static public final int QUERY_ARTIST = 0;

    static public final int QUERY_ARTIST_ID = 1;

    static public final int QUERY_TRACK = 2;

    static public final int QUERY_PHRASE = 3;

    static public final int QUERY_LYRICS_ID = 4;

    /**
     * Outcome codes handed to onRequestSent for a wish request.
     */
    static public final int REQUEST_SUCCESS = 0;

    static public final int REQUEST_FAILURE = 1;

    static public final int REQUEST_ALREADY_EXISTS = 2;

    /**
     * One search plus its paging state; the same object is reused by queryMore, so index and the
     * result fields change in place.
     */
    public class Query {

        private final int what;

        private final String text;

        /**
         * When true, the opt_ parameter for title, artist or freeword is sent as "0", otherwise
         * "1".
         */
        private final boolean fromStart;

        private int index;

        /**
         * Filled by onCompleted from getMatchedCount of the last response.
         */
        private int matches;

        /**
         * True when the last response held 100 or more entries, the maxCount asked for.
         */
        private boolean more;

        public Query(String text, int what, boolean fromStart) {
            this.text = text;
            this.what = what;
            this.fromStart = fromStart;
            index = 0;
        }

        /**
         * Steps by 99 because 100 entries are requested but only 99 are passed on; the 100th only
         * sets more and comes back as the first entry of the next page. Example: offsets 0, 99,
         * 198.
         */
        public void queryMore() {
            index += 99;
            query(this);
        }

        public int getMatchCount() {
            return matches;
        }

        /**
         * True only until queryMore has been called on this Query.
         */
        public boolean isBeginning() {
            return index == 0;
        }

        public boolean hasMore() {
            return more;
        }

    }

    public class ArtistResult {

        public String name;

        public String artistId;

    }

    public class TrackResult {

        public String title;

        public String artist;

        public String album;

        public String lyricsId;

    }

    public interface QueryResultListener {

        void onQueryStarted();

        void onQueryError();

        void onTrackQueryComplete(Query query, TrackResult[] songs);

        void onArtistQueryComplete(Query query, ArtistResult[] artists);

        void onLyricsQueryComplete(String lyricsId);

        void onQueryFinished();

        void onRequestSent(int result);

    }

    /**
     * Runs every search except artist searches; artistLoader is built with the same context and
     * lyrics view.
     */
    private final SpRestClient loader;

    private final SpRestClient artistLoader;

    /**
     * Sends wish requests; query() never cancels it, only cancel() does.
     */
    private final SpRestClient wisher;

    private final QueryResultListener listener;

    private final SpLyricsView view;

    /**
     * The Query whose response onCompleted interprets; set in query(Query) before execute, so
     * callbacks always see the latest search.
     */
    private Query current;

    /**
     * Maps wish outcomes to the REQUEST_* codes; a cancelled wish reports nothing.
     */
    SpRestListener requestListener = new SpRestListener() {

        @Override
        public void onCancelled() {
        }

        @Override
        public void onCompleted(Object result) {
            listener.onRequestSent(REQUEST_SUCCESS);
        }

        @Override
        public void onDataError(SpDataError error) {
            listener.onRequestSent(REQUEST_FAILURE);
        }

        @Override
        public void onNetworkError(SpNetworkError error) {
            listener.onRequestSent(REQUEST_FAILURE);
        }

        @Override
        public void onServerError(SpServerError error) {
            // These server codes mean the wish was already registered
            listener.onRequestSent((error.code == 131078) || (error.code
                    == 131077) ? REQUEST_ALREADY_EXISTS
                    : REQUEST_FAILURE);
        }

    };

    public LyricsQuerier(Context context, SpLyricsView obj, QueryResultListener l) {
        view = obj;
        // The builder is reused for artistLoader, so every setter is repeated before the second
        // create(); wisher gets a fresh builder with no lyrics view.
        SpRestClientBuilder builder = new SpRestClientBuilder();
        builder.setContext(context);
        builder.setRequest(SpRestRequest.LYRICS);
        builder.setLyricsView(obj);
        loader = builder.create();
        builder.setContext(context);
        builder.setRequest(SpRestRequest.ARTISTS);
        builder.setLyricsView(obj);
        artistLoader = builder.create();
        SpRestClientBuilder builder2 = new SpRestClientBuilder();
        builder2.setContext(context);
        builder2.setRequest(SpRestRequest.WISH);
        wisher = builder2.create();
        listener = l;
    }

    /**
     * Stops all three clients, including a pending wish; unlike query(), it leaves the lyrics view
     * as it is.
     */
    public void cancel() {
        if (null != loader) {
            loader.cancel();
        }
        if (null != artistLoader) {
            artistLoader.cancel();
        }
        if (null != wisher) {
            wisher.cancel();
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onCompleted(Object result) {

        // maxCount is "1" for this kind, so only the first entry's id matters; an empty list gives
        // null.
        if (current.what == QUERY_LYRICS_ID) {
            SpSongList lyric = (SpSongList) result;
            current.more = (lyric.size() >= 100);
            String lyricsId = lyric.size() > 0 ? lyric.get(0).getLyricsId() : null;
            current.matches = lyric.getMatchedCount();
            listener.onLyricsQueryComplete(lyricsId);
        } else if (current.what == QUERY_ARTIST) {
            SpArtistList artists = (SpArtistList) result;
            // Example: 100 entries returned gives more = true and an array of 99; 40 entries gives
            // more = false and an array of 40.
            current.more = (artists.size() >= 100);
            ArtistResult[] results = new ArtistResult[Math.min(artists.size(),
                    99)];
            for (int i = 0; i < artists.size() && i < 99; i++) {
                results[i] = new ArtistResult();
                results[i].name = artists.get(i).getName();
                results[i].artistId = artists.get(i).getId();
            }
            current.matches = artists.getMatchedCount();
            listener.onArtistQueryComplete(current, results);
        } else {
            // Covers track, phrase and artist-id searches, which all come back as an SpSongList.
            SpSongList lyric = (SpSongList) result;
            current.more = (lyric.size() >= 100);
            TrackResult[] results = new TrackResult[Math.min(lyric.size(),
                    99)];
            for (int i = 0; i < lyric.size() && i < 99; i++) {
                results[i] = new TrackResult();
                results[i].title = lyric.get(i).getTitle();
                results[i].artist = lyric.get(i).getArtist();
                results[i].album = lyric.get(i).getAlbum();
                results[i].lyricsId = lyric.get(i).getLyricsId();
            }
            current.matches = lyric.getMatchedCount();
            listener.onTrackQueryComplete(current, results);
        }

        listener.onQueryFinished();
    }

    @Override
    public void onDataError(SpDataError error) {
        // Errors leave current in place, so queryMore can retry the same offset.
        listener.onQueryError();
        listener.onQueryFinished();
    }

    @Override
    public void onNetworkError(SpNetworkError error) {
        listener.onQueryError();
        listener.onQueryFinished();
    }

    @Override
    public void onServerError(SpServerError error) {
        listener.onQueryError();
        listener.onQueryFinished();
    }

    public void query(String text, int what, boolean fromStart) {
        query(new Query(text, what, fromStart));
    }

    /**
     * Replaces any search in progress. The pending request on loader is cancelled first, so its
     * late result cannot overwrite current. An artist search runs on artistLoader, which is also
     * cancelled here.
     */
    public void query(Query q) {

        // The listener hears onQueryStarted before the previous request is cancelled.
        listener.onQueryStarted();

        current = q;

        loader.cancel();
        artistLoader.cancel();
        // Resets the lyrics view that both search clients were built with before the new request
        // fills it.
        view.stop();
        view.clear();

        Bundle args = new Bundle();
        args.putString("lyricsType", SpLyricsType.TXT.getValue());
        args.putString("index", String.valueOf(current.index));
        args.putString("sort", "1");

        args.putString("dplFlag", "1");
        // Non-lyrics-id searches ask for 100 so that a 100th entry can signal more pages.
        args.putString("maxCount", current.what == QUERY_LYRICS_ID ? "1"
                : "100");

        // Artist-id and lyrics-id searches send only the key, with no opt_ parameter; any other
        // what value sends no key at all.
        if (current.what == QUERY_TRACK) {
            args.putString("key_title", current.text);
            args.putString("opt_title", current.fromStart ? "0" : "1");
        } else if (current.what == QUERY_ARTIST) {
            args.putString("key_artist", current.text);
            args.putString("opt_artist", current.fromStart ? "0" : "1");
        } else if (current.what == QUERY_ARTIST_ID) {
            args.putString("key_artistId", current.text);
        } else if (current.what == QUERY_PHRASE) {
            args.putString("key_freeword", current.text);
            args.putString("opt_freeword", current.fromStart ? "0" : "1");
        } else if (current.what == QUERY_LYRICS_ID) {
            args.putString("key_lyricsId", current.text);
        }

        (current.what == QUERY_ARTIST ? artistLoader : loader).execute(args, this);

    }

    /**
     * Only non-null fields and a duration above zero are sent; lyricsType is "0" here, not the TXT
     * value searches use.
     */
    public void request(String title, String artist, String album, int duration) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("key_title", title);
        }
        if (artist != null) {
            args.putString("key_artist", artist);
        }
        if (album != null) {
            args.putString("key_album", album);
        }
        if (duration > 0) {
            args.putString("key_duration", String.valueOf(duration));
        }
        args.putString("lyricsType", "0");
        wisher.execute(args, requestListener);
    }

}
