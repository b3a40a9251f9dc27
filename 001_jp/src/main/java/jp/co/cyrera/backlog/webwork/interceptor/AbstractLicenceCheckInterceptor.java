/*
 * Gates an action on a licence check supplied by a subclass. A missing space or a failed check
 * returns the subclass's error result instead of invoking the action. An action that is not a
 * BaseAction throws IllegalArgumentException.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;

public abstract class AbstractLicenceCheckInterceptor extends BaseInterceptor {

    public abstract boolean hasLicence(Space space);
    public abstract String errorResultName();

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        if (!(invocation.getAction() instanceof BaseAction)) {
            throw new IllegalArgumentException("Action must be extends BaseAction.");
        }

        BaseAction action = (BaseAction) invocation.getAction();
        Space space = action.getCurrentSpace();
        if (space == null || !hasLicence(space)) {
            return errorResultName();
        }

        return invocation.invoke();
    }
}
