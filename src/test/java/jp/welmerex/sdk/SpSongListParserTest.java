/*
 * Feeds a hand-written two-song response to the parser made by SpLatestsLoader and checks the
 * status, counts, song fields and the first song's decoded lyrics. The second test puts data that
 * is not Base64 in lyricsData and expects the whole parse to fail with SpDataError.
 */
package jp.welmerex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The song list parser of the lyrics and list requests, on responses written here. */
@RunWith(RobolectricTestRunner.class)
public class SpSongListParserTest {

    private static String response(String lyricsData) {
        // matchedCount 120 is the total reported, while the list holds only the 2 songs returned;
        // the counts are read independently.
        return "<response><status>00000000</status><matchedCount>120</matchedCount>"
                + "<returnedCount>2</returnedCount>"
                + "<song><lyricsId>42</lyricsId><title>First</title><artist>A</artist>"
                + "<lyricsType>1</lyricsType><lyricsData>" + lyricsData + "</lyricsData></song>"
                + "<song><lyricsId>43</lyricsId><title>Second</title><album>B</album></song>"
                + "</response>";
    }

    @Test
    public void songsAndTheirLyricsAreRead() throws Exception {
        SpRestParser parser = new SpLatestsLoader().newParser();
        // The first song's data is Base64 plain text that decodes into the two lines checked
        // below.
        parser.parse(response(SpLyricsDecoderTest.base64("la la\nlo".getBytes(StandardCharsets.UTF_8))));

        assertEquals("00000000", parser.getStatus());
        SpSongList songs = (SpSongList) parser.getResult();
        assertEquals(2, songs.size());
        assertEquals(120, songs.getMatchedCount());
        assertEquals("42", songs.get(0).getLyricsId());
        assertEquals("A", songs.get(0).getArtist());
        assertArrayEquals(new String[] {"la la", "lo"}, songs.get(0).getLyrics().lines);
        assertEquals("B", songs.get(1).getAlbum());
        // The second song has no lyrics of its own: nothing carries over from the first.
        assertNull(songs.get(1).getLyrics());
    }

    @Test
    public void brokenLyricsDataFailsTheResponseAsDataError() {
        try {
            // "%%%" is not Base64, and the parse must report INVALID_LYRICS rather than some other
            // exception.
            new SpLatestsLoader().newParser().parse(response("%%%"));
            fail("parsed");
        } catch (SpDataError e) {
            assertEquals(SpDataError.INVALID_LYRICS, e.code);
        }
    }
}
