/*
 * Stand-in for the lyrics service's server that the SDK's REST clients (SpRestAbstractClient through
 * SpHttpClient) POST to. It runs on 127.0.0.1 on an ephemeral port; point the SDK at getBaseUrl()
 * through the "jp.welmerex.sdk.baseUrl" system property (SpRestAbstractClient.BASE_URL_PROPERTY).
 * The service is licensed per app id, so this stand-in reads each request and refuses it with the
 * licence status 003.
 */
package jp.welmerex.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LyricsServerStub {

    /**
     * The SDK reads the result code from characters 5 to 7 of the status; the first five carry
     * nothing it reads.
     */
    private static final String LICENSE_ERROR_STATUS = "00000003";

    /** One received request: the path and its form fields. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private final List<Request> mRequests = new ArrayList<Request>();
    private HttpServer mServer;

    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    refuse(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Ends in "/", as the SDK appends the request path to it. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<Request>(mRequests);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        // The body comes form-encoded and chunked; the server undoes the chunking.
        final Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        synchronized (this) {
            mRequests.add(new Request(exchange.getRequestURI().getPath(), params));
        }

        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<status>"
                + LICENSE_ERROR_STATUS + "</status>\n</response>\n";
        final byte[] body = xml.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
