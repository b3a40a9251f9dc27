/*
 * Base for text rendering engines that holds a formatting rule name and a collection of file
 * extensions, both set through setters. It turns the rule name into a localized label through the
 * message key built from it.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import java.util.Collection;
import java.util.Collections;

import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * 記法 (textFormattingRule, 例: backlog, markdown) と、その記法で書かれたファイルの拡張子は
 * 設定から注入される。表示名はメッセージ lbl.textFormattingRule.&lt;記法&gt;。
 */
public abstract class AbstractTextRenderingEngine implements TextRenderingEngine {

	private String textFormattingRule;

	/**
	 * Starts as an empty list, so getExtensions gives an empty collection until setExtensions is
	 * called.
	 */
	private Collection<String> extensions = Collections.emptyList();

	@Override
	public String getTextFormattingRule() {
		return textFormattingRule;
	}

	public void setTextFormattingRule(String textFormattingRule) {
		this.textFormattingRule = textFormattingRule;
	}

	@Override
	public Collection<String> getExtensions() {
		return extensions;
	}

	public void setExtensions(Collection<String> extensions) {
		this.extensions = extensions;
	}

	@Override
	public String getLocalizedLabel() {
		// For the rule "markdown" the key is "lbl.textFormattingRule.markdown"; a rule that was
		// never set gives "lbl.textFormattingRule.null".
		return TextProviderUtil.getTextProvider().getText("lbl.textFormattingRule." + textFormattingRule);
	}
}
