/*
 * Chooses between a database migration run and a database switch run from the command-line
 * arguments. It records the edition in a PeapatchContext and runs PeaPatch with the matching job
 * factory.
 */
package jp.co.cyrera.backlog.installer;

import java.util.Locale;

import jp.co.cyrera.peapatch.DBMigrationToolJobFactory;
import jp.co.cyrera.peapatch.DBSwitchToolJobFactory;
import jp.co.cyrera.peapatch.PeaPatch;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class DBMigrationTool {

    /**
     * EDITION is the context key; the other two constants are values stored under it, and standard
     * is the default.
     */
    public static String EDITION                     = "EDITION";
    public static String EDITION_STANDARD            = "standard";
    public static String EDITION_PROFESSIONAL        = "professional";

    public static void main(String[] args) {
        PeapatchContext context = new PeapatchContext();
        context.put(EDITION, EDITION_STANDARD);
        boolean isMigration = true;

        for (int i = 0; i < args.length; i++) {
            // --switch-db anywhere in the arguments selects the switch factory; without it, the
            // run is a migration.
            if ("--switch-db".equals(args[i])) {
                isMigration = false;
            }

            if ("--edition".equals(args[i]) && i + 1 < args.length) {
                context.put(EDITION, args[i+1]);
            }
        }

        // The professional paths are set only for a switch run whose edition equals "professional"
        // exactly. The match is case-sensitive, so "Professional" leaves them unset.
        if (!isMigration && context.get(EDITION).equals(EDITION_PROFESSIONAL)) {
            context.put("backlog_professional_path",         "/opt/backlog/");
            context.put("backlog_professional_env_path",     "/opt/backlog/scripts/env");
            context.put("backlog_professional_app_path",     "/opt/backlog/tomcat/webapps");
        }

        // The locale is fixed to Japanese here; unlike the other launchers, there is no
        // SelectLanguage step.
        I18NUtils.reload(Locale.JAPANESE);

        PeaPatch prepare = new PeaPatch(
            isMigration ? new DBMigrationToolJobFactory() : new DBSwitchToolJobFactory(),
            context
        );
        prepare.run();
    }
}
