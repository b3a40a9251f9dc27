/*
 * Returns the holiday records lying within a period given as two dates.
 */
package jp.co.cyrera.backlog.service;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Holiday;

public interface HolidayService {

	/**
	 * 指定の期間の祝日一覧を取得する。
	 *
	 * @param date1
	 * @param date2
	 */
	public List<Holiday> getJapaneseHolidays(Date date1, Date date2);
}
