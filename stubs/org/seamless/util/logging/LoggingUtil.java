// Stand-in for org.seamless.util.logging.LoggingUtil of the Seamless utility library (not served
// by a registry): replaces the handlers of the java.util.logging root logger.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    /**
     * Removes every handler of the root logger and installs the given ones instead.
     */
    public static void resetRootHandler(Handler... handlers) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            if (handler != null) {
                rootLogger.addHandler(handler);
            }
        }
    }
}
