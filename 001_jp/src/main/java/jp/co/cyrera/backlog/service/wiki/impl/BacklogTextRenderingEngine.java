/*
 * Renders text by handing every render call, with its filter context, to the injected WikiEngine,
 * so setWikiEngine must run before render.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import jp.co.cyrera.loom.engine.WikiEngine;
import jp.co.cyrera.loom.filter.FilterContext;

public class BacklogTextRenderingEngine extends AbstractTextRenderingEngine {
	private WikiEngine wikiEngine;

	public void setWikiEngine(WikiEngine wikiEngine) {
		this.wikiEngine = wikiEngine;
	}

	@Override
	public String render(String text, FilterContext ctx) {
		return wikiEngine.render(text, ctx);
	}
}
