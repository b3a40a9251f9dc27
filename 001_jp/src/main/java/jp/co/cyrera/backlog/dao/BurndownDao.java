/*
 * One finder that returns BurndownIssue rows for a fixed version id, the single parameter named by
 * its _ARGS.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.service.burndown.BurndownIssue;

public interface BurndownDao {

	final Class<?> BEAN = BurndownIssue.class;
	
	final String findByFixedVersionId_ARGS = "fixedVersionId";
    List<BurndownIssue> findByFixedVersionId(Integer fixedVersionId);
	
}
