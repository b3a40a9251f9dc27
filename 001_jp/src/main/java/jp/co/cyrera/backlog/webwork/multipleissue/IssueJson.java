/*
 * Answers an issue search with a JSON array of the matching issues, each with its parent issue
 * where parent-child issues are in use. The request binds a FindIssueCondition plus a project key
 * or id; execute either searches across all projects or resolves one project, checks read access
 * and restricts the condition to it. After the inherited scrub steps it queries the issues,
 * fetches their distinct parents in one call and hands both lists to an IssueToJsonConverter. The
 * attribute-search methods read and write the bound condition, so setCondition must have run
 * first.
 */
package jp.co.cyrera.backlog.webwork.multipleissue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.issue.AbstractAttributeAwareFindIssueAction;
import jp.co.cyrera.backlog.webwork.issue.FindIssuePagerViewHelper;

import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

/**
 * 課題のJSONを出力するActionです
 */
public class IssueJson extends AbstractAttributeAwareFindIssueAction
    implements ProjectAware, AttributeSearchAware {

  private static final long serialVersionUID = -535837614745414418L;

  private static final int LIMIT = 100;

  protected AttributeService attributeService;
  protected FindIssueCondition condition;
  protected WikiService wikiService;

  protected Project project;
  protected String projectKey;
  protected Integer projectId;

  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  @RequestParam
  public void setCondition(FindIssueCondition condition) {
    this.condition = condition;
    // 表示数は20、50、100のみ許可し、それ以外は100にする
    int limit = condition.getLimit();
    // Any other requested size is replaced: 30 becomes 100, while 20 and 50 are kept.
    if (limit != 20 && limit != 50 && limit != LIMIT) {
      condition.setLimit(LIMIT);
    }
  }

  @Override
  public FindIssueCondition getCondition() {
    return condition;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  @Override
  public Project getProject() {
    // Resolves the project lazily on first access; it stays null when neither key nor id was
    // bound.
    if (project == null) ensureProject();
    return project;
  }

  @RequestParam
  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  @Override
  public Integer getProjectIdFromCondition() {
    // Always null; execute takes the project from the bound key or id and writes it into the
    // condition itself.
    return null;
  }

  @Override
  public void setAttributeQueries(List<AttributeQuery> queries) {
    condition.setAttributeQueries(queries);
  }

  @Override
  public List<AttributeQuery> getAttributeQueries() {
    if (!condition.hasAttributeQueries()) return Collections.emptyList();
    return condition.getAttributeQueries();
  }

  @Override
  public void setAttributeSort(String name, Integer attributeId) {
    // The attribute id is ignored; only the sort name reaches the condition.
    condition.setAttributeSortName(name);
  }

  @Override
  public String getAttributeSort() {
    return condition.getSort();
  }

  @Override
  public boolean isAttributeSort() {
    return condition.isAttributeSort();
  }

  @Override
  public void resetAttributeSort() {
    condition.setSortDefault();
  }

  @Override
  @Deprecated
  public String execute() throws Exception {
    User loginUser = getLoginUser();
    Boolean useParentChildIssue;
    // A search across all projects skips project resolution and the read check, and takes the
    // parent-child setting from the space licence instead of a project.
    if (condition.isAllOver()) {
      useParentChildIssue = getCurrentSpace().getLicence().isParentChildIssue();
    } else {
      ensureProject();

      if (project == null) {
        log.warn("projectId、 projectKey ともに指定されていない");
        return "error.notfound";
      }
      if (!authorizationService.canReadProject(loginUser, project.getId())) {
        LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", "
            + "project.id=" + project.getId() + "]");
        return "error.notfound";
      }
      useParentChildIssue = project.getUseParentChildIssue();
      // Narrows the search to the one resolved project, replacing any project ids the request put
      // in the condition.
      condition.setProjectId(new Integer[] {project.getId()});
    }
    prepareScrubCondition(condition, project);
    scrubCondition(condition);

    result = issueService.findByCondition(loginUser, condition);
    List<Issue> parentIssues;
    if (useParentChildIssue) {
      // The set collapses siblings to one parent id, so three children of issue 7 cause a single
      // lookup of 7.
      HashSet<Integer> parentIssueIdSet = new HashSet<>();
      for (Issue issue : result) {
        Integer parentIssueId = issue.getParentIssueId();
        if (parentIssueId != null) {
          parentIssueIdSet.add(parentIssueId);
        }
      }
      // With no parent ids the lookup is skipped.
      if (parentIssueIdSet.isEmpty())
        parentIssues = Collections.emptyList();
      else
        parentIssues =
            issueService.findByIds(parentIssueIdSet.toArray(new Integer[parentIssueIdSet.size()]));
    } else {
      parentIssues = Collections.emptyList();

    }

    IssueToJsonConverter issueToJsonConverter;
    // Attribute data is converted only when the space licence includes attributes; otherwise the
    // converter gets null for that service.
    if (getCurrentSpace().getLicence().isAttribute()) {
      issueToJsonConverter = IssueToJsonConverter.create(attributeService, wikiService, this);
    } else {
      issueToJsonConverter = IssueToJsonConverter.create(null, wikiService, this);
    }
    JsonArray issueArray = issueToJsonConverter.convertIssuesIncludeParent(result, parentIssues);

    AjaxHelper.responseJson(issueArray.build());
    return "none";
  }

  @Override
  public String print() throws Exception {
    // IssueJsonはJsonを返すだけのため印刷はつくらない
    throw new UnsupportedOperationException();
  }

  @Override
  @RequestParam
  public PagerViewHelper getPagerViewHelper() {
    return new FindIssuePagerViewHelper(condition);
  }

  @Override
  public void setAssignerAndUsers() {}

  protected void ensureProject() {
    // A non-empty key wins over the id; if neither is present, project is left as it was.
    if (StringUtils.isNotEmpty(projectKey))
      project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    else if (projectId != null) project = projectService.getProject(projectId);
  }
}
