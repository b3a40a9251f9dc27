package jp.co.cyrera.backlog.service.impl;

import jp.co.cyrera.backlog.service.SpaceOrderRpcService;
import jp.co.cyrera.backlog.service.SpaceOrderService;

/**
 * JSON-RPC entry of the space order form: whether a space key can still be ordered.
 */
public class SpaceOrderRpcServiceImpl extends BaseService implements SpaceOrderRpcService {

    private SpaceOrderService spaceOrderService;

    public void setSpaceOrderService(SpaceOrderService spaceOrderService) {
        this.spaceOrderService = spaceOrderService;
    }

    @Override
    public boolean canCreateSpaceOrder(String spaceKey) {
        return spaceOrderService.canCreateSpaceOrder(spaceKey);
    }
}
