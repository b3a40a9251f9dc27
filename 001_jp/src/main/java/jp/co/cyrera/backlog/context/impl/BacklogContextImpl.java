/*
 * Holds the values behind BacklogContext: a space stored by initialize, a locale context, and a
 * domain name, scheme and context path. These last three start as "backlog.jp", "https" and ""
 * until their setters replace them. Each getter returns whatever was stored last.
 */
package jp.co.cyrera.backlog.context.impl;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.LocaleContext;

/**
 * バックログコンテキスト実装
 *
 */
public class BacklogContextImpl implements BacklogContext {

    /**
     * Stays null until initialize is called, so getSpace returns null before then.
     */
    private Space space;
    private LocaleContext mlContext;

    private String domainName = "backlog.jp";

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    private String scheme = "https";

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    private String contextPath = "";

    public void setContextPath(String contextPath) {
        if (contextPath != null) {
            // Removes every slash, not only leading or trailing ones: "/backlog/" becomes
            // "backlog" and "/a/b" becomes "ab". A null argument skips this step and is stored as
            // null.
            contextPath = contextPath.replaceAll("/", "");
        }
        this.contextPath = contextPath;

    }

    @Override
    public void initialize(Space space) {
        this.space = space;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public void setLocaleContext(LocaleContext mlContext) {
        this.mlContext = mlContext;
    }

    @Override
    public LocaleContext getLocaleContext() {
        return mlContext;
    }

}
