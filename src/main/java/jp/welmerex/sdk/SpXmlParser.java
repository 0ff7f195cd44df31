/*
 * Base for streaming XML response parsers: subclasses receive start-tag, end-tag and text
 * callbacks while parse walks pull-parser events. A stack of open tag names tells each end tag and
 * text callback which element it belongs to. Pull-parser errors surface as SpDataError with code
 * INVALID, and IO errors with code -1.
 */
package jp.welmerex.sdk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class SpXmlParser {

    /**
     * The callbacks' boolean results are not used here; an SpDataError thrown by onEndTag stops
     * parsing and reaches the caller.
     */
    private void parse(XmlPullParser parser) throws SpDataError {
        int type;
        final Stack<String> stack = new Stack<String>();
        try {
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        stack.push(parser.getName());
                        onStartTag(stack.peek());
                        break;
                    case XmlPullParser.END_TAG:
                        // pop returns the name pushed by the matching start tag, so subclasses get
                        // the closing element's name.
                        onEndTag(stack.pop());
                        break;
                    case XmlPullParser.TEXT:
                        onText(stack.peek(), parser.getText());
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            throw new SpDataError("WelmeRex server returned invalid data.", e, SpDataError.INVALID);
        } catch (IOException e) {
            throw new SpDataError("IO error while processing data WelmeRex server returned", e, -1);
        }
    }

    protected abstract boolean onStartTag(String name);

    protected abstract boolean onEndTag(String name) throws SpDataError;

    protected abstract boolean onText(String tag, String text);

    /**
     * The encoding is passed straight to the pull parser's setInput.
     */
    public void parse(InputStream data, String encoding) throws SpDataError {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(data, encoding);
        } catch (XmlPullParserException e) {
            throw new SpDataError("WelmeRex server returned invalid data.", e, SpDataError.INVALID);
        }
        parse(parser);
    }

    public void parse(Reader reader) throws SpDataError {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new SpDataError("WelmeRex server returned invalid data.", e, SpDataError.INVALID);
        }
        parse(parser);
    }

    /**
     * Wraps the string in a StringReader and parses it like any Reader.
     */
    public void parse(String s) throws SpDataError {
        parse(new StringReader(s));
    }
}
