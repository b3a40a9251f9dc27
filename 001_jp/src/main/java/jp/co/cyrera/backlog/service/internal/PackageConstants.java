/*
 * Declares a single interface constant holding the internal master password string.
 */
package jp.co.cyrera.backlog.service.internal;

public interface PackageConstants {
    String INTERNAL_MASTER_PASSWORD = "INTERNAL_MASTER_PASSWORD_PLACEHOLDER";
}
