/*
 * A ResourceBundle.Control that builds each bundle from a classpath .properties resource decoded
 * through a UTF-8 reader, whatever format is requested.
 */
package jp.co.cyrera.peapatch.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the properties bundles as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // For base name messages and Locale.JAPAN this looks up messages_ja_JP.properties.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in = loader.getResourceAsStream(resourceName);
        // A null result tells ResourceBundle.getBundle this candidate is absent, so it tries the
        // next candidate locale.
        if (in == null) {
            return null;
        }
        // Closing the reader also closes the stream, once every entry has been loaded.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }

}
