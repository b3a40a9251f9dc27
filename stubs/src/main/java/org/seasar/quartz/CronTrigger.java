// Stand-in for S2Quartz's CronTrigger (not served by any registry): a Quartz 1.x CronTrigger in the
// default group, configured by setName and setCronExpression.
package org.seasar.quartz;

import org.quartz.Scheduler;

public class CronTrigger extends org.quartz.CronTrigger {

	private static final long serialVersionUID = 1L;

	public CronTrigger() {
		setGroup(Scheduler.DEFAULT_GROUP);
	}
}
