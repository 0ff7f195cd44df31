package jp.co.cytenex.traxcore.player;

import android.media.AudioManager;

import java.lang.reflect.Method;

import jp.co.cytenex.traxcore.Logger;

/**
 * Calls the platform remote control registration through reflection, so the same code runs where
 * those AudioManager methods are absent; on such platforms both public methods do nothing.
 */
public class RemoteControlHelper {

    private static final Logger log = new Logger(RemoteControlHelper.class.getSimpleName(), true);


    /**
     * Becomes true only after both methods are found; every other outcome of the static block
     * leaves it false and the Method fields possibly null.
     */
    private static boolean sHasRemoteControlAPIs = false;

    private static Method sRegisterRemoteControlClientMethod;
    private static Method sUnregisterRemoteControlClientMethod;

    // runs once, when the class is loaded
    static {
        try {
            // let's use reflection to access the new APIs
            Class actualRemoteControlClientClass = RemoteControlClientCompat
                    .getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());

            // The lookup needs the real client class as parameter type, so a failure to load that
            // class ends the search before either method is looked up.
            sRegisterRemoteControlClientMethod = AudioManager.class.getMethod("registerRemoteControlClient",
                    actualRemoteControlClientClass);

            sUnregisterRemoteControlClientMethod = AudioManager.class.getMethod("unregisterRemoteControlClient",
                    actualRemoteControlClientClass);


            // if we reach this point, we have access to the APIs
            sHasRemoteControlAPIs = true;


        } catch (ClassNotFoundException e) {
            // do nothing, sHasRemoteControlAPIs is false already
        } catch (NoSuchMethodException e) {
            // do nothing, sHasRemoteControlAPIs is false already
        } catch (IllegalArgumentException e) {
            // do nothing, sHasRemoteControlAPIs is false already
        } catch (SecurityException e) {
            // do nothing, sHasRemoteControlAPIs is false already
        }

    }

    /**
     * Registers a remote control client, but for newer platforms only
     * @param audioManager the AudioManager used to register the client
     * @param remoteControlClient the client to register
     */
    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        // Guards the invoke below, which would throw on a null Method when the lookup failed.
        if (!sHasRemoteControlAPIs) return;

        try {
            // Any failure inside the registration, including a null client, is only logged and
            // never reaches the caller.
            sRegisterRemoteControlClientMethod.invoke(audioManager,
                    remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            // log error
            log.e(e.getMessage(), e);
        }
    }

    /**
     * Unregisters the remote control client in the AudioManager, for newer platforms only.
     * @param audioManager the AudioManager used to register the client
     * @param remoteControlClient the client to unregister
     */
    public static void unregisterRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        // Same guard as registration; unregistering is a no-op wherever registering is.
        if (!sHasRemoteControlAPIs) return;

        try {
            sUnregisterRemoteControlClientMethod.invoke(audioManager,
                    remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            // log error
            log.e(e.getMessage(), e);
        }
    }

}
