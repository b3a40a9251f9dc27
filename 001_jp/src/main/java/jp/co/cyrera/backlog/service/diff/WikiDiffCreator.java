/*
 * Diffs two wiki texts by splitting each into lines and passing both lists to the DiffCreator
 * base.
 */
package jp.co.cyrera.backlog.service.diff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class WikiDiffCreator extends DiffCreator {

    public WikiDiffCreator(String leftContent, String rightContent) {
        super(splitLineFeed(leftContent), splitLineFeed(rightContent));
    }

    /**
     * Uses BufferedReader.readLine, so \n, \r and \r\n all end a line and are dropped. "a\nb\n"
     * gives [a, b], and an empty string gives an empty list.
     */
    static List<String> splitLineFeed(String content) {
        List<String> lines;
        try {
            lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(content));

            String tempLine;
            while((tempLine = reader.readLine()) != null) {
                lines.add(tempLine);
            }
        } catch (IOException e) {
            // Reading from an open StringReader does not raise IOException, so the checked
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return lines;
    }
}
