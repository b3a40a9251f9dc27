/*
 * Shared result names for wiki actions and the page-name separator.
 */
package jp.co.cyrera.backlog.webwork.wiki;

public interface WikiConstants {

    /** Wiki新規作成 */
    String NEW_WIKI = "newwiki";

    String DEFAULT_PAGE = "defaultpage";

    String PAGE_NAME_SEPARATOR = "/";

}
