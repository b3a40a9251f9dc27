/*
 * Keeps restricted login users away from an action. For a BaseAction, a missing user or space
 * returns "error.notfound". A user the subclass marks as restricted gets an action error, taken
 * from the subclass's message key, and the subclass's result instead of the action.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.BaseAction;

public abstract class AbstractRestrictedUserInterceptor extends BaseInterceptor {

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        // Actions that are not BaseAction are invoked without any check.
        if (invocation.getAction() instanceof BaseAction) {
            BaseAction action = (BaseAction) invocation.getAction();
            User user = action.getLoginUser();
            Space space = action.getCurrentSpace();

            if (user == null || space == null) {
                log.warn("スペースまたはユーザがnullです [user=" + user + ",space=" + space + "]");
                return "error.notfound";
            }

            if (isRestrictedUser(space, user)) {
                action.addActionError(action.getText(getActionErrorKey()));
                return getReturnString();
            }
        }
        return invocation.invoke();
    }

    protected abstract boolean isRestrictedUser(Space space, User user);

    protected abstract String getActionErrorKey();

    protected abstract String getReturnString();
}
