/*
 * Launches an upgrade run for the professional layout. It seeds a PeapatchContext, takes an
 * optional interactive-file path from the arguments, passes that path to SelectLanguage.run, then
 * runs PeaPatch with BacklogProfessionalUpgraderJobFactory. Its defaults are identical key for key
 * to the professional updater launcher's; only the job factory differs. Compared with the
 * configure launcher, there is no work_path and no reconfigure flag, a dav path is added, and the
 * port is 8080 instead of 8969.
 */
package jp.co.cyrera.backlog.installer;

import jp.co.cyrera.peapatch.BacklogProfessionalUpgraderJobFactory;
import jp.co.cyrera.peapatch.PeaPatch;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.StringUtils;

public class BacklogProfessionalUpgrader {

    public static void main(String[] args) {
        PeapatchContext context = new PeapatchContext();
        context.put("contextPath",                                  "backlog");
        // The env, app and dav defaults are absolute paths under the backlog_professional_path
        // root, not derived from it, so each must be changed separately.
        context.put("backlog_professional_env_path",                "/opt/backlog/scripts/env");
        context.put("backlog_professional_path",                    "/opt/backlog/");
        context.put("backlog_professional_app_path",                "/opt/backlog/tomcat/webapps");
        context.put("backlog_professional_dav_path",                "/opt/backlog/data/share/dav");
        context.put("scheme",                                       "http");
        context.put("host",                                         "localhost");
        context.put("port",                                         "8080");
        context.put("smtpHost",                                     "localhost");
        context.put("database",                                     "MySQL");
        context.put("database_host",                                "localhost");
        context.put("database_port",                                "");
        context.put("databaseUser",                                 "");
        context.put("databasePassword",                             "");
        context.put("solrHost",                                     "localhost:8971");
        context.put("gitHost",                                      "localhost");
        context.put("gitSshPort",                                   "8972");
        context.put("gitRpcPort",                                   "8973");
        // This exact JVM option string also appears in the configure and updater launchers. Heap
        // sizes and dump paths must be kept in step by hand.
        context.put("catalinaOpts",                                 "-Djava.awt.headless=true -Dorg.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH=true -Dsolr.solr.home=/opt/backlog/data/solr -Xms1024m -Xmx1024m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=/opt/backlog/tomcat/logs");
        context.put("apiPlayPort",                                  "8975");
        context.put("apiPlayOpts",                                  "-mem 384 -J-XX:NewSize=128m -J-XX:MaxNewSize=128m -Dconfig.file=/opt/backlog/api-server/etc/prod.conf -Djava.net.preferIPv4Stack=true");
        context.put("pullreqAttachHome",                            "/opt/backlog/data/pullreq/attachment");
        context.put("mailNotificationsAddressFormat",               "");
        // The secret is produced by one StringUtils.randomAlphanumeric() call per launch and
        // stored only in the context.
        context.put("tomcatAjpSecret",                              StringUtils.randomAlphanumeric());
        context.put("ldapsUsing",                                   "false");
        context.put("ldapsPort",                                    "636");
        context.put("ldapsVerify",                                  "require");

        // Arguments other than -i and --interactive-filepath have no effect here. A flag without a
        // following argument is ignored, and a repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++){
            if (("--interactive-filepath".equals(args[i]) || "-i".equals(args[i])) && i + 1 < args.length){
                context.put("backlog_interactive_filepath", args[i+1]);
            }
        }

        // When the path flag was absent, the null check turns the missing entry into an empty
        // string.
        Object interfactiveFilePath = context.get("backlog_interactive_filepath");
        String filePath = interfactiveFilePath == null ? "" : interfactiveFilePath.toString();
        SelectLanguage.run(filePath);

        PeaPatch installer = new PeaPatch(new BacklogProfessionalUpgraderJobFactory(), context);
        installer.run();
    }
}
