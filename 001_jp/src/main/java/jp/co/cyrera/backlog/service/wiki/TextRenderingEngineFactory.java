/*
 * Declares lookup of a TextRenderingEngine by formatting rule and access to all engines as a
 * string-keyed map.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.Map;

public interface TextRenderingEngineFactory {
    public TextRenderingEngine getEngine(String textFormattingRule);

    public Map<String, TextRenderingEngine> getEngineMap();
}
