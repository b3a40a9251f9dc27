package jp.co.cyrera.backlog.service.impl;

import java.util.Date;

import jp.co.cyrera.backlog.dao.ReminderDao;
import jp.co.cyrera.backlog.entity.Reminder;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ReminderService;
import jp.co.cyrera.backlog.util.DateUtil;

/**
 * Password reminders: the key mailed to the user is the row's id. A reminder is valid for
 * Reminder.LIMIT_TIME minutes (Reminder.isAvailable); expired rows are removed when a new one is
 * made.
 */
public class ReminderServiceImpl extends BaseService implements ReminderService {

	private ReminderDao reminderDao;

	public void setReminderDao(ReminderDao reminderDao) {
		this.reminderDao = reminderDao;
	}

	@Override
	public void insert(User loginUser, String key) {
		reminderDao.deleteByTimeLimit(DateUtil.addMinute(new Date(), -Reminder.LIMIT_TIME));
		Reminder reminder = new Reminder();
		reminder.setId(key);
		reminder.setUserId(loginUser.getId());
		reminderDao.insert(reminder);
	}

	@Override
	public Reminder findById(String id) {
		return reminderDao.findByPk(id);
	}

	@Override
	public void deleteByUserId(Integer userId) {
		reminderDao.deleteByUserId(userId);
	}
}
