/*
 * Wraps a call so that any Throwable it throws first triggers an error notice mail for the current
 * space, then is rethrown unchanged.
 */
package jp.co.cyrera.backlog.interceptors;

import java.lang.reflect.Method;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.SendMailService;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * エラー通知をメール送信するためのインターセプター
 *
 * @see SendMailService
 */
public class ErrorNotifyInterceptor extends BaseInterceptor {

    private SendMailService sendMailService;

    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (Throwable t) {
            try {
                Method method = invocation.getMethod();
                // The space is looked up from the container at failure time, not taken from the
                // call's arguments.
                BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
                Space space = context.getSpace();
                sendMailService.sendErrorNoticeMail(space, method, t);
            } catch (Throwable notifyError) {
                // the original throwable below takes precedence
            }
            // Callers see the same failure whether or not the mail went out.
            throw t;
        }
    }
}
