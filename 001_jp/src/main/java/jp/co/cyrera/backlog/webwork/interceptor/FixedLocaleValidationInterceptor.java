/*
 * Runs the standard validation with a fixed locale for FixedLocaleAware actions. Before
 * validating, the context locale is switched to the action's locale name, and afterwards the
 * previous locale is put back. Other actions validate in the context locale.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.validator.ValidationInterceptor;

import java.util.Locale;

import jp.co.cyrera.backlog.webwork.space.FixedLocaleAware;

import org.apache.commons.lang.LocaleUtils;

/**
 * ValidationInterceptorでメッセージリソースの取得を固定のLocaleとする
 *
 */
public class FixedLocaleValidationInterceptor extends ValidationInterceptor
{
	private static final Class<FixedLocaleAware> TARGET = FixedLocaleAware.class;

	protected void before(ActionInvocation invocation) throws Exception
	{
		Action action = invocation.getAction();

		boolean needFixLocale = TARGET.isInstance(action);

		Locale current = null;

		if (needFixLocale)
		{
			current = ActionContext.getContext().getLocale();

			String localeName = TARGET.cast(action).getLocaleName();
			// LocaleUtils.toLocale parses names such as "en_US"; a null name gives a null locale.
			Locale locale = LocaleUtils.toLocale(localeName);

			ActionContext.getContext().setLocale(locale);
		}

		super.before(invocation);

		if (needFixLocale)
		{
			ActionContext.getContext().setLocale(current);
		}
	}
}
