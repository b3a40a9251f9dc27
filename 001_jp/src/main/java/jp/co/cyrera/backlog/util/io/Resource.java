/*
 * Abstracts a readable source: existence check and stream opening.
 */
package jp.co.cyrera.backlog.util.io;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    boolean exists();

    InputStream getInputStream() throws IOException;
}
