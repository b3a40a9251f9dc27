/*
 * Licence check whose hasLicence reads the space licence's burndown flag; a missing licence gives
 * "error.notHasBurndownLicence".
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;

public class BurndownLicenceCheckInterceptor extends AbstractLicenceCheckInterceptor {

	@Override
	public String errorResultName() {
		return "error.notHasBurndownLicence";
	}

	@Override
	public boolean hasLicence(Space space) {
		return space.getLicence().isBurndown();
	}

}
