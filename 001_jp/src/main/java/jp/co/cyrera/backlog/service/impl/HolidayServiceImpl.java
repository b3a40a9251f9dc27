package jp.co.cyrera.backlog.service.impl;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.HolidayDao;
import jp.co.cyrera.backlog.entity.Holiday;
import jp.co.cyrera.backlog.service.HolidayService;

/**
 * Holidays are rows of the holiday table; both ends of the span are included.
 */
public class HolidayServiceImpl extends BaseService implements HolidayService {

	private HolidayDao holidayDao;

	public void setHolidayDao(HolidayDao holidayDao) {
		this.holidayDao = holidayDao;
	}

	@Override
	public List<Holiday> getJapaneseHolidays(Date date1, Date date2) {
		return holidayDao.findJapaneseHolidays(date1, date2);
	}
}
