/*
 * Stand-in for the Fabric kit loader, which no registry serves: it keeps the kits it is given and starts no
 * reporting, so that TangoApplication.onCreate runs.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;

    private final List<Object> mKits;

    private Fabric(Object... kits) {
        mKits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }
}
