/*
 * Derives display names and a path prefix from a space's service type. A missing service type,
 * meaning one that is null or has a null id, falls back to an empty string or the default name
 * "Backlog". China and Taiwan service types get their own names, and the full name also depends on
 * the locale built from the space and the user.
 */
package jp.co.cyrera.backlog.util;

import java.util.Locale;

import jp.co.cyrera.backlog.entity.ServiceType;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.ServiceTypeService;

import org.apache.commons.lang3.StringUtils;
import org.seasar.framework.container.servlet.S2ContainerServlet;

public class ServiceTypeUtil {

	public static final String DEFAULT_SERVICE_NAME = "Backlog";

	static final String CHINA_SERVICE_NAME     = "贝格乐";
	static final String TAIWAN_SERVICE_NAME   = "貝格樂";

	/**
	 * Full names take the form "<local name> (Backlog)".
	 */
	static final String CHINA_SERVICE_FULLNAME     = String.format("%s (%s)", CHINA_SERVICE_NAME, DEFAULT_SERVICE_NAME);
	static final String TAIWAN_SERVICE_FULLNAME   = String.format("%s (%s)", TAIWAN_SERVICE_NAME, DEFAULT_SERVICE_NAME);

	/**
	 * サービス種別名を取得する
	 */
	public static String getServiceCountryName(Space space) {

		ServiceType serviceType = space.getServiceType();
		if (serviceType == null || serviceType.getId() == null) {
			return "";
		}
		return serviceType.getName();
	}

	/**
	 * サービス種別名を括弧付きで取得する
	 */
	public static String formatServiceCountryName(Space space) {

		String country = getServiceCountryName(space);
		if (StringUtils.isEmpty(country)) {
			return "";
		}

		return String.format("[%s]", country);
	}

	/**
	 * サービスの略称を取得する。
	 */
	public static String getServiceSimpleName(ServiceType serviceType) {

		if (serviceType == null || serviceType.getId() == null) {
			return DEFAULT_SERVICE_NAME;
		}

		if (serviceType.isChina()) {
			return CHINA_SERVICE_NAME;
		}

		if (serviceType.isTaiwan()) {
			return TAIWAN_SERVICE_NAME;
		}

		return DEFAULT_SERVICE_NAME;
	}

	/**
	 * サービス名を取得する
	 */
	public static String getServiceName(Space space, User user) {

		ServiceType serviceType = space.getServiceType();
		if (serviceType == null || serviceType.getId() == null) {
			return DEFAULT_SERVICE_NAME;
		}

		// Only China and Taiwan service types go on to the locale check; every other type is shown
		// as "Backlog".
		if (!serviceType.isChina() && !serviceType.isTaiwan()) {
			return DEFAULT_SERVICE_NAME;
		}

		LocaleContext context = LocaleUtil.createLocaleContext(space, user);

		Locale locale = context.getLocale();

		// The locale's country, not the service type, picks the full name. A China service type
		// viewed with a Taiwan locale returns the Taiwan full name, and any other country falls
		// back to "Backlog".
		if (Locale.CHINA.getCountry().equals(locale.getCountry())) {
			return CHINA_SERVICE_FULLNAME;

		} else if (Locale.TAIWAN.getCountry().equals(locale.getCountry())) {
			return TAIWAN_SERVICE_FULLNAME;

		} else {
			return DEFAULT_SERVICE_NAME;
		}
	}

	/**
	 * PrefixPathを取得する。
	 * 
	 * Space の ServiceType を使う。User に言語が指定されている場合はその言語の ServiceType を使う。
	 * Space に ServiceType がない場合は空文字を返す。
	 */
	public static String getPrefixPath(Space space, User user) {

		ServiceType serviceType = space.getServiceType();
		if (serviceType == null || serviceType.getId() == null) {
			return "";
		}

		// A user language replaces the space's type with the one the container's
		// ServiceTypeService returns for that language; the space's type then serves only as the
		// gate for the empty-string case.
		String lang = user.getLang();
		if (lang != null) {
			ServiceTypeService serviceTypeService = (ServiceTypeService) S2ContainerServlet
					.getContainer().getComponent(ServiceTypeService.class);
			serviceType = serviceTypeService.getServiceType(lang);
		}

		return serviceType.getPrefixPath();
	}

}
