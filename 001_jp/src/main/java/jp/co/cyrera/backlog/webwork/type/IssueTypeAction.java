/*
 * Exposes issue types to a view: the current project's list, one type's name by id and a type's
 * issue count, each answered by the injected IssueTypeService.
 */
package jp.co.cyrera.backlog.webwork.type;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class IssueTypeAction extends BaseAction {

  private static final long serialVersionUID = 2980678752598744778L;

  private IssueTypeService  issueTypeService;

  public void setIssueTypeService(IssueTypeService issueTypeService) {
    this.issueTypeService = issueTypeService;
  }

  public List<IssueType> getIssueTypes() {
    return issueTypeService.getIssueTypes(getCurrentProjectId());
  }

  public String getIssueTypeLabel(Integer issueTypeId) {
    IssueType issueType = issueTypeService.getIssueType(issueTypeId);
    // An id the service does not find yields an empty string rather than null.
    return issueType != null ? issueType.getName() : "";
  }

  public int getIssueCount(Integer issueTypeId) {
    return issueTypeService.getIssueCount(issueTypeId);
  }

}
