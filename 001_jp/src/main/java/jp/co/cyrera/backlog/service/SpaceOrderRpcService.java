/*
 * Declares a single boolean check keyed by a space key String.
 */
package jp.co.cyrera.backlog.service;

public interface SpaceOrderRpcService {
    boolean canCreateSpaceOrder(String spaceKey);
}
