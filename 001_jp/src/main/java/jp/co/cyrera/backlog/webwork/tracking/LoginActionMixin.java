/*
 * Records a login for tracking only when the post-login restore URL contains "dashboard", and
 * flags it as a first login when no previous login time was passed. The LoggedInTracking model is
 * written both to the session and through storeValueToRedis under the same key. Mixpanel's
 * getTracking maps trackingType loggedIn to that key.
 */
package jp.co.cyrera.backlog.webwork.tracking;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

public interface LoginActionMixin extends TrackingConstants {

    default void storeLoginedToSession(
            TrackingActionMixin actionMixin,
            String restoreUrl,
            Date lastLoginTime
    ) {
        //ダッシュボードにリダイレクトされるログインの場合のみ記録する
        boolean isDashboard = Pattern.matches("^.*dashboard.*$", restoreUrl);
        // Pattern.matches must match the whole input, so the .* on both sides make this a
        // substring test for "dashboard". A URL without it stores nothing at all.
        if (!isDashboard) {
            return;
        }

        LoggedInTracking loggedInTracking = new LoggedInTracking();
        // A null last login time is what marks the login as the first.
        loggedInTracking.setFirstLogin(lastLoginTime == null);

        actionMixin.storeValueToSession("LoggedInTracking", loggedInTracking);
        actionMixin.storeValueToRedis("LoggedInTracking", loggedInTracking);
    }

    class LoggedInTracking extends TrackingModel implements Serializable {

        private static final long serialVersionUID = -1847166489743933594L;

        private boolean firstLogin;

        public boolean isFirstLogin() {
            return firstLogin;
        }

        public void setFirstLogin(boolean firstLogin) {
            this.firstLogin = firstLogin;
        }

        @Override
        public Json toJson() {
            return JsonBuilder.json(
                    JsonBuilder.property("Is first Login", isFirstLogin())
            );
        }
    }
}
