package jp.co.cyrera.peapatch.job.interactive;

import java.io.File;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AbstractSubFlowJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Abstract Task for Automatic interactive .
 * 
 * 
 */
public abstract class AbstractAutomaticInteractiveJob extends AbstractSubFlowJob {
    /** Flow ID for success */
    protected String success;
    /** Flow ID for abort */
    protected String abort;
    /** Taskの名前 */
    protected String jobName;

    /**
     * Constructor
     * 
     * @param success
     *            Flow ID for success .
     * 
     * @param abort
     *            Flow ID for abort .
     * @param jobName
     *            Taskの名前
     */
    public AbstractAutomaticInteractiveJob(String success, String abort, String jobName) {
        this.success = success;
        this.abort = abort;
        this.jobName = jobName;
    }


    /**
     * Get values from the automatic interactive file.
     * 
     * @param contextKey
     *            the key to get
     * @param context
     *            Peapatch内で管理するcontext
     * @return the value(String)
     */
    protected String getAutomaticInteractiveValue(final String contextKey, final PeapatchContext context) {
        // Values from the automatic interaction file are kept in the context under PREFIX + key.
        // Returns null when the file did not supply the key.
        final Object intaracticeVal = context.get(InteractivePropertyKey.PREFIX + contextKey);
        if (intaracticeVal == null) {
            return null;
        }
        return intaracticeVal.toString();
    }

