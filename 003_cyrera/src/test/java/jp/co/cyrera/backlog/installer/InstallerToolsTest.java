/*
 * End-to-end tests that start each installer program as a child JVM through Tools.run, with
 * answers in a -i properties file or on stdin, against temporary folders and throwaway PostgreSQL
 * or MariaDB servers, then check the files, wars and rows left behind. Helpers lay out the
 * installs to start from. standardApp builds an exploded Standard webapp with env.properties and
 * Solr config templates, professional builds a Professional tree, and configuredProfessional runs
 * Configure on it. Tests that need the PostgreSQL schema script skip through Assume when it is
 * absent. The migration test runs the tool until it stops, then runs the database jobs in process
 * on a PeapatchContext.
 */
package jp.co.cyrera.backlog.installer;

import static jp.co.cyrera.backlog.installer.Tools.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Assume;
import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.impl.MySQLStrategy;
import jp.co.cyrera.peapatch.database.impl.PostgreSQLStrategy;
import jp.co.cyrera.peapatch.job.database.CreateTableJob;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLCheckEmpty;
import jp.co.cyrera.peapatch.job.database.ConvertDumpJob;
import jp.co.cyrera.peapatch.job.database.CreateTableWithoutMasterDataJob;
import jp.co.cyrera.peapatch.job.database.FindPsqlValueOfStandardConfirmingStringsJob;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLByteaToLongblobJob;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLJob;
import jp.co.cyrera.peapatch.job.war.GenerateWarJob;
import org.junit.Test;

/**
 * Each program of 003_cyrera from its main() on a temporary webapps / work / Professional folder, unattended (-i FILE)
 * where the program offers it, else with its answers on stdin.
 */
public class InstallerToolsTest {

    /**
     * Package prefix of the main classes given to run; pro() appends BacklogProfessional and the
     * program name to it.
     */
    static final String MAIN = "jp.co.cyrera.backlog.installer.";

    @Test
    public void installCreatesTablesAndDeploysConfiguredWars() throws Exception {
        // Skips rather than fails when schema() finds no PostgreSQL schema script on the
        // classpath.
        Assume.assumeTrue("skipped: no schema script yet", schema());
        // freshPostgres drops and recreates the backlog database, so each test starts on an empty
        // one although the server is shared.
        int port = freshPostgres();
        File dir = tmp();
        // Every answer the unattended install needs; database_port is the fresh server's port, so
        // the install has to reach a real database.
        properties(new File(dir, "in.properties"), "backlog_path", dir + "/webapps", "work_path", dir + "/work",
                "url", "http://localhost:8080/", "tomcatHttpPort", "8080", "smtpHost", "localhost", "database", "postgresql",
                "database_host", "localhost", "database_port", "" + port, "databaseUser", "backlog", "databasePassword", "secret");
        // Only webapps exists beforehand; everything checked under dir/work is created by the
        // installer run.
        new File(dir, "webapps").mkdirs();
        assertEquals(0, run(dir, "", MAIN + "BacklogInstaller", "-i", "in.properties"));
        // The output doubles as the failure message, so a failed run shows what the installer
        // printed.
        assertTrue(read(new File(dir, "out.txt")), read(new File(dir, "out.txt")).contains("http://localhost:8080/backlog/"));
        assertTrue(warEnv(new File(dir, "webapps/backlog.war")).contains("db.url=jdbc:postgresql://localhost:" + port + "/backlog"));
        try (ZipFile solr = new ZipFile(new File(dir, "webapps/backlog-solr.war"))) {
            // The Solr war must bundle solr-core 4.10.4, and the matching data import handler jar
            // must land in work/solr/lib.
            assertTrue(solr.getEntry("WEB-INF/lib/solr-core-4.10.4.jar") != null);
        }
        assertTrue(new File(dir, "work/solr/lib/solr-dataimporthandler-4.10.4.jar").isFile());
        // The database password answer must reach the Solr wiki core's data import config.
        assertTrue(read(new File(dir, "work/solr/wiki/conf/wiki-data-config.xml")).contains("password=\"secret\""));
        // sql() lets an SQLException propagate, so the test fails if the space table was not
        // created.
        sql("jdbc:postgresql://localhost:" + port + "/backlog", "SELECT count(*) FROM space");
    }

