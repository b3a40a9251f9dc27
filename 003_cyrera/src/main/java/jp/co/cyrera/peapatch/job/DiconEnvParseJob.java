/*
 * Loads an installed application's dicon XML and then its env.properties into the context, and
 * derives the values later steps use. A missing file returns diconNotFound or envNotFound, and a
 * file that cannot be read or parsed returns "ABORT". From the merged values it derives host,
 * port, work path, database type, database host and port, and the search host's HTTP port.
 */
package jp.co.cyrera.peapatch.job;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.PropertiesUtils;
import jp.co.cyrera.peapatch.util.XMLUtils;

import org.w3c.dom.Document;

public class DiconEnvParseJob extends AbstractDiconJob {

    protected String diconNotFound;
    protected String envNotFound;

    public DiconEnvParseJob(String success, String diconNotFound, String envNotFound) {
        super(success);
        this.diconNotFound = diconNotFound;
        this.envNotFound = envNotFound;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        String result = loadDicon(display, context);
        if (!result.equals(success)) {
            // diconの読み込みに失敗した場合は続行しない
            return result;
        }
        // env.properties is read only after the dicon succeeds, and the override step after it
        // needs both files loaded.
        result = loadEnv(display, context);
        if (!result.equals(success)) {
            return result;
        }
        overrideByProperties(context);

        // backlogDomain is split on ":". A domain followed by ":8080" gives port "8080" as a
        // String. With no port, the Integer 80 is used when scheme is http in any case, and 443
        // otherwise.
        StringTokenizer tokenizer = new StringTokenizer((String) context.get("backlogDomain"), ":");
        context.put("host", tokenizer.nextToken());
        context.put("port", tokenizer.hasMoreTokens() ? tokenizer.nextToken() :
                Integer.valueOf(context.get("scheme").toString().equalsIgnoreCase("http") ? 80 : 443));
        context.put("smtp", context.get("smtpHost"));
        // The last six characters of imageHome are dropped, so it must end in "/image"; for
        // example "/data/image" becomes "/data".
        context.put("work_path", ((String) context.get("imageHome")).substring(0, ((String) context.get("imageHome")).length() - "/image".length()));
        // Any driver class other than the PostgreSQL one is treated as MySQL. The two names match
        // the keys registered in DataBaseStrategyFactory.
        context.put("database", context.get("databaseDriverClassName").equals("org.postgresql.Driver") ? "PostgreSQL" : "MySQL");

        String url = (String) context.get("databaseURL");
        // Database host and port are taken from the parsed URL, replacing any earlier values.
        Map<String, String> parseUrl = DBUtils.parseUrl(url);
        context.put("database_host", parseUrl.get("database_host"));
        context.put("database_port", parseUrl.get("database_port"));

        // The first token of solrHost is discarded. Without an explicit ":port", httpPort is the
        // Integer 80.
        tokenizer = new StringTokenizer((String) context.get("solrHost"), ":");
        tokenizer.nextToken();
        context.put("httpPort", tokenizer.hasMoreTokens() ? tokenizer.nextToken() : Integer.valueOf(80));

        // notificationsAddressFormat => mailNotificationsAddressFormatをセット
        if (context.get("notificationsAddressFormat") != null) {
            context.put("mailNotificationsAddressFormat", context.get("notificationsAddressFormat"));
        }
        return success;
    }