    /**
     * Value Creates a Job(Integer) check.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @return Job(Integer) check
     */
    protected Job createIntegerCheckJob(String next, String contextKey) {
        // The validators are Comparables used as predicates. createJob treats a negative result as
        // rejection and any other result as acceptance.
        return createJob(next, contextKey, new Comparable<String>() {
            public int compareTo(String o) {
                if (StringUtils.isEmpty(o)) {
                    return -1;
                }
                try {
                    int port = Integer.parseInt(o);
                    if (port < 1 || port > 65535) {
                        return -1;
                    }
                } catch (NumberFormatException e) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Value Create a non-empty check Job.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @return Value Job to check the non-empty
     */
    protected Job createEmptyCheckJob(String next, String contextKey) {
        return createJob(next, contextKey, new Comparable<String>() {
            public int compareTo(String o) {
                if (StringUtils.isEmpty(o)) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Value DirectoryCreate Job to check is present.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @return Value Directorythe JobCheck exists
     */
    protected Job createDirectoryExistCheckJob(String next, String contextKey) {
        return createJob(next, contextKey, new Comparable<String>() {
            public int compareTo(String o) {
                if (StringUtils.isEmpty(o)) {
                    return -1;
                }
                // Only paths starting with "/" are accepted, so relative paths and drive-letter
                // paths are rejected. The path must also exist and must not be a regular file.
                if (o.indexOf("/") != 0) {
                    return -1;
                }
                File file = new File(o);
                if (file.exists() && !file.isFile()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Value Create Job to check for Optional Boolean Type.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @return Optional Boolean Type Value Job to check
     */
    protected Job createOptBooleanCheckJob(String next, String contextKey) {
        return createJob(next, contextKey, new Comparable<String>() {
            public int compareTo(String o) {
                // Optional check: an empty value passes. createJob has already swapped an empty
                // value for the context default, so empty reaches this point only when there was
                // no default either.
                if (StringUtils.isEmpty(o)) {
                    return 1;
                }
                if (!(o.equalsIgnoreCase("true") || o.equalsIgnoreCase("false"))) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Value Create Job to check for Optional Integer Type.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @return int型で許容する値を確認するJob
     */
    protected Job createOptIntegerCheckJob(String next, String contextKey) {
        return createJob(next, contextKey, new Comparable<String>() {
            public int compareTo(String o) {
                if (StringUtils.isEmpty(o)) {
                    return 1;
                }
                try {
                    Integer.parseInt(o);
                } catch (NumberFormatException e) {
                    return -1;
                }
                return 1;
            }
        });
    }
    
    /**
     * Value ValidateCreate Job to check for.
     * 
     * @param next
     *            Flow ID passed to the next
     * @param contextKey
     *            the key used for retrieving and storing values
     * @param comparable
     *            判定するComparable
     * @return created Job
     */
    protected Job createJob(String next, final String contextKey, final Comparable<String> comparable) {
        // Order: take the value from the file, otherwise fall back to the current context value.
        // Then validate, and only on success store it under the plain contextKey, replacing the
        // default. On rejection nothing is stored and the abort flow is returned.
        return new AbstractJob() {

            @Override
            public String execute(IInput in, IDisplay out, PeapatchContext context) {
                String value = getAutomaticInteractiveValue(contextKey, context);
                // A missing context value becomes "", so value is never null at the compareTo call
                // below.
                String def = context.get(contextKey) == null ? "" : context.get(contextKey).toString();
                if (StringUtils.isEmpty(value)) {
                    value = def;
                    out.print(I18NUtils.i18n("using_default_value_because_cannot_find_value_in_automatic_interaction_file", contextKey, value));
                    log(context, Level.INFO, I18NUtils.i18n("using_default_value_because_cannot_find_value_in_automatic_interaction_file", contextKey, value));
                }
                if (0 > comparable.compareTo(value.toString())) {
                    out.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));
                    log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value));
                    return abort;
                }
                context.put(contextKey, value);
                out.print(I18NUtils.i18n("it_has_been_set_to", contextKey, value));
                return next;
            }
        };
    }

    /**
     * JDBC driverでPeapatch内自動Automatic interactiveに失敗した時に再処理を行わないようにするためのTaskの生成。
     * 
     * @param next
     *            Flow ID passed to the next
     * @return JDBC driver探索に使用するJob
     */
    protected Job createJdbcDriverSearchNoRetryJob(String next) {
        // If the driver path is missing or does not match, this job returns the abort flow and
        // does not ask again.
        return new AbstractCommonJob(next) {

            /**
             * 指定されたJDBC driver has existsか否かの確認。
             * <p>
             * 見つかる条件:
             * <li>指定されたファイルが存在すること。
             * <li>指定されたファイルがディレクトリでないこと。
             * <li>JDBC driverのjarファイルにマッチすること。
             * 
             * @param path
             *            指定されたJDBC driverへのPath
             * @param context
             *            Peapatch内で管理するcontext
             * @return JDBC driverを表すFileオブジェクト。
             */
            private File findDriver(String path, PeapatchContext context) {
                String DBType = (String) context.get("database");
                // The file-name pattern depends on the "database" type already stored in the
                // context. String.matches requires the whole name to match.
                String pattern = DataBaseStrategyFactory.create(DBType).getDriverPattern();
                File driver = new File(path);

                if (driver.exists() && driver.isFile() && driver.getName().matches(pattern)) {
                    return driver;
                } else {
                    return null;
                }
            }

            @Override
            public String execute(IInput in, IDisplay out, PeapatchContext context) {
                String contextKey = "jdbcDriverPath";
                String driverName = getAutomaticInteractiveValue(contextKey, context);

                if (StringUtils.isEmpty(driverName)) {
                    out.print(I18NUtils.i18n("specify_JDBC_driver_to_use_for_automatic_interaction_file_with_symbol", contextKey));
                    log(context, Level.WARNING, I18NUtils.i18n("specify_JDBC_driver_to_use_for_automatic_interaction_file", contextKey));
                    return abort;
                } else {
                    File src = findDriver(driverName, context);
                    if (src == null) {
                        out.print(I18NUtils.i18n("cannot_find_JDBC_driver", driverName));
                        log(context, Level.WARNING, I18NUtils.i18n("cannot_find_JDBC_driver", driverName));
                        return abort;
                    }

                    context.put("jdbc_jar", src.getName());
                    context.put("drivers", new File[] { src });

                    // The driver is copied into backlog_work_dir under its original file name.
                    File dest = new File((String) context.get("backlog_work_dir") + System.getProperty("file.separator")
                            + context.get("jdbc_jar"));

                    log(context, Level.CONFIG, "copy the JDBC driver {0} -> {1}",
                            new Object[] { src.getAbsolutePath(), dest.getAbsolutePath() });

                    try {
                        FileUtils.copy(src, dest);
                    } catch (PeaPatchFileException e) {
                        // A warning is logged only for negative error codes, but the copy-failure
                        // message is always shown and the job aborts.
                        if (e.getErrorCode() < 0) {
                            log(context, Level.WARNING, "The JDBC driver cannot be copied.", e);
                        }
                        out.print(I18NUtils.i18n("unable_to_copy_JDBC_driver"));
                        return abort;
                    }

                    // jdbc_jar_path is set only after a successful copy. jdbc_jar and drivers are
                    // already set even when the copy fails.
                    context.put("jdbc_jar_path", dest.getAbsolutePath());
                    return success;
                }
            }
        };
    }

}
