/*
 * Stand-in for the in-process admin client of the product's runtime, which no registry serves:
 * its process-wide settings.
 */
package com.kabira.platform.management;

/**
 * Settings of the admin client.
 */
public final class Utils {

    private static volatile boolean s_whiteBoxExit = false;

    private Utils() {
    }

    /**
     * @param whiteBoxExit_ whether the client throws {@link Exit} instead of exiting the process
     */
    public static void setWhiteBoxExit(boolean whiteBoxExit_) {
        s_whiteBoxExit = whiteBoxExit_;
    }

    static boolean isWhiteBoxExit() {
        return s_whiteBoxExit;
    }
}
