/*
 * Stand-in for the news server whose RSS feed NewsFragment lists. It runs on 127.0.0.1 on an
 * ephemeral port and serves an RSS 2.0 document at /news/rss.xml; point NewsFragment at
 * getFeedUrl() through its "news_feed_url" setting. The feed is empty until a test adds items.
 */
package jp.co.cytenex.backport.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class NewsFeedServerStub {

    private static final String FEED_PATH = "/news/rss.xml";

    private final List<String[]> mItems = new ArrayList<String[]>();
    private HttpServer mServer;

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(FEED_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final byte[] body = buildFeed().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public String getFeedUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + FEED_PATH;
    }

    /**
     * Adds an item to the end of the feed; pubDate is written as given.
     */
    public synchronized void addItem(String title, String link, String pubDate, String description) {
        mItems.add(new String[]{title, link, pubDate, description});
    }

    private synchronized String buildFeed() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>News</title>\n");
        for (String[] item : mItems) {
            // One element per line: the reader expects whitespace between the elements.
            sb.append("<item>\n");
            sb.append("<title>").append(escape(item[0])).append("</title>\n");
            sb.append("<link>").append(escape(item[1])).append("</link>\n");
            sb.append("<pubDate>").append(escape(item[2])).append("</pubDate>\n");
            sb.append("<description>").append(escape(item[3])).append("</description>\n");
            sb.append("</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
