/*
 * Billing rows per space: insert, update and delete, a status update, and finders that return one
 * row or a list by space, date, amount, status and type. Most single-row finders end in ORDER BY
 * ... LIMIT 1, so when several rows match, the first under that order is returned.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Billing;

public interface BillingDao {

    final Class<?> BEAN = Billing.class;
    final String getBilling_ARGS = "id";
    final String getLatestBilling_ARGS = "spaceId";
    /**
     * Takes the newest row by due_date among type 1 or 2 rows whose status is not 5.
     */
    final String getLatestBilling_QUERY = "space_id=/*spaceId*/ AND type IN (1,2) AND status != 5 ORDER BY due_date DESC LIMIT 1";
    final String getBillingByDate_ARGS = "spaceId, date";
    /**
     * Matches when the date lies between started_on and expired_on, with both ends included.
     */
    final String getBillingByDate_QUERY = "space_id=/*spaceId*/ AND started_on <= /*date*/'2011-03-02' AND expired_on >= /*date*/'2011-03-02' AND type IN (1,2) AND status != 5 ORDER BY due_date DESC LIMIT 1";
    final String findByStatus_ARGS = "spaceId,limit,status";
    /**
     * status is varargs, so findByStatus(id, 24, 1, 2) matches either status. Rows come back
     * newest started_on first, at most limit of them.
     */
    final String findByStatus_QUERY = "space_id=/*spaceId*/ AND status IN /*status*/(1) ORDER BY started_on DESC LIMIT /*$limit*/24";
    final String findRenewBilling_ARGS = "spaceId,date,status";
    /**
     * Only type 2 rows that start strictly after the date and have a payment other than 1,
     * earliest due_date first.
     */
    final String findRenewBilling_QUERY = "space_id=/*spaceId*/ AND started_on > /*date*/'2011-03-02' AND status IN /*status*/(1,2) AND type = 2 AND payment != 1 ORDER BY due_date";
    final String getActiveBilling_ARGS = "spaceId,date";
    /**
     * Adding one day to expired_on keeps a billing active through the day after it expires. For
     * date-only values, an expired_on of the 10th matches a date of the 11th but not the 12th. The
     * postgre variant writes the same condition in PostgreSQL interval syntax.
     */
    final String getActiveBilling_QUERY = "space_id=/*spaceId*/ AND ADDDATE(expired_on, INTERVAL 1 DAY) >= /*date*/'2011-03-02' AND  status IN (1,2,3) AND type IN (1, 2)  AND payment != 1 ORDER BY started_on LIMIT 1";
    final String getActiveBilling_postgre_QUERY = "space_id=/*spaceId*/ AND (expired_on + INTERVAL '1 day') >= /*date*/'2011-03-02' AND  status IN (1,2,3) AND type IN (1, 2)  AND payment != 1 ORDER BY started_on LIMIT 1";
    final String getLatestPaidBilling_ARGS = "spaceId";
    final String getLatestPaidBilling_QUERY = "space_id=/*spaceId*/ AND type IN (1,2) AND status = 3 ORDER BY due_date DESC LIMIT 1";
    final String updateStatus_ARGS = "spaceId,startedOn,from,to";
    final String updateStatus_SQL_FILE = null;
    final String getUpgradeBilling_ARGS = "spaceId,amount,date";
    /**
     * Type 3 rows with exactly the given amount, status 1 or 2, and not yet expired on the date,
     * earliest start first.
     */
    final String getUpgradeBilling_QUERY = "space_id=/*spaceId*/11 AND amount = /*amount*/2000 AND type = 3 AND status IN (1,2) AND expired_on >= /*date*/'2011-03-02' ORDER BY started_on LIMIT 1";
    final String getSubscriptionBilling_ARGS = "spaceId,amount,profileId,date";
    final String getSubscriptionBilling_SQL_FILE = null;

    public void insert(Billing billing);

    public void delete(Billing billing);

    public void update(Billing billing);

    public Billing getBilling(Integer id);

    public Billing getLatestBilling(Integer spaceId);

    public Billing getBillingByDate(Integer spaceId, Date date);

    public List<Billing> findByStatus(Integer spaceId, Integer limit, Integer... status);

    public List<Billing> findRenewBilling(Integer spaceId, Date date, Integer... status);

    public Billing getActiveBilling(Integer spaceId, Date date);

    public Billing getLatestPaidBilling(Integer spaceId);

    public int updateStatus(Integer spaceId, Date startedOn, Integer from, Integer to);

    public Billing getUpgradeBilling(Integer spaceId, Integer amount, Date date);

    public Billing getSubscriptionBilling(Integer spaceId, Integer amount, String profileId, Date date);
}
