package jp.co.cytenex.traxcore.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen playback controls. Wraps the platform RemoteControlClient; RemoteControlHelper
 * registers the wrapped object with the AudioManager.
 */
public class RemoteControlClientCompat {

    /**
     * The class is loaded by this exact name; a different name makes loadClass throw
     * ClassNotFoundException.
     */
    private static final String REMOTE_CONTROL_CLIENT_CLASS = "android.media.RemoteControlClient";

    /**
     * Made once per wrapper, so every state, flag and metadata change reaches the same object that
     * was registered with the AudioManager.
     */
    private final RemoteControlClient mActualRemoteControlClient;

    /**
     * Loads the platform client class through the given loader; RemoteControlHelper looks up the
     * AudioManager methods that take it.
     */
    public static Class getActualRemoteControlClientClass(ClassLoader classLoader)
            throws ClassNotFoundException {
        return classLoader.loadClass(REMOTE_CONTROL_CLIENT_CLASS);
    }

    /**
     * @param pendingIntent broadcast for the media button receiver, sent when a lock-screen
     *                      button is pressed
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        // This wrapper has no way to change the intent later; a different media button receiver
        // needs a new RemoteControlClientCompat.
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * The platform client object, the one to register and unregister with the AudioManager.
     */
    public Object getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    /**
     * @param state one of RemoteControlClient.PLAYSTATE_*
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* flags of the buttons to
     *                              show
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Nothing is shown until apply() is called on the returned editor.
     *
     * @param startEmpty true drops all metadata set before, false keeps it and changes only the
     *                   keys put
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call returns a new wrapper around the editor the platform hands out for this
        // client.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Puts return the editor itself, so calls can be chained and ended with apply().
     */
    public static class MetadataEditorCompat {

        /**
         * Key of the artwork bitmap (the platform's MetadataEditor.BITMAP_KEY_ARTWORK).
         */
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editors come only from editMetadata and always wrap an editor of this
         * client.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * @param key one of MediaMetadataRetriever.METADATA_KEY_* with a text value
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            // Returning this allows a chain such as
            // editMetadata(true).putString(...).putLong(...).apply().
            return this;
        }

        /**
         * @param key one of MediaMetadataRetriever.METADATA_KEY_* with a number value, e.g. the
         *            duration in ms
         */
        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        /**
         * @param key    METADATA_KEY_ARTWORK
         * @param bitmap the artwork; null removes it
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Ends the edit; only from here are the values put shown on the lock screen.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
