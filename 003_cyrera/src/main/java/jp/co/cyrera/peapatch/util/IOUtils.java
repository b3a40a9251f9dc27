/*
 * Closes a Closeable without ever throwing: a null argument returns at once, and an IOException
 * from close() is swallowed.
 */
package jp.co.cyrera.peapatch.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
