/*
 * Formats webhooks and their execution history records as JSON, rendering dates in a pattern
 * chosen by the caller. The date formatter and the locale context are taken from the current
 * locale context when the converter is built, and both convert methods then use that formatter
 * with the stored pattern.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.Webhook;
import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;

public class WebhookConverter {
    private LocaleContext locale;
    private DateFormatUtil dateFormatUtil;
    private String dateFormat;

    /**
     * Create the converter where the wanted locale context is current; the given pattern is stored
     * as is and applied to every created and updated date this instance renders.
     */
    public WebhookConverter(String dateFormat) {
        this.dateFormat = dateFormat;

        dateFormatUtil = DateFormatUtil.createWithCurrentLocaleContext();
        locale = LocaleUtil.getCurrentLocaleContext();
    }

    public Json convert(Webhook webhook) {
        Json json = json(
                property("id", webhook.getId()),
                property("name", webhook.getName()),
                property("description", webhook.getDescription()),
                property("hookUrl", webhook.getHookUrl()),
                property("allEvent", webhook.getAllEvent()),
                property("events", array(webhook.getActivityTypeIds())),
                property("created", dateFormatUtil.format(dateFormat, webhook.getCreated())),
                property("updated", dateFormatUtil.format(dateFormat, webhook.getUpdated()))
        );

        return json;
    }

    /**
     * When getWebhook returns null the nested id is null; name and hookUrl are read from the
     * history record itself, so they are filled either way.
     */
    public Json convert(WebhookExecutionHistory history) {
        Json json;
        Webhook webhook = history.getWebhook();
        Integer webhookId = webhook == null ? null : webhook.getId();

        json = json(
                property("id", history.getId()),
                property("webhook", json(
                        property("id", webhookId),
                        property("name", history.getName()),
                        property("hookUrl", history.getHookUrl())
                )),
                property("event", history.getEvent()),
                property("content", history.getContent()),
                property("statusCode", history.getStatusCode()),
                property("created", dateFormatUtil.format(dateFormat, history.getCreated()))
        );

        return json;
    }

}
