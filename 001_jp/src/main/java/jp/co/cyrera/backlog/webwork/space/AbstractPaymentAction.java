/*
 * Base class for payment-related space actions. It holds the PayPal and PayGate subscription ids
 * and the space contact bound from the request, and it picks a template prefix by whether the
 * space is overseas. Price and currency formatting are delegated to a CurrencyContext that is
 * built once per action from the current space. swapParams lets a subclass add request parameters
 * before it hands off to another result.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.ActionContext;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceContact;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public abstract class AbstractPaymentAction extends BaseAction {
	private static final long serialVersionUID = -7145617402201297608L;
	/**
	 * Result name that subclasses return to move the flow on to credit card entry.
	 */
	protected static final String CREDICTCARD_CHAIN = "creditcardChain";

	private Integer paypalSubscriptionId;
	public Integer getPaypalSubscriptionId() {
		return paypalSubscriptionId;
	}

	@RequestParam
	public void setPaypalSubscriptionId(Integer paypalSubscriptionId) {
		this.paypalSubscriptionId = paypalSubscriptionId;
	}

	private Integer paygateSubscriptionId;
	public Integer getPaygateSubscriptionId() {
		return paygateSubscriptionId;
	}

	@RequestParam
	public void setPaygateSubscriptionId(Integer paygateSubscriptionId) {
		this.paygateSubscriptionId = paygateSubscriptionId;
	}

	/**
	 * Overseas spaces use templates under paypal/, and domestic spaces use the root.
	 */
	public String getTemplatePrefix() {
		if (isOverseas()) {
			return "paypal/";
		}
		return "";
	}

	private CurrencyContext currencyContext;

	public CurrencyContext getCurrencyContext() {
		// Built lazily on first use and reused afterwards, so the current space must be available
		// by then.
		if (currencyContext == null) {
			Space space = getCurrentSpace();
			currencyContext = new CurrencyContext(isOverseas(), space.getServiceType(), this);
		}
		return currencyContext;
	}

	public String formatPrice(int price) {
		return getCurrencyContext().formatPrice(price);
	}

	public String getCurrencyLabel() {
		return getCurrencyContext().getCurrencyLabel();
	}

	public int getCurrencyUnitAmount() {
		return getCurrencyContext().getCurrencyUnitAmount();
	}

	protected SpaceContact spaceContact;

	public SpaceContact getSpaceContact() {
		return spaceContact;
	}

	@RequestParam
	public void setSpaceContact(SpaceContact spaceContact) {
		this.spaceContact = spaceContact;
	}	

	@SuppressWarnings("unchecked")
	protected final <T> Map<String, T> swapParams() {
		Map<String, T> currentParams = ActionContext.getContext().getParameters();
		Map<String, T> params = new HashMap<String, T>(currentParams);
		ActionContext.getContext().setParameters(params);
		return params;
	}
}
