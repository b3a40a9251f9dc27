package jp.co.cyrera.backlog.support;

import jp.co.cyrera.backlog.entity.Issue;

/**
 * エクスポート対象の課題項目の値を変換するための関数インタフェースです。
 */
public interface ExportValueConverter {

    /**
     * Receives the item's expression and the issue it is read from, and returns the text to export.
     */
    String convert(String expression, Issue issue);

}
