/*
 * Declares data access for mail-posting rules: insert, update and delete by entity, lookups by
 * project (a list), by id and by mail address (one rule each), and deletion by id whose statement
 * is kept in an SQL file.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssuePostMailRule;

public interface IssuePostMailRuleDao {

    public static final Class<?> BEAN = IssuePostMailRule.class;

    public void insert(IssuePostMailRule rule);

    public void delete(IssuePostMailRule rule);

    public void update(IssuePostMailRule rule);

    public static final String getByProjectId_ARGS = "projectId";
    public static final String getByProjectId_QUERY = "project_id=/*projectId*/1";
    public List<IssuePostMailRule> getByProjectId(Integer projectId);

    public static final String getById_ARGS = "id";
    public static final String getById_QUERY = "id=/*id*/1";
    public IssuePostMailRule getById(Integer id);

    public static final String getByMailAddress_ARGS = "mailAddress";
    /**
     * A single-object return means at most one rule is expected per mail address.
     */
    public static final String getByMailAddress_QUERY = "mail_address=/*mailAddress*/'xx@mail.example'";
    public IssuePostMailRule getByMailAddress(String mailAddress);

    public static final String deleteById_ARGS = "id";
    /**
     * The SQL_FILE constant marks that this statement is read from an SQL file rather than written
     * inline.
     */
    public static final String deleteById_SQL_FILE = null;
    public void deleteById(Integer id);
}
