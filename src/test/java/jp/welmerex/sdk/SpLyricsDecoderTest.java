/*
 * Checks SpLyricsDecoder on three lyrics formats: plain text, WSY XML with per-word times, and LSY
 * binary built here by lsy(). Each payload is Base64-encoded, as the service sends it, before it
 * is decoded. The LSY cases cover protection flags 0 and 1, times past 16 bits, a line filling its
 * whole slot, and broken payloads, which must raise SpDataError with INVALID_LYRICS. WSY_XML,
 * base64 and lsy are package-visible because the view test reuses them.
 */
package jp.welmerex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lyrics as the service sends them (Base64 text) decode through SpLyricsDecoder. */
@RunWith(RobolectricTestRunner.class)
public class SpLyricsDecoderTest {

    /**
     * The decoded line times are the first word's starttime, 1000 and 3000; the word end times,
     * such as 2000 for "world", are kept per word.
     */
    static final String WSY_XML = "<wsy><linenum>2</linenum>"
            + "<line><linestring>Hello world</linestring><wordnum>2</wordnum>"
            + "<word><starttime>1000</starttime><endtime>1400</endtime><wordstring>Hello </wordstring></word>"
            + "<word><starttime>1400</starttime><endtime>2000</endtime><wordstring>world</wordstring></word></line>"
            + "<line><linestring>Bye</linestring><wordnum>1</wordnum>"
            + "<word><starttime>3000</starttime><endtime>3500</endtime><wordstring>Bye</wordstring></word></line>"
            + "</wsy>";

