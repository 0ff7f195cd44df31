/*
 * Exposes a native chmod, loading the "compat" library at class initialization.
 */
package jp.co.cytenex.util;

public class CompatUtil {
    public        static native int chmod(String file, int mode);

    static {
        System.loadLibrary("compat");
    }
}
