/*
 * Declares PayPal operations for a Space: logging IPN parameters, starting a checkout that returns
 * a String, creating and updating a PaypalSubscription from APIParams and a Billing, and
 * cancelling a recurring payments profile by id.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.dto.licence.CheckoutRequest;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.PaypalSubscription;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.paypal.APIParams;
import jp.co.cyrera.backlog.support.paypal.IPNParams;

public interface PaypalService {

    /**
     * ex is a String, not a Throwable, so callers pass text rather than an exception object.
     */
    public void log(Space space, IPNParams ipnParams, String ex);

    public String startTransaction(Space space, APIParams apiParams, CheckoutRequest request);

    public PaypalSubscription createSubscription(Space space, APIParams apiParams, String subscriptionId, Billing billing);

    public PaypalSubscription updateSubscription(Space space, APIParams apiParams, CheckoutRequest request, Billing billing);

    public void cancelRecurringPaymentsProfile(Space space, String profileId);

}
