/*
 * Gives payment services a currency context built from three inputs: whether the injected service
 * domain counts as overseas, the space's service type, and the text provider. The domain must be
 * set before either helper runs.
 */
package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.CurrencyContext;

public abstract class AbstractPaymentService extends BaseService {

	private String serviceDomain;

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	protected CurrencyContext createCurrencyContext(Space space) {
		return new CurrencyContext(isOverseas(), space.getServiceType(), getTextProvider());
	}

	protected final boolean isOverseas() {
		return Backlog.isOverseas(serviceDomain);
	}
}
