/*
 * Answers getSpaceUrl calls whose first argument is a Space without calling the real method. It
 * returns the space's own baseUrl when that is non-empty, and otherwise a URL assembled from the
 * container's context. Other methods, and other argument types, pass through.
 */
package jp.co.cyrera.backlog.interceptors;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * {@link Space#getBaseUrl()}を返す。baseUrlが設定されていなければbacklogの共通設定で返す。
 *
 * @see BacklogContext
 */
public class SpaceUrlInterceptor extends BaseInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if ("getSpaceUrl".equals(invocation.getMethod().getName())) {
            Object[] args = invocation.getArguments();
            // instanceof is false for null, so a null space falls through to the real method.
            if (args[0] instanceof Space) {
                Space space = (Space) args[0];
                String baseUrl = space.getBaseUrl();
                // Both null and "" count as unset.
                if (baseUrl != null && !"".equals(baseUrl)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Return Space#baseUrl.");
                    }
                    return baseUrl;
                } else {
                    return getSpaceUrlByBacklogContext();
                }
            } else {
                return invocation.proceed();
            }
        } else {
            return invocation.proceed();
        }
    }

    /**
     * Spaceオブジェクトに組織URLをセットしない場合は、
     * BacklogContextを使用してスペースのベースURLを生成する。
     *
     * @return スペースURL
     */
    private final String getSpaceUrlByBacklogContext() {
        BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
        StringBuilder url = new StringBuilder();
        url.append(context.getScheme());
        url.append("://");
        url.append(context.getDomainName());
        if (!context.getContextPath().equalsIgnoreCase(""))
            url.append("/");
        url.append(context.getContextPath());
        return url.toString();
    }
}
