/*
 * Velocity result that renders with a locale fixed by its localeName setting rather than by the
 * request. The name may hold expressions resolved against the invocation, and it is converted with
 * LocaleUtils and set on the action context before rendering.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;

import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

public class FixedLocaleVelocityResult extends VelocityResult {

    private static final long serialVersionUID = 2963097036575483359L;

    private String localeName;

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    @Override
    public void doExecute(String finalLocation, ActionInvocation invocation) throws Exception {
        String name = conditionalParse(localeName, invocation);
        // A malformed name such as "en-GB" makes LocaleUtils throw IllegalArgumentException before
        // anything renders; "ja_JP" yields Locale ja_JP.
        Locale locale = LocaleUtils.toLocale(name);
        ActionContext.getContext().setLocale(locale);
        super.doExecute(finalLocation, invocation);
    }

}
