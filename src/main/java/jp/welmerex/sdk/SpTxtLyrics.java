/*
 * Lyrics produced by SpTxtDecoder; construction sets the type to SpLyricsType.TXT.
 */
package jp.welmerex.sdk;

class SpTxtLyrics extends SpLyrics {

    SpTxtLyrics() {
        super();
        
        type = SpLyricsType.TXT;
    }

}
