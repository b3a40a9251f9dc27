/*
 * Exposes record counts to the view layer as RecordCountDto values, each getter delegating to the
 * RecordCountService method of the same name. Three getters (projects, users, attachments) scope
 * the count to the current space through getCurrentSpaceId. The rest pass the caller's project,
 * issue or page id through unchanged.
 */
package jp.co.cyrera.backlog.webwork.recordCount;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public final class RecordCountAction extends BaseAction {

  private static final long serialVersionUID = 5997848829321897285L;

  private RecordCountService recordCountService;

  /**
   * Every getter below dereferences this service, so it must be set before any count is read.
   */
  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }


  /**
   * Takes no argument because the space comes from getCurrentSpaceId, as in getUserCount and
   * getAttachmentCount.
   */
  public final RecordCountDto getProjectCount() {
    return recordCountService
      .getProjectCount(getCurrentSpaceId());
  }

  public final RecordCountDto getUserCount() {
    return recordCountService
      .getUserCount(getCurrentSpaceId());
  }

  public final RecordCountDto getComponentCount(Integer projectId) {
    return recordCountService.getComponentCount(projectId);
  }

  public final RecordCountDto getVersionCount(Integer projectId) {
    return recordCountService.getVersionCount(projectId);
  }

  public final RecordCountDto getIssueCount(Integer projectId) {
    return recordCountService.getIssueCount(projectId);
  }

  public final RecordCountDto getCommentCount(Integer issueId) {
    return recordCountService.getCommentCount(issueId);
  }

  public final RecordCountDto getAttachmentCount() {
    return recordCountService
      .getAttachmentCount(getCurrentSpaceId());
  }

  public final RecordCountDto getAttachmentNumCount(Integer issueId) {
    return recordCountService
      .getAttachmentNumCount(issueId);
  }

  public final RecordCountDto getIssueTypeCount(Integer projectId) {
    return recordCountService.getIssueTypeCount(projectId);
  }

  public final RecordCountDto getWikiAttachmentNumCount(Integer pageId) {
    return recordCountService
      .getWikiAttachmentNumCount(pageId);
  }

  public final RecordCountDto getAttributeCount(Integer projectId) {
    return recordCountService.getAttributeCount(projectId);
  }

}
