/*
 * Declares writes for Holiday rows and a read of the holidays within a date range.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Holiday;

public interface HolidayDao {

  static final Class<?> BEAN = Holiday.class;

  void insert(Holiday holiday);

  void delete(Holiday holiday);

  void update(Holiday holiday);

  static final String findJapaneseHolidays_ARGS = "start,end";

  /**
   * Both bounds are inclusive, so a holiday on start or on end is returned, and results come
   * earliest first.
   */
  static final String findJapaneseHolidays_QUERY =
      "date >= /*start*/ AND date <= /*end*/ ORDER BY date";

  List<Holiday> findJapaneseHolidays(java.util.Date start, java.util.Date end);
}
