/*
 * Makes sure a user is logged in before each remote call. A user already in the session is checked
 * for space access, and then the call proceeds. Otherwise the auto-login cookie id is used to find
 * a user. That user is checked and stored in the session, the login time and cookie are refreshed,
 * and the login is recorded before the call proceeds. No cookie throws
 * RpcSessionExpireRuntimeException with key err.timeout, and an unmatched cookie returns null
 * without calling the method.
 */
package jp.co.cyrera.backlog.interceptors;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AutoLoginService;
import jp.co.cyrera.backlog.service.LoginHistoryService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.support.AuthHelper;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.CookieHelper;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * リモートAPIの認証での自動ログインを可能にするためのインターセプター。
 * ログインしていなければ自動的にログインしようと試みる。
 */
public class RpcUserCheckInterceptor extends BaseInterceptor {

    public Object invoke(MethodInvocation invocation) throws Throwable {
        S2Container container = SingletonS2ContainerFactory.getContainer();
        UserSession userSession = (UserSession) container.getComponent(UserSession.class);
        User user = userSession.getUser();
        if (user != null) {
            AuthHelper.checkSpaceAccess(user);
            return invocation.proceed();
        } else {
            HttpServletRequest request = container.getRequest();
            String id = CookieHelper.getLoginAutoId(request);
            // idがnullの場合は、ログイン以外をアクセスしたときに専用のエラーを出すようにする
            if (id != null) {
                AutoLoginService autoLoginService = (AutoLoginService) container.getComponent(AutoLoginService.class);
                user = autoLoginService.getAutoLoginUser(id);
                if (user != null) {
                    // The session gets the user only after checkSpaceAccess returns.
                    AuthHelper.checkSpaceAccess(user);
                    userSession.setUser(user);
                    // 前回ログイン時間を更新
                    UserService userService = (UserService) container.getComponent(UserService.class);
                    userService.updateLoginTime(user);
                    // 自動ログインcookieの有効期限を更新
                    CookieHelper.setLoginCookie(container.getRequest(), container.getResponse(), user.getId());
                    // ログイン履歴記録
                    LoginHistoryService loginHistoryService = (LoginHistoryService) container.getComponent(LoginHistoryService.class);
                    loginHistoryService.log(request, null, user);
                    return invocation.proceed();
                } else {
                    // A cookie with no matching user yields null to the caller, with no error
                    // raised.
                    return null;
                }
            } else {
                // ログイン時のセッションタイムアウトに合わせてエラーとする
                throw new RpcSessionExpireRuntimeException("err.timeout");
            }
        }
    }

}
