/*
 * Builds the release-note view of one milestone: it loads the milestone, checks that the login
 * user may read its project, fetches the issues fixed in that version sorted by issue type, and
 * splits them into per-type groups. The view reads the milestone, the flat result list and the
 * groups through the getters once execute has run, so milestoneId must be bound from the request
 * first.
 */
package jp.co.cyrera.backlog.webwork.milestone;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class MilestoneIssue extends BaseAction {

  private static final long serialVersionUID = 1218604188213829906L;

  private IssueService issueService;
  private MilestoneService milestoneService;
  private List<Issue> result;
  private Version milestone;
  private Integer milestoneId;

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setMilestoneService(MilestoneService milestoneService) {
    this.milestoneService = milestoneService;
  }

  public List<Issue> getResult() {
    return result;
  }

  public Version getMilestone() {
    return milestone;
  }

  public Integer getMilestoneId() {
    return milestoneId;
  }

  @RequestParam
  public void setMilestoneId(Integer milestoneId) {
    this.milestoneId = milestoneId;
  }

  private List<IssueTypeIssue> issueTypeIssues = new ArrayList<IssueTypeIssue>();

  public List<IssueTypeIssue> getIssueTypeIssues() {
    return issueTypeIssues;
  }

  public String execute() throws Exception {
    milestone = milestoneService.getMilestone(milestoneId);
    // An unknown milestone id ends here, before any authorization check or issue query.
    if (milestone == null) return "error.notfound";
    if (!authorizationService.canReadProject(getLoginUser(), milestone.getProjectId())) {
      log.info("権限のないユーザがリリースノートにアクセスしました" + " [milestoneId=" + milestoneId + ", "
          + "user.id=" + getLoginUserId() + "]");
      // A user who fails the read check but passes the edit check gets its own outcome; every
      // other user gets the same result as for a missing milestone.
      if (authorizationService.canEditProject(getLoginUser(), milestone.getProjectId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    FindIssueCondition condition = new FindIssueCondition();
    condition.setFixedVersionId(new Integer[] { milestoneId });
    // Sorting by issue type lets the loop below group in one pass, because issues of the same type
    // arrive next to each other.
    condition.setSort("ISSUE_TYPE");
    condition.setOrder(true);
    result = issueService.findByConditionWithoutComposite(getLoginUser(), condition);

    IssueTypeIssue group = null;
    for (Issue issue : result) {
      // A new group starts whenever the type id differs from the current group's, so the types A,
      // A, B give two groups; a type that reappeared later would open a second group.
      if (group == null || !group.getIssueType().getId().equals(issue.getIssueTypeId())) {
        group = new IssueTypeIssue(issue.getIssueType());
        issueTypeIssues.add(group);
      }
      group.issues.add(issue);
    }
    return "success";
  }

  /**
   * Pairs one issue type with its issues in query order; execute fills the issues list directly
   * through the outer class.
   */
  public class IssueTypeIssue {

    private IssueType issueType;

    public IssueType getIssueType() {
      return issueType;
    }

    private List<Issue> issues = new ArrayList<Issue>();

    public List<Issue> getIssues() {
      return issues;
    }

    public IssueTypeIssue(IssueType issueType) {
      this.issueType = issueType;
    }
  }
}
