/*
 * Stand-in for Dropbox's account sign-in (the OAuth2 app authorisation a user grants in Dropbox's
 * app or web page), which can't be had here. link() simply asks the Dropbox host set by
 * DropboxClientFactory's "dropbox.host" setting (the stand-in DropboxServerStub) for an access
 * token. plainHttpRequestor carries the SDK's calls to that host over plain HTTP.
 */
package com.valrovex.musicplayer.cloud.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAccountLink {

    /**
     * The SDK always builds https:// URLs on the port 443 of DbxHost's names; the stand-in speaks
     * plain HTTP on its own port, so each call goes to http://hostAndPort instead.
     */
    public static HttpRequestor plainHttpRequestor(final String hostAndPort) {
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+", "http://" + hostAndPort), headers, streaming);
            }
        };
    }

    /**
     * Links the account: returns the access token the host grants, or throws when it refuses.
     * Blocks on the network.
     */
    public static String link(DbxRequestConfig config, DbxHost host) throws IOException {
        HttpRequestor.Uploader uploader = config.getHttpRequestor().startPost(
                "https://" + host.getApi() + "/oauth2/token", new ArrayList<HttpRequestor.Header>());
        HttpRequestor.Response response;
        try {
            uploader.upload(new byte[0]);
            response = uploader.finish();
        } finally {
            uploader.close();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = response.getBody();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        if (response.getStatusCode() != 200) {
            throw new IOException("Account link refused: " + response.getStatusCode());
        }
        try {
            return new JSONObject(body.toString("UTF-8")).getString("access_token");
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }
}
