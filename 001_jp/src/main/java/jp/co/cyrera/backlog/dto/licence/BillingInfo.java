/*
 * Groups the billing periods of a licence (an optional free period, an optional prorated period,
 * the first charged period and the normal recurring one) along with an initial discount. It
 * derives start dates and prices from them. createInitialBilling folds the prorated period into
 * the first one, and getFirstPrice reads the net amount of that merged billing.
 */
package jp.co.cyrera.backlog.dto.licence;

import java.io.Serializable;
import java.util.Date;

import jp.co.cyrera.backlog.entity.Billing;

public class BillingInfo implements Serializable {
    private static final long serialVersionUID = -1849566652100751570L;
    private Billing free;
    private Billing prorated;
    private Billing first;
    private Billing normal;
    /**
     * Defaults to 0, and hasInitialDiscount is true only when the value is above 0.
     */
    private int initialDiscount = 0;

    public Billing getFree() {
        return free;
    }

    public void setFree(Billing free) {
        this.free = free;
    }

    public Billing getProrated() {
        return prorated;
    }

    public void setProrated(Billing prorated) {
        this.prorated = prorated;
    }

    public Billing getFirst() {
        return first;
    }

    public void setFirst(Billing first) {
        this.first = first;
    }

    public Billing getNormal() {
        return normal;
    }

    public void setNormal(Billing normal) {
        this.normal = normal;
    }

    public int getInitialDiscount() {
        return initialDiscount;
    }

    public void setInitialDiscount(int initialDiscount) {
        this.initialDiscount = initialDiscount;
    }

    public boolean hasFree() {
        return free != null;
    }

    public boolean hasProrated() {
        return prorated != null;
    }

    public boolean hasInitialDiscount() {
        return initialDiscount > 0;
    }

    /**
     * A new merged Billing is built on every call, so first must be set.
     */
    public int getFirstPrice() {
        return createInitialBilling().getNetAmount();
    }

    /**
     * Requires normal to be set.
     */
    public int getNormalPrice() {
        return normal.getAmount();
    }

    public Date getStartDate() {
        // The start date falls back in order: the free period's start, then the prorated start,
        // then the first period's start.
        if (hasFree()) {
            return free.getStartedOn();
        }
        return getChargedStartDate();
    }

    public Date getChargedStartDate() {
        if (hasProrated()) {
            return prorated.getStartedOn();
        }
        return first.getStartedOn();
    }

    /**
     * With prorated 400 and first 1000, the result spans from the prorated start to the first
     * period's expiry, with amount 1400. The due date and payment always come from first, the
     * status is PRE and the type is INITIAL. The free period never contributes.
     */
    public Billing createInitialBilling() {
        Billing ret = new Billing();
        ret.setStartedOn(first.getStartedOn());
        ret.setExpiredOn(first.getExpiredOn());
        ret.setAmount(first.getAmount());
        if (hasProrated()) {
            ret.setStartedOn(prorated.getStartedOn());
            ret.setAmount(prorated.getAmount() + first.getAmount());
        }
        ret.setDueDate(first.getDueDate());
        ret.setPayment(first.getPayment());
        ret.setStatus(Billing.Status.PRE.getId());
        ret.setType(Billing.Type.INITIAL.getId());
        ret.setDiscount(initialDiscount);
        return ret;
    }
}
