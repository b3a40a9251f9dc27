/*
 * Builds, in the constructor, a fixed ordered list of routings for raw context-relative paths, and
 * resolve returns the RoutingInfo of the first one that matches, or null. Each Routing pairs an
 * action name with an anchored regular expression, the names passed to params for its capture
 * groups and, for one entry, an HTTP method; the nested ActionNameRouting instead takes the action
 * name from the path. The list is filled once and only read afterwards.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * パス（コンテキストパスより後）からアクション名とパラメータを解決するルーティング表です。
 * 上から順に照合し、最初にマッチしたものを使います。
 */
public class PathResolver {

    /** プロジェクトキー */
    private static final String KEY = "([^/]+)";

    /** 課題キー（PRJ-123） */
    private static final String ISSUE_KEY = "([^/]+-[0-9]+)";

    /** スラッシュを含む残りのパス */
    private static final String REST = "(.+)";

    /**
     * Match order is insertion order, so broader patterns must come after the specific ones they
     * overlap.
     */
    private final List<Routing> routings = new ArrayList<Routing>();

    public PathResolver() {
        // /Xxx.action はアクション名そのもの
        add(new ActionNameRouting("^/([A-Za-z0-9_]+)\\.action$"));

        // "/?$" accepts one optional trailing slash: "/dashboard" and "/dashboard/" match, but
        // "/dashboard/x" does not.
        add(new Routing("Dashboard", "^/dashboard/?$"));
        add(new Routing("MultipleIssue", "^/MultipleIssue$"));
        add(new Routing("OAuth2AccessRequest", "^/OAuth2AccessRequest$"));

        // 課題
        add(new Routing("ViewEmbedComment", "^/view/embed/" + ISSUE_KEY + "/comment/([0-9]+)$").params("key", "commentId"));
        // ISSUE_KEY needs a hyphen and digits, so "/view/embed/PRJ-12" gives key "PRJ-12", while
        // "/view/embed/PRJ" matches nothing here.
        add(new Routing("ViewEmbed", "^/view/embed/" + ISSUE_KEY + "/?$").params("key"));
        add(new Routing("ViewIssue", "^/view/" + ISSUE_KEY + "/?$").params("key"));
        add(new Routing("FindIssueAllOver", "^/find/?$"));
        // "/find" alone goes to FindIssueAllOver above; "/find/PRJ" lands here.
        add(new Routing("FindIssue", "^/find/" + KEY + "/?$").params("projectKey"));
        add(new Routing("AddIssue", "^/add/" + KEY + "/?$").params("projectKey"));

        // プロジェクト
        add(new Routing("ViewProject", "^/projects/" + KEY + "/?$").params("projectKey"));
        add(new Routing("ViewProjectGantt", "^/gantt/" + KEY + "/?$").params("projectKey"));

        // Wiki
        add(new Routing("ViewWiki", "^/wiki/" + KEY + "/?$").params("projectKey"));
        // "/wiki/PRJ/diff/3...5/Home" captures PRJ, 3, 5 and Home, listed to params in that order;
        // this must come before the catch-all ViewWiki, whose REST would take "diff/3...5/Home" as
        // the name.
        add(new Routing("ViewWikiVersionDiff", "^/wiki/" + KEY + "/diff/([0-9]+)\\.\\.\\.([0-9]+)/" + REST + "$")
                .params("projectKey", "fromVersion", "toVersion", "name"));
        // Also ahead of the catch-all, which would read "/wiki/PRJ/Home/edit" as a page named
        // "Home/edit"; here the name is one segment.
        add(new Routing("EditWiki", "^/wiki/" + KEY + "/([^/]+)/edit$").params("projectKey", "page.name"));
        // REST allows slashes, so "/wiki/PRJ/a/b" gives name "a/b"; "/wiki/PRJ" alone matched
        // ViewWiki above.
        add(new Routing("ViewWiki", "^/wiki/" + KEY + "/" + REST + "$").params("projectKey", "name"));

        // ファイル共有
        add(new Routing("ListSharedFile", "^/file/" + KEY + "/?(/.+)?$")
                .params(new Routing.PathParamInfo("projectKey"), new Routing.PathParamInfo("dir")));

        // Subversion
        add(new Routing("ViewRepository", "^/subversion/" + KEY + "(/.*)?$")
                .params(new Routing.PathParamInfo("projectKey"), new Routing.PathParamInfo("path", "/")));
        // Revision r must be all digits.
        add(new Routing("ViewRevision", "^/rev/" + KEY + "/([0-9]+)/?$").params("projectKey", "r"));

        // Git
        String repo = "^/git/" + KEY + "/([^/]+)";
        // The repo prefix captures the project key and the repository name; the later entries
        // differ by the literal segment after it, and REST keeps slashes, so
        // "/git/PRJ/app/tree/main/src" gives path "main/src".
        add(new Routing("ListGitRepository", "^/git/" + KEY + "/?$").params("projectKey"));
        add(new Routing("ViewGitRepository", repo + "/?$").params("projectKey", "repoName"));
        add(new Routing("ViewGitRepositoryTree", repo + "/tree/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryBlob", repo + "/blob/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryRaw", repo + "/raw/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryHistory", repo + "/history/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryCommit", repo + "/commit/([^/]+)/?$").params("projectKey", "repoName", "revision"));
        add(new Routing("ViewGitRepositoryDiff", repo + "/diff/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryCompare", repo + "/compare/" + REST + "$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewGitRepositoryNetwork", repo + "/network/?$").params("projectKey", "repoName"));
        add(new Routing("ViewGitRepositoryBranches", repo + "/branches/?$").params("projectKey", "repoName"));
        add(new Routing("ViewGitRepositoryTags", repo + "/tags/?$").params("projectKey", "repoName"));
        add(new Routing("ViewGitRepositoryPullRequests", repo + "/pullRequests/?$").params("projectKey", "repoName"));
        // ".../pullRequests/add" matches with the path group absent; "add" is not a number, so
        // ViewPullRequest below never competes.
        add(new Routing("AddPullRequest", repo + "/pullRequests/add(?:/" + REST + ")?$").params("projectKey", "repoName", "path"));
        add(new Routing("ViewPullRequest", repo + "/pullRequests/([0-9]+)/?$").params("projectKey", "repoName", "pullRequestNumber"));

        // ユーザー
        add(new Routing("ViewProfile", "^/user/([^/]+)/?$").params("userId"));
        // Plural "/users" lists members, while "/user/ID" above is a single profile.
        add(new Routing("ListMember", "^/users/?$"));

        // 添付ファイル
        add(new Routing("DownloadAttachment", "^/downloadAttachment/([0-9]+)(?:/[^/]*)?$").params("attachmentId"));
        // The non-capturing tail allows a trailing file name:
        // "/downloadWikiAttachment/42/spec.pdf" gives attachmentId 42.
        add(new Routing("DownloadWikiAttachment", "^/downloadWikiAttachment/([0-9]+)(?:/[^/]*)?$").params("attachmentId"));
        add(new Routing("DownloadPullRequestAttachment", "^/downloadPullRequestAttachment/([0-9]+)(?:/[^/]*)?$")
                .params("attachmentId"));

        // 短縮 URL・ヘルプ・カレンダー・トラッキング
        add(new Routing("Alias", "^/alias/" + REST + "$").params("path"));
        add(new Routing("HelpRedirect", "^/help/([^/]+)/?$").params("key"));
        add(new Routing("ICalendarMyIssues", "^/ical/myissues\\.ics$"));
        add(new Routing("ICalendarMilestones", "^/ical/" + KEY + "/milestones\\.ics$").params("projectKey"));
        add(new Routing("MixpanelInit", "^/mixpanel/init$"));

        // PayPal（IPN は POST だけ）
        add(new Routing("PaypalSuccess", "^/paypal/success$"));
        add(new Routing("PaypalCancel", "^/paypal/cancel$"));
        add(new Routing("PaypalIPNHandler", "^/paypal/handle_ipn$").method("POST"));

        // メール設定（メールの List-Unsubscribe から）
        add(new Routing("EditMail", "^/settings/mail/" + KEY + "/?$").params("projectKey"));
    }

