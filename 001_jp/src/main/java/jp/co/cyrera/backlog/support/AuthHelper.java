/*
 * Static checks that tie a request to its login. setAccessProperty records the client address and
 * User-Agent in the container's UserSession, and isValidAccessProperty later compares the current
 * User-Agent with the stored one, skipping agents that ignoreUserAgent exempts. checkSpaceAccess
 * rejects a user whose space differs from the space in the container's BacklogContext. The helpers
 * read the current request through ServletActionContext and components from the singleton S2
 * container, so callers need an active request on their thread and an initialized container.
 */
package jp.co.cyrera.backlog.support;

import com.opensymphony.webwork.ServletActionContext;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.IllegalSpaceAccessRuntimeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 認証ヘルパー
 *
 */
public class AuthHelper {

    static Log LOGGER = LogFactory.getLog(AuthHelper.class);

    static final String PROP_REMOTE_ADDR = "LOGIN_REMOTE_ADDR";
    static final String PROP_USER_AGENT = "LOGIN_USER_AGENT";

    /**
     * ログイン時のアクセス情報をセッションに保存
     */
    public static void setAccessProperty() {
        // Must run before isValidAccessProperty has anything to compare; until then no User-Agent
        // is stored and that check passes.
        getUserSession().setProperty(PROP_REMOTE_ADDR, getRemoteAddr());
        getUserSession().setProperty(PROP_USER_AGENT, getUserAgent());
    }

    /**
     * アクセスできるスペースかチェックする。
     *
     * @param user
     */
    public static void checkSpaceAccess(User user) {
        if (user == null) {
            throw new RuntimeException("user is null.");
        }

        // ユーザのスペースとコンテキストのスペースが一致するかチェック
        BacklogContext backlogContext = getBacklogContext();
        // Both ids come through getBacklogContext, which throws first if the context or its space
        // is missing; a mismatch is logged as a warning and thrown with both ids in the message.
        if (!user.getSpaceId().equals(backlogContext.getSpace().getId())) {
            LOGGER.warn(user.getId() + " による不正なアクセスを遮断しました");
            throw new IllegalSpaceAccessRuntimeException("user.id=" + user.getId() + ", space.id="
                    + backlogContext.getSpace().getId());
        }
    }

    /**
     * ログイン時にセッションへ保存したユーザエージェントと
     * 現在のユーザエージェントが一致するかをチェックします。
     *
     * @return 保存されたユーザエージェントがない、チェック対象外、または一致する場合は true
     */
    public static boolean isValidAccessProperty() {
        String loginAgent = getSessionProperty(PROP_USER_AGENT);
        if (loginAgent == null) {
            return true;
        }

        if (ignoreUserAgent()) {
            return true;
        }

        // Within this class only the User-Agent is compared, and the stored address is read by
        // dumpAccessProperty alone. A request without a User-Agent header fails here once a login
        // agent has been stored, because equals(null) is false.
        return loginAgent.equals(getUserAgent());
    }

    /**
     * Builds one log line that pairs the login-time and current address and User-Agent; a value
     * never stored prints as null.
     */
    public static String dumpAccessProperty() {
        StringBuilder buf = new StringBuilder();
        buf.append("ログイン時の IP [" + getSessionProperty(PROP_REMOTE_ADDR) + "]").append(",");
        buf.append("アクセス時の IP [" + getRemoteAddr() + "]").append(",");
        buf.append("ログイン時の UA [" + getSessionProperty(PROP_USER_AGENT) + "]").append(",");
        buf.append("アクセス時の UA [" + getUserAgent() + "]");
        return buf.toString();
    }

    // S2コンテナから BacklogContext を取得
    public static BacklogContext getBacklogContext() {

        S2Container container = SingletonS2ContainerFactory.getContainer();
        BacklogContext ret = (BacklogContext) container.getComponent(BacklogContext.class);
        // 簡易バリデーション
        if (ret == null) {
            throw new RuntimeException("BacklogContext is null.");
        }

        // checkSpaceAccess dereferences the space, so a missing one fails here with a
        // RuntimeException rather than later.
        if (ret.getSpace() == null) {
            throw new RuntimeException("space is null.");
        }

        return ret;
    }

    // session property 取得
    private static final String getSessionProperty(String key) {
        return (String) getUserSession().getProperty(key);
    }

    private static final UserSession getUserSession() {
        S2Container container = SingletonS2ContainerFactory.getContainer();
        return (UserSession) container.getComponent(UserSession.class);
    }

    // IP アドレスを取得
    private static final String getRemoteAddr() {
        return ServletActionContext.getRequest().getRemoteAddr();
    }

    // ユーザエージェントを取得
    private static final String getUserAgent() {
        return ServletActionContext.getRequest().getHeader("User-Agent");
    }

    // 特定のエージェントをユーザエージェントのチェック対象から除外する
    static final boolean ignoreUserAgent() {
        String agent = getUserAgent();

        if (agent == null) {
            return false;
        }

        // Android のダウンロードマネージャーは除外
        if (agent.equals("AndroidDownloadManager")) {
            return true;
        }

        // Flash からのリクエストは除外
        if (agent.toLowerCase().indexOf("flash") != -1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ユーザエージェントのチェックをスキップしました " + agent);
            }
            return true;
        }

        return false;
    }

}