    private String loadDicon(IDisplay display, PeapatchContext context) {
        // The path is backlog_path plus a fixed relative location. A missing file returns
        // diconNotFound rather than "ABORT".
        File dicon = new File(context.get("backlog_path") + "/backlog/WEB-INF/classes/backlog.dicon");
        if (!dicon.exists()) {
            display.print(I18NUtils.i18n("backlog_application_does_not_exist_and_try_again"));
            return diconNotFound;
        }
        try {
            log(context, Level.INFO, "parse dicon {0}", dicon.getAbsolutePath());
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DiconEntityResolver());
            Document doc = builder.parse(dicon);

            XMLUtils.getContextValue(doc, context);
        } catch (IOException e) {
            display.print(I18NUtils.i18n("can_not_read_backlog_configuration_file"));
            log(context, Level.WARNING, I18NUtils.i18n("backlog_configuration_file_is_incorrect"), e);
            return "ABORT";
        } catch (Exception e) {
            display.print(I18NUtils.i18n("backlog_configuration_file_is_incorrect"));
            log(context, Level.WARNING, I18NUtils.i18n("backlog_configuration_file_is_incorrect"), e);
            return "ABORT";
        }
        return success;
    }

    private String loadEnv(IDisplay display, PeapatchContext context) {
        File env = new File(context.get("backlog_path") + "/backlog/WEB-INF/classes/env.properties");
        if (!env.exists()) {
            display.print(I18NUtils.i18n("backlog_application_does_not_exist_and_try_again"));
            return envNotFound;
        }
        log(context, Level.INFO, "parse env {0}", env.getAbsolutePath());
        try {
            Properties prop = PropertiesUtils.load(env.getAbsolutePath());
            for (String propertyName : prop.stringPropertyNames()) {
                // Keys are prefixed, so db.url is stored as env.properties.db.url and cannot
                // collide with dicon keys until the override step copies it.
                String name = PREFIX_CONTEXT_KEY + propertyName;
                String value = prop.getProperty(propertyName);
                context.put(name, value);
                // Values whose key contains "password" in any case are logged as "****".
                log(context, Level.INFO, "name={0}, value={1}", new Object[] { name, name.toLowerCase().contains("password") ? "****" : value });
            }
        } catch (Exception e) {
            display.print(I18NUtils.i18n("can_not_read_env_properties"));
            log(context, Level.WARNING, I18NUtils.i18n("env_properties_is_incorrect"), e);
            return "ABORT";
        }
        return success;
    }

    private String PREFIX_CONTEXT_KEY = "env.properties.";

    private void overrideByProperties(PeapatchContext context) {
        // diconで未設定またはenv参照になっている値をenv.propertiesの値で上書きする
        overrideByProperties("scheme", "scheme", context);
        overrideByProperties("backlogDomain", "domain", context);
        overrideByProperties("contextPath", "contextPath", context);
        overrideByProperties("smtpHost", "smtpHost", context);
        overrideByProperties("imageHome", "data.image", context);
        overrideByProperties("luceneIndexHome", "data.lucene", context);
        overrideByProperties("databaseDriverClassName", "db.driver", context);
        overrideByProperties("databaseURL", "db.url", context);
        overrideByProperties("databaseUser", "db.user", context);
        overrideByProperties("databasePassword", "db.password", context);
        overrideByProperties("solrHost", "solr.host", context);
        overrideByProperties("timezone", "timezone", context);
        overrideByProperties("lang", "lang", context);
        overrideByProperties("notificationsAddressFormat", "mail.notificationsAddressFormat", context);
        overrideByProperties("ldapsUsing", "ldaps.using", context);
        overrideByProperties("ldapsPort", "ldaps.port", context);
        // Called after the lang override, so a lang from env.properties decides the locale.
        loadLocale(context);
    }

    private void overrideByProperties(String diconKey, String envKey,
            PeapatchContext context) {
        Object check = context.get(diconKey);
        // A dicon value is replaced only when it is null or starts with the environment-lookup
        // expression, and env.properties holds the matching key. A literal dicon value is kept.
        if ((check == null || check.toString().startsWith("@jp.co.cyrera.backlog.Backlog@getEnvProperty")) && context.containsKey(PREFIX_CONTEXT_KEY + envKey)) {
            Object o = context.get(PREFIX_CONTEXT_KEY + envKey);
            context.put(diconKey, o);
            log(context, Level.INFO, "override name={0}, value={1}", new Object[] { diconKey, diconKey.toLowerCase().contains("password") ? "****" : o });
        }
    }

    private final void loadLocale(PeapatchContext context) {
        // Only exactly "ja" selects ja_JP.UTF-8. A null lang or any other value, including
        // "ja_JP", gives en_US.UTF-8.
        if (context.get("lang") != null && context.get("lang").toString().equals("ja")) {
            context.put("locale", "ja_JP.UTF-8");
        } else {
            context.put("locale", "en_US.UTF-8");
        }
    }
}
