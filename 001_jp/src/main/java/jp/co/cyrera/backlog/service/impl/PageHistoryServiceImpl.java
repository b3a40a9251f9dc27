/*
 * Stores numbered wiki page versions and builds side-by-side diffs between two of them.
 * addLatestVersion snapshots the page's current name and content under the next number. diff loads
 * both versions and runs a normal line diff through DiffProducer. WikiDiffCreator parses that
 * output into DiffRow objects, and each row is then split into a left and a right display row. An
 * IOException during diffing is logged and rethrown unchecked.
 */
package jp.co.cyrera.backlog.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dao.PageHistoryDao;
import jp.co.cyrera.backlog.dto.diff.DiffRow;
import jp.co.cyrera.backlog.dto.wiki.Diff;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.PageHistoryWithoutContent;
import jp.co.cyrera.backlog.service.PageHistoryService;
import jp.co.cyrera.backlog.service.diff.DiffCreator;
import jp.co.cyrera.backlog.service.diff.DiffProducer;
import jp.co.cyrera.backlog.service.diff.DiffType;
import jp.co.cyrera.backlog.service.diff.WikiDiffCreator;

import org.apache.commons.lang.StringUtils;

public class PageHistoryServiceImpl extends BaseService implements PageHistoryService {

  private PageHistoryDao pageHistoryDao;

  public void setPageHistoryDao(PageHistoryDao pageHistoryDao) {
    this.pageHistoryDao = pageHistoryDao;
  }

  public List<PageHistoryWithoutContent> findByPageIdWithoutContent(Integer pageId) {
    return pageHistoryDao.findByPageIdWithoutContent(pageId);
  }

  public PageHistory findByPageIdAndVersion(Integer pageId, Integer version) {
    return pageHistoryDao.findByPageIdAndVersion(pageId, version);
  }

  public PageHistory addLatestVersion(Page page) {
    // Version numbers follow the stored row count: a page with three histories gets version 4.
    int count = pageHistoryDao.countByPageId(page.getId());
    PageHistory pageHistory = new PageHistory();
    pageHistory.setPageId(page.getId());
    pageHistory.setVersion(count + 1);
    pageHistory.setName(page.getName());
    pageHistory.setContent(page.getContent());
    pageHistoryDao.insert(pageHistory);
    return pageHistory;
  }

  public Diff diff(Page page, Integer fromVersion, Integer toVersion) {
    PageHistory fromPageHistory = findByPageIdAndVersion(page.getId(), fromVersion);
    PageHistory toPageHistory = findByPageIdAndVersion(page.getId(), toVersion);
    // Returns null when either version is missing for this page.
    if (fromPageHistory != null && toPageHistory != null) {
      Diff diff = new Diff();
      diff.setFromPageHistory(fromPageHistory);
      diff.setToPageHistory(toPageHistory);
      convertToWikiDiffRows(diff, diffRows(fromPageHistory, toPageHistory));
      return diff;
    }
    return null;
  }

  /**
   * Both texts are normalized the same way: null becomes empty, CRLF becomes LF, and a newline is
   * appended, so "a\r\nb" becomes "a\nb\n" before diffing.
   */
  List<DiffRow> diffRows(PageHistory fromPageHistory, PageHistory toPageHistory) {
    try {
      ByteArrayOutputStream diffResult = new ByteArrayOutputStream();
      String fromContent = fromPageHistory.getContent();
      if (fromContent == null) {
        fromContent = "";
      }
      fromContent = fromContent.replaceAll("\r\n", "\n");
      fromContent = fromContent + "\n";
      // UTF-8 is used both to encode the input streams and in the DiffProducer, so byte and
      // character views agree.
      InputStream leftStream = new ByteArrayInputStream(fromContent.getBytes("UTF-8"));
      String toContent = toPageHistory.getContent();
      if (toContent == null) {
        toContent = "";
      }
      toContent = toContent.replaceAll("\r\n", "\n");
      toContent = toContent + "\n";
      InputStream rightStream = new ByteArrayInputStream(toContent.getBytes("UTF-8"));
      DiffProducer diffProducer = new DiffProducer(leftStream, rightStream, "UTF-8");
      diffProducer.doNormalDiff(diffResult);
      String diffResultString = diffResult.toString("UTF-8");
      // Empty diff output means no differences were reported, and an empty list is returned
      // without parsing.
      if (StringUtils.isEmpty(diffResultString)) {
        return Collections.emptyList();
      }
      // WikiDiffCreator gets the normalized texts rather than the raw content, so its lines match
      // what DiffProducer compared.
      DiffCreator diffCreator = new WikiDiffCreator(fromContent, toContent);
      return diffCreator.createFromDiffResult(diffResultString);
    } catch (IOException e) {
      // Checked I/O failures are logged and rethrown as RuntimeException, so callers of diff see
      // no checked exception.
      log.error(e, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Each DiffRow yields one left and one right row with the same line number, so both columns stay
   * the same length. An added line shows as UNCHANGED on the left and ADDED on the right, and a
   * deleted line as DELETED on the left and UNCHANGED on the right. Any other type is copied to
   * both sides.
   */
  private void convertToWikiDiffRows(Diff diff, List<DiffRow> diffRows) {
    for (DiffRow row : diffRows) {
      if (DiffType.ADDED == row.getType()) {
        diff.addLeftRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(), row.getLeft(),
            DiffType.UNCHANGED));
        diff.addRightRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(),
            row.getRight(), DiffType.ADDED));
      } else if (DiffType.DELETED == row.getType()) {
        diff.addLeftRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(), row.getLeft(),
            DiffType.DELETED));
        diff.addRightRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(),
            row.getRight(), DiffType.UNCHANGED));
      } else {
        diff.addLeftRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(), row.getLeft(),
            row.getType()));
        diff.addRightRow(new jp.co.cyrera.backlog.dto.wiki.DiffRow(row.getLineNumber(),
            row.getRight(), row.getType()));
      }
    }
  }

}
