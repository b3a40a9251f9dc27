/*
 * Declares page history operations: listing versions without content, fetching one by page id and
 * version number, recording the latest version of a Page, and a Diff between two version numbers.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.wiki.Diff;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.PageHistoryWithoutContent;

public interface PageHistoryService {

    public List<PageHistoryWithoutContent> findByPageIdWithoutContent(Integer pageId);

    public PageHistory findByPageIdAndVersion(Integer pageId, Integer version);

    public PageHistory addLatestVersion(Page page);

    public Diff diff(Page page, Integer fromVersion, Integer toVersion);
}
