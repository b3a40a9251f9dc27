/*
 * Inactivates the space given by the spaceId parameter through SpaceService. For spaces flagged as
 * using Cyrera Account, it then unregisters the application from that service. A
 * CyreraAccountException during unregistering is rethrown as IllegalStateException carrying the
 * log prefix.
 */
package jp.co.cyrera.backlog.job;

import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;

/**
 * スペースを無効にします。
 *
 */
public class InactivateSpaceJob extends AbstractJob implements Job {

	public static final String PARAM_SPACE_ID = "spaceId";

	private SpaceService spaceService;

	private CyreraAccountSupport cyreraAccountSupport;

	public void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	public void setCyreraAccountSupport(CyreraAccountSupport cyreraAccountSupport) {
		this.cyreraAccountSupport = cyreraAccountSupport;
	}

	public void exeute(JobContext jobContext) {
		String logprefix = jobContext.buildLogPrefix();

		Integer spaceId = jobContext.getParameterAsInteger(PARAM_SPACE_ID);

		Space space = spaceService.getSpace(spaceId);
		// The result of getSpace is used without a null check, so a missing space fails here with
		// NullPointerException.
		boolean useCyreraAccount = space.isUseCyreraAccount();

		// Inactivation comes first. If unregistering from Cyrera Account then fails, the space
		// stays inactive and the exception message says so.
		spaceService.inactivate(space);
		if (useCyreraAccount) {
			try {
				cyreraAccountSupport.unregisterApplication(space);
			} catch (CyreraAccountException e) {
				// When this is thrown, the inactivated log line below is skipped even though
				// inactivation already happened.
				throw new IllegalStateException(logprefix + "failed to disconnect from cyrera account." + "but space has inactivated.", e);
			}
		}

		if (log.isInfoEnabled()) {
			log.info(logprefix + "inactivated");
		}
	}
}
