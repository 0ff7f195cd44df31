/*
 * Stand-in for the music store's server that DiscasClient talks to (web login, purchased
 * catalogue, track downloads, device registration, DRM keys, forced-update list). It runs on
 * 127.0.0.1 on an ephemeral port; point DiscasClient at getBaseUrl() through its
 * "store_base_url" preference or the "store.base_url" system property.
 * It sells nothing: the catalogue is empty until a test's own addPurchase call, and DRM keys are
 * always refused.
 */
package com.valrovex.musicplayer.store;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServerStub {

    private static final String SESSION_COOKIE = "session";

    private final String mUser;
    private final String mPassword;
    private final Set<String> mSessions = new HashSet<String>();
    private final Set<String> mDevices = new HashSet<String>();
    private final Map<String, JSONObject> mPurchases = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final List<String> mForceUpdateVersions = new ArrayList<String>();
    private HttpServer mServer;

    /** The one account of this store. */
    public StoreServerStub(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString());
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

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** A test buys a track: it shows in the catalogue and its file can be downloaded. */
    public synchronized void addPurchase(JSONObject track, byte[] file) throws JSONException {
        String token = track.getString("token");
        mPurchases.put(token, track);
        mFiles.put(token, file);
    }

    public synchronized void removePurchase(String token) {
        mPurchases.remove(token);
        mFiles.remove(token);
    }

    /** Ends every session, as the store does when a login expires. */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    /** Versions that must update; the list is empty until a test sets it. */
    public synchronized void setForceUpdateVersions(String... versions) {
        mForceUpdateVersions.clear();
        mForceUpdateVersions.addAll(Arrays.asList(versions));
    }

    private synchronized void dispatch(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (path.equals("/login") && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(readBody(ex.getRequestBody()), "UTF-8"));
            if (mUser.equals(form.get("user")) && mPassword.equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                mSessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                ex.getResponseHeaders().add("Location", "/login/success");
                send(ex, 302, "text/plain", "");
            } else {
                send(ex, 200, "text/html", loginPage("Wrong user or password"));
            }
        } else if (path.equals("/login")) {
            send(ex, 200, "text/html", loginPage(""));
        } else if (path.equals("/login/success")) {
            send(ex, 200, "text/html", "<html><body>Logged in</body></html>");
        } else if (path.equals("/update.json")) {
            send(ex, 200, "application/json",
                    new JSONObject().put("android", new JSONArray(mForceUpdateVersions)).toString());
        } else if (!mSessions.contains(getSession(ex))) {
            send(ex, 401, "text/plain", "Not logged in");
        } else if (path.equals("/library")) {
            send(ex, 200, "application/json",
                    new JSONObject().put("Track", new JSONArray(mPurchases.values())).toString());
        } else if (path.equals("/device") && "POST".equals(ex.getRequestMethod())) {
            String id = parseForm(new String(readBody(ex.getRequestBody()), "UTF-8")).get("id");
            if (id == null) {
                send(ex, 400, "text/plain", "No device id");
            } else {
                mDevices.add(id);
                send(ex, 200, "text/plain", "");
            }
        } else if (path.equals("/download")) {
            String token = query.get("token");
            if (!mDevices.contains(query.get("device"))) {
                sendError(ex, 403, "900", "Device not registered");
            } else if (!mPurchases.containsKey(token)) {
                sendError(ex, 403, "800", "Track not purchased");
            } else {
                byte[] file = mFiles.get(token);
                ex.getResponseHeaders().add("Content-Type", mPurchases.get(token).optString("mime_type", "audio/mp4"));
                ex.sendResponseHeaders(200, file.length);
                ex.getResponseBody().write(file);
            }
        } else if (path.equals("/drm/keys")) {
            // A licence: no key is ever handed out.
            sendError(ex, 403, "600", "DRM keys are not available");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static String loginPage(String message) {
        return "<html><body><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"user\"><input name=\"password\" type=\"password\">"
                + "<input type=\"submit\" value=\"Login\"></form></body></html>";
    }

    private static String getSession(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int status, String errcode, String message)
            throws IOException, JSONException {
        send(ex, status, "application/json",
                new JSONObject().put("errcode", errcode).put("message", message).toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}
