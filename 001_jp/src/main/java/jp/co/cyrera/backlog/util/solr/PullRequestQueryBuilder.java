/*
 * Turns a free-text keyword and a list of repository or project ids into a Solr query string for
 * pull-request search. The static entry points create a concrete builder, set its keyword and ids,
 * then call build. Each build lowercases the keyword after StringUtil.zen2han, escapes it with
 * LuceneUtil, splits it on whitespace, and requires every term to match at least one of the
 * searched fields, all inside an id filter. build returns null when the ids or keyword are empty
 * or no terms remain, and callers treat null as nothing to search.
 */
package jp.co.cyrera.backlog.util.solr;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.util.LuceneUtil;
import jp.co.cyrera.backlog.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class PullRequestQueryBuilder {

    /**
     * Fields that each term is searched in; their order fixes the order of the OR clauses.
     */
    protected static final List<String> QUERY_FIELDS = Collections.unmodifiableList(
        Arrays.asList("summary", "description", "comments", "issueKey", "issueSummary"));

    /**
     * Shared by both subclasses and must be set before build is called.
     */
    protected String keyword;

    public static String queryWithRepository(String keyword, List<Integer> repositoryIds) {
        PullRequestQueryBuilderWithRepository builder = new PullRequestQueryBuilderWithRepository();
        builder.setKeyword(keyword);
        builder.setRepositoryIds(repositoryIds);
        return builder.build();
    }

    public static String queryWithProject(String keyword, List<Integer> projectIds) {
        PullRequestQueryBuilderWithProject builder = new PullRequestQueryBuilderWithProject();
        builder.setKeyword(keyword);
        builder.setProjectIds(projectIds);
        return builder.build();
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public abstract String build();

    /**
     * Emits one OR clause per field for a single term, so text must already be escaped; for the
     * term foo it yields summary:foo OR description:foo OR comments:foo OR issueKey:foo OR
     * issueSummary:foo.
     */
    protected String buildKeywordQuery(String text) { return QUERY_FIELDS.stream().map(field -> field + ":" + text).collect(Collectors.joining(" OR "));}

    static class PullRequestQueryBuilderWithRepository extends PullRequestQueryBuilder {

        private List<Integer> repositoryIds;

        public List<Integer> getRepositoryIds() {
            return repositoryIds;
        }

        public void setRepositoryIds(List<Integer> repositoryIds) {
            this.repositoryIds = repositoryIds;
        }

        @Override
        public String build() {
            if (repositoryIds == null || repositoryIds.isEmpty()) {
                return null;
            }

            if (keyword == null || keyword.isEmpty()) {
                return null;
            }

            String lowered = StringUtils.lowerCase(StringUtil.zen2han(keyword));
            String query = LuceneUtil.escape(lowered);
            // StringUtils.split drops runs of whitespace, so a keyword made only of spaces gives
            // an empty list and a null result.
            List<String> splited = Arrays.asList(StringUtils.split(query));
            if (splited.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("repositoryId:(");
            sb.append(repositoryIds.stream().map(Object::toString).collect(Collectors.joining(" OR ")));
            sb.append(") AND ");
            // Each term's clauses are parenthesised before the AND join so the ORs stay inside
            // their term; ids [1,2] with terms foo and bar give repositoryId:(1 OR 2) AND
            // (...foo...) AND (...bar...).
            sb.append(splited.stream().map(text -> "(" + buildKeywordQuery(text) + ")").collect(Collectors.joining(" AND ")));
            return sb.toString();
        }
    }

    static class PullRequestQueryBuilderWithProject extends PullRequestQueryBuilder {

        private List<Integer> projectIds;

        public List<Integer> getProjectIds() { return projectIds; }

        public void setProjectIds(List<Integer> projectIds) {
            this.projectIds = projectIds;
        }

        @Override
        public String build() {
            if (projectIds == null || projectIds.isEmpty()) {
                return null;
            }
            if (keyword == null || keyword.isEmpty()) {
                return null;
            }

            String lowered = StringUtils.lowerCase(StringUtil.zen2han(keyword));
            String query = LuceneUtil.escape(lowered);
            List<String> splited = Arrays.asList(StringUtils.split(query));
            if (splited.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("projectId:(");
            sb.append(projectIds.stream().map(Object::toString).collect(Collectors.joining(" OR ")));
            sb.append(") AND ");
            sb.append(splited.stream().map(text -> "(" + buildKeywordQuery(text) + ")").collect(Collectors.joining(" AND ")));
            return sb.toString();
        }
    }
}
