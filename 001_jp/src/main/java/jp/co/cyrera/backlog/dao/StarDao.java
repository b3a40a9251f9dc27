/*
 * Declares the star table's data access in S2Dao's constant style. BEAN ties the interface to the
 * Star entity. Each name_ARGS constant lists that method's parameter names in signature order for
 * binding. Each name_QUERY constant supplies the WHERE/ORDER BY tail that S2Dao appends to the
 * SELECT it generates from the bean. Insert and delete are built from the bean itself. The
 * last-week activity and count methods carry only ARGS and rely on S2Dao's SQL lookup for their
 * statements.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Star;

public abstract interface StarDao
{
	public static final Class<?> BEAN = Star.class;

	public static final String getStarById_ARGS = "id";
	public static final String getStarsByUrl_ARGS = "url";
	/**
	 * Stars created at the same instant are ordered by id, so the list order is stable.
	 */
	public static final String getStarsByUrl_QUERY = "ORDER BY created, id";
	public static final String getStarsByAwardId_ARGS = "award_id";
	public static final String getStarsByUrlSortPresenterId_ARGS = "url";
	public static final String getStarsByUrlSortPresenterId_QUERY = "ORDER BY presenter_id, created, id";
	/**
	 * This is a prefix match: a url of "abc" matches "abc" and "abcd" but not "xabc". Any % or _
	 * inside the argument also acts as a LIKE wildcard.
	 */
	public static final String getStarsForwardMatchByUrl_QUERY = "url like concat(/*url*/'', '%') ORDER BY created, url, id";
	/**
	 * This is the same prefix match written with the || operator. S2Dao picks this _postgre
	 * variant over the plain one when it runs on PostgreSQL.
	 */
	public static final String getStarsForwardMatchByUrl_postgre_QUERY = "url like /*url*/'' || '%' ORDER BY created, url, id";
	public static final String getStarsBatch_ARGS = "urls,projectIds";
	/**
	 * S2Dao expands each array into the IN list, so two urls become IN (?, ?). A row must pass
	 * both the url and the project filter.
	 */
	public static final String getStarsBatch_QUERY = "url IN /*urls*/('http://www.tracker.example') AND project_id IN /*projectIds*/(1,2) ORDER BY created, url, id";
	public static final String updateProjectKey_ARGS = "projectId,oldKey,newKey";
	public static final String deleteIssueStar_ARGS = "url,commentUrl,projectId";

	public static final String getLastWeekMostStarActivity_ARGS = "projectIds, sunday, url";
	public static final String countLastWeekStarOfAward_ARGS = "projectIds, awardId, endDate";
	public static final String getUrlsOfMostStarInLastWeek_ARGS = "projectIds, sunday, notRegexpQuery, notLikeQuery1, notLikeQuery2";
	public static final String getPresenterCountInLastWeek_ARGS = "projectIds, sunday, url";

	public abstract void insert(Star star);

	public abstract void delete(Star star);

	public abstract Star getStarById(Integer id);

	public abstract List<Star> getStarsByUrl(String url);

	public abstract List<Star> getStarsByAwardId(Integer awardId);

	public abstract List<Star> getStarsByUrlSortPresenterId(String url);

	public abstract List<Star> getStarsForwardMatchByUrl(String url);

	public abstract List<Star> getStarsBatch(String[] urls, Integer[] projectIds);

	public abstract void updateProjectKey(Integer projectId, String oldKey, String newKey);

	public abstract void deleteIssueStar(String url, String commentUrl, Integer projectId);

	public abstract Star getLastWeekMostStarActivity(Integer[] projectIds, Date sunday, String url);

	public abstract int countLastWeekStarOfAward(Integer[] projectIds, Integer awardId, Date endDate);

	public abstract List<Star> getUrlsOfMostStarInLastWeek(Integer[] projectIds, Date sunday, String notRegexpQuery, String notLikeQuery1, String notLikeQuery2);

	public abstract int getPresenterCountInLastWeek(Integer[] projectIds, Date sunday, String url);
}
