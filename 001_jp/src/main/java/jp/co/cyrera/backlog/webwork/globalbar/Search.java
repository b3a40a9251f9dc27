/*
 * Answers a global-bar search with one JSON object built from several keyword searches that run at
 * the same time. execute limits every Solr query through a QueryBuilder to the current space and
 * the login user's projects. It submits the issue, wiki, shared-file and pull-request searches,
 * each only when its environment flag is on and the last two only for developer roles, plus a user
 * search, to a three-thread pool. Each task returns a fragment like "\"wikis\": [...]", and the
 * fragments are joined into "{ \"results\": { ... } }". The tasks share projectCache, which is
 * read only through the synchronized getProject.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.LuceneUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.util.solr.SolrClient;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends AbstractGlobalBar implements IssueActionMixin, Serializable {
    private static final long serialVersionUID = 5941985655066697379L;
    /**
     * String.format fills these templates: %d slots take the numeric ids, type and size, and most
     * %s slots get text the callers first pass through escapeJson, so quotes in a summary or name
     * do not break the JSON.
     */
    private static final String FORMAT_JSON_ISSUE = "{ \"id\": %d, \"key_id\": %d, \"summary\": \"%s\", \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\" } }";
    private static final String FORMAT_JSON_WIKI = "{ \"id\": %d, \"name\": \"%s\", \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\" } }";
    private static final String FORMAT_JSON_SHARED_FILE = "{ \"id\": %d, \"type\": %d, \"dir\": \"%s\", \"name\": \"%s\", \"size\": %d, \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\" } }";
    private static final String FORMAT_JSON_USER = "{ \"id\": %d, \"userId\": \"%s\", \"name\": \"%s\", \"icon\": \"%s\"  }";

    /**
     * QueryBuilder.build matches each keyword against these Solr fields, and a keyword hits a
     * document when any one of the listed fields holds it.
     */
    private static final String[] QUERY_FILEDS_ISSUE = { "issueKey", "projectKey", "summary", "description", "comments" };
    private static final String[] QUERY_FILEDS_WIKI = { "projectKey", "name", "content" };
    private static final String[] QUERY_FILEDS_SHARED_FILE = { "projectKey", "name", "dir" };

    /**
     * Milliseconds, given to each HttpClient by createClient as its connection timeout.
     */
    private int solrConnectionTimeout = 1000;

    public void setSolrConnectionTimeout(int solrConnectionTimeout) {
        this.solrConnectionTimeout = solrConnectionTimeout;
    }

    /**
     * Milliseconds, used both as the HttpClient read timeout and as the wait for each future in
     * execute.
     */
    private int solrTimeout = 10000;

    public void setSolrTimeout(int solrTimeout) {
        this.solrTimeout = solrTimeout;
    }

    /**
     * Host part of the select URL built in createSearchMethod, and also handed to SolrClient for
     * the pull-request search.
     */
    private String solrHost;

    public void setSolrHost(String solrHost) {
        this.solrHost = solrHost;
    }

    private String solrContextPath;

    public void setSolrContextPath(String solrContextPath) {
        this.solrContextPath = solrContextPath;
    }

    protected UserService userService;

    public final void setUserService(UserService userService) {
        this.userService = userService;
    }

    private GitService gitService;

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    private String query;

    public String getQuery() {
        return query;
    }

    @RequestParam
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Always returns NONE because the body is written straight out by AjaxHelper. A blank query,
     * or a user with no projects, gets "{}" at once, and no search runs and nothing is stored in
     * the session.
     */
    public String execute() throws Exception {
        if (StringUtils.isBlank(query)) {
            AjaxHelper.responseJson("{}");
            return NONE;
        }

        // Only the projects of the login user are searched; the empty check also keeps
        // QueryBuilder from building "projectId:()".
        final List<Integer> projectIds = new ArrayList<Integer>();
        for (Project project : projectService.findByUserId(getLoginUserId())) {
            projectIds.add(project.getId());
        }
        if (projectIds.size() == 0) {
            AjaxHelper.responseJson("{}");
            return NONE;
        }
        final QueryBuilder queryBuilder = new QueryBuilder(getCurrentSpaceId(), projectIds);

        // Up to five tasks share three threads, so any extra tasks wait in the pool's queue until
        // a thread is free.
        ExecutorService executorService = Executors.newFixedThreadPool(3);

        List<Future<String>> futures = new ArrayList<Future<String>>();

        if (Backlog.getEnvPropertyAsBoolean("indexing.issue.deltaImport")) {
            Future<String> futureIssues = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return searchIssue(queryBuilder, query);
                }
            });
            futures.add(futureIssues);
        }

        if (Backlog.getEnvPropertyAsBoolean("indexing.page")) {
            Future<String> futureWiki = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return searchWiki(queryBuilder, query);
                }
            });
            futures.add(futureWiki);
        }


        if (Backlog.getEnvPropertyAsBoolean("indexing.sharedFile") && getLoginUser().getRole().isDeveloper()) {
            Future<String> futureSharedFiles = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return searchSharedFile(queryBuilder, query);
                }
            });
            futures.add(futureSharedFiles);
        }

        if (Backlog.getEnvPropertyAsBoolean("indexing.pullRequest") && getLoginUser().getRole().isDeveloper()) {
            Future<String> futurePullRequest = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return searchPullRequest(projectIds, query);
                }
            });
            futures.add(futurePullRequest);
        }

        // The user search has no flag, so futures is never empty and a successful response always
        // has a "users" entry.
        Future<String> futureUser = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return searchUser(query);
            }
        });
        futures.add(futureUser);

        // shutdown takes no new tasks but lets the queued ones run, so the pool threads end once
        // the last search finishes.
        executorService.shutdown();

        // Futures are awaited in the order they were submitted, each for up to solrTimeout ms, so
        // the total wait can be several times solrTimeout. Any timeout or task exception drops
        // every result and sends an empty results object, not partial ones.
        try {
            List<String> results = new ArrayList<String>(futures.size());
            for (Future<String> future : futures) {
                results.add(future.get(solrTimeout, TimeUnit.MILLISECONDS));
            }
            AjaxHelper.responseJson("{ \"results\": {" + StringUtils.join(results, ',') + "} }");
        } catch (Exception e) {
            log.error(e, e);
            AjaxHelper.responseJson("{ \"results\": {} }");
        }

        // Runs after the response is written, whether or not the searches succeeded, and stores
        // the raw query through storeFoundIssueToSession.
        FindIssueCondition condition = new FindIssueCondition();
        condition.setQuery(query);
        storeFoundIssueToSession(this, condition);

        return NONE;

    }

    /**
     * Builds the Solr query, sends a GET to the "issue" core and maps at most 10 docs into
     * FORMAT_JSON_ISSUE. A non-200 status gives an empty "issues" array, and the finally block
     * releases the connection on every path, including the early return. The project key comes
     * from the doc, while the project name and icon come from getProject.
     */
    private String searchIssue(QueryBuilder queryBuilder, String query) throws Exception {
        String q = queryBuilder.build(query, QUERY_FILEDS_ISSUE);
        log.debug(q);
        HttpClient client = createClient();
        HttpMethod method = createSearchMethod("issue", q);
        try {
            client.executeMethod(method);

        // Only a 200 response is parsed; any other status is logged with the query and treated as
        // no hits.
        if (method.getStatusCode() != 200) {
            if (log.isWarnEnabled()) {
                log.warn("searchIssue : got error response code from Solr. [code=" + method.getStatusCode()
                        + ", query=" + q + "]");
            }
            return "\"issues\": []";
        }

        String responseString = method.getResponseBodyAsString();
        log.debug(responseString);

        // A body without "response" or "docs" makes the JSON calls throw, and execute then sends
        // the empty-results fallback.
        JSONObject root = new JSONObject(responseString);
        JSONObject response = root.getJSONObject("response");
        JSONArray docs = response.getJSONArray("docs");

        List<String> results = new ArrayList<String>(docs.length());
        for (int i = 0, n = docs.length(); i < n; i++) {
            JSONObject doc = docs.getJSONObject(i);
            int projectId = doc.getInt("projectId");
            Project project = getProject(projectId);
            results.add(String.format(FORMAT_JSON_ISSUE, doc.getLong("id"), doc.getLong("keyId"),
                    escapeJson(doc.getString("summary")), projectId,
                    escapeJson(doc.getString("projectKey")), escapeJson(project.getName()),
                    getProjectIcon(project)));
        }
        return "\"issues\": [" + StringUtils.join(results, ',') + "]";
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Same flow as searchIssue against the "wiki" core, mapping each doc's id, name and project
     * into FORMAT_JSON_WIKI.
     */
    private String searchWiki(QueryBuilder queryBuilder, String query) throws Exception {
        String q = queryBuilder.build(query, QUERY_FILEDS_WIKI);
        log.debug(q);
        HttpClient client = createClient();
        HttpMethod method = createSearchMethod("wiki", q);
        try {
            client.executeMethod(method);

        if (method.getStatusCode() != 200) {
            if (log.isWarnEnabled()) {
                log.warn("searchWiki : got error response code from Solr. [code=" + method.getStatusCode() + ", query=" + q + "]");
            }
            return "\"wikis\": []";
        }

        String responseString = method.getResponseBodyAsString();
        log.debug(responseString);

        JSONObject root = new JSONObject(responseString);
        JSONObject response = root.getJSONObject("response");
        JSONArray docs = response.getJSONArray("docs");

        List<String> results = new ArrayList<String>(docs.length());
        for (int i = 0, n = docs.length(); i < n; i++) {
            JSONObject doc = docs.getJSONObject(i);
            int projectId = doc.getInt("projectId");
            Project project = getProject(projectId);
            results.add(String.format(FORMAT_JSON_WIKI, doc.getLong("id"),
                    escapeJson(doc.getString("name")), projectId,
                    escapeJson(doc.getString("projectKey")), escapeJson(project.getName()),
                    getProjectIcon(project)));
        }
        return "\"wikis\": [" + StringUtils.join(results, ',') + "]";
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Same flow as searchIssue against the "shared_file" core. It also copies type, dir and size,
     * with size read as a long.
     */
    private String searchSharedFile(QueryBuilder queryBuilder, String query) throws Exception {
        String q = queryBuilder.build(query, QUERY_FILEDS_SHARED_FILE);
        log.debug(q);
        HttpClient client = createClient();
        HttpMethod method = createSearchMethod("shared_file", q);
        try {
            client.executeMethod(method);

        if (method.getStatusCode() != 200) {
            if (log.isWarnEnabled()) {
                log.warn("searchSharedFile : got error response code from Solr. [code=" + method.getStatusCode() + ", query=" + q + "]");
            }
            return "\"shared_files\": []";
        }


        String responseString = method.getResponseBodyAsString();
        log.debug(responseString);

        JSONObject root = new JSONObject(responseString);
        JSONObject response = root.getJSONObject("response");
        JSONArray docs = response.getJSONArray("docs");

        List<String> results = new ArrayList<String>(docs.length());
        for (int i = 0, n = docs.length(); i < n; i++) {
            JSONObject doc = docs.getJSONObject(i);
            int projectId = doc.getInt("projectId");
            Project project = getProject(projectId);
            results.add(String.format(FORMAT_JSON_SHARED_FILE, doc.getLong("id"), doc.getInt("type"),
                    escapeJson(doc.getString("dir")), escapeJson(doc.getString("name")),
                    doc.getLong("size"), projectId, escapeJson(doc.getString("projectKey")), escapeJson(project.getName()),
                    getProjectIcon(project)));
        }

        return "\"shared_files\": [" + StringUtils.join(results, ',') + "]";
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Goes through SolrClient rather than createSearchMethod, so it uses the project ids directly
     * instead of the space-scoped QueryBuilder. Only IllegalStateException becomes an empty
     * "pull_requests" array; any other exception reaches execute and empties the whole response.
     */
    private String searchPullRequest(List<Integer> projectIds, String query) throws Exception {
        SolrClient client = new SolrClient();
        client.setSolrHost(solrHost);
        client.setSolrContextPath(solrContextPath);
        JSONObject root = null;
        try {
            root = client.searchPullRequestAll(projectIds, query);
        } catch (IllegalStateException e) {
            if (log.isWarnEnabled()) {
                log.warn("searchPullRequest : got error response code from Solr. ", e);
            }
            return "\"pull_requests\": []";
        }
        User loginUser = getLoginUser();

        JSONObject response = root.getJSONObject("response");
        JSONArray docs = response.getJSONArray("docs");

        List<Json> results = new ArrayList<Json>(docs.length());
        for (int i = 0, n = docs.length(); i < n; i++) {
            JSONObject doc = docs.getJSONObject(i);
            int projectId = doc.getInt("projectId");
            int repositoryId = doc.getInt("repositoryId");
            int pullRequestId = doc.getInt("id");
            int number = doc.getInt("number");
            Project project = getProject(projectId);
            // The repository is looked up for each doc with the login user, and only its name is
            // used, as "repo_name".
            GitRepository repository = gitService.getRepository(project, loginUser, repositoryId);
            // Builds the object with JsonBuilder instead of a format string, so the summary and
            // names are not passed through escapeJson here.
            Json json = JsonBuilder.json(
                    JsonBuilder.property("id", pullRequestId),
                    JsonBuilder.property("number", number),
                    JsonBuilder.property("summary", doc.getString("summary")),
                    JsonBuilder.property("repo_name", repository.getName()),
                    JsonBuilder.property("project", JsonBuilder.json(
                            JsonBuilder.property("id", projectId),
                            JsonBuilder.property("key", project.getKey()),
                            JsonBuilder.property("name", project.getName()),
                            JsonBuilder.property("icon", getProjectIcon(project))
                    ))
            );
            results.add(json);
        }
        return "\"pull_requests\": " + JsonBuilder.array(results).build();
    }

    /**
     * Matches users in memory, with no Solr call. The candidates are the related users from
     * userService, or none if it returns null, with the login user appended last. It stops after
     * 10 matches, in list order.
     */
    private String searchUser(String query) throws Exception {
        String temp = query.toLowerCase();

        // Splits on single spaces: "ab  cd" gives ["ab", "", "cd"], and the empty keyword matches
        // every user because contains("") is true.
        String[] keywords = temp.split(" ");

        User loginUser = getLoginUser();
        List<User> users = userService.getRelatedUsersForSearch(loginUser, 0);
        if (users == null) {
            users = new ArrayList<User>();
        }
        users.add(loginUser);

        List<String> results = new ArrayList<String>(users.size());
        for (User user : users) {
            if (!matchUser(keywords, user)) {
                continue;
            }
            results.add(String.format(FORMAT_JSON_USER, user.getId(), user.getUserId(), escapeJson(user.getName()),
                    user.getIcon()));
            if (results.size() >= 10) {
                break;
            }
        }

        return "\"users\": [" + StringUtils.join(results, ',') + "]";
    }

    /**
     * A user matches only when every keyword appears in the lowercase user id, the lowercase name,
     * or the lowercase result of BacklogTool.toMigemoKeyword on the name. For example, keywords
     * ["sam", "er1"] match userId "user1" with name "sample": "sam" is in the name and "er1" is in
     * the id.
     */
    private boolean matchUser(String[] keywords, User user) {
        String userId = user.getUserId().toLowerCase();
        String name = user.getName().toLowerCase();
        String nameMigemo = BacklogTool.toMigemoKeyword(name).toLowerCase();

        for (String keyword : keywords) {
            // With non-short-circuit & all three contains calls always run, but the outcome is the
            // same as with &&: the user fails only when a keyword is in none of the three strings.
            if (!userId.contains(keyword) & !name.contains(keyword) & !nameMigemo.contains(keyword)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Each search gets its own client, so the timeouts apply to each Solr request separately.
     */
    private HttpClient createClient() {
        HttpClient client = new HttpClient();
        client.setConnectionTimeout(solrConnectionTimeout);
        client.setTimeout(solrTimeout);
        return client;
    }

    private HttpMethod createSearchMethod(String core, String query) {
        HttpMethod method = new GetMethod("http://" + solrHost + "/" + solrContextPath + "/" + core + "/select");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("q", query));
        params.add(new NameValuePair("start", "0"));
        params.add(new NameValuePair("rows", "10"));
        params.add(new NameValuePair("wt", "json"));
        params.add(new NameValuePair("sort", "updated desc, score desc"));

        method.setQueryString(params.toArray(new NameValuePair[params.size()]));
        return method;
    }

    /**
     * Belongs to this action instance and is shared by the concurrent search tasks, which is why
     * the only reader is synchronized.
     */
    private Map<Integer, Project> projectCache = new HashMap<Integer, Project>();

    /**
     * Loads the project from projectService on a miss. A null result is not cached, so an unknown
     * id asks the service again each time.
     */
    private synchronized Project getProject(Integer id) {
        if (projectCache.containsKey(id)) {
            return projectCache.get(id);
        } else {
            Project project = projectService.getProject(id);
            if (project != null) {
                projectCache.put(id, project);
            }
            return project;
        }
    }

    /**
     * baseQuery is the fixed prefix for each query: space 5 with projects [1, 2] gives "spaceId:5
     * AND (projectId:(1 OR 2)) AND ", and build appends the keyword clauses after its trailing
     * AND.
     */
    protected static class QueryBuilder {
        private final String baseQuery;

        public QueryBuilder(Integer spaceId, List<Integer> projectIds) {
            StringBuilder sb = new StringBuilder();
            sb.append("spaceId:").append(spaceId).append(" AND ");
            sb.append("(projectId:(").append(StringUtils.join(projectIds, " OR ")).append(")) AND ");
            this.baseQuery = sb.toString();
        }

        /**
         * Passes the input through StringUtil.zen2han, lowercases it, escapes it with LuceneUtil
         * and splits it on whitespace. Each term becomes a quoted OR over the given fields, and
         * the terms are ANDed together. With the wiki fields, "Foo bar" gives baseQuery +
         * (projectKey:"foo" OR name:"foo" OR content:"foo") AND (projectKey:"bar" OR name:"bar" OR
         * content:"bar").
         */
        public String build(String origin, String... field) {
            String lowered = StringUtils.lowerCase(StringUtil.zen2han(origin));
            String query = LuceneUtil.escape(lowered);
            String[] splitted = StringUtils.split(query);
            List<String> temp = new ArrayList<String>();

            for (String s : splitted) {
                List<String> list = new ArrayList<String>();
                for (String f : field) {
                    list.add(f + ":\"" + s + "\"");
                }
                temp.add("(" + StringUtils.join(list, " OR ") + ")");
            }
            return baseQuery + StringUtils.join(temp, " AND ");
        }
    }
}
