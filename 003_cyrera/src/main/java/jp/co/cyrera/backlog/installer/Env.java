/*
 * Holds shared string constants and declares no methods. Apart from the DEFAULT_ constants, every
 * constant's value is spelled exactly like its own identifier, so the value can serve as a lookup
 * name. The four DEFAULT_ constants hold real values instead, equal to the solrHost, gitHost,
 * gitSshPort and gitRpcPort strings that the professional launchers write into their contexts.
 * Interface fields are implicitly public, static and final, so the written modifiers change
 * nothing.
 */
package jp.co.cyrera.backlog.installer;

public interface Env {
    /**
     * Each name from here keeps its string equal to its identifier. Renaming a constant without
     * changing its string, or the reverse, breaks that pairing.
     */
    public static final String BACKLOG_VERSION                              = "BACKLOG_VERSION";
    public static final String BACKLOG_SCHEME                               = "BACKLOG_SCHEME";
    public static final String BACKLOG_DOMAIN                               = "BACKLOG_DOMAIN";
    public static final String BACKLOG_CONTEXT_PATH                         = "BACKLOG_CONTEXT_PATH";
    public static final String BACKLOG_SMTP_HOST                            = "BACKLOG_SMTP_HOST";
    public static final String BACKLOG_IMAGE_HOME                           = "BACKLOG_IMAGE_HOME";
    public static final String BACKLOG_LUCENE_INDEX_HOME                    = "BACKLOG_LUCENE_INDEX_HOME";
    public static final String BACKLOG_DB_TYPE                              = "BACKLOG_DB_TYPE";
    public static final String BACKLOG_DB_HOST                              = "BACKLOG_DB_HOST";
    public static final String BACKLOG_DB_PORT                              = "BACKLOG_DB_PORT";
    public static final String BACKLOG_DB_USER                              = "BACKLOG_DB_USER";
    public static final String BACKLOG_DB_PASS                              = "BACKLOG_DB_PASS";
    public static final String BACKLOG_WEBDAV_HOST                          = "BACKLOG_WEBDAV_HOST";
    public static final String BACKLOG_BASE_REPOSITORY_PATH                 = "BACKLOG_BASE_REPOSITORY_PATH";
    public static final String BACKLOG_BASE_WEBDAV_STORE_PATH               = "BACKLOG_BASE_WEBDAV_STORE_PATH";
    /**
     * These names carry the same identifier-equals-value rule as the ones above. Keep new entries
     * consistent with it.
     */
    public static final String BACKLOG_DB_DRIVER_CLASS                      = "BACKLOG_DB_DRIVER_CLASS";
    public static final String BACKLOG_DB_URL                               = "BACKLOG_DB_URL";
    public static final String BACKLOG_DSN                                  = "BACKLOG_DSN";
    public static final String BACKLOG_TIMEZONE                             = "BACKLOG_TIMEZONE";
    public static final String BACKLOG_LANG                                 = "BACKLOG_LANG";
    public static final String BACKLOG_SOLR_HOST                            = "BACKLOG_SOLR_HOST";
    public static final String BACKLOG_GIT_HOST                             = "BACKLOG_GIT_HOST";
    public static final String BACKLOG_GIT_API_PORT                         = "BACKLOG_GIT_API_PORT";
    public static final String BACKLOG_GIT_SSH_PORT                         = "BACKLOG_GIT_SSH_PORT";
    public static final String BACKLOG_GIT_RPC_PORT                         = "BACKLOG_GIT_RPC_PORT";
    public static final String BACKLOG_CATALINA_OPTS                        = "BACKLOG_CATALINA_OPTS";
    /**
     * Unlike the names around them, these four are default values. The professional launchers
     * repeat the same strings literally instead of referring to them, so a change here must also
     * be made in those launchers. BACKLOG_GIT_API_PORT has no default constant in this group.
     */
    public static final String DEFAULT_BACKLOG_SOLR_HOST                    = "localhost:8971";
    public static final String DEFAULT_BACKLOG_GIT_HOST                     = "localhost";
    public static final String DEFAULT_BACKLOG_GIT_SSH_PORT                 = "8972";
    public static final String DEFAULT_BACKLOG_GIT_RPC_PORT                 = "8973";
    /**
     * From here the list returns to names whose value matches the identifier. The DEFAULT_ group
     * sits in the middle only by order of listing, which has no effect on interface constants.
     */
    public static final String BACKLOG_API_PLAY_PORT                        = "BACKLOG_API_PLAY_PORT";
    public static final String BACKLOG_API_PLAY_OPTS                        = "BACKLOG_API_PLAY_OPTS";
    public static final String BACKLOG_API_LOCATION                         = "BACKLOG_API_LOCATION";
    public static final String BACKLOG_API_GIT_SSHURLPATTERN                = "BACKLOG_API_GIT_SSHURLPATTERN";
    public static final String BACKLOG_API_GIT_HTTPURLPATTERN               = "BACKLOG_API_GIT_HTTPURLPATTERN";
    public static final String BACKLOG_WEBDAV_PORT                          = "BACKLOG_WEBDAV_PORT";
    public static final String BACKLOG_PULL_REQUEST_ATTACHMENT_HOME         = "BACKLOG_PULL_REQUEST_ATTACHMENT_HOME";
    public static final String BACKLOG_INTERNAL_DOMAIN                      = "BACKLOG_INTERNAL_DOMAIN";
    public static final String BACKLOG_CORE_DB_URL                          = "BACKLOG_CORE_DB_URL";
    public static final String BACKLOG_MAIL_NOTIFICATIONS_ADDRESS_FORMAT    = "BACKLOG_MAIL_NOTIFICATIONS_ADDRESS_FORMAT";
    public static final String BACKLOG_LOCALE                               = "BACKLOG_LOCALE";
    /**
     * The last four names follow the same spelling rule. New entries can be added in any position,
     * since nothing in this interface depends on order.
     */
    public static final String BACKLOG_TOMCAT_AJP_SECRET                    = "BACKLOG_TOMCAT_AJP_SECRET";
    public static final String BACKLOG_LDAPS_USING                          = "BACKLOG_LDAPS_USING";
    public static final String BACKLOG_LDAPS_PORT                           = "BACKLOG_LDAPS_PORT";
    public static final String BACKLOG_LDAPS_VERIFY                         = "BACKLOG_LDAPS_VERIFY";
}
