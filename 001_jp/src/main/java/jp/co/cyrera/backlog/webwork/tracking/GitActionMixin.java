/*
 * Lets an action mark in its session that Git was enabled or a Git repository was added, storing
 * EMPTY_TRACKING under a key that names the event.
 */
package jp.co.cyrera.backlog.webwork.tracking;

public interface GitActionMixin extends TrackingConstants{
	public default void storeEnabledGitToSession(TrackingActionMixin action) {
		action.storeValueToSession("EnabledGitTracking", EMPTY_TRACKING);
	}

	public default void storeAddedGitRepositoryToSession(TrackingActionMixin action) {
		action.storeValueToSession("AddedGitRepositoryTracking", EMPTY_TRACKING);
	}
}
