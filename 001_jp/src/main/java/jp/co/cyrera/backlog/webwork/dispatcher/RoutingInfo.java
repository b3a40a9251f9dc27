/*
 * Result of a successful Routing.match: the action name to run and the decoded path parameters,
 * which the dispatcher merges over the request parameters. Both are held in final fields, and the
 * map is stored as passed, not copied.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import java.util.Map;

/**
 * パスから解決したキーと値のペアです。
 *
 */
class RoutingInfo {

    private final String actionName;
    private final Map<String, String> parameters;

    /**
     * コンストラクタです。
     *
     * @param actionName Routingから解決したActionName
     * @param parameters Routingから解決したパラメータ情報
     */
    RoutingInfo(String actionName, Map<String, String> parameters) {
        this.actionName = actionName;
        this.parameters = parameters;
    }

    public String getActionName() {
        return this.actionName;
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

}
