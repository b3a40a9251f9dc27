package jp.co.cyrera.backlog.installer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * Runs the tools as their users do: one jar of target/classes, a child JVM in a work folder, answers on stdin or in a -i
 * file; and a PostgreSQL 9.6 (from the zonky binaries) for the runs that need a database the version check accepts.
 */
class Tools {

    /** Named like the shipped migration tool, so CheckTomcatProcessJob does not count the child JVM itself. */
    static final File JAR = new File("target/tools-test/db-migration-tool.jar");
    static int pgPort, myPort;
    static boolean built;
    /** initdb, postgres and mariadbd refuse to run as root: run them as nobody then. */
    static final String[] AS = "root".equals(System.getProperty("user.name"))
            ? new String[] { "setpriv", "--reuid=65534", "--regid=65534", "--clear-groups" } : new String[0];

    /** java -cp JAR args... in dir with stdin; returns the exit code. Output goes to dir/out.txt. */
    static int run(File dir, String stdin, String... args) throws Exception {
        if (!built) {
            // made anew once per test run, so that it holds this build's classes and messages
            built = true;
            JAR.getParentFile().mkdirs();
            JAR.delete();
            exec(new File("."), System.getProperty("java.home") + "/bin/jar", "cf", JAR.getPath(), "-C", "target/classes", ".");
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", JAR.getAbsolutePath()));
        cmd.addAll(Arrays.asList(args));
        File in = new File(dir, "stdin.txt");
        Files.write(in.toPath(), stdin.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).redirectInput(in).start();
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("tool did not end, see " + dir + "/out.txt");
        }
        return p.exitValue();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A temporary folder, removed when the test JVM ends. */
    static File tmp() throws Exception {
        File dir = Files.createTempDirectory("installer-test").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        return dir;
    }

    /** Path of the jar that holds the given class (a JDBC driver of the test classpath). */
    static String jarOf(String className) throws Exception {
        return new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static boolean schema() {
        return Tools.class.getResource("/jp/co/cyrera/peapatch/script/backlog-schema_postgresql.sql") != null;
    }

    /** Starts PostgreSQL 9.6 once (x86-64 only) and gives it an empty database backlog, owner backlog, any password. */
    static int freshPostgres() throws Exception {
        Assume.assumeTrue("skipped: PostgreSQL 9.6 binaries (zonky) exist for x86-64 only", System.getProperty("os.arch").matches("amd64|x86_64"));
        if (pgPort == 0) {
            File home = tmp();
            home.setWritable(true, false);
            home.setExecutable(true, false);
            try (InputStream txz = Tools.class.getResourceAsStream("/postgres-linux-x86_64.txz")) {
                Files.copy(txz, new File(home, "pg.txz").toPath());
            }
            exec(home, "tar", "-xJf", "pg.txz");
            try (ServerSocket s = new ServerSocket(0)) {
                pgPort = s.getLocalPort();
            }
            exec(home, cat(AS, home + "/bin/initdb", "-D", home + "/data", "-U", "backlog", "-A", "trust", "-E", "UTF8", "--locale=C"));
            exec(home, cat(AS, home + "/bin/pg_ctl", "-D", home + "/data", "-w", "-o", "-p " + pgPort + " -k " + home + " -h localhost", "start"));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    exec(home, cat(AS, home + "/bin/pg_ctl", "-D", home + "/data", "-m", "immediate", "stop"));
                    exec(home, "rm", "-rf", home.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
        sql("jdbc:postgresql://localhost:" + pgPort + "/postgres", "DROP DATABASE IF EXISTS backlog", "CREATE DATABASE backlog");
        return pgPort;
    }

    /**
     * A private MariaDB (the machine's mariadbd) with an empty database backlog and user backlog/backlog on 127.0.0.1: the
     * MySQL jobs use the fixed database name backlog, which the shared server's other users hold.
     */
    static int freshMariaDb() throws Exception {
        if (myPort == 0) {
            File home = tmp();
            home.setWritable(true, false);
            home.setExecutable(true, false);
            exec(home, cat(AS, "mariadb-install-db", "--no-defaults", "--datadir=" + home + "/data", "--skip-test-db", "--auth-root-authentication-method=normal"));
            try (ServerSocket s = new ServerSocket(0)) {
                myPort = s.getLocalPort();
            }
            Process server = new ProcessBuilder(cat(AS, "mariadbd", "--no-defaults", "--datadir=" + home + "/data", "--port=" + myPort,
                    "--socket=" + home + "/sock", "--bind-address=127.0.0.1")).redirectErrorStream(true)
                    .redirectOutput(new File(home, "log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.destroy();
                try {
                    server.waitFor();
                    exec(home, "rm", "-rf", home.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            for (int i = 0; ; i++) {
                try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + myPort + "/", "root", "")) {
                    c.createStatement().execute("CREATE USER backlog@'%' IDENTIFIED BY 'backlog'");
                    c.createStatement().execute("GRANT ALL ON *.* TO backlog@'%'");
                    break;
                } catch (Exception e) {
                    if (i == 60) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
        }
        sql("jdbc:mysql://127.0.0.1:" + myPort + "/", "DROP DATABASE IF EXISTS backlog", "CREATE DATABASE backlog");
        return myPort;
    }

    static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "backlog", "backlog")) {
            for (String s : statements) {
                c.createStatement().execute(s);
            }
        }
    }

    /** The first value of a query, as text. */
    static String sql1(String url, String query) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "backlog", "backlog"); java.sql.ResultSet rs = c.createStatement().executeQuery(query)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    static void exec(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue(String.join(" ", cmd), p.waitFor() == 0);
    }

    private static String[] cat(String[] a, String... b) {
        List<String> l = new ArrayList<>(Arrays.asList(a));
        l.addAll(Arrays.asList(b));
        return l.toArray(new String[0]);
    }

    static File properties(File file, String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
        return file;
    }
}
