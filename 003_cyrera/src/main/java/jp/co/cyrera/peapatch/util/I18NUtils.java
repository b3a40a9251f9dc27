/*
 * Looks up localized messages in one shared resource bundle that is loaded when the class
 * initializes and swapped by reload. Placeholders are filled with MessageFormat when arguments are
 * given.
 */
package jp.co.cyrera.peapatch.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class I18NUtils {

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.co.cyrera.backlog.locale.Resources", new UTF8Control());

    public static void reload(Locale locale) {
        ResourceBundle.clearCache();
        // The default locale is set before getBundle because this lookup resolves against it.
        // Clearing the cache forces the bundle to be read again.
        Locale.setDefault(locale);
        resourceBundle = ResourceBundle.getBundle("jp.co.cyrera.backlog.locale.Resources", new UTF8Control());
    }

    public static String i18n(String key, Object... arguments) {
        if (arguments.length > 0) {
            // Each argument is converted with toString first, so a null argument throws
            // NullPointerException.
            List<String> list = Arrays.stream(arguments).map(arg -> arg.toString()).collect(Collectors.toList());
            return MessageFormat.format(resourceBundle.getString(key), list.toArray());
        } else {
            // With no arguments the text is returned unformatted, so quotes and braces in it stay
            // literal.
            return resourceBundle.getString(key);
        }
    }

}
