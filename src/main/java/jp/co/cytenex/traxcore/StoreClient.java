package jp.co.cytenex.traxcore;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import jp.co.cytenex.exception.AuthenticationException;
import jp.co.cytenex.exception.RegistrationFailedException;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * Implement this interface with basic functionality to download media files and download library
 * from a music store site, and to serve DRM protected content.
 */

public interface StoreClient {

    /**
     * Tells whether this client is configured for the release environment.
     */
    boolean isReleaseEnvironment();

    boolean isLoggedIn();

    void logout();

    /**
     * Get a url connection to download the given media.
     *
     * @return url connection for the download
     */
    URLConnection getDownloadConnection(final Media media) throws IOException, StoreSpecificException, AuthenticationException, RegistrationFailedException;

    boolean hasAccessToken();

    void clearAccessToken();

    void requestLogin(final Activity callback, final int requestCode);

    /**
     * Retrieve Json Library
     *
     * @return json library
     */
    InputStream getLibraryStream() throws IOException, HttpException, StoreSpecificException, AuthenticationException;

    /**
     * Get bytes from this stores installation id
     *
     * @return installation specific identifier bytes
     */
    byte[] getInstallationIdBytes();

    Media getMediaFromStoreTrack(JSONObject track);

    Artist getMediaArtistFromStoreTrack(JSONObject track);

    Album getAlbumFromStoreTrack(JSONObject track);

    Artist getAlbumArtistFromStoreTrack(JSONObject track);

    String serveDrmFile(String fileLocation);

    String serveDrmVideo(String fileLocation);

    boolean isDrmFile(String fileLocation);

    void syncDrmKeys();

    boolean isMediaDownloadable(JSONObject track);

    void setDrmEventListener(DrmEventListener listener);

    /**
     * Callbacks around DRM key synchronization and DRM failures.
     */
    interface DrmEventListener {

        void onDrmKeySyncStarted();

        void onDrmKeySyncFinished();

        void onDrmError(int error);

    }

    /**
     * Carries a store-defined error code alongside the message.
     */
    final class StoreSpecificException extends Exception {

        private static final long serialVersionUID = 8703441616365999502L;

        /**
         * Empty until the constructor assigns it; the constructor may store null.
         */
        private String mErrCode = "";

        public String getErrCode() {
            return mErrCode;
        }

        public StoreSpecificException(String message, String errCode) {
            super(message);
            mErrCode = errCode;
        }
    }
}
