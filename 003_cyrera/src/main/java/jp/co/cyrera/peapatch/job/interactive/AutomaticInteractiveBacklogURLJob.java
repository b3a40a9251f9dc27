package jp.co.cyrera.peapatch.job.interactive;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Backlog URL check task for automatic interaction.
 * 
 */
public class AutomaticInteractiveBacklogURLJob extends AbstractCommonJob {
    /**
     * Flow ID returned when the URL is missing, malformed, not http or https, or has no host.
     */
    private String failure;

    /**
     * Constructor.
     * 
     * @param success
     *            Flow ID for success.
     * @param failure
     *            Flow ID for failures.
     */
    public AutomaticInteractiveBacklogURLJob(String success, String failure) {
        super(success);
        this.failure = failure;
    }

    @Override
    public String execute(IInput in, IDisplay out, PeapatchContext context) {
        out.print(I18NUtils.i18n("automatic_set_url_to_access_backlog"));
        out.print(I18NUtils.i18n("backlog_is_added_as_context_path_to_the_set_URL"));
        String def = context.get("scheme") + "://" + context.get("host") + ":" + context.get("port");
        String contextKey = "url";
        String value = getAutomaticInteractiveValue(contextKey, context);

        // A value from the file always takes precedence; the default fills in only when the file
        // lacks one.
        if (StringUtils.isEmpty(value) && StringUtils.isNotEmpty(context.get("scheme")) && StringUtils.isNotEmpty(context.get("host")) && StringUtils.isNotEmpty(context.get("port"))) {
            value = def;
            out.print(I18NUtils.i18n("using_default_value_because_cannot_find_value_in_automatic_interaction_file", contextKey, value));
            log(context, Level.INFO, I18NUtils.i18n("using_default_value_because_cannot_find_value_in_automatic_interaction_file", contextKey, value));
        }
        try {
            // An empty or null value makes the constructor throw MalformedURLException, so the
            // failure branch runs.
            URL url = new URL(value);
            if (!(url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https"))
                    || StringUtils.isEmpty(url.getHost())) {
                out.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));
                log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value));
                return failure;
            }
            context.put("scheme", url.getProtocol());
            context.put("host", url.getHost());
            context.put("port", url.getPort() < 0 ? (url.getProtocol().equalsIgnoreCase("http") ? 80 : 443) : url.getPort());
            // For https, httpPort keeps whatever value it had before.
            if (url.getProtocol().equalsIgnoreCase("http")){
                context.put("httpPort", context.get("port"));
            }
            out.print(I18NUtils.i18n("has_been_set", value));
            log(context, Level.INFO, "The URL is set [{0}].", value);
            return success;
        } catch (MalformedURLException e) {
            // The problem is logged twice, once with the exception and once without it.
            log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value), e);
            out.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));
            log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value));
            return failure;
        }
    }

    /**
     * Get values from the automatic interactive file.
     * 
     * @param contextKey
     *            the key to get
     * @param context
     *            Peapatch内で管理するcontext
     * @return the value(String)
     */
    private String getAutomaticInteractiveValue(final String contextKey, final PeapatchContext context) {
        // Interaction-file values sit in the context under PREFIX plus the key, so url is read
        // from interactive.value.url.
        final Object intaracticeVal = context.get(InteractivePropertyKey.PREFIX + contextKey);
        return intaracticeVal == null ? null : intaracticeVal.toString();
    }
}
