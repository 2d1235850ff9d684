package net.daum.mf.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {

    /**
     * Closes the given stream, if any, and swallows the IOException of the close.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private CloseableUtils() {
        // can't create
    }
}
