/*
 * Applies the SQL migration scripts bundled in the running jar for every version above the
 * installed one and up to the target one. perform first extracts, from each script directory entry
 * of the jar that holds a file named by the context's "migration" value, that file into the work
 * directory. It then keeps the extracted version directories in the range (install_version,
 * versionNumber], sorts them by version and passes each script to update, which runs it statement
 * by statement through one shared Statement. The first failure returns false, and later versions
 * are not applied.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.BacklogVersion;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.IOUtils;
import jp.co.cyrera.peapatch.util.StringUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

/**
 * Task for updating database tables.
 * 
 * 
 */
public class UpdateTableJob extends AbstractDataBaseJob {
    /**
     * Constructor.
     * 
     * 
     * @param success
     *            Flow ID for success.
     * @param alert
     *            Flow ID for failures.
     * @param setting
     *            [setup]フローで設定したIDから反映するフローを取得する。
     */
    public UpdateTableJob(String success, String alert, String setting) {
        super(success, alert, setting);
    }

    /**
     * main processing。
     * 
     * @param conn
     *            SQL Connection
     * @param in
     *            入力
     * @param out
     *            output
     * @param context
     *            Peapatch内で管理するcontext
     */
    @Override
    protected boolean perform(Connection conn, final IInput in, final IDisplay out, final PeapatchContext context) {
        out.print(I18NUtils.i18n("starting_to_alter_tables"));
        // If either context key holds null, toString throws here before any work starts.
        final String newVersion = context.get("versionNumber").toString();
        final String oldVersion = context.get("install_version").toString();
        File scriptDirRoot = new File(context.get("backlog_work_dir").toString() + "/jp/co/cyrera/peapatch/script");
        InputStream scriptin = null;
        JarFile jar = null;

        try {
            scriptDirRoot.mkdirs();
            // The class path is opened as a single jar file, so a class path listing several
            // entries will not open and ends in the IOException branch.
            jar = new JarFile(System.getProperty("java.class.path"));
            final Enumeration<JarEntry> enm = jar.entries();
            while (enm.hasMoreElements()) {
                JarEntry entry = enm.nextElement();
                // Only directory entries under the script path are looked at; the script name is
                // appended to the entry name, e.g. jp/co/cyrera/peapatch/script/2.1.0/ followed by
                // the migration file name.
                if (entry.getName().indexOf("jp/co/cyrera/peapatch/script/") >= 0 && entry.isDirectory()) {
                    ZipEntry script = jar.getEntry(entry.getName() + (String) context.get("migration"));
                    if (script != null) {
                        File scriptVersionDirRoot = new File(context.get("backlog_work_dir").toString() + "/"
                                + entry.getName());
                        // The version directory is created first so the extracted file has a
                        // parent directory.
                        scriptVersionDirRoot.mkdirs();
                        scriptin = jar.getInputStream(script);
                        ZipUtils.extracts(scriptin, context.get("backlog_work_dir").toString()
                                + "/" + script.getName());
                        // Each stream is closed before the next entry opens one; the finally block
                        // covers a stream left open when extraction throws.
                        IOUtils.close(scriptin);
                    }
                }
            }
        } catch (IOException e) {
            out.print(I18NUtils.i18n("unable_to_get_script_file"));
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_get_script_file"), e);
            return false;
        } finally {
            IOUtils.close(scriptin);
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    log(context, Level.WARNING, I18NUtils.i18n("unable_to_get_script_file"), e);
                }
            }
        }

        // Keeps directories whose version is above oldVersion and at most newVersion: with old
        // 2.0.0 and new 2.2.0, 2.1.0 and 2.2.0 are kept, while 2.0.0 and 2.3.0 are dropped.
        File[] versions = scriptDirRoot.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()
                        && BacklogVersion.compareByMajorMinorPatch(pathname.getName(), newVersion) <= 0
                        && BacklogVersion.compareByMajorMinorPatch(pathname.getName(), oldVersion) > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // listFiles gives no set order, so the versions are sorted ascending and each script runs
        // against the schema that the earlier versions left.
        Arrays.sort(versions, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                return BacklogVersion.compareByMajorMinorPatch(o1.getName(), o2.getName());
            }
        });
        InputStream sqlin = null;
        Statement st = null;
        try {
            // One Statement serves every script and is closed in the finally block whatever the
            // outcome.
            st = conn.createStatement();

            for (int i = 0; i < versions.length; i++) {
                // A version directory without the script throws FileNotFoundException, which stops
                // the whole run.
                sqlin = new FileInputStream(versions[i].getAbsolutePath() + "/" + (String) context.get("migration"));
                if (sqlin != null) {
                    // A false result stops at this version, and later versions are skipped.
                    if (update(st, in, out, context, sqlin) == false) {
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            out.print(I18NUtils.i18n("unable_to_connect_properly_check_database"));
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_connect_properly"), e);
            return false;
        } catch (FileNotFoundException e) {
            out.print(I18NUtils.i18n("script_file_was_not_found"));
            log(context, Level.WARNING, I18NUtils.i18n("script_file_was_not_found"), e);
            return false;
        } finally {
            DBUtils.close(st);
        }
        out.print(I18NUtils.i18n("table_alteration_has_completed"));
        return true;
    }

    /**
     * Reads the script as UTF-8 and builds statements line by line: each non-empty line is
     * appended with a newline, and a line ending in ';' completes the statement, which is logged
     * and executed. Text after the last ';' is never executed. The stream is closed in every case.
     */
    boolean update(Statement st, final IInput in, final IDisplay out, final PeapatchContext context, InputStream sqlin) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(sqlin, "UTF-8"));

            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                // Empty lines are dropped, so they never become part of the statement text.
                if (StringUtils.isNotEmpty(line)) {
                    if (line.toUpperCase().indexOf("CREATE TABLE") > -1) {
                        // Progress output only: CREATE TABLE "users" ( is shown as CREATE TABLE
                        // users with parentheses and double quotes removed.
                        out.print(line.toString().replace("(", "").replace("\"", "") + "\n");
                    } else if (line.toUpperCase().indexOf("ALTER TABLE") > -1) {
                        // The third space-separated token is taken as the table name, so ALTER
                        // TABLE `tasks` ADD shows ALTER TABLE tasks. Lines with fewer than three
                        // tokens print nothing.
                        String[] splt = line.split(" ");
                        if (splt.length > 2) {
                            out.print("ALTER TABLE " + splt[2].replace("\"", "").replace("`", "") + "\n");
                        }
                    }
                    sb.append(line);
                    sb.append("\n");
                    // A statement ends only when ';' is the very last character, so a trailing
                    // space or comment after it keeps the statement open.
                    if (line.endsWith(";")) {
                        String sql = sb.toString();
                        log(context, Level.INFO, sql);

                        // A setval call returns a result set, and JDBC's executeUpdate throws on a
                        // statement that yields one. The test looks at the start of the buffered
                        // statement, so it must begin exactly with SELECT SETVAL.
                        if (sql.toUpperCase().startsWith("SELECT SETVAL")) {
                            st.executeQuery(sql);
                        } else {
                            st.executeUpdate(sql);
                        }
                        sb = new StringBuffer();
                    }
                }
            }

            return true;
        } catch (SQLException e) {
            log(context, Level.WARNING, "failure update table", e);
            log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
            // Statements executed before the failure are not undone here.
            out.print(I18NUtils.i18n("restore_database_from_backup_and_update_again_with_symbol"));
            return false;
        } catch (Exception e) {
            out.print(I18NUtils.i18n("unable_to_connect_properly_check_database"));
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_connect_properly"), e);
            return false;
        } finally {
            IOUtils.close(sqlin);
        }
    }

}
