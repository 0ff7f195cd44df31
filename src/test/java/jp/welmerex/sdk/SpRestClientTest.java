/*
 * Exercises the lyrics SDK against a local LyricsServerStub whose URL is set as
 * SpRestAbstractClient.BASE_URL_PROPERTY before each test and cleared after. Requests run off the
 * main thread and report back through listeners that append to the shared events list. await pumps
 * the main looper until enough events arrive. Tests check which callback the server's licence
 * refusal selects, the paths and parameters the stub recorded, and that SpUtils.encryptId returns
 * a full SHA-1 hex digest.
 */
package jp.welmerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.mdj.LyricsQuerier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The SDK's requests reach the lyrics server stand-in, which refuses them as a licence server. */
@RunWith(RobolectricTestRunner.class)
public class SpRestClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Appended by both listener styles; the assertions compare its exact order of entries.
     */
    private final List<String> events = new ArrayList<>();
    private LyricsServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new LyricsServerStub();
        System.setProperty(SpRestAbstractClient.BASE_URL_PROPERTY, server.start());
    }

    @After
    public void stopServer() {
        System.clearProperty(SpRestAbstractClient.BASE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void lyricsRequestIsRefusedWithTheLicenceError() throws Exception {
        // The request NowPlayingFragment.queryLyrics sends for a track without a lyrics id.
        SpRestClientBuilder factory = new SpRestClientBuilder(context, SpRestRequest.LYRICS);
        factory.setLyricsView(new SpLyricsView(context));
        Bundle request = new Bundle();
        request.putString("lyricsType", SpLyricsType.WSY.getValue());
        request.putString("index", "0");
        request.putString("maxCount", "1");
        request.putString("key_title", "Blue Sky & Rain");
        request.putString("key_artist", "Somebody");
        // A one-element array lets the anonymous listener hand the error object back to the test.
        final SpServerError[] error = new SpServerError[1];
        factory.create().execute(request, new SpRestListener() {
            public void onCancelled() { events.add("cancelled"); }
            public void onCompleted(Object obj) { events.add("completed"); }
            public void onDataError(SpDataError e) { events.add("data " + e.getMessage()); }
            public void onNetworkError(SpNetworkError e) { events.add("network " + e.getMessage()); }
            public void onServerError(SpServerError e) { error[0] = e; events.add("server"); }
        });
        // Waits for one event; the assertion below then requires it to be the only one, "server".
        await(1);

        assertEquals(List.of("server"), events);
        assertEquals(SpServerError.LICENSE, error[0].code);
        LyricsServerStub.Request got = server.getRequests().get(0);
        assertEquals("/api/GetPetitLyricsData.php", got.path);
        assertEquals("Blue Sky & Rain", got.params.get("key_title"));
        // The client sends logFlag as "0" with this request.
        assertEquals("0", got.params.get("logFlag"));
        // No AppCode in the manifest: the app id goes out empty.
        assertEquals("", got.params.get("clientAppId"));
    }

    @Test
    public void encryptIdGivesTheWholeSha1HexDigest() {
        // 40 hex characters make the whole 160-bit digest, not a shortened prefix.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SpUtils.encryptId("abc"));
    }

    @Test
    public void lyricsQuerierReportsTheRefusalOfSearchesAndWishes() throws Exception {
        LyricsQuerier querier = new LyricsQuerier(context, new SpLyricsView(context),
                new LyricsQuerier.QueryResultListener() {
                    public void onQueryStarted() { events.add("started"); }
                    public void onQueryError() { events.add("error"); }
                    public void onTrackQueryComplete(LyricsQuerier.Query q, LyricsQuerier.TrackResult[] s) { events.add("tracks"); }
                    public void onArtistQueryComplete(LyricsQuerier.Query q, LyricsQuerier.ArtistResult[] a) { events.add("artists"); }
                    public void onLyricsQueryComplete(String id) { events.add("lyrics"); }
                    public void onQueryFinished() { events.add("finished"); }
                    public void onRequestSent(int result) { events.add("sent " + result); }
                });

        // An artist search yields three events: started, error, finished.
        querier.query("Some", LyricsQuerier.QUERY_ARTIST, true);
        await(3);
        // A lyrics request adds a fourth, "sent" with REQUEST_FAILURE. The null album must be left
        // out of the parameters rather than sent as a value.
        querier.request("Title", "Artist", null, 0);
        await(4);

        assertEquals(List.of("started", "error", "finished", "sent " + LyricsQuerier.REQUEST_FAILURE), events);
        List<LyricsServerStub.Request> got = server.getRequests();
        assertEquals("/api/GetArtistList.php", got.get(0).path);
        assertEquals("Some", got.get(0).params.get("key_artist"));
        assertEquals("/api/InsertLyricsRequest.php", got.get(1).path);
        assertNull(got.get(1).params.get("key_album"));
    }

    /** Runs the main looper until the listener has heard count events, for at most 10 s. */
    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("listener not called: " + events, events.size() >= count);
    }
}
