/*
 * Reads a whole character stream into one String in the given encoding, passing the stream to
 * CloseableUtils.closeQuietly on every path.
 */
package net.daum.mf.common.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class InputStreamUtils {

    public static String toString(final InputStream is, final String encoding, final int length) {
        BufferedReader reader = null;
        try {
            StringBuilder sb = null;
            // The length only presizes the buffer; zero or a negative value, such as an unknown
            // content length of -1, uses the default capacity.
            if (length > 0) {
                sb = new StringBuilder(length);
            } else {
                sb = new StringBuilder();
            }
            reader = new BufferedReader(new InputStreamReader(is, encoding));
            String temp = null;
            // readLine strips the line terminators and "\n" is appended after each line, so
            // "a\r\nb" becomes "a\nb\n".
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
                sb.append("\n");
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            CloseableUtils.closeQuietly(is);
        }
    }

    private InputStreamUtils() {
        // can't create
    }

}
