/*
 * Runs work before an action, and only when the action's space licence reports isAttribute and the
 * action is of the subclass's target type. The action is then cast and passed to doBefore. Nothing
 * runs after the action.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.interceptor.NoParameters;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.AroundInterceptor;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.webwork.BaseAction;

public abstract class AbstractAttributeInterceptor<T> extends AroundInterceptor {

    protected void after(ActionInvocation dispatcher, String result) throws Exception {
    }

    protected void before(ActionInvocation invocation) throws Exception {
        Action action = invocation.getAction();

        if (hasLicence(action) && isTarget(action)) {
            doBefore(getTargetClass().cast(action));
        }
    }

    protected abstract Class<T> getTargetClass();

    protected abstract void doBefore(T target) throws Exception;

    /**
     * Actions marked NoParameters are skipped even when they implement the target type.
     */
    protected boolean isTarget(Action action) {
        return getTargetClass().isInstance(action) && !NoParameters.class.isInstance(action);
    }

    /**
     * before() calls this ahead of isTarget, so any action that is not a BaseAction throws
     * IllegalArgumentException even when it is not a target.
     */
    protected static boolean hasLicence(Action action) {
        if (!BaseAction.class.isInstance(action)) {
            throw new IllegalArgumentException("Action must be extends BaseAction.");
        }

        Space backlogSpace = ((BaseAction) BaseAction.class.cast(action)).getCurrentSpace();

        return backlogSpace.getLicence().isAttribute();
    }
}
