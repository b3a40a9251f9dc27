package jp.co.cyrera.backlog.support;

import jp.co.cyrera.backlog.entity.Issue;

/**
 * エクスポート対象の課題項目の値を変換するための関数インタフェースです。
 */
public interface ExportValueConverter {

    /**
     * Receives the raw item value and the issue it came from, and returns the text to export.
     */
    String convert(String value, Issue issue);

}
