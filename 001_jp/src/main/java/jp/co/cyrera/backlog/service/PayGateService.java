/*
 * Declares PayGate credit card operations for a Space: a language code per ServiceType, saving an
 * initial payment, fetching the latest records, hash validation against a Billing, and
 * cancellation.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.PayGateInitial;
import jp.co.cyrera.backlog.entity.PayGateSubscription;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.support.paygate.PayGateParams;

public interface PayGateService {

    public String toLangCode(ServiceType serviceType);

    public PayGateSubscription saveInitialPayment(Space space, PayGateParams responseParams);

    public PayGateInitial getLatestCreditCardInitial(Space space);

    public PayGateSubscription getLatestCreditCardSubscription(Space space);

    public boolean validateHash(Space space, Billing billing, PayGateParams params) throws HashValidationException;

    public void cancelSubscription(Space space);

    /**
     * Extends Exception, so it is checked: callers of validateHash must catch or declare it. As an
     * interface member class it is implicitly public and static.
     */
    public static class HashValidationException extends Exception {
        /**
         * Exception is Serializable, so a fixed serialVersionUID keeps serialized instances
         * compatible across recompiles.
         */
        private static final long serialVersionUID = -5443282276751277603L;
    }

}
