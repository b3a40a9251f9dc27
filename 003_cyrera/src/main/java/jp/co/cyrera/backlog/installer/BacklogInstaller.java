/*
 * Launches an install run. It fills a PeapatchContext with default settings and reads an optional
 * interactive-file path from the command line. It passes that path to SelectLanguage.run, then
 * hands the context to a PeaPatch built with BacklogInstallJobFactory. Every default is put before
 * PeaPatch is constructed, because it receives this same context object.
 */
package jp.co.cyrera.backlog.installer;

import jp.co.cyrera.peapatch.BacklogInstallJobFactory;
import jp.co.cyrera.peapatch.PeaPatch;
import jp.co.cyrera.peapatch.PeapatchContext;

public class BacklogInstaller {

    public static void main(String[] args) {
        PeapatchContext context = new PeapatchContext();
        context.put("contextPath",                       "backlog");
        context.put("backlog_path",                      "");
        context.put("work_path",                         "");
        context.put("scheme",                            "http");
        context.put("host",                              "localhost");
        context.put("port",                              "8080");
        // httpPort copies whatever "port" holds at this moment, "8080". Editing the port default
        // above changes both, but a later put of "port" leaves httpPort as it was.
        context.put("httpPort",                          context.get("port"));
        context.put("smtpHost",                          "localhost");
        context.put("database",                          "MySQL");
        context.put("database_host",                     "localhost");
        context.put("database_port",                     "");
        context.put("databaseUser",                      "");
        context.put("databasePassword",                  "");
        context.put("mailNotificationsAddressFormat",    "");
        context.put("ldapsUsing",                        "false");
        context.put("ldapsPort",                         "636");

        // Either flag must be followed by another argument, so a flag given last is ignored. If
        // the flag is repeated, the last value wins.
        for (int i = 0; i < args.length; i++) {
            if (("--interactive-filepath".equals(args[i]) || "-i".equals(args[i])) && i + 1 < args.length){
                context.put("backlog_interactive_filepath", args[i+1]);
            }
        }

        Object interfactiveFilePath = context.get("backlog_interactive_filepath");
        String filePath = interfactiveFilePath == null ? "" : interfactiveFilePath.toString();
        SelectLanguage.run(filePath);

        PeaPatch installer = new PeaPatch(new BacklogInstallJobFactory(), context);
        installer.run();
    }
}
