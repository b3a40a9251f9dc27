/*
 * Declares IssueType operations: listing by one project id or a list of them, fetching by id,
 * creating defaults for a Project, creating, updating, reordering, counting issues per type,
 * listing colors, and deleting with a replacement type id.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

public interface IssueTypeService {

    public List<IssueType> getIssueTypes(Integer projectId);

    public List<IssueType> getIssueTypes(List<Integer> projectIds);

    public IssueType getIssueType(Integer issueTypeId);

    public void createDefaultIssueType(Project project);

    public void createIssueType(IssueType issueType);

    public void updateIssueType(IssueType issueType);

    public void deleteIssueType(Space space, User user, IssueType targetIssueType, Integer replaceIssueTypeId);

	/**
	 * Reordering takes only the target id, with no project or position argument.
	 */
	public void moveUp(Integer targetIssueTypeId);

	public void moveDown(Integer targetIssueTypeId);

    public int getIssueCount(Integer targetIssueTypeId);

    public List<String> getColorList();
}