    private void add(Routing routing) {
        routings.add(routing);
    }

    /**
     * 最初にマッチしたルーティングの結果。どれにもマッチしなければ null
     *
     * @param method HTTP メソッド
     * @param path コンテキストパスより後のパス（デコード前）
     * @param requestParams リクエストパラメータ
     */
    public RoutingInfo resolve(String method, String path, Map<String, String[]> requestParams) {
        // A linear scan on each request; match yields null for no match, and the first non-null
        // result wins.
        for (Routing routing : routings) {
            RoutingInfo info = routing.match(method, path, requestParams);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * パスの一部をアクション名にするルーティング
     */
    static class ActionNameRouting extends Routing {

        private final Pattern actionPattern;

        ActionNameRouting(String regex) {
            super();
            this.actionPattern = Pattern.compile(regex);
        }

        @Override
        public RoutingInfo match(String method, String path, Map<String, String[]> requestParams) {
            // The whole path must match, and only group 1 is used: "/AddIssue.action" gives action
            // AddIssue with an empty parameter map. method and requestParams are ignored, and
            // because this entry is first in the list it is tried before every other one.
            Matcher m = actionPattern.matcher(path);
            if (!m.matches()) {
                return null;
            }
            return new RoutingInfo(m.group(1), new HashMap<String, String>());
        }
    }
}
