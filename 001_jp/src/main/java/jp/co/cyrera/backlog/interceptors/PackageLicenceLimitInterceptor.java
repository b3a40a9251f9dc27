/*
 * Calls through first. Then, when the container holds a package licence with a non-blank space
 * key, it overwrites the limit of the returned RecordCountDto with the licence's user limit.
 */
package jp.co.cyrera.backlog.interceptors;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.support.PackageLicence;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * パッケージライセンス対応のためのインターセプター。
 *
 * @see PackageLicence
 */
public class PackageLicenceLimitInterceptor extends BaseInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        PackageLicence packageLicence = (PackageLicence) SingletonS2ContainerFactory.getContainer().getComponent(PackageLicence.class);
        // The intercepted method must return a RecordCountDto; it runs before the licence check,
        // so it runs even without a licence.
        RecordCountDto dto = (RecordCountDto) invocation.proceed();
        if (packageLicence != null && StringUtils.isNotBlank(packageLicence.getSpaceKey())) {
            // パッケージライセンスにより利用可能ユーザー数をセット
            if (log.isDebugEnabled()) {
                log.debug("利用可能ユーザ数をセット [" + packageLicence.getUserLimit() + "]");
            }
            dto.setLimit(packageLicence.getUserLimit());
        }
        return dto;
    }

}
