// Stand-in for S2Quartz's MethodInvokingJobDetail (not served by any registry): a Quartz 1.x
// JobDetail whose job calls the named no-argument public method of the given component.
package org.seasar.quartz;

import java.lang.reflect.InvocationTargetException;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;

public class MethodInvokingJobDetail extends JobDetail {

	private static final long serialVersionUID = 1L;

	private transient Object component;

	private String methodName;

	public MethodInvokingJobDetail() {
		setGroup(Scheduler.DEFAULT_GROUP);
		setJobClass(MethodInvokingJob.class);
	}

	public void setComponent(Object component) {
		this.component = component;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/** The job Quartz instantiates for a MethodInvokingJobDetail. */
	public static class MethodInvokingJob implements Job {

		public void execute(JobExecutionContext context) throws JobExecutionException {
			MethodInvokingJobDetail detail = (MethodInvokingJobDetail) context.getJobDetail();
			try {
				detail.component.getClass().getMethod(detail.methodName).invoke(detail.component);
			} catch (InvocationTargetException e) {
				throw new JobExecutionException(e.getTargetException());
			} catch (ReflectiveOperationException e) {
				throw new JobExecutionException(e);
			}
		}
	}
}
