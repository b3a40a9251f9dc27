/*
 * Supplies WebWork text providers that resolve resource messages relative to BaseAction. The
 * no-argument form keeps one provider per ActionContext, created on first use, and reads its
 * locale from the current locale context at each lookup. The Locale form builds a new, uncached
 * provider fixed to the given locale.
 */
package jp.co.cyrera.backlog.util;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.LocaleProvider;
import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.TextProviderSupport;

import java.util.Locale;

import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * リソースメッセージのキーから値を取得するための {@link TextProvider} を提供する。
 */
@SuppressWarnings("deprecation")
public class TextProviderUtil {

	protected final static Log log = LogFactory.getLog(TextProviderUtil.class);
	
	private static final String LOCALIZED_TEXT_PROVIDER = "localizedTextProvider";

	public static TextProvider getTextProvider() {
		ActionContext context = ActionContext.getContext();
		TextProvider provider = null;
		// Locking the context makes the check-then-put atomic, so threads sharing one context get
		// a single cached provider.
		synchronized(context) {
			provider = (TextProvider)context.get(LOCALIZED_TEXT_PROVIDER);
			if(provider == null) {
				provider = new TextProviderSupport(BaseAction.class, new BacklogContextLocaleProvider());
				context.put(LOCALIZED_TEXT_PROVIDER, provider);
			}
		}
		return provider;
	}
	 /**
     * @param locale Locale
     * @return {@link TextProvider}
     */
    public static final TextProvider getTextProvider(final Locale locale) {
        return new TextProviderSupport(BaseAction.class, new LocaleProvider() {

            @Override
            public Locale getLocale() {
                return locale;
            }

        });
    }
	/**
	 * 現在のロケールコンテキストからロケールを取得する{@link LocaleProvider}。
	 */
	private static class BacklogContextLocaleProvider implements LocaleProvider {

		@Override
		public Locale getLocale() {
			// Resolved on every call, so the cached provider follows later changes to the current
			// locale context.
			LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
			return locale.getLocale();
		}
	}

}
