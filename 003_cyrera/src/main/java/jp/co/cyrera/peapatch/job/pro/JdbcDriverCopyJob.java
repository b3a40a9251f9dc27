/*
 * Installs a user-supplied JDBC driver JAR into the application's library directories, but only
 * when the selected database strategy does not already include a driver. execute copies the JAR
 * from jdbc_jar_path into the webapp lib directory and into the lib directory of each of the four
 * search cores. If the API server's lib directory exists, it gets a copy too, and the API launch
 * script is then rewritten so its classpath names the new JAR. Each copy first deletes the files
 * that match the strategy's driver pattern, so an old driver is not left beside the new one.
 */
package jp.co.cyrera.peapatch.job.pro;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.FileUtils;

public class JdbcDriverCopyJob extends AbstractCommonJob {
    private static final String PATH_APP_LIB = "/tomcat/webapps/backlog/WEB-INF/lib/";

    private static final String TEMPLATE_PATH_SOLR_CORE_LIB = "/data/solr/%s/lib/";
    /**
     * Each core name fills TEMPLATE_PATH_SOLR_CORE_LIB; for "issue" the target is the install root
     * followed by /data/solr/issue/lib/.
     */
    private static final String[] SOLR_CORES = new String[] {"issue", "wiki", "shared_file", "pull_request"};

    private static final String PATH_API_LIB = "/api-server/backlog-api/lib/";
    private static final String PATH_API_BIN_FILE = "/api-server/backlog-api/bin/backlog-api";

    public JdbcDriverCopyJob(String success) {
        super(success);
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {

        // A strategy that includes its own driver needs no copy, so the job skips every step and
        // still returns success.
        if (!DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {

            File jarFile = new File(context.get("jdbc_jar_path").toString());

            // /tomcat/webapps/backlog/WEB-INF/lib
            File appLibDir = new File(context.get("backlog_professional_path").toString() + PATH_APP_LIB);
            copyDriver(jarFile, appLibDir, context);

            // data/solr/*/lib
            for (String core : SOLR_CORES) {
                File toDir = new File(context.get("backlog_professional_path").toString() + String.format(TEMPLATE_PATH_SOLR_CORE_LIB, core));
                copyDriver(jarFile, toDir, context);
            }

            File apiLibDir = new File(context.get("backlog_professional_path").toString() + PATH_API_LIB);
            // The API server is optional: it is copied and its script patched only if its lib
            // directory exists, while the webapp and core directories are copied without any
            // check.
            if (apiLibDir.exists()) {
                copyDriver(jarFile, apiLibDir, context);

                // classpathにJARを追加
                addDriverPathToBin(context, jarFile);
            }

        }
        return success;
    }

    /**
     * Removal must come before the copy: if the new file name matched the driver pattern, copying
     * first would let the removal delete the file just written.
     */
    protected void copyDriver(File jarFile, File toDir, PeapatchContext context) {

        removeCurrentDriver(toDir, context);

        // The destination file name comes from the context key jdbc_jar, not from jarFile's own
        // name.
        FileUtils.copy(jarFile, new File(toDir, context.get("jdbc_jar").toString()));
    }

    void removeCurrentDriver(File toDir, PeapatchContext context) {
        final String pattern = DataBaseStrategyFactory.create((String) context.get("database")).getDriverPattern();

        // Only regular files count, and String.matches needs the regex to match the whole file
        // name, not just part of it.
        File[] files = toDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.exists() && file.isFile() && file.getName().matches(pattern)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        for (File file : files) {
            // A failed delete is only logged as a warning, and the copy still goes ahead
            // afterwards.
            if (!file.delete()) {
                log(context, Level.WARNING, "JDBCドライバの削除に失敗 : " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Rewrites the API launch script in place as UTF-8 and changes only the app_classpath
     * declaration line; every other line is kept as it was. I/O errors are wrapped in
     * PeaPatchFileException.
     */
    private void addDriverPathToBin(PeapatchContext context, File jarFile) {
        try {
            File apiBinFile = new File(context.get("backlog_professional_path").toString() + PATH_API_BIN_FILE);
            List<String> srcLines = Files.readAllLines(apiBinFile.toPath(), Charset.forName("UTF-8"));
            List<String> destLines = new ArrayList<>(srcLines.size());

            // declare -r app_classpath="$lib_dir/backlog-api.www-0.1-SNAPSHOT.jar:$lib_dir/somehoge-2.0.jar"
            Pattern pattern = Pattern.compile("declare -r app_classpath=\"(.+)\"");
            for (String line : srcLines) {
                Matcher matcher = pattern.matcher(line);
                // matches() needs the whole line to fit, so an indented declaration, or one with
                // trailing text, is copied unchanged.
                if (matcher.matches()) {
                    destLines.add("declare -r app_classpath=\"" + updateClasspath(context, jarFile.getName(), matcher.group(1)) + "\"");
                } else {
                    destLines.add(line);
                }
            }
            Files.write(apiBinFile.toPath(), destLines, Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new PeaPatchFileException(e);
        }
    }

    /**
     * Removes each ":$lib_dir/<name>" entry that matches the driver pattern and appends the new
     * JAR at the end. For example, "$lib_dir/a.jar:$lib_dir/old.jar", with old.jar matching and
     * jarName new.jar, becomes "$lib_dir/a.jar:$lib_dir/new.jar". The first entry has no leading
     * colon, so it is never removed.
     */
    String updateClasspath(PeapatchContext context, String jarName, String classpath) {
        String removeDriverPattern = ":\\$lib_dir\\/" + DataBaseStrategyFactory.create((String) context.get("database")).getDriverPattern();
        String appendDriverPattern = ":$lib_dir/" + jarName;
        return classpath.replaceAll(removeDriverPattern, "") + appendDriverPattern;
    }


}
