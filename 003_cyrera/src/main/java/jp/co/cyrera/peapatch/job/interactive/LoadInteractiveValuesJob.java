/*
 * Loads the automatic interaction property file named by backlog_interactive_filepath and copies
 * each non-empty property into the context under the interactive.value. prefix, where the
 * interactive jobs read it. It then sets the automatic interaction flag to true and returns the
 * success string. If anything fails, it sets the flag to false, reports interactive mode and
 * returns the unload string.
 */
package jp.co.cyrera.peapatch.job.interactive;

import java.util.Properties;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.PropertiesUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Automatic interactive Property file reading task.
 * 
 */
public class LoadInteractiveValuesJob extends AbstractCommonJob implements InteractivePropertyKey {
    /**
     * Automatic interactive 値ファイルの読み込みに失敗した時に送られる遷移文字列。
     */
    private String unload;

    /**
     * Constructor.
     * 
     * @param success
     *            成功時にreturnする文字列
     * @param unload
     *            失敗時にreturnする文字列
     */
    public LoadInteractiveValuesJob(String success, String unload) {
        super(success);
        this.unload = unload;
    }

    @Override
    public String execute(IInput in, IDisplay out, PeapatchContext context) {
        // An unset path becomes an empty string, which the catch block uses to skip the file error
        // message.
        String filePath = context.get("backlog_interactive_filepath") == null ? "" : context.get("backlog_interactive_filepath").toString();

        try {
            Properties prop = PropertiesUtils.load(filePath);

            for (String key : prop.stringPropertyNames()) {
                String value = prop.getProperty(key);
                // Empty values are not stored, so the interactive jobs see null and fall back to
                // their defaults.
                if (StringUtils.isNotEmpty(value)) {
                    context.put(InteractivePropertyKey.PREFIX + key, value);
                }
            }

            // The flag is a Boolean stored under the AUTOMATIC_INTERACTIVE key itself, with no
            // prefix.
            context.put(AUTOMATIC_INTERACTIVE, true);

            out.print(I18NUtils.i18n("load_template_file_for_automaticinteraction", filePath));
            
            log(context, Level.INFO, "The automatic interactive property file could load [{0}]. It is executed in automatic interactive mode.", filePath);

            return success;
        } catch (Exception e) {
            // Values copied into the context before an exception are not removed.
            context.put(AUTOMATIC_INTERACTIVE, false);
            if (StringUtils.isNotEmpty(filePath)) {
                out.print(I18NUtils.i18n("unable_to_load_file_for_automatic_interaction", filePath));
                log(context, Level.INFO, "The automatic interactive property file could not load [{0}].", filePath);
            }

            out.print(I18NUtils.i18n("running_in_interactive_mode"));
            log(context, Level.INFO, "It is executed in interactive mode.", filePath);

            return unload;
        }
    }

}
