/*
 * Guesses a project's language from the file names in a git tree listing by looking each name up
 * exactly in a fixed table. detect returns the language of the first listed file that matches,
 * following the list's order, or null when no name matches.
 */
package jp.co.cyrera.backlog.webwork.git;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.cyrera.backlog.dto.git.GitTreePath;

class CodeDetector {

    static Map<String, String> CODE_MAPS;

    final List<GitTreePath> files;

    static {
        Map<String, String> m = new TreeMap<>();
        // ファイル名から言語を判定する
        m.put("pom.xml", "Java");
        m.put("build.xml", "Java");
        m.put("Rakefile", "ruby");
        m.put("Makefile.PL", "Perl");
        m.put("setup.py", "Python");
        m.put("package.json", "node.js");
        m.put("html-template", "Flex");
        CODE_MAPS = Collections.unmodifiableMap(m);
    }

    CodeDetector(List<GitTreePath> files) {
        this.files = files;
    }

    String detect() {
        for (GitTreePath file : files) {
            String name = file.getName();
            // Names must match exactly, including letter case. For example, "rakefile" finds
            // nothing.
            String value = CODE_MAPS.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

}
