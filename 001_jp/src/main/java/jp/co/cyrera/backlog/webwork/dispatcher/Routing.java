/*
 * One route: an action name plus a regex that must match the whole request path, configured
 * builder-style through method, params and requestParam. match checks the HTTP method first, then
 * the full-path regex, then every registered request-parameter matcher. On success, each capture
 * group is URL-decoded and stored under the parameter name at the same position, falling back to
 * that parameter's default when the value is null. The result is a RoutingInfo carrying the action
 * name and these parameters; a failed check returns null.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.util.EncodeUtil;

/**
 * ルーティング情報です。
 *
 */
class Routing {

    /**
     * Defaults to GET and POST; method() replaces the whole array rather than adding to it.
     */
    private String[] acceptableMethods = new String[] { "GET", "POST", };
    /**
     * Entry i names capture group i+1, so parameters must be registered in the order of the regex
     * groups.
     */
    private List<PathParamInfo> paramInfos = new ArrayList<PathParamInfo>();
    private List<RequestParamMatcher> requestParamMatchers = new ArrayList<RequestParamMatcher>();

    private final Pattern pattern;
    private final String actionName;

    /**
     * コンストラクタです。
     *
     * @param actionName ActionName
     * @param regex 正規表現
     */
    public Routing(String actionName, String regex) {
        this.actionName = actionName;
        this.pattern = Pattern.compile(regex);
    }

    /**
     * パターンとActionNameを持たないコンストラクタです。
     */
    public Routing() {
        // Leaves pattern, action name and paramInfos null; getPattern and getParamInfo are
        // protected, so a subclass can supply them.
        this.paramInfos = null;
        this.pattern = null;
        this.actionName = null;
    }

    protected Pattern getPattern() {
        return this.pattern;
    }

    /**
     *
     * @param i インデックス
     * @return パラメータ情報
     */
    protected PathParamInfo getParamInfo(int i) {
        return this.paramInfos.get(i);
    }

    /**
     *
     * @return actionName
     */
    public String getActionName() {
        return this.actionName;
    }

    /**
     * 受理するメソッドを登録します
     *
     * @param methods 受理するメソッド
     * @return DSLをサポートする為自分自身を返す
     */
    public Routing method(String...methods) {
        this.acceptableMethods = methods;
        return this;
    }

    /**
     *
     * @param paramNames パラメータ名
     * @return DSLをサポートする為自分自身を返す
     */
    public Routing params(String...paramNames) {
        for(int i = 0; i < paramNames.length; i++) {
            // Names added this way get a null default, so a null group value stays null.
            paramInfos.add(new PathParamInfo(paramNames[i]));
        }
        return this;
    }

    /**
     *
     * @param paramInfos パラメータ情報
     * @return DSLをサポートする為自分自身を返す
     */
    public Routing params(PathParamInfo...paramInfos) {
        for(int i = 0; i < paramInfos.length; i++) {
            this.paramInfos.add(paramInfos[i]);
        }
        return this;
    }

    /**
     * ReqeustParameterにマッチングさせる場合に設定します。
     *
     * @param requestParamMatcher ReqeustParameterにマッチングさせるMatcher
     * @return DSLをサポートする為自分自身を返す
     */
    public Routing requestParam(RequestParamMatcher requestParamMatcher) {
        this.requestParamMatchers.add(requestParamMatcher);
        return this;
    }

    /**
     * ルーティング情報がリクエストにマッチングするかを判定します。
     *
     * @param method HTTPメソッド
     * @param path リクエストパス
     * @param requestParams パラメータ
     * @return ルーティングを正常に解決したRoutingInfo
     */
    public RoutingInfo match(String method, String path, Map<String, String[]> requestParams) {
        // The method check runs first, so a PUT against a GET/POST route returns null before the
        // regex is tried.
        if (!acceptable(method, this.acceptableMethods)) {
            return null;
        }

        Matcher m = getPattern().matcher(path);

        // matches() requires the whole path to fit. For example, /view/(.+) accepts /view/BLG-1
        // but not /x/view/BLG-1.
        if (m.matches()) {
            // An empty matcher list accepts any parameters; otherwise every matcher must accept
            // them.
            if (this.requestParamMatchers.isEmpty() || match(this.requestParamMatchers ,requestParams)) {

                Map<String, String> params = new HashMap<String, String>();
                // Runs once per capturing group, so a regex such as /view/([^/]+)/(\d+) needs two
                // registered params; non-capturing (?:...) groups are not counted.
                for(int i = 0; i < m.groupCount(); i++) {
                    PathParamInfo info = getParamInfo(i);
                    String paramName = info.getParamName();
                    // パス中の値をデコードする
                    String value = EncodeUtil.decodeUrl(m.group(i+1));

                    // When the decoded value is null, the parameter's default is used, and that
                    // default is itself null for names added through params(String...).
                    if (value == null) {
                        value = info.getDefaultValue();
                    }

                    params.put(paramName, value);
                }

                return createRoutingInfo(params);
            }
        }

        return null;
    }

    /**
     * Comparison ignores case, so "get" is accepted by a "GET" entry; an empty array accepts no
     * method.
     */
    private boolean acceptable(String method, String[] acceptableMethods) {
        for (String acceptableMethod : acceptableMethods) {
            if (acceptableMethod.equalsIgnoreCase(method)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops at the first matcher that rejects the parameters.
     */
    private boolean match(List<RequestParamMatcher> requestParamMatchers, Map<String, String[]> requestParams) {
        for (RequestParamMatcher requestParamMatcher : requestParamMatchers) {
            if (!requestParamMatcher.matches(requestParams)) {
                return false;
            }
        }

        return true;
    }

    /**
     *
     * @param params パラメータ
     * @return ルーティング情報
     */
    protected RoutingInfo createRoutingInfo(Map<String, String> params) {
        return new RoutingInfo(getActionName(), params);
    }

    /**
     * Extra condition on the request's parameter map, in which each name maps to an array of
     * values.
     */
    public interface RequestParamMatcher {

        /**
         * このメソッドはリクエストパラメータがマッチするかを探します。
         *
         * @param requestParam リクエストパラメータ
         * @return マッチする場合にtrue、しない場合にfalse
         */
        public boolean matches(Map<String, String[]> requestParam);
    }

    /**
     * Name under which a capture group's value is stored, together with the value to use when that
     * value is null.
     */
    public static class PathParamInfo {

        private final String paramName;
        private final String defaultValue;

        public PathParamInfo(String paramName) {
            this(paramName, null);
        }

        public PathParamInfo(String paramName, String defaultValue) {
            this.paramName = paramName;
            this.defaultValue = defaultValue;
        }
        public String getParamName() {
            return this.paramName;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }
    }
}
