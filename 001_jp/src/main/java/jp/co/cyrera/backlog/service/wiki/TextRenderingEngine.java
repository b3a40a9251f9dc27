/*
 * Declares a wiki engine that also reports its text formatting rule, a collection of extensions
 * and a localized label.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.Collection;

import jp.co.cyrera.loom.engine.WikiEngine;

public interface TextRenderingEngine extends WikiEngine {
    String getTextFormattingRule();

    Collection<String> getExtensions();

    String getLocalizedLabel();
}
