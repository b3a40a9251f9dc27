/*
 * Adds and removes wiki page attachments and keeps related counters in step. insert runs the
 * space-wide and per-page attachment count checks, writes the row, charges the file size to the
 * project's disk usage when the licence type requires it, and records a wiki-attached activity.
 * delete removes the row and subtracts the size when the licence type decides usage must be
 * recalculated for an attachment created on that date. Both methods fail with
 * err.pageAttachment.pageNotFound when the attachment's page does not exist.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.PageAttachmentDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.RecordCountService;

public class PageAttachmentServiceImpl extends BaseService implements PageAttachmentService {

  private PageAttachmentDao attachmentDao;
  private PageDao pageDao;
  private RecordCountService recordCountService;
  private DiskUsageService diskUsageService;
  private LicenceTypeService licenceTypeService;
  private ProjectActivityService projectActivityService;

  public void setAttachmentDao(PageAttachmentDao attachmentDao) {
    this.attachmentDao = attachmentDao;
  }

  public void setPageDao(PageDao pageDao) {
    this.pageDao = pageDao;
  }

  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  public void setDiskUsageService(DiskUsageService diskUsageService) {
    this.diskUsageService = diskUsageService;
  }

  public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
    this.licenceTypeService = licenceTypeService;
  }

  public void setProjectActivityService(ProjectActivityService projectActivityService) {
    this.projectActivityService = projectActivityService;
  }

  @Override
  public void insert(Space space, PageAttachment attachment) {
    // The page is loaded first because its space id drives the count check and its project id is
    // charged for disk usage.
    Page page = pageDao.getPage(attachment.getPageId());
    if (page == null) {
      throw new BacklogRuntimeException("err.pageAttachment.pageNotFound",
          new Object[] {attachment.getPageId()});
    }

    // スペースの添付ファイルのレコード数制限チェック
    recordCountService.getAttachmentCount(page.getSpaceId()).checkAddRecord();
    // ウィキの添付ファイル数のチェック.
    recordCountService.getWikiAttachmentNumCount(attachment.getPageId()).checkAddRecord();

    // The insert comes only after both checkAddRecord calls above have been made for this
    // attachment.
    attachmentDao.insert(attachment);

    // Disk usage grows by the attachment size only for licence types that need attachment checks.
    if (licenceTypeService.isAttachmentCheckNeeded(space)) {
      diskUsageService.addDiskUsageOf(page.getProjectId(), DiskUsage.TYPE_WIKI_ATTACHMENT, attachment.getSize());
    }

    // The loaded page's attachment list is replaced by a one-element list, so the activity refers
    // to this upload alone; the page itself is not saved here.
    page.setAttachments(Arrays.asList(attachment));
    projectActivityService.addWikiAttachedActivity(page);
  }

  @Override
  public void delete(Space space, PageAttachment attachment) {
    Page page = pageDao.getPage(attachment.getPageId());
    if (page == null) {
      throw new BacklogRuntimeException("err.pageAttachment.pageNotFound",
          new Object[] {attachment.getPageId()});
    }
    attachmentDao.delete(attachment);

    // The refund depends on the creation date; when it applies, a 1000-byte file adds -1000 to the
    // project's wiki attachment usage.
    Date created = attachment.getCreated();
    if (licenceTypeService.isCalcDiskUsageNeeded(space, created)) {
      diskUsageService.addDiskUsageOf(page.getProjectId(), DiskUsage.TYPE_WIKI_ATTACHMENT, -attachment.getSize());
    }
  }

  public PageAttachment getAttachment(Integer id) {
    return attachmentDao.getAttachment(id);
  }

  public PageAttachment findByPageIdAndName(Integer pageId, String name) {
    List<PageAttachment> attachments = attachmentDao.getAttachmentByPageIdAndName(pageId, name);
    // Zero matches and more than one match both return null, so an ambiguous name is treated as
    // not found.
    if (attachments.size() == 1) {
      return attachments.get(0);
    }
    return null;
  }
}
