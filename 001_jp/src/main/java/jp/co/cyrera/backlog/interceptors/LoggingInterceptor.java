/*
 * Logs entry, exit and elapsed time of each intercepted call at debug level, and logs any
 * Throwable before rethrowing it. Exception classes listed through setWarn are logged as a warning
 * with only their message; all others are logged as errors with stack trace.
 */
package jp.co.cyrera.backlog.interceptors;

import java.util.HashSet;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;

/**
 * ロギングを行うためのインターセプター
 */
public class LoggingInterceptor extends BaseInterceptor {

    /**
     * Fully qualified exception class names, matched exactly, so a subclass of a listed class is
     * still logged as an error.
     */
    Set<String> warnClassNames = new HashSet<String>();

    /**
     * Errorログではなく、Warnログとして出力したいExceptionのクラスを設定します。
     * Warnログとして出力すると、Errorログは出力されず、
     * 例外の種類やスタックトレースを出力せずに、例外のメッセージのみが出力されます。
     * @param warn カンマ区切りの例外クラス名
     */
    public void setWarn(String warn) {
        if(StringUtils.isNotBlank(warn)) {
            // With commas each name is trimmed, so "a.X, b.Y" adds a.X and b.Y; a single name is
            // added untrimmed.
            if(warn.indexOf(',') > -1) {
                String[] classNames = warn.split(",");
                for(String name : classNames) {
                    warnClassNames.add(name.trim());
                }
            } else {
                warnClassNames.add(warn);
            }
        }
    }
    
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        long start = 0, end = 0;
        if (log.isDebugEnabled()) {
            log.debug("サービス" + getServiceName(invocation) + "を呼び出します。 ");
            // start is taken only in debug mode; otherwise no timing is done.
            start = System.currentTimeMillis();
        }
        
        Object result = null;
        
        try {
            result = invocation.proceed();
        } catch(Throwable t) {
            if(warnClassNames.contains(t.getClass().getName())) {
                log.warn(t.getMessage());
            } else {
                log.error(t.getMessage(), t);
            }
            throw t;
        }
        if (log.isDebugEnabled()) {
            end = System.currentTimeMillis();
            log.debug("サービス" + getServiceName(invocation) + "が完了しました。(処理時間:" + (end - start) + "ms)");
        }
        return result;
    }

    /**
     * Keeps the simple class name, cut before any "$$", plus the method: class
     * a.b.FooService$$Sub1 and method save give FooService.save.
     */
    private String getServiceName(MethodInvocation invocation) {
        String serviceName = invocation.getThis().getClass().getName();
        int pos = serviceName.lastIndexOf('.');
        if (pos != -1 && pos < serviceName.length() - 1) {
            serviceName = serviceName.substring(pos + 1);
        }
        pos = serviceName.indexOf("$$");
        if (pos != -1 && pos < serviceName.length() - 1) {
            serviceName = serviceName.substring(0, pos);
        }
        return serviceName + "." + invocation.getMethod().getName();
    }

}
