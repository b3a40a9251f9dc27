/*
 * Declares insert, update and delete for issue types, plus reads by project, by a list of projects
 * and by id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueType;

public interface IssueTypeDao {
	public static final Class<?> BEAN = IssueType.class;

	public void insert(IssueType issueType);

	public void delete(IssueType issueType);

	public void update(IssueType issueType);

	public static final String getIssueTypes_ARGS = "PROJECT_ID";
	/**
	 * Returns a project's types sorted by DISPLAY_ORDER, with ID breaking ties.
	 */
	public static final String getIssueTypes_QUERY = "PROJECT_ID=/*PROJECT_ID*/0 ORDER BY DISPLAY_ORDER,ID";
	public List<IssueType> getIssueTypes(Integer PROJECT_ID);

	public static final String getIssueTypesByProjectIds_ARGS = "projectIds";
    /**
     * The list is bound into the IN clause, replacing the sample (1) with the given ids, e.g. [2,
     * 5] gives IN (2, 5). Unlike getIssueTypes, no ordering is set.
     */
    public static final String getIssueTypesByProjectIds_QUERY = "PROJECT_ID IN /*projectIds*/(1)";
    public List<IssueType> getIssueTypesByProjectIds(List<Integer> projectIds);

	public static final String getIssueType_ARGS = "ID";
	public IssueType getIssueType(Integer ID);
}
