package jp.co.cyrera.backlog.context;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.LocaleContext;

/**
 * バックログのコンテキスト
 *
 */
public interface BacklogContext {
    /**
     * 初期化します。
     * 最初にこのコンテキストを利用するときに必ず実行してください。
     */
    void initialize(Space space);

    /**
     * スペースを返します。
     */
    Space getSpace();

    /**
     * ドメイン名を返します。
     */
    String getDomainName();

    /**
     * スキームを返します。
     */
    String getScheme();

    /**
     * コンテキストパスを返します。
     */
    String getContextPath();

    /**
     * 多言語コンテキストを追加します。
     */
    void setLocaleContext(LocaleContext mlContext);

    /**
     * 多言語コンテキストを返します。
     */
    LocaleContext getLocaleContext();
}