    @Test
    public void badAnswerInFileEndsTheRunWithExit1() throws Exception {
        File dir = tmp();
        new File(dir, "webapps").mkdirs();
        // 80a is not a number; no database server is started for this run.
        properties(new File(dir, "in.properties"), "backlog_path", dir + "/webapps", "work_path", dir + "/work",
                "url", "http://localhost:8080/", "tomcatHttpPort", "80a");
        assertEquals(1, run(dir, "", MAIN + "BacklogInstaller", "-i", "in.properties"));
        assertTrue(read(new File(dir, "out.txt")).contains("tomcatHttpPort: the value 80a is incorrect"));
        // The run must end at the bad value before any war is written.
        assertFalse(new File(dir, "webapps/backlog.war").exists());
    }

    @Test
    public void updateRedeploysWithTheInstalledSettings() throws Exception {
        int port = freshPostgres();
        File dir = tmp();
        standardApp(dir, port);
        // Only backlog_path is given, so the updater must take the port, URL and password from the
        // existing install.
        properties(new File(dir, "in.properties"), "backlog_path", dir + "/webapps");
        assertEquals(0, run(dir, "", MAIN + "BacklogUpdater", "-i", "in.properties"));
        assertTrue(warEnv(new File(dir, "webapps/backlog.war")).contains("db.url=jdbc:postgresql://localhost:" + port + "/backlog"));
        // The exploded folder must be gone after the update, leaving only the rebuilt backlog.war.
        assertFalse(new File(dir, "webapps/backlog").exists());
        // The issue core's config is produced from its .postgres template with the installed host
        // and port.
        assertTrue(read(new File(dir, "work/solr/issue/conf/issue-data-config.xml")).contains("localhost:" + port));
    }

    @Test
    public void professionalSetupThenReconfigure() throws Exception {
        Assume.assumeTrue("skipped: no schema script yet", schema());
        // Configure has already run here with the password secret.
        File pro = configuredProfessional(freshPostgres());
        String env = read(new File(pro, "scripts/env"));
        assertTrue(env, env.contains("BACKLOG_DB_PASS=\"secret\""));
        assertTrue(read(new File(pro, "data/solr/pull_request/conf/pull_request-data-config.xml")).contains("password=\"secret\""));
        // A new SMTP host and a password containing $; pgPort is the Tools field holding the port
        // freshPostgres just returned.
        properties(new File(pro, "re.properties"), "httpPort", "8969", "smtpHost", "mail.localhost", "database", "postgresql",
                "database_host", "localhost", "database_port", "" + pgPort, "databaseUser", "backlog", "databasePassword", "ot$her");
        assertEquals(0, run(pro, "", pro(pro, "Configure", "-r", "-i", "re.properties")));
        env = read(new File(pro, "scripts/env"));
        assertTrue(env, env.contains("BACKLOG_SMTP_HOST=\"mail.localhost\""));
        // Sources scripts/env in bash and prints BACKLOG_DB_PASS; had $her been left unquoted, the
        // shell would expand the unset variable and print ot instead of ot$her.
        Process bash = new ProcessBuilder("bash", "-c", ". scripts/env; printf %s \"$BACKLOG_DB_PASS\"").directory(pro).start();
        assertEquals(env, "ot$her", new String(bash.getInputStream().readAllBytes()));
    }

    @Test
    public void professionalUpdateRewritesEnvAndLinksSvnHooks() throws Exception {
        Assume.assumeTrue("skipped: no schema script yet", schema());
        File pro = configuredProfessional(freshPostgres());
        // Two hooks as plain files in a project repository, which the update must replace with
        // links.
        write(new File(pro, "data/svn/PRJ/hooks/pre-commit"), "#!/bin/sh\n");
        write(new File(pro, "data/svn/PRJ/hooks/post-commit"), "#!/bin/sh\n");
        properties(new File(pro, "up.properties"), "httpPort", "8969");
        assertEquals(0, run(pro, "", pro(pro, "Updater", "-i", "up.properties")));
        // The link target is the fixed /opt/backlog path, which none of pro()'s -D options
        // redirects.
        assertEquals("/opt/backlog/httpd/svn-hooks/pre-commit", Files.readSymbolicLink(new File(pro, "data/svn/PRJ/hooks/pre-commit").toPath()).toString());
        // BACKLOG_VERSION from the seeded env file must survive the rewrite.
        assertTrue(read(new File(pro, "scripts/env")).contains("BACKLOG_VERSION=\"1.0.0\""));
    }

