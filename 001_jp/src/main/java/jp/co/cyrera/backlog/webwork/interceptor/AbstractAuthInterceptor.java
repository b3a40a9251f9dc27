/*
 * Authenticates each request before its action runs, then either invokes the action or returns a
 * result name. It first looks for a user in the UserSession component, reloaded from UserService,
 * or else in a Redis entry keyed by the HTTP session id. A found user is checked for an expired
 * session and for space access, and the Redis mapping is refreshed before the action is invoked.
 * Without a user, it may return "nulabauth" or sign the user in through an auto-login cookie.
 * Subclasses supply the unauthorized result and the two prepare hooks that run on the refusal
 * paths.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AutoLoginService;
import jp.co.cyrera.backlog.service.ExpiredSessionService;
import jp.co.cyrera.backlog.service.LoginHistoryService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.AuthHelper;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;
import jp.co.cyrera.backlog.util.CSRFTokenHelper;
import jp.co.cyrera.backlog.util.redis.RedisClient;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public abstract class AbstractAuthInterceptor extends BaseInterceptor {

    /**
     * Lifetime passed to RedisClient.expire, read once from the environment property when the
     * class loads and applied again on every request that reaches invoke.
     */
    private static int sessionIdTTL = Backlog.getEnvPropertyAsInt("redis.sessionIdTTL");

    /**
     * Result returned on every refused path; "nulabauth" is the only other non-invoking result.
     */
    protected abstract String responseUnauthorized();

    protected abstract void prepareForSessionTimeout(BaseAction action, HttpServletRequest request);

    protected abstract void prepareForNotLoggedin(BaseAction action, HttpServletRequest request);

    /**
     * Order: resolve the user from UserSession or Redis, force logout for expired sessions, check
     * space access, then try Cyrera account login, then auto-login, and otherwise answer
     * unauthorized.
     */
    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        S2Container container = SingletonS2ContainerFactory.getContainer();
        UserService userService = (UserService) container.getComponent(UserService.class);
        UserSession userSession = (UserSession) container.getComponent(UserSession.class);

        HttpServletRequest request = ServletActionContext.getRequest();

        ExpiredSessionService expiredSessionService = (ExpiredSessionService) container
            .getComponent(ExpiredSessionService.class);

        //既に画面上でログインしている（セッションがある）ユーザを取得
        User user = null;
        User tmpUser = userSession.getUser();
        if (tmpUser != null) {
            // The cached user is replaced by a fresh load from UserService on each request, so
            // later checks use current data.
            user = userService.getUser(tmpUser.getId());
            userSession.setUser(user);
        } else {
            // getSession(false) avoids creating a session just for this lookup; the Redis value is
            // the user id string stored by an earlier successful request.
            HttpSession session = request.getSession(false);
            if (session != null) {
                String userId = RedisClient.get(session.getId());
                if (userId != null) {
                    user = userService.getUser(Integer.valueOf(userId));
                    userSession.setUser(user);
                }
            }
        }

        //失効済みのセッションなら強制ログアウト
        if (user != null) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                // The hook runs before invalidation. The Redis key is deleted under the same id,
                // so a later request with that id cannot restore the user from Redis.
                if (expiredSessionService.isExpired(user.getId(), session.getId(), session.getCreationTime())) {
                    if (invocation.getAction() instanceof BaseAction) {
                        prepareForSessionTimeout((BaseAction) invocation.getAction(), request);
                    }
                    session.invalidate();
                    RedisClient.del(session.getId());
                    log.debug("パスワードリセットによる強制ログアウト対象のセッションです");
                    return responseUnauthorized();
                }
            }
        }

        if (user != null) {
            AuthHelper.checkSpaceAccess(user);
            // On failure the session and its Redis key are dropped just as for an expired session,
            // and the access properties are logged.
            if (!AuthHelper.isValidAccessProperty()) {
                if (invocation.getAction() instanceof BaseAction) {
                    prepareForNotLoggedin((BaseAction) invocation.getAction(), request);
                }
                log.warn(user.getId() + " による不正なアクセスを遮断しました。( スペース : " + user.getSpaceId() + " )");
                log.warn(AuthHelper.dumpAccessProperty());
                HttpSession session = request.getSession(false);
                if (session != null) {
                    session.invalidate();
                    RedisClient.del(session.getId());
                }
                return responseUnauthorized();
            }
            // setnx writes only when the key is absent, so an existing mapping keeps its value
            // while expire renews its lifetime; getSession() here creates a session if the request
            // had none.
            RedisClient.setnx(request.getSession().getId(), user.getId().toString());
            RedisClient.expire(request.getSession().getId(), sessionIdTTL);
            return invocation.invoke();
        } else {
            BacklogContext backlogContext = AuthHelper.getBacklogContext();
            Space space = backlogContext.getSpace();
            // This path is considered only when the licence allows it and the space enables it.
            // Ajax requests get the unauthorized result at once and skip auto-login.
            if (space.getLicence().isCyreraAccount() && space.isUseCyreraAccount()) {
                if (AjaxHelper.isAjaxRequest(request)) {
                    return responseUnauthorized();
                }

                CookieHelper.LastLoginMethod loginMethod = CookieHelper.getLastLoginMethod(request);
                // "nulabauth" is tried only when the last login used a Cyrera account. If isOk is
                // false, control falls through to auto-login.
                if (loginMethod == CookieHelper.LastLoginMethod.CYRERA_ACCOUNT) {
                    if (invocation.getAction() instanceof BaseAction) {
                        prepareForSessionTimeout((BaseAction) invocation.getAction(), request);
                    }
                    CyreraAccountSupport cyreraAccountSupport = (CyreraAccountSupport) container
                        .getComponent(CyreraAccountSupport.class);
                    if (cyreraAccountSupport.isOk()) {
                        return "nulabauth";
                    }
                }
            }

            //自動ログイン
            String id = CookieHelper.getLoginAutoId(request);
            // A cookie id that resolves to a user logs that user in for this request; an unknown
            // id falls through to the cookie cleanup below.
            if (id != null) {
                AutoLoginService autoLoginService = (AutoLoginService) container
                    .getComponent(AutoLoginService.class);
                user = autoLoginService.getAutoLoginUser(id);
                if (user != null) {
                    // The previous login time is captured before updateLoginTime runs and is
                    // passed to storeLoginedToSession for the action.
                    Date lastLoginTime = user.getLastLoginTime();
                    AuthHelper.checkSpaceAccess(user);
                    userSession.setUser(user);
                    AuthHelper.setAccessProperty();
                    userService.updateLoginTime(user);

                    HttpServletResponse response = ServletActionContext.getResponse();
                    CookieHelper.setLoginCookie(ServletActionContext.getRequest(), response, user.getId());
                    CookieHelper.setLoginSpaceCookie(request, response, backlogContext.getSpace().getKey(),
                        backlogContext.getDomainName());
                    LoginHistoryService loginHistoryService = (LoginHistoryService) container
                        .getComponent(LoginHistoryService.class);
                    loginHistoryService.log(request, null, user);

                    log.debug("自動ログインONのため、セッションを準備し認証しました");

                    //新しいトークンを発行
                    String token = CSRFTokenHelper.setToken(request);
                    // The new token reaches the client through the X-CSRF-Token response header.
                    response.setHeader("X-CSRF-Token", token);

                    //復帰用情報をストア
                    if (invocation.getAction() instanceof BaseAction) {
                        BaseAction action = (BaseAction) invocation.getAction();
                        action.storeLoginedToSession(action, request.getRequestURL().toString(), lastLoginTime);
                    }

                    RedisClient.setnx(request.getSession().getId(), user.getId().toString());
                    RedisClient.expire(request.getSession().getId(), sessionIdTTL);
                    return invocation.invoke();
                }
            }
        }
        // Reached with no user. A browser that still carries the login cookie is treated as timed
        // out: the cookie is removed and the session dropped. A browser without that cookie gets
        // the not-logged-in hook.
        if (CookieHelper.isLogin(request)) {
            CookieHelper.removeLoginCookie(ServletActionContext.getResponse());
            if (invocation.getAction() instanceof BaseAction) {
                prepareForSessionTimeout((BaseAction) invocation.getAction(), request);
            }
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
                RedisClient.del(session.getId());
            }
            log.debug("セッション切れで自動ログインOFFのため、セッションを破棄し未認証のレスポンスを返します");
        } else {
            if (invocation.getAction() instanceof BaseAction) {
                prepareForNotLoggedin((BaseAction) invocation.getAction(), request);
            }
            log.debug("セッション切れでなく未ログインのため未認証のレスポンスを返します");
        }
        return responseUnauthorized();
    }
}
