/*
 * Declares one getter that returns a locale name as a string.
 */
package jp.co.cyrera.backlog.webwork.space;

public interface FixedLocaleAware {

    public String getLocaleName();

}
