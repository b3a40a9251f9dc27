/*
 * Looks up a rendering engine by text formatting rule name in a map filled through addEngine. Each
 * engine is keyed by its own getTextFormattingRule value. Because the map is a LinkedHashMap,
 * getEngineMap returns the live map in registration order.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngineFactory;

public class TextRenderingEngineFactoryImpl implements TextRenderingEngineFactory{
    /** 記法の種類とエンジンのマッピング */
	private final Map<String, TextRenderingEngine> engineMap = new LinkedHashMap<String, TextRenderingEngine>();

	@Override
    public TextRenderingEngine getEngine(String textFormattingRule) {
        // Null and unknown rule names both throw IllegalArgumentException, so callers never
        // receive null.
        if (textFormattingRule == null) {
        	throw new IllegalArgumentException("textFormattingRule must not null");
        }
        TextRenderingEngine engine = engineMap.get(textFormattingRule);
        if (engine == null) {
            throw new IllegalArgumentException("TextRenderingEngine not found for '" + textFormattingRule + "'");
        }
        return engine;
	}

	@Override
	public Map<String, TextRenderingEngine> getEngineMap(){
		return engineMap;
	}

	public void addEngine(TextRenderingEngine textRenderingEngine){
		// A later engine with the same rule replaces the earlier one but keeps that key's original
		// position.
		engineMap.put(textRenderingEngine.getTextFormattingRule(), textRenderingEngine);
	}
}
