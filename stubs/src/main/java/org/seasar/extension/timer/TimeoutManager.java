// Stand-in for Seasar2's TimeoutManager (not served by any registry). Seasar2 runs its pool
// timeouts on this manager's thread; nothing in this replacement schedules timeouts (the project's
// pool is HikariCP), so there is no thread, and stop() has nothing to end.
package org.seasar.extension.timer;

public final class TimeoutManager {

	private static final TimeoutManager INSTANCE = new TimeoutManager();

	private TimeoutManager() {
	}

	public static TimeoutManager getInstance() {
		return INSTANCE;
	}

	public void stop() {
		// no timer thread exists in this replacement
	}
}
