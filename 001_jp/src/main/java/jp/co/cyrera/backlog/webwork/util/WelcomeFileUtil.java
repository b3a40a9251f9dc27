/*
 * A name counts as a welcome file only when its base name, with directories and extension
 * stripped, is exactly README, case-sensitive.
 */
package jp.co.cyrera.backlog.webwork.util;

import org.apache.commons.io.FilenameUtils;

public class WelcomeFileUtil {

    public static boolean isWelcomeFile(String name) {
        return "README".equals(FilenameUtils.getBaseName(name));
    }

}
