/*
 * Persists space orders, reads one by space key, and bulk-deletes by a limit date, returning the
 * int result of the delete.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;

import jp.co.cyrera.backlog.entity.SpaceOrder;

public interface SpaceOrderDao {

    public static final Class<?> BEAN = SpaceOrder.class;

    public static final String getSpaceOrder_ARGS = "SPACE_KEY";

    /**
     * The Date argument binds as limit_date for deleteByAuthLimit.
     */
    public static final String deleteByAuthLimit_ARGS = "limit_date";

    void insert(SpaceOrder spaceOrder);

    void delete(SpaceOrder spaceOrder);

    void update(SpaceOrder spaceOrder);

    SpaceOrder getSpaceOrder(String spaceKey);

    int deleteByAuthLimit(Date limitDate);

}
