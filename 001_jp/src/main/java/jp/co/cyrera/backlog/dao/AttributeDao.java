/*
 * Access to the custom attribute master: entity insert, update and delete, finders by id, project,
 * project array and id list, deletion by id, and display-order updates. findByProjectId and
 * findByIds sort by display_order, so callers get attributes in their configured sequence.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Attribute;

/**
 *
 * カスタム属性マスタ
 *
 */
public interface AttributeDao {

	final Class<?> BEAN = Attribute.class;
	
	public void insert(Attribute entity);

	public void delete(Attribute entity);

	public void update(Attribute entity);

	public static final String getAttribute_ARGS = "id";
	public Attribute getAttribute(final int id);
	
	public static final String findByProjectId_ARGS = "projectId";
	public static final String findByProjectId_QUERY = "project_id=/*projectId*/ ORDER BY display_order";
	public List<Attribute> findByProjectId(final int projectId);

	public static final String findByProjectIds_ARGS = "projectIds, excludeId";
	/**
	 * Picks attributes of the listed projects except excludeId. Example: projectIds {1,2,3} with
	 * excludeId 2 returns the rows of projects 1 and 3, sorted by project, then display_order,
	 * with id breaking ties.
	 */
	public static final String findByProjectIds_QUERY = "project_id IN /*projectIds*/(1,2) AND project_id != /*excludeId*/3 ORDER BY project_id, display_order, id";
	public List<Attribute> findByProjectIds(Integer[] projectIds, Integer excludeId);
	
	public static final String getIssueTypeFreeAttributes_ARGS = "projectId";
	/**
	 * Returns only the project's rows whose use_issue_type is false; the query sets no order.
	 */
	public static final String getIssueTypeFreeAttributes_QUERY = "project_id=/*projectId*/ AND use_issue_type = false";
	public List<Attribute> getIssueTypeFreeAttributes(final int projectId);
	
    public static final String findByIds_ARGS = "ids";
    public static final String findByIds_QUERY = "id IN /*ids*/(1,2,3) ORDER BY display_order";
    public List<Attribute> findByIds(List<Integer> ids);

    public static final String deleteById_ARGS = "id";
    public static final String deleteById_SQL_FILE = null;
    public void deleteById(Integer id);

    public static final String updateDisplayOrder_ARGS = "id,projectId,displayOrder";
    public static final String updateDisplayOrder_SQL_FILE = null;
    public int updateDisplayOrder(Integer id, Integer projectId, Integer displayOrder);

}
