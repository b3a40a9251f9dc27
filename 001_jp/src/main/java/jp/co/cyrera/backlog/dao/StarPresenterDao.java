/*
 * Looks up who presented stars in the last week as StarPresenterDto rows. The lookup is filtered
 * either by award id or by url, and both forms are limited to a project id array and an end date.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.myreport.StarPresenterDto;

public abstract interface StarPresenterDao
{
	public static final Class<?> BEAN = StarPresenterDto.class;

	/**
	 * The names must follow the method signature order, because S2Dao pairs them with the
	 * arguments by position.
	 */
	public static final String getLastWeekStarPresenterByAwardId_ARGS = "projectIds, awardId, endDate";
	public static final String getLastWeekStarPresenterByUrl_ARGS = "projectIds, url, endDate";

	public abstract List<StarPresenterDto> getLastWeekStarPresenterByAwardId(Integer[] projectIds, Integer awardId, Date endDate);

	public abstract List<StarPresenterDto> getLastWeekStarPresenterByUrl(Integer[] projectIds, String url, Date endDate);
}
