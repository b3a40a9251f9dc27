/*
 * Declares an empty utility class with no fields or methods.
 */
package jp.co.cyrera.backlog.service.common;

public class ChangelogUtil {
}
