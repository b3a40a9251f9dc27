/*
 * Launches a configuration run for the professional layout rooted at /opt/backlog. It seeds a
 * PeapatchContext with path, port, search, git, Tomcat and API-server defaults, then scans the
 * command line. It passes the interactive-file path, or an empty string, to SelectLanguage.run,
 * and runs PeaPatch with BacklogProfessionalConfigurationJobFactory on that context. Unlike the
 * professional updater and upgrader launchers, it sets work_path, uses port 8969 instead of 8080,
 * omits the dav path and accepts a reconfigure switch.
 */
package jp.co.cyrera.backlog.installer;

import jp.co.cyrera.peapatch.BacklogProfessionalConfigurationJobFactory;
import jp.co.cyrera.peapatch.PeaPatch;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.StringUtils;

public class BacklogProfessionalConfigure {

	/**
	 * This is the context key for the reconfigure flag. Its entry holds a Boolean, while the other
	 * defaults in this method are Strings.
	 */
	public static String RECONFIG = "RECONFIG";

    public static void main(String[] args) {
        PeapatchContext context = new PeapatchContext();
        context.put("contextPath",                       "backlog");
        context.put("backlog_professional_path",         "/opt/backlog/");
        context.put("backlog_professional_env_path",     "/opt/backlog/scripts/env");
        context.put("backlog_professional_app_path",     "/opt/backlog/tomcat/webapps");
        context.put("work_path",                         "/opt/backlog");
        context.put("scheme",                            "http");
        context.put("host",                              "localhost");
        context.put("port",                              "8969");
        context.put("smtpHost",                          "localhost");
        context.put("database",                          "MySQL");
        context.put("database_host",                     "localhost");
        context.put("database_port",                     "");
        context.put("databaseUser",                      "");
        context.put("databasePassword",                  "");
        context.put("solrHost",                          "localhost:8971");
        context.put("gitHost",                           "localhost");
        context.put("gitSshPort",                        "8972");
        context.put("gitRpcPort",                        "8973");
        // The JVM options form one space-separated string. The Solr home and heap-dump paths
        // inside it are absolute paths under /opt/backlog, so moving the root in the path defaults
        // above does not move them; they must be edited here as well.
        context.put("catalinaOpts",                      "-Djava.awt.headless=true -Dorg.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH=true -Dsolr.solr.home=/opt/backlog/data/solr -Xms1024m -Xmx1024m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=/opt/backlog/tomcat/logs");
        context.put("apiPlayPort",                       "8975");
        context.put("apiPlayOpts",                       "-mem 384 -J-XX:NewSize=128m -J-XX:MaxNewSize=128m -Dconfig.file=/opt/backlog/api-server/etc/prod.conf -Djava.net.preferIPv4Stack=true");
        context.put("pullreqAttachHome",                 "/opt/backlog/data/pullreq/attachment");
        context.put("mailNotificationsAddressFormat",    "");
        // StringUtils.randomAlphanumeric() is called once per launch, and the value lives only in
        // this context, not in this class.
        context.put("tomcatAjpSecret",                   StringUtils.randomAlphanumeric());
        context.put("ldapsUsing",                        "false");
        context.put("ldapsPort",                         "636");
        context.put("ldapsVerify",                       "require");
        // The flag is seeded as false so the key is present even when no -r argument is given.
        context.put(RECONFIG, false);

        for (int i = 0; i < args.length; i++) {
	        // The match ignores case, so -r and -R both set the flag. Nothing in the loop sets it
	        // back to false.
	        if (args[i].equalsIgnoreCase("-r")){
	        	context.put(RECONFIG, true);
	        }
            // The value must follow the flag, so a flag given last is ignored, and a repeated flag
            // keeps the last value. Because of the independent ifs, one argument can be checked
            // against both tests.
            if (("--interactive-filepath".equals(args[i]) || "-i".equals(args[i])) && i + 1 < args.length){
                context.put("backlog_interactive_filepath", args[i + 1]);
            }
        }

        Object interfactiveFilePath = context.get("backlog_interactive_filepath");
        String filePath = interfactiveFilePath == null ? "" : interfactiveFilePath.toString();
        SelectLanguage.run(filePath);

        PeaPatch installer = new PeaPatch(new BacklogProfessionalConfigurationJobFactory(), context);
        installer.run();
    }
}
