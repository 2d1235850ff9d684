/*
 * Wraps an InputStream so that skip keeps going until n bytes are passed or the stream ends,
 * rather than stopping at the first short skip.
 */
package net.daum.mf.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {

    @Override
    public long skip(final long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // The underlying skip returned 0, which does not tell a stall from the end of the
            // stream. Reading one byte settles it: -1 stops the loop, so the result can be below
            // n.
            if (bytesSkipped == 0L) {
                final int b = read();
                if (b < 0) {
                    // we reached EOF
                    break;
                } else {
                    bytesSkipped = 1; // we read one byte
                }
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }

    public FlushedInputStream(final InputStream inputStream) {
        super(inputStream);
    }
}