    @Test
    public void upgradeToProfessionalMovesDataAndCreatesDavFolders() throws Exception {
        int port = freshPostgres();
        // A project with key PRJ; the upgrade must create a WebDAV folder named after that key.
        sql("jdbc:postgresql://localhost:" + port + "/backlog", "CREATE TABLE project (project_key varchar(10))", "INSERT INTO project VALUES ('PRJ')");
        File dir = tmp();
        standardApp(dir, port);
        // An image in the Standard work folder that the upgrade must move to pro/data/image.
        write(new File(dir, "work/image/space.png"), "png");
        // The Professional tree sits at dir/pro, beside the Standard install it upgrades from.
        File pro = professional(dir);
        properties(new File(pro, "in.properties"), "backlog_path", dir + "/webapps");
        assertEquals(0, run(pro, "", pro(pro, "Upgrader", "-i", "in.properties")));
        assertTrue(new File(pro, "data/image/space.png").isFile());
        assertTrue(new File(pro, "data/share/dav/PRJ").isDirectory());
        // BACKLOG_DB_URL must be taken from the Standard install's env.properties.
        assertTrue(read(new File(pro, "scripts/env")).contains("BACKLOG_DB_URL=\"jdbc:postgresql://localhost:" + port + "/backlog\""));
    }

    /** A Professional tree (as its package lays it out) in dir/pro, first set up against the given PostgreSQL. */
    static File configuredProfessional(int port) throws Exception {
        // tmp() returns a new folder on each call, so each configured tree is independent of the
        // others.
        File pro = professional(tmp());
        properties(new File(pro, "in.properties"), "httpPort", "8969", "smtpHost", "localhost", "database", "postgresql",
                "database_host", "localhost", "database_port", "" + port, "databaseUser", "backlog", "databasePassword", "secret");
        // First Configure without -r; the reconfigure test then runs with -r over this result.
        assertEquals(0, run(pro, "", pro(pro, "Configure", "-i", "in.properties")));
        return pro;
    }

    static File professional(File dir) throws Exception {
        File pro = new File(dir, "pro");
        // Each path in the seeded env file points inside pro; the tests later read the file back
        // for the values the programs write.
        write(new File(pro, "scripts/env"), "BACKLOG_VERSION=\"1.0.0\"\nBACKLOG_IMAGE_HOME=\"" + pro + "/data/image\"\n"
                + "BACKLOG_LUCENE_INDEX_HOME=\"" + pro + "/data/lucene/index\"\nBACKLOG_BASE_REPOSITORY_PATH=\"" + pro + "/data/svn\"\n"
                + "BACKLOG_BASE_WEBDAV_STORE_PATH=\"" + pro + "/data/share/dav\"\n");
        new File(pro, "tomcat/webapps/backlog/WEB-INF/lib").mkdirs();
        // The PostgreSQL driver from the test classpath, copied under the name
        // postgresql-42.7.4.jar into the deployed app.
        exec(pro, "cp", jarOf("org.postgresql.Driver"), pro + "/tomcat/webapps/backlog/WEB-INF/lib/postgresql-42.7.4.jar");
        // Each of the four cores gets only its .postgres template and an empty lib folder, so any
        // -data-config.xml found later was written by a program.
        for (String core : new String[] { "issue", "wiki", "shared_file", "pull_request" }) {
            write(new File(pro, "data/solr/" + core + "/conf/" + core + "-data-config.xml.postgres"),
                    "<dataConfig><dataSource driver=\"org.postgresql.Driver\" url=\"\" user=\"\" password=\"\"/></dataConfig>\n");
            new File(pro, "data/solr/" + core + "/lib").mkdirs();
        }
        new File(pro, "data/svn").mkdirs();
        return pro;
    }

