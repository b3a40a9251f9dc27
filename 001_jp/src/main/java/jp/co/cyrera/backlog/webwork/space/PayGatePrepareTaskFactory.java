/*
 * Builds the billing and localized goods descriptions sent to PayGate for one licence change.
 * prepareTask picks a PrepareTask subclass by ChangeType. Each task captures the space and its
 * licence when constructed. execute then resolves the current and requested licence types before
 * getBilling computes a Billing and wraps it in PayGateBillingInfo. Only a plan change fills both
 * upgrade and recurring goods; the other three tasks fill recurring only.
 */
package jp.co.cyrera.backlog.webwork.space;

import com.opensymphony.xwork.TextProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.licence.BillingInfo;
import jp.co.cyrera.backlog.dto.licence.ChangePlanInfo;
import jp.co.cyrera.backlog.entity.Billing;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.LicenceType;
import jp.co.cyrera.backlog.entity.Payment;
import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.util.BillingUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.webwork.space.Paypal.ChangeType;

import org.apache.velocity.tools.generic.DateTool;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class PayGatePrepareTaskFactory {

    /**
     * Returns null for any ChangeType other than the four listed, so callers get null rather than
     * an exception.
     */
    static PrepareTask prepareTask(ChangeType type, PayGatePrepareTaskAware action) {
        PrepareTask ret = null;
        switch (type) {
        case FREE_TO_FEE:
            ret = new FreeToFeePrepareTask(action);
            break;
        case TRIAL_TO_FEE:
            ret = new TrialToFeePrepareTask(action);
            break;
        case CHANGE_PLAN:
            ret = new ChangePlanPrepareTask(action);
            break;
        case CHANGE_PAYMENT:
            ret = new ChangePaymentPrepareTask(action);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Holds localized strings only. The fields are package-private and filled directly by
     * BaseTask.
     */
    public static class PayGateGoodsInfo {
        
        String planDesc;
        String spaceDesc;
        String amountDesc;
        String periodDesc;
        
        public String getPlanDesc() {
            return planDesc;
        }
        
        public String getSpaceDesc() {
            return spaceDesc;
        }
        
        public String getAmountDesc() {
            return amountDesc;
        }
        
        public String getPeriodDesc() {
            return periodDesc;
        }
        
        public String toLabel() {
            // Returns planDesc alone, formatted through %s.
            return String.format("%s", planDesc);
        }
    }
    
    static class PayGateBillingInfo {
        
        /**
         * The amount charged now: the difference billing for a plan change, otherwise the initial
         * or next billing.
         */
        Billing billing;
        PayGateGoodsInfo recurring;
        PayGateGoodsInfo upgrade;
        
        PayGateBillingInfo recurringInfo(PayGateGoodsInfo recurring) {
            this.recurring = recurring;
            return this;
        }

        PayGateBillingInfo upgradeInfo(PayGateGoodsInfo upgrade) {
            this.upgrade = upgrade;
            return this;
        }
        
        boolean isUpgrade() {
            // A non-null upgrade marks a plan change; PayGate.getGoodsInfoForPaygate branches on
            // this.
            return this.upgrade != null;
        }
        
        public PayGateBillingInfo(Billing billing) {
            this.billing = billing;
        }
    }

    abstract static class BaseTask {

        PayGatePrepareTaskAware action;
        Space space;
        
        /**
         * Captured at construction. setLicenceType rereads space.getLicence() instead of using
         * this field.
         */
        Licence current;
        LicenceType currentLicenceType;
        LicenceType newLicenceType;

        BaseTask(PayGatePrepareTaskAware action) {
            this.action = action;
            this.space = action.getCurrentSpace();
            this.current = this.space.getLicence();
        }

        abstract PayGateBillingInfo execute(Licence licence);

        protected void setLicenceType(Licence licence) {
            LicenceTypeService licenceTypeService = action.getLicenceTypeService();
            // The current type comes from the space's licence and the new type from the requested
            // licence. Both are looked up with the space's service type.
            this.currentLicenceType = licenceTypeService.getLicenceType(space.getLicence().getLicenceTypeId(), space.getServiceType());
            this.newLicenceType = licenceTypeService.getLicenceType(licence.getLicenceTypeId(), space.getServiceType());
        }
        
        private String getLicenceName(LicenceType type, TextProvider textProvider) {
            return textProvider.getText("lbl.licenceType." + type.getId());
        }

        protected PayGateGoodsInfo getUpgradeInfo(Billing billing) {
            TextProvider textProvider = getTextProvider();
            CurrencyContext currencyContext = action.getCurrencyContext();
            
            String fromLicName = getLicenceName(currentLicenceType, textProvider);
            String toLicName = getLicenceName(newLicenceType, textProvider);
            
            // Placeholder order in "lbl.paygate.upgrade.desc1" is the old plan name first, then
            // the new one.
            List<String> params = Arrays.asList(new String[] { fromLicName, toLicName });
            
            PayGateGoodsInfo info = new PayGateGoodsInfo();
            info.planDesc = textProvider.getText("lbl.paygate.upgrade.desc1", params);
            // The net amount is formatted with the action's currency context.
            info.amountDesc = currencyContext.formatPrice(billing.getNetAmount());
            info.spaceDesc = getSpaceLabel();
            info.periodDesc = getUpgradePeriodDesc(billing);
            
            return info;
        }

        protected String getUpgradePeriodDesc(Billing billing) {
            TextProvider textProvider = getTextProvider();
            String format = textProvider.getText("format.date.1");
            LocaleContext localeContext = LocaleUtil.createLocaleContext(
                    space, action.getLoginUser(), true);
            DateFormatUtil util = new DateFormatUtil(new DateTool(), localeContext);
            // Both dates use the "format.date.1" pattern and fill "lbl.paygate.upgrade.desc2" in
            // the order start, then expiry.
            String started = util.format(format, billing.getStartedOn());
            String expired = util.format(format, billing.getExpiredOn());
            return textProvider.getText("lbl.paygate.upgrade.desc2",
                    Arrays.asList(new String[] { started, expired }));
        }

        protected TextProvider getTextProvider() {
            // The locale comes from the space and login user, so every label in one goods info
            // shares a language.
            Locale locale = LocaleUtil.createLocaleContext(space, action.getLoginUser()).getLocale();
            return TextProviderUtil.getTextProvider(locale);
        }
        
        protected String getSpaceLabel() {
            // The domain name comes from the BacklogContext component of the singleton S2
            // container. Space key "ABC" with domain name "D" gives "ABC.D".
            S2Container container = SingletonS2ContainerFactory.getContainer();
            BacklogContext context = (BacklogContext) container
                    .getComponent(BacklogContext.class);
            return space.getKey() + "." + context.getDomainName();
        }

        protected PayGateGoodsInfo getRecurringInfo(Space space, Licence licence, Billing billing) {
            // The period label follows the payment of the given licence, while the plan name
            // always comes from newLicenceType, set earlier by setLicenceType.
            Payment nextPayment = Payment.valueOf(licence.getPayment());
            TextProvider textProvider = getTextProvider();
            CurrencyContext currencyContext = action.getCurrencyContext();
            String licenceLabel = getLicenceName(newLicenceType, textProvider);
    
            PayGateGoodsInfo info = new PayGateGoodsInfo();
            info.planDesc = textProvider.getText("lbl.paygate.billing.desc",
                    Arrays.asList(new String[] { licenceLabel }));
            info.amountDesc = currencyContext.formatPrice(billing.getNetAmount());
            info.spaceDesc = getSpaceLabel();
            info.periodDesc = String.format("%s", getPeriodLabel(nextPayment, textProvider));
            
            return info;
        }

        /**
         * Unlike the private overload, this looks the type up again by the licence's id and the
         * given service type.
         */
        String getLicenceName(Licence licence, ServiceType serviceType, TextProvider textProvider) {
            Integer id = licence.getLicenceTypeId();
            LicenceType type = action.getLicenceTypeService().getLicenceType(id, serviceType);
            return textProvider.getText("lbl.licenceType." + type.getId());
        }
        
        String getPeriodLabel(Payment payment, TextProvider textProvider) {
            // Exactly one month uses the singular label. Otherwise the count is passed in, so 12
            // months puts "12" into "lbl.paygate.billing.period.months".
            if (payment.getMonth() == 1) {
                return textProvider.getText("lbl.paygate.billing.period.month");
            } else {
                String months = String.valueOf(payment.getMonth());
                return textProvider.getText("lbl.paygate.billing.period.months",
                        Arrays.asList(new String[] { months }));
            }
        }

    }

    abstract static class PrepareTask extends BaseTask {

        PrepareTask(PayGatePrepareTaskAware action) {
            super(action);
        }

        @Override
        PayGateBillingInfo execute(Licence licence) {
            // Must run first, because every getBilling reads currentLicenceType or newLicenceType.
            setLicenceType(licence);
            return getBilling();
        }

        protected abstract PayGateBillingInfo getBilling();

    }

    private static class FreeToFeePrepareTask extends PrepareTask {

        FreeToFeePrepareTask(PayGatePrepareTaskAware action) {
            super(action);
        }

        @Override
        protected PayGateBillingInfo getBilling() {
            Licence licence = space.getLicence();
            Licence newLicence = action.getLicence();
            // Copies the requested payment onto the space's own licence, so later reads through
            // space.getLicence() in this request see it. The start date comes from
            // action.getStartDate().
            licence.setPayment(newLicence.getPayment());
            Payment payment = Payment.valueOf(licence.getPayment());
            BillingInfo billingInfo = action.getLicenceCalculateService().getFreeToFeeBilling(
                    action.getStartDate(), newLicenceType, payment);
            Billing billing = billingInfo.createInitialBilling();

            PayGateGoodsInfo goodsInfo = getRecurringInfo(space, newLicence, billing);
            return new PayGateBillingInfo(billing).recurringInfo(goodsInfo);
        }
    }

    private static class TrialToFeePrepareTask extends PrepareTask {

        TrialToFeePrepareTask(PayGatePrepareTaskAware action) {
            super(action);
        }

        @Override
        protected PayGateBillingInfo getBilling() {
            Licence licence = space.getLicence();
            Licence newLicence = action.getLicence();
            licence.setPayment(newLicence.getPayment());
            // The charge start is computed from the space licence after its payment has been
            // updated.
            Date startDate = BillingUtil.calcTrialChargedDate(licence);
            Payment payment = Payment.valueOf(licence.getPayment());
            BillingInfo billingInfo = action.getLicenceCalculateService().getTrialToFeeBilling(
                    startDate, newLicenceType, payment);
            Billing billing = billingInfo.createInitialBilling();

            PayGateGoodsInfo goodsInfo = getRecurringInfo(space, newLicence, billing);
            return new PayGateBillingInfo(billing).recurringInfo(goodsInfo);
        }
    }

    private static class ChangePlanPrepareTask extends PrepareTask {

        ChangePlanPrepareTask(PayGatePrepareTaskAware action) {
            super(action);
        }

        @Override
        protected PayGateBillingInfo getBilling() {
            // Ids are compared, so choosing the current plan again throws IllegalStateException
            // before any calculation.
            if (currentLicenceType.getId().equals(newLicenceType.getId())) {
                throw new IllegalStateException("Licence type is same.");
            }

            // The start, payment and expiry all come from the current licence and space; only the
            // target type comes from the request.
            Date startedOn = BillingUtil.calcChangeStartedOn(current);
            Payment payment = Payment.valueOf(this.current.getPayment());
            Date expiredOn = action.getBillingService().getExpiredDate(space);
            ChangePlanInfo changePlanInfo = action.getLicenceCalculateService().getChangePlanBilling(
                    startedOn, expiredOn,
                    currentLicenceType, newLicenceType,
                    payment, false);
            // The difference billing is charged now and described as the upgrade; the next billing
            // is the recurring charge, described with the requested licence.
            Billing differenceBilling = changePlanInfo.getDifference();
            PayGateGoodsInfo upgradeGoodsInfo = getUpgradeInfo(differenceBilling);
            
            Billing nextBilling = changePlanInfo.getNext();
            PayGateGoodsInfo recurringGoodsInfo = getRecurringInfo(space, action.getLicence(), nextBilling);
            
            return new PayGateBillingInfo(differenceBilling).upgradeInfo(upgradeGoodsInfo).recurringInfo(recurringGoodsInfo);
        }
    }

    private static class ChangePaymentPrepareTask extends PrepareTask {

        ChangePaymentPrepareTask(PayGatePrepareTaskAware action) {
            super(action);
        }

        @Override
        protected PayGateBillingInfo getBilling() {
            Map<Integer, Billing> nextPaymentMap = action.getBillingService().getNextPaymentMap(space);
            // The billing is looked up by the requested payment code. getRecurringInfo reads its
            // net amount, so the map must contain an entry for that code.
            Billing billing = nextPaymentMap.get(action.getLicence().getPayment());

            PayGateGoodsInfo goodsInfo = getRecurringInfo(space, action.getLicence(), billing);
            return new PayGateBillingInfo(billing).recurringInfo(goodsInfo);
        }
    }

}
