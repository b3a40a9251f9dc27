/*
 * Turns a completed PayGate payment into stored subscription records, with a task chosen by the
 * change type the checkout was started for. A task's constructor reads the action's current space
 * and that space's licence. Its execute method then resolves the licence types and calls a
 * subclass hook, which saves the initial PayGate payment and returns the new subscription id.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.util.Date;

import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.dto.licence.PaymentDetail;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.PayGateSubscription;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.paygate.PayGateParams;
import jp.co.cyrera.backlog.util.BillingUtil;

class PayGateSuccessTaskFactory {

	/**
	 * Each of the four change types gets its own task, but the free-to-fee, trial-to-fee and
	 * change-plan tasks all end in the same saveInitialPayment call.
	 */
	static SuccessTask successTask(final Paypal.ChangeType type, final PayGate paygate) {
		SuccessTask ret = null;
		switch (type) {
		case FREE_TO_FEE :
			ret = new FreeToFeeSuccessTask(paygate);
			break;
		case TRIAL_TO_FEE :
			ret = new TrialToFeeSuccessTask(paygate);
			break;
		case CHANGE_PLAN :
			ret = new ChangePlanSuccessTask(paygate);
			break;
		case CHANGE_PAYMENT :
			ret = new ChangePaymentSuccessTask(paygate);
			break;
		default :
			break;
		}
		return ret;
	}

	/**
	 * Shared state for one task run: the action, plus the space and licence read once at
	 * construction, so the action's current space must already be loaded when a task is created.
	 */
	static abstract class BaseTask<T> {
		
		PayGate paygate;
		
		Space space;
		Licence current;
		LicenceType newLicenceType;
		LicenceType currentLicenceType;

		BaseTask(final PayGate paygate) {
			this.paygate = paygate;
			space = paygate.getCurrentSpace();
			current = space.getLicence();
		}

		abstract T execute(final Paypal.ParamHolder param);

		protected void setLicenceType(final Paypal.ParamHolder param) {
			setLicenceType(param, false);
		}

		/**
		 * With newOnly false, both the current type (from the space's licence) and the requested
		 * type (param.licenceTypeId) are looked up for the space's service type. With newOnly
		 * true, currentLicenceType keeps whatever it held before.
		 */
		void setLicenceType(final Paypal.ParamHolder param, final boolean newOnly) {
			if (!newOnly) {
				currentLicenceType = paygate.licenceTypeService.getLicenceType(current.getLicenceTypeId(), space.getServiceType());
			}
			newLicenceType = paygate.licenceTypeService.getLicenceType(param.licenceTypeId, space.getServiceType());
		}

		/**
		 * Prices a plan change from the licence's change start date to the space's billing expiry,
		 * using the current payment method; both licence types must already be set.
		 */
		protected ChangePlanInfo getChangePlanInfo() {
			final Date startedOn = BillingUtil.calcChangeStartedOn(current);
			final Payment payment = Payment.valueOf(current.getPayment());
			final Date expiredOn = paygate.billingService.getExpiredDate(space);
			return paygate.licenceCalculateService.getChangePlanBilling(startedOn, expiredOn, currentLicenceType, newLicenceType, payment, false);
		}

	}

	static abstract class SuccessTask extends BaseTask<Integer> {
		SuccessTask(final PayGate paygate) {
			super(paygate);
		}

		@Override
		Integer execute(final Paypal.ParamHolder param) {
			setLicenceType(param);
			return getSubscriptionId(param, paygate.paygateParams);
		}

		protected abstract Integer getSubscriptionId(final Paypal.ParamHolder param, final PayGateParams params);

	}

	private static class FreeToFeeSuccessTask extends SuccessTask {
		FreeToFeeSuccessTask(final PayGate paygate) {
			super(paygate);
		}

		@Override
		protected Integer getSubscriptionId(final Paypal.ParamHolder param, final PayGateParams params) {
			final PayGateSubscription subscription = paygate.payGateService.saveInitialPayment(space, params);
			return subscription.getId();
		}
	}

	private static class TrialToFeeSuccessTask extends FreeToFeeSuccessTask {
		TrialToFeeSuccessTask(final PayGate paygate) {
			super(paygate);
		}

	}

	private static class ChangePlanSuccessTask extends SuccessTask {
		ChangePlanSuccessTask(final PayGate paygate) {
			super(paygate);
		}

		@Override
		protected Integer getSubscriptionId(final Paypal.ParamHolder param, final PayGateParams params) {
			final PayGateSubscription subscription = paygate.payGateService.saveInitialPayment(space, params);
			return subscription.getId();
		}
	}

	private static class ChangePaymentSuccessTask extends SuccessTask {
		ChangePaymentSuccessTask(final PayGate paygate) {
			super(paygate);
		}

		@Override
		protected Integer getSubscriptionId(final Paypal.ParamHolder param, final PayGateParams params) {
			final Payment currentPayment = Payment.valueOf(current.getPayment());
			if (currentPayment.isPaypal()) { // PayPal⇒ペイゲート
				// Leaving PayPal invalidates the space's existing billing before the PayGate
				// subscription is saved.
				paygate.billingService.invalidateBilling(space, false);
				final PayGateSubscription subscription = paygate.payGateService.saveInitialPayment(space, params);
				return subscription.getId();
			} else { // ペイゲート⇒ペイゲート
				final PayGateSubscription subscription = paygate.payGateService.saveInitialPayment(space, params);
				// Staying on PayGate keeps the current billing and links the new subscription,
				// through a PaymentDetail, as the next payment for the payment method given in the
				// request.
				final PaymentDetail paymentDetail = new PaymentDetail();
				paymentDetail.setPaygateSubscriptionId(subscription.getId());
				paygate.billingService.savePaygateNextPayment(space, paymentDetail, param.payment);
				return subscription.getId();
			}
		}
	}

}