    static String base64(byte[] data) {
        // Base64.DEFAULT breaks the output into lines of at most 76 characters, so the decoder
        // must accept embedded newlines.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /** An LSY file: header object, lyrics object, time table (10 ms units), 64-byte UTF-16LE lines. */
    static byte[] lsy(int protectionFlg, int key, int[] times, String[] lines) {
        final int lineLength = 64;
        // The size is 0xCC header bytes, then 2 bytes per time, then 64 per line; with 2 times and
        // 2 lines that is 204 + 4 + 128 = 336.
        byte[] d = new byte[0xCC + times.length * 2 + lines.length * lineLength];
        put(d, 0, "MHDROBJT".getBytes(StandardCharsets.US_ASCII));
        d[8] = 44;
        put(d, 12, "2.00".getBytes(StandardCharsets.US_ASCII));
        // The protection flag is at byte 24 and the 16-bit key is stored little-endian at bytes 26
        // and 27.
        d[24] = (byte) protectionFlg;
        d[26] = (byte) key;
        d[27] = (byte) (key >> 8);
        put(d, 0x2C, "MLRCOBJT".getBytes(StandardCharsets.US_ASCII));
        // The line count and line length are single bytes, so they are limited to 255.
        d[0x38] = (byte) lines.length;
        d[0x42] = (byte) lineLength;
        // The key masks the data only when the protection flag is 1; with flag 0 it is written but
        // unused.
        int mask = protectionFlg == 1 ? key : 0;
        for (int i = 0; i < times.length; i++) {
            // Times are stored in 10 ms units, XORed with the mask, little-endian; 1200 ms gives
            // 120 = 0x78, and 0x78 ^ 0x1357 = 0x132F, stored as 0x2F, 0x13. The byte casts drop
            // bits past 16, so 700000 ms, which is 70000 units, is stored as 4464.
            int t = (times[i] / 10) ^ mask;
            d[0xCC + 2 * i] = (byte) t;
            d[0xCC + 2 * i + 1] = (byte) (t >> 8);
        }
        int at = 0xCC + times.length * 2;
        for (String line : lines) {
            byte[] text = line.getBytes(StandardCharsets.UTF_16LE);
            for (int j = 0; j < text.length; j++) {
                // Even bytes are XORed with the key's low byte and odd bytes with its high byte,
                // since the cast keeps 8 bits. The slot bytes after the text stay zero and
                // unmasked, and text over 64 bytes would spill into the next slot.
                d[at + j] = (byte) (text[j] ^ (j % 2 == 0 ? mask : mask >> 8));
            }
            at += lineLength;
        }
        return d;
    }

    private static void put(byte[] d, int at, byte[] bytes) {
        System.arraycopy(bytes, 0, d, at, bytes.length);
    }

    @Test
    public void txtLsyAndWsyLyricsDecode() throws Exception {
        SpLyrics txt = SpLyricsDecoder.decode(SpLyricsType.TXT,
                base64("first line\nsecond line".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new String[] {"first line", "second line"}, txt.lines);

        SpWsyLyrics wsy = (SpWsyLyrics) SpLyricsDecoder.decode(SpLyricsType.WSY,
                base64(WSY_XML.getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new String[] {"Hello world", "Bye"}, wsy.lines);
        assertArrayEquals(new int[] {1000, 3000}, wsy.times);
        assertEquals("world", wsy.tokens[0][1].token);
        assertEquals(2000, wsy.tokens[0][1].end);

        String[] lines = {"Lights go down", "Morning comes"};
        for (int flg = 0; flg <= 1; flg++) {
            SpLsyLyrics lsy = (SpLsyLyrics) SpLyricsDecoder.decode(SpLyricsType.LSY,
                    base64(lsy(flg, 0x1357, new int[] {1200, 4560}, lines)));
            assertArrayEquals("protection " + flg, lines, lsy.lines);
            assertArrayEquals(new int[] {1200, 4560}, lsy.times);
        }
    }

    @Test
    public void lsyTimesPastTheSixteenBitRangeKeepRising() throws Exception {
        // 700 s does not fit 16 bits of 10 ms units; the decoder adds the wraparound back.
        SpLsyLyrics lsy = SpLsyDecoder.decode(lsy(0, 0, new int[] {650000, 700000}, new String[] {"a", "b"}));
        assertArrayEquals(new int[] {650000, 700000}, lsy.times);
    }

    @Test
    public void aFullSixtySixByteLsyLineDecodesWhole() throws Exception {
        // the same file with 66-byte lines, its one line filled to the end with no terminator
        String text = "abcdefghijklmnopqrstuvwxyz0123456";
        // The text has 33 characters; its first 32 make 64 UTF-16LE bytes filling lsy's slot.
        // copyOf extends to 0xCC + 2 for the one time + 66, which adds two zero bytes.
        byte[] d = Arrays.copyOf(lsy(0, 0, new int[] {1000}, new String[] {text.substring(0, 32)}), 0xCE + 66);
        // Declaring 66-byte lines makes the two added bytes part of the line.
        d[0x42] = 66;
        // This writes the low byte of '6' as UTF-16LE; the high byte stays zero, so the line is 33
        // characters with no terminator.
        d[d.length - 2] = (byte) text.charAt(32);
        SpLsyLyrics lsy = (SpLsyLyrics) SpLyricsDecoder.decode(SpLyricsType.LSY, base64(d));
        assertArrayEquals(new String[] {text}, lsy.lines);
    }

    @Test
    public void brokenPayloadsFailAsDataErrors() {
        byte[] badVersion = lsy(0, 0, new int[] {0}, new String[] {"a"});
        // Byte 14 is the third character of "2.00" written at offset 12, so the version becomes
        // "2.10".
        badVersion[14] = '1';
        byte[][] payloads = {
            badVersion,
            WSY_XML.replace("</word>", "</wsy>").getBytes(StandardCharsets.UTF_8),
            "<wsy><line><linestring>x</linestring></line></wsy>".getBytes(StandardCharsets.UTF_8),
        };
        SpLyricsType[] types = {SpLyricsType.LSY, SpLyricsType.WSY, SpLyricsType.WSY};
        for (int i = 0; i < payloads.length; i++) {
            try {
                SpLyricsDecoder.decode(types[i], base64(payloads[i]));
                fail("payload " + i + " decoded");
            } catch (SpDataError e) {
                assertEquals(SpDataError.INVALID_LYRICS, e.code);
            }
        }
    }
}
