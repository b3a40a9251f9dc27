/*
 * Wraps a call that must return a RecordCountDto and, when the container holds a PackageLicence
 * with a non-blank space key, replaces the DTO's limit with the licence's user limit. Otherwise
 * the DTO passes through unchanged.
 */
package jp.co.cyrera.backlog.interceptors.pkg;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.interceptors.BaseInterceptor;
import jp.co.cyrera.backlog.support.PackageLicence;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 利用可能ユーザー数をパッケージライセンスのユーザー数に変更します。
 */
public class PackageLicenceLimitInterceptor extends BaseInterceptor {

	/* (非 Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// The licence is looked up from the singleton container on every call rather than
		// injected, so a missing component simply leaves the limit alone.
		PackageLicence packageLicence = (PackageLicence) SingletonS2ContainerFactory.getContainer().getComponent(
			PackageLicence.class);

		RecordCountDto dto = (RecordCountDto) invocation.proceed();
		if (packageLicence != null && StringUtils.isNotBlank(packageLicence.getSpaceKey())) {
			if (log.isDebugEnabled()) {
				log.debug("利用可能ユーザ数をセット [" + packageLicence.getUserLimit() + "]");
			}
			// The target method always runs first, so this overwrites whatever limit it computed.
			dto.setLimit(packageLicence.getUserLimit());
		}

		return dto;
	}

}
