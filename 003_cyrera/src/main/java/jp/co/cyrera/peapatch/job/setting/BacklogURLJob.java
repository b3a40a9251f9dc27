/*
 * Asks the user for the public URL, offering the current scheme, host and port as the default. An
 * http or https URL with a host is split into scheme, host and port and written back into the
 * context. Any other answer returns the failure result.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class BacklogURLJob extends AbstractCommonJob {

    /**
     * Result returned when the answer is not an accepted URL; success comes from the parent class.
     */
    private String failure;

    public BacklogURLJob(String success, String failure) {
        super(success);
        this.failure = failure;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        display.print(I18NUtils.i18n("set_url_to_access_backlog", context.get("scheme"), context.get("host"), context.get("port")));
        String answer = input.read(context.get("scheme") + "://" + context.get("host") + ":" + context.get("port"));
        // An empty answer accepts the offered default, which is rebuilt from the same context
        // values.
        if (StringUtils.isEmpty(answer)) {
            answer = context.get("scheme") + "://" + context.get("host") + ":" + context.get("port");
        }
        try {
            URL url = new URL(answer);
            if ((url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https"))
                    && StringUtils.isNotEmpty(url.getHost())) {
                context.put("scheme", url.getProtocol());
                context.put("host", url.getHost());
                context.put("port", url.getPort() < 0 ? (url.getProtocol().equalsIgnoreCase("http") ? 80 : 443) : url.getPort());
                // httpPort is updated only for http, so an https answer keeps the earlier
                // httpPort, which later sets the internal addresses.
                if (url.getProtocol().equalsIgnoreCase("http")) {
                    context.put("httpPort", context.get("port"));
                }
                display.print(I18NUtils.i18n("has_been_set", answer));
                return success;
            } else {
                display.print(I18NUtils.i18n("specify_http_protocol"));
            }
        } catch (MalformedURLException e) {
            log(context, Level.WARNING, "不正なURLが入力されました。", e);
        }
        // Two cases reach this hint before failing: an answer with the wrong protocol or no host,
        // and a malformed URL.
        display.print(I18NUtils.i18n("url_maybe_specified_incorrectly"));
        return failure;
    }
}
