/*
 * Deletes reminders past their time limit before every intercepted call, then proceeds.
 */
package jp.co.cyrera.backlog.interceptors;

import java.util.Date;

import jp.co.cyrera.backlog.dao.ReminderDao;
import jp.co.cyrera.backlog.entity.Reminder;
import jp.co.cyrera.backlog.util.DateUtil;

import org.aopalliance.intercept.MethodInvocation;

public class ReminderDeleteInterceptor extends BaseInterceptor {

    ReminderDao reminderDao;


    public void setReminderDao(ReminderDao reminderDao) {
        this.reminderDao = reminderDao;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // 制限時間を過ぎたリマインダを削除
        reminderDao.deleteByTimeLimit(DateUtil.addMinute(new Date(), -Reminder.LIMIT_TIME));
        // Reached only after the cleanup; if deleteByTimeLimit throws, the method is not called.
        return invocation.proceed();
    }

}
