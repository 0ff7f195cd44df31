/*
 * Lyrics of type WSY, adding per-line arrays of word tokens with start and end times.
 */
package jp.welmerex.sdk;

class SpWsyLyrics extends SpLsyLyrics {

    public Token[][] tokens;

    SpWsyLyrics() {
        type = SpLyricsType.WSY;
    }

    public static class Token {
        public String token;
        public int start;
        public int end;
    }
}
