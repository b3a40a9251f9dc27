/*
 * Base for flow jobs. It supplies an empty destroy and logging helpers that use the
 * java.util.logging Logger stored under "logger" in the context. Its static createJob builds an
 * anonymous job that prompts for one context value, offers the current value as default, checks
 * the answer with a Comparable and returns the next or retry job name. Its static dialog shows a
 * menu until the answer matches a key.
 */
package jp.co.cyrera.peapatch.job;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * PeapatchアプリケーションのJobを実装するベースとなるクラス
 *
 */
public abstract class AbstractJob implements Job {

    @Override
    public void destroy(PeapatchContext context) {
        // default no operation
    }

    /**
     * Each log helper needs a Logger stored under "logger" before any job logs, because the value
     * is cast and used directly.
     */
    protected void log(Map<Object, Object> context, Level level, String msg, Object obj) {
        ((Logger) context.get("logger")).log(level, msg, obj);
    }

    protected void log(Map<Object, Object> context, Level level, String msg, Object... obj) {
        ((Logger) context.get("logger")).log(level, msg, obj);
    }

    protected void log(Map<Object, Object> context, Level level, String msg) {
        ((Logger) context.get("logger")).log(level, msg);
    }

    protected void log(Map<Object, Object> context, Level level, String msg, Throwable throwable) {
        ((Logger) context.get("logger")).log(level, msg, throwable);
    }

    /**
     *
     * デフォルトのValidatorとして空文字ではない場合は何でもOKのComparableを使用して動的にJobを作成する
     *
     * @param next String
     * @param retry String
     * @param title String
     * @param retryMsg String
     * @param contextKey String
     * @return Job
     */
    public static Job createJob(final String next, final String retry, final String title, final String retryMsg, final String contextKey) {
        // The default validator returns -1 for an empty answer, which rejects it, and 1 for
        // anything else, which accepts it.
        return createJob(next, retry, title, retryMsg, contextKey, new Comparable<String>() {
            @Override
            public int compareTo(String o) {
                if (StringUtils.isEmpty(o)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     *
     * contextKey毎のValidatorをComparableで受け取って動的にJobを作成する
     *
     * @param next String
     * @param retry String
     * @param title String
     * @param retryMsg String
     * @param contextKey String
     * @param comparable Comparable
     * @return Job
     */
    public static Job createJob(final String next, final String retry, final String title, final String retryMsg, final String contextKey, final Comparable<String> comparable) {
        return new AbstractJob() {
            @Override
            public void destroy(PeapatchContext context) {
                // nothing to do
            }

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // The title is a MessageFormat pattern whose {0} receives the current context
                // value. That same value is handed to input.read.
                display.print(MessageFormat.format(title, context.get(contextKey)));
                String value = input.read((String) context.get(contextKey));
                // A null read goes straight to the retry job name. An empty answer keeps the
                // current value: pressing enter at a prompt showing "localhost" keeps "localhost".
                if (value == null) {
                    return retry;
                } else if (value.equalsIgnoreCase("")) {
                    value = (String) context.get(contextKey);
                }
                // A negative compareTo result shows retryMsg and returns retry. Zero or positive
                // stores the value under contextKey and returns next.
                if (0 > comparable.compareTo(value)) {
                    display.print(retryMsg);

                    return retry;
                }
                display.print(I18NUtils.i18n("has_been_set", value));
                context.put(contextKey, value);
                return next;
            }
        };
    }

    /**
     *
     * selectのダイアログを表示する
     *
     * @param input IInput
     * @param display IDisplay
     * @param msg String
     * @param deful String (未使用)
     * @param select Map key=selectの中身、value=select
     * @return String
     */
    public static String dialog(IInput input, IDisplay display, String msg, String deful, Map<String, String> select) {
        // Answers are matched exactly and case-sensitively against the keys of select, so "Y" does
        // not match a key "y". The loop exits only by returning a mapped value.
        while (true) {
            display.print(msg);
            String answer = input.read();
            String ret = select.get(answer);
            if (ret != null) {
                return ret;
            }
            display.print(I18NUtils.i18n("incorrect_input"));
        }
    }
}
