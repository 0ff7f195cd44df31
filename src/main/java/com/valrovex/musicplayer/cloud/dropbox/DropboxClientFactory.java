package com.valrovex.musicplayer.cloud.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client of the linked account. The Dropbox host is a setting: the system
 * property "dropbox.host" ("host:port", e.g. the stand-in DropboxServerStub on 127.0.0.1) sends
 * every call there over plain HTTP; unset, Dropbox's own hosts are used.
 */
public class DropboxClientFactory {
    public static final String PROP_HOST = "dropbox.host";

    private static DbxClientV2 sDbxClient;

    public static DbxHost getHost() {
        // Read on every call; a client that already exists keeps the host it was built with until
        // init runs again.
        String host = System.getProperty(PROP_HOST);
        if (host == null || host.length() == 0) {
            return DbxHost.DEFAULT;
        }
        // The port is not part of a DbxHost name; the requestor adds it.
        String name = host.replaceFirst(":[0-9]+$", "");
        // The same name serves all four of the SDK's host roles.
        return new DbxHost(name, name, name, name);
    }

    public static DbxRequestConfig getRequestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("valrovex-musicplayer");
        String host = System.getProperty(PROP_HOST);
        if (host != null && host.length() > 0) {
            builder.withHttpRequestor(DropboxAccountLink.plainHttpRequestor(host));
        }
        return builder.build();
    }

    /**
     * Sets up the client once the account is linked; a new token replaces the client.
     */
    public static void init(String accessToken) {
        // Replaces any earlier client; until the first call getClient() throws.
        sDbxClient = new DbxClientV2(getRequestConfig(), accessToken, getHost());
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Dropbox client not initialized.");
        }
        return sDbxClient;
    }
}
