/*
 * Manages rows that pair custom attributes with issue types: entity insert, update and delete,
 * finders by project, by issue type and by attribute, bulk deletion by attribute, and an
 * issue-type update over several attributes. None of these declares a _QUERY; each carries a null
 * _SQL_FILE marker.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.AttributeIssueType;

/**
 *
 * カスタムプロパティと種別のマスタ
 *
 */
public interface AttributeIssueTypeDao {

	final Class<?> BEAN = AttributeIssueType.class;
	
	public void insert(AttributeIssueType entity);

	public void delete(AttributeIssueType entity);

	public void update(AttributeIssueType entity);

    public static final String findByProjectId_ARGS = "projectId";
    public static final String findByProjectId_SQL_FILE = null;
    public List<AttributeIssueType> findByProjectId(Integer projectId);

    /**
     * The finders by issue type and by attribute both also take projectId, as the second parameter
     * after the first id.
     */
    public static final String findByIssueTypeId_ARGS = "issueTypeId, projectId";
    public static final String findByIssueTypeId_SQL_FILE = null;
    public List<AttributeIssueType> findByIssueTypeId(Integer issueTypeId, Integer projectId);

    public static final String findByAttributeId_ARGS = "attributeId, projectId";
    public static final String findByAttributeId_SQL_FILE = null;
    public List<AttributeIssueType> findByAttributeId(Integer attributeId, Integer projectId);

    public static final String deleteByAttributeId_ARGS = "attributeId";
    public static final String deleteByAttributeId_SQL_FILE = null;
    public int deleteByAttributeId(Integer attributeId);

    /**
     * Takes an array of attribute ids, then the old and new issue type ids, in that order; the int
     * result goes back to the caller.
     */
    public static final String updateIssueTypeId_ARGS = "attributeIds, oldIssueTypeId, newIssueTypeId";
    public static final String updateIssueTypeId_SQL_FILE = null;
    public int updateIssueTypeId(Integer[] attributeIds, Integer oldIssueTypeId, Integer newIssueTypeId);
	
}