    /** The -D options that move a Professional program from /opt/backlog to pro, then its main class. */
    static String[] pro(File pro, String program, String... args) {
        // The -D options must precede the main class so the child JVM takes them as system
        // properties; placed after it, they would reach main() as arguments. pro(p, "Configure",
        // "-i", "x") yields the four options, MAIN + "BacklogProfessionalConfigure", -i, x.
        List<String> cmd = new ArrayList<>(Arrays.asList("-Dbacklog_professional_path=" + pro, "-Dbacklog_professional_env_path=" + pro
                + "/scripts/env", "-Dbacklog_professional_app_path=" + pro + "/tomcat/webapps", "-Dbacklog_professional_dav_path=" + pro
                + "/data/share/dav", MAIN + "BacklogProfessional" + program));
        cmd.addAll(Arrays.asList(args));
        return cmd.toArray(new String[0]);
    }

    @Test
    public void migrationDumpsPostgresAndTheMySqlJobsLoadTheData() throws Exception {
        int pgPort = freshPostgres();
        String pg = "jdbc:postgresql://localhost:" + pgPort + "/backlog";
        int my = freshMariaDb();
        File dir = tmp();
        standardApp(dir, pgPort);
        // The MySQL driver keeps its own jar name, while the PostgreSQL driver is copied under a
        // fixed versioned name.
        String driver = new File(jarOf("com.mysql.cj.jdbc.Driver")).getName();
        exec(dir, "cp", jarOf("com.mysql.cj.jdbc.Driver"), dir + "/" + driver);
        exec(dir, "cp", jarOf("org.postgresql.Driver"), dir + "/postgresql-42.7.4.jar");
        // Job output goes straight to the test's console.
        IDisplay out = System.out::print;
        // the shipped schema and master data on PostgreSQL, as the installer's job makes them, and a user's rows
        PeapatchContext p = context(dir, pgPort, "postgresql-42.7.4.jar");
        // The strategy's setting runs on the context before any job, the order this test keeps for
        // both databases.
        new PostgreSQLStrategy().setting(p);
        // A job returns one of the step names it was built with, here ok for success.
        assertEquals("ok", new CreateTableJob("ok", "alert", null).execute(null, out, p));
        // Rows that test the dump conversion: a quote and a backslash in text, bytea bytes 00 ff
        // 10, and a boolean column.
        sql(pg, "INSERT INTO space (id, space_key, name) VALUES (1, 'MIG', 'it''s \\ mine')",
                "INSERT INTO attachment (id, name, size, content) VALUES (1, 'a.bin', 3, '\\x00ff10')",
                "INSERT INTO user_setting (user_id, use_private_address, use_shortcut_key) VALUES (1, 1, TRUE)");
        // the check for a running app may ask first (y); then the Standard webapps, no old dump, driver 1, MySQL settings, y
        String answers = "y\n" + dir + "/webapps\n\n1\n127.0.0.1\n" + my + "\nbacklog\nbacklog\ny\n";
        // The tool dumps PostgreSQL, then ends with exit 1 at the MySQL version check because the
        // server is MariaDB; the dump it left is reused below.
        assertEquals(1, run(dir, answers, MAIN + "DBMigrationTool"));
        // The Japanese message says the version is not supported.
        assertTrue(read(new File(dir, "out.txt")), read(new File(dir, "out.txt")).contains("はサポートされていません"));
        // The tool leaves its dump in a folder whose name starts with dump_work_; the first match
        // is used.
        File dump = new File(dir.listFiles((d, name) -> name.startsWith("dump_work_"))[0], "backlog.dmp");

        // The jobs after the MySQL version check, which refuses MariaDB, in the tool's order, on the shipped MySQL schema
        PeapatchContext c = context(dir, my, driver);
        c.put("database_host", "127.0.0.1");
        new MySQLStrategy().setting(c);
        // The jobs find the dump through dump_work_file_path.
        c.put("dump_work_file_path", dump.getPath());
        assertEquals("ok", new MigrateToMySQLCheckEmpty("ok", "abort", null).execute(null, out, c));
        assertEquals("ok", new CreateTableWithoutMasterDataJob("ok", "alert", null).execute(null, out, c));
        assertEquals("ok", new FindPsqlValueOfStandardConfirmingStringsJob("ok", "abort").execute(null, out, c));
        assertEquals("ok", new ConvertDumpJob("ok", "abort").execute(null, out, c));
        assertEquals("ok", new MigrateToMySQLJob("ok", "abort").execute(null, out, c));
        assertEquals("ok", new MigrateToMySQLByteaToLongblobJob("ok", "abort", null).execute(null, out, c));
        // ConvertDumpJob records its output file under converted_dump_work_file_path; that file is
        // deleted once the data is loaded.
        new File(c.get("converted_dump_work_file_path").toString()).delete();
        try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + my + "/backlog", "backlog", "backlog")) {
            // The cross join of the three tables returns a single row only when each table holds
            // exactly one row, which assertFalse below confirms.
            ResultSet rs = con.createStatement().executeQuery("SELECT s.name, a.content, u.use_private_address, u.use_shortcut_key,"
                    + " (SELECT count(*) FROM licence_type), (SELECT count(*) FROM status) FROM space s, attachment a, user_setting u");
            assertTrue(rs.next());
            // The quote and the backslash must come through the dump conversion unchanged.
            assertEquals("it's \\ mine", rs.getString(1));
            assertArrayEquals(new byte[] { 0, (byte) 0xff, 0x10 }, rs.getBytes(2));
            assertTrue(rs.getBoolean(3) && rs.getBoolean(4));
            // Both counts are joined into one string, so a mismatch shows both sides at once.
            assertEquals(sql1(pg, "SELECT count(*) FROM licence_type") + " " + sql1(pg, "SELECT count(*) FROM status"),
                    rs.getInt(5) + " " + rs.getInt(6));
            assertFalse(rs.next());
        }
        // a second migration into the filled database stops at the check
        assertEquals("abort", new MigrateToMySQLCheckEmpty("ok", "abort", null).execute(null, out, c));
    }

    /**
     * Connection settings for in-process jobs; backlog/backlog is the user freshMariaDb creates,
     * and the PostgreSQL server uses trust authentication, so it accepts any password.
     */
    private static PeapatchContext context(File dir, int port, String jar) {
        PeapatchContext c = new PeapatchContext();
        // Every test that builds a context puts a Logger under logger before running a job.
        c.put("logger", Logger.getLogger("test"));
        c.putAll(Map.of("database_host", "localhost", "database_port", "" + port, "databaseUser", "backlog", "databasePassword", "backlog",
                "jdbc_jar", jar, "backlog_work_dir", dir.getPath()));
        return c;
    }

    @Test
    public void switchDbPointsTheStandardInstallAtMySql() throws Exception {
        File dir = tmp();
        standardApp(dir, 5432);
        // the war ships the MySQL driver under the name the tools look for, so the same driver replaces it
        String driver = new File(jarOf("com.mysql.cj.jdbc.Driver")).getName();
        // Fails here, before the tool runs, if the test driver's file name does not match the
        // MySQL strategy's pattern.
        assertTrue(driver, driver.matches(new MySQLStrategy().getDriverPattern()));
        // The war is read from target/classes, so the build must have placed it there before the
        // tests run.
        try (ZipFile war = new ZipFile("target/classes/jp/co/cyrera/peapatch/war/backlog.war")) {
            assertTrue(war.getEntry("WEB-INF/lib/" + driver) != null);
        }
        // One copy replaces the war's driver in the exploded app, the other goes in the working
        // folder where the migration test also puts its drivers.
        exec(dir, "cp", jarOf("com.mysql.cj.jdbc.Driver"), dir + "/webapps/backlog/WEB-INF/lib/" + driver);
        exec(dir, "cp", jarOf("com.mysql.cj.jdbc.Driver"), dir + "/" + driver);
        // m selects the database, and the port is 3306.
        String answers = "y\n" + dir + "/webapps\nm\n127.0.0.1\n3306\nbacklog\nbacklog\ny\n1\n";
        assertEquals(0, run(dir, answers, MAIN + "DBMigrationTool", "--switch-db"));
        File classes = new File(dir, "webapps/backlog/WEB-INF");
        // The ? shows that a query string follows the database name in the URL.
        assertTrue(read(new File(classes, "classes/env.properties")).contains("db.url=jdbc:mysql://127.0.0.1:3306/backlog?"));
        // Exactly one jar starting with mysql may remain in lib, so the copied driver took the
        // place of the old one instead of sitting beside it.
        assertArrayEquals(new String[] { driver }, new File(classes, "lib").list((d, name) -> name.startsWith("mysql")));
        assertTrue(new File(dir, "work/solr/wiki/lib/" + driver).isFile());
        // The issue config must come from the .mysql template, whose driver class standardApp set
        // to com.mysql.jdbc.Driver.
        assertTrue(read(new File(dir, "work/solr/issue/conf/issue-data-config.xml")).contains("com.mysql.jdbc.Driver"));
    }

    @Test
    public void envPropertiesKeepTheBackslashesOfAWindowsPath() throws Exception {
        PeapatchContext context = new PeapatchContext();
        context.put("logger", Logger.getLogger(MAIN));
        // A Windows path: written unescaped, Properties.load would drop each backslash and return
        // C:backlogdataimage.
        context.put("imageHome", "C:\\backlog\\data\\image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeEnv fills the template key data.image from the context's imageHome.
        new GenerateWarJob("next").writeEnv(new ByteArrayInputStream("data.image=\n".getBytes("UTF-8")), out, context);
        Properties env = new Properties();
        // Loading undoes one level of escaping, so equality below proves each backslash was
        // escaped exactly once.
        env.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("C:\\backlog\\data\\image", env.getProperty("data.image"));
    }

    private static String warEnv(File war) throws Exception {
        // Reads env.properties out of the war as UTF-8 without unpacking it.
        try (ZipFile zip = new ZipFile(war)) {
            return new String(zip.getInputStream(zip.getEntry("WEB-INF/classes/env.properties")).readAllBytes(), "UTF-8");
        }
    }

    /** An exploded Standard install of version 1.0.0 in dir/webapps/backlog whose settings point at the given PostgreSQL. */
    static void standardApp(File dir, int port) throws Exception {
        File classes = new File(dir, "webapps/backlog/WEB-INF/classes");
        // A minimal Seasar2 dicon whose databaseURL component reads db.url through getEnvProperty.
        write(new File(classes, "backlog.dicon"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE components PUBLIC \"-//SEASAR2.1//DTD S2Container//EN\" \"http://www.seasar.org/dtd/components21.dtd\">\n"
                + "<components><component name=\"databaseURL\" class=\"java.lang.String\">"
                + "<arg>@jp.co.cyrera.backlog.Backlog@getEnvProperty(\"db.url\")</arg></component></components>\n");
        write(new File(classes, "env.properties"), "scheme=http\ndomain=localhost:8080\ncontextPath=backlog\nsmtpHost=localhost\n"
                + "data.image=" + dir + "/work/image\ndata.lucene=" + dir + "/work/lucene/index\ndb.driver=org.postgresql.Driver\n"
                + "db.url=jdbc:postgresql://localhost:" + port + "/backlog\ndb.user=backlog\ndb.password=secret\n"
                + "solr.host=localhost:8080\ntimezone=GMT\nlang=en\nldaps.using=false\nldaps.port=636\n");
        // The installed version is given only by this label, here 1.0.0.
        write(new File(classes, "jp/co/cyrera/backlog/webwork/BaseAction.properties"), "lbl.app.version=Version: 1.0.0\n");
        new File(dir, "webapps/backlog/WEB-INF/lib").mkdirs();
        exec(dir, "cp", jarOf("org.postgresql.Driver"), dir + "/webapps/backlog/WEB-INF/lib/postgresql-42.7.4.jar");
        for (String core : new String[] { "issue", "wiki" }) {
            // Each core gets one template per database; split(":") separates the file suffix from
            // the driver class, e.g. mysql and com.mysql.jdbc.Driver.
            for (String db : new String[] { "mysql:com.mysql.jdbc.Driver", "postgres:org.postgresql.Driver" }) {
                write(new File(dir, "work/solr/" + core + "/conf/" + core + "-data-config.xml." + db.split(":")[0]),
                        "<dataConfig><dataSource driver=\"" + db.split(":")[1] + "\" url=\"\" user=\"\" password=\"\"/></dataConfig>\n");
            }
            // An empty lib folder per core, which the switch test expects to receive the MySQL
            // driver.
            new File(dir, "work/solr/" + core + "/lib").mkdirs();
        }
    }
}
