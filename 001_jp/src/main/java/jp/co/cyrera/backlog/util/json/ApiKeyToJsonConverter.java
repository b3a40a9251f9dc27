/*
 * Turns API key entities into JSON objects holding the key, its memo and a creation date formatted
 * for the user's locale. A converter is built once per action through create, which derives the
 * locale from the action's current space and login user and reads the date pattern from the
 * action's "ptn.dateFormat" text. convert handles a single key or a list, and the list form calls
 * the single form for each element.
 */
package jp.co.cyrera.backlog.util.json;

import java.util.List;

import jp.co.cyrera.backlog.entity.ApiKey;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.velocity.tools.generic.DateTool;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public class ApiKeyToJsonConverter {
    
    private LocaleContext locale;
    
    private DateFormatUtil dateFormatUtil;
    
    private String dateFormat;
    
    /**
     * The DateFormatUtil is bound to the same locale, so every date this instance prints uses one
     * locale and one pattern.
     */
    private ApiKeyToJsonConverter(LocaleContext locale, String dateFormat) {
        this.locale = locale;
        this.dateFormat = dateFormat;
        this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
    }
    
    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static ApiKeyToJsonConverter create(BaseAction action) {
        LocaleContext locale = LocaleUtil.createLocaleContext(action.getCurrentSpace(), action.getLoginUser());
        return new ApiKeyToJsonConverter(locale, action.getText("ptn.dateFormat"));
    }
    
    /**
     * The created date uses the pattern fixed at construction, not a per-call pattern.
     */
    public Json convert(ApiKey apiKey) {
        Json json = json(
                property("apiKey", apiKey.getApiKey()),
                property("memo", apiKey.getMemo()),
                property("created", dateFormatUtil.format(this.dateFormat, apiKey.getCreated())));
        return json;
    }

    /**
     * The output keeps the list's order, and an empty list yields an empty array.
     */
    public JsonArray<Json> convert(List<ApiKey> apiKeys) {
        JsonArray<Json> array = array(apiKeys.size());
        for (ApiKey apiKey : apiKeys) {
            array.add(convert(apiKey));
        }
        
        return array;
    }
}
