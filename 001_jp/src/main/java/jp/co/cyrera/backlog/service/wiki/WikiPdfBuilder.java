/*
 * Declares a builder that turns a user, a page, a project key and an HTML string into bytes.
 */
package jp.co.cyrera.backlog.service.wiki;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.User;

public interface WikiPdfBuilder {

    byte[] build(User user, Page page, String projectKey, String wikiOriginalHtml);
    
}
