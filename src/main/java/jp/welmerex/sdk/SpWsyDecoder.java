/*
 * Turns UTF-8 XML lyrics bytes into an SpWsyLyrics holding line strings, each line's start time,
 * and timed word tokens. decode runs a one-shot Parser that walks pull-parser events with a stack
 * of open tag names. The Parser sizes its arrays from the linenum and wordnum text, then fills
 * them as line and word tags arrive. Every parse failure, including bad counts or out-of-order
 * tags, is reported as SpDataError.
 */
package jp.welmerex.sdk;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class SpWsyDecoder {

    private SpWsyDecoder() {
        // do nothing;
    }

    /**
     * Throws SpDataError with INVALID_LYRICS for empty or malformed data, and with code -1 for IO
     * errors.
     */
    public static SpWsyLyrics decode(byte[] data) throws SpDataError {
        if (data == null || data.length < 1) {
            throw new SpDataError("Empty lyrics data.", SpDataError.INVALID_LYRICS);
        }
        final Parser parser = new Parser();
        try {
            parser.parse(data);
        } catch (XmlPullParserException e) {
            throw new SpDataError("Invalid lyrics data.", SpDataError.INVALID_LYRICS);
        } catch (IOException e) {
            throw new SpDataError("IO error while processing lyrics data.", -1);
        } catch (RuntimeException e) {
            throw new SpDataError("Invalid lyrics data.", SpDataError.INVALID_LYRICS);
        }

        final SpWsyLyrics lyrics = new SpWsyLyrics();
        lyrics.lines = parser.lines;
        lyrics.times = parser.times;
        lyrics.tokens = parser.tokens;
        return lyrics;
    }

    /**
     * Single-use: its counters start at -1 and are not reset between parse calls, so decode
     * creates a new one each time.
     */
    private static class Parser {
        static final String WSY = "wsy";
        static final String LINENUM = "linenum";
        static final String LINESTRING = "linestring";
        static final String CHANUM = "chanum";
        static final String WORDNUM = "wordnum";
        static final String STARTTIME = "starttime";
        static final String ENDTIME = "endtime";
        static final String WORD = "word";
        static final String LINE = "line";
        static final String WORDSTRING = "wordstring";

        static final String CHARSET_NAME = "UTF-8";

        String[] lines;
        int[] times;
        SpWsyLyrics.Token[][] tokens;

        /**
         * Index of the current line and word; each is -1 until the first matching tag, and
         * word_counter goes back to -1 at each wordnum.
         */
        int line_counter = -1;
        int word_counter = -1;
        int max_count = 0;

        /**
         * Rejects counts above the input length in bytes, since each line or word needs at least
         * one byte; this bounds array sizes, e.g. 200 bytes of data with linenum 5000 is refused.
         */
        private int checkedCount(int count) {
            if (count < 0 || count > max_count) {
                throw new IllegalArgumentException("count: " + count);
            }
            return count;
        }

        private void onStartTag(String name) {
            if (LINE.equals(name)) {
                // A line starts as "" so it still has a value without a linestring; linenum must
                // come first or lines is still null.
                lines[++line_counter] = "";
            } else if (WORD.equals(name)) {
                SpWsyLyrics.Token t = new SpWsyLyrics.Token();
                t.token = "";
                // Stores the word in the current line's array, which a wordnum must have sized
                // first.
                tokens[line_counter][++word_counter] = t;
            }
        }

        /**
         * tag is the innermost open element; text under any other tag, such as whitespace directly
         * inside line, is ignored.
         */
        private void onText(String tag, String text) {
            if (LINENUM.equals(tag)) {
                int line_number = checkedCount(SpUtils.intValue(text, 0));
                lines = new String[line_number];
                times = new int[line_number];
                tokens = new SpWsyLyrics.Token[line_number][];
            } else if (LINESTRING.equals(tag)) {
                lines[line_counter] = text;
            } else if (WORDNUM.equals(tag)) {
                int word_number = checkedCount(SpUtils.intValue(text, 0));
                tokens[line_counter] = new SpWsyLyrics.Token[word_number];
                word_counter = -1;
            } else if (STARTTIME.equals(tag)) {
                int time = SpUtils.intValue(text, 0);
                tokens[line_counter][word_counter].start = time;
                // The first word's start time also becomes the line's time; a non-numeric value
                // gives 0.
                if (word_counter == 0) {
                    times[line_counter] = time;
                }
            } else if (ENDTIME.equals(tag)) {
                tokens[line_counter][word_counter].end = SpUtils.intValue(text, 0);
            } else if (WORDSTRING.equals(tag)) {
                tokens[line_counter][word_counter].token = text;
            }
        }

        void parse(byte[] data) throws XmlPullParserException, IOException {
            // Saved so that checkedCount can bound the counts by the input size.
            max_count = data.length;
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(new ByteArrayInputStream(data), CHARSET_NAME));
            int type;
            final Stack<String> stack = new Stack<String>();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        stack.push(parser.getName());
                        onStartTag(stack.peek());
                        break;
                    case XmlPullParser.END_TAG:
                        stack.pop();
                        break;
                    case XmlPullParser.TEXT:
                        // Text is paired with the innermost open tag so that onText knows which
                        // field it fills.
                        onText(stack.peek(), parser.getText());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
