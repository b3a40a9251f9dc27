/*
 * Renders text through an ordered chain of filters: newlines are normalized once, then each filter
 * receives the previous filter's output, in the order addFilter registered them. Null or empty
 * input comes back unchanged.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.loom.engine.WikiEngine;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.util.StringUtils;

/**
 * 登録されたフィルタを順に適用してテキストをレンダリングする{@link WikiEngine}です。
 */
public class DashboardWikiEngine implements WikiEngine {
	private List<Filter> lineRenderers = new ArrayList<Filter>();

	public void addFilter(Filter renderer){
		lineRenderers.add(renderer);
	}

	@Override
	public String render(String str, FilterContext ctx){
		if(str == null || str.length() == 0) return str;

		// 改行文字の正規化
		CharSequence text = StringUtils.normalizeNewlines(str);

		for(Filter renderer : lineRenderers){
			text = renderer.render(text, ctx);
		}
		return text.toString();
	}
}
