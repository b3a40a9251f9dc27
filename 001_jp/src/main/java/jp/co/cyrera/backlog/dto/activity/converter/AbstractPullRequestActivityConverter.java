/*
 * Turns a pull request into activity content as one JSON object built with JsonBuilder. The
 * request supplies its core fields, its assignee and its linked issue. The repository, an optional
 * comment and an optional diff come from fields set through the protected setters, and the comment
 * also drives the changes array. Each nested object comes from a small builder that returns null,
 * or an empty array for changes, when its input is absent.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelog;
import jp.co.cyrera.backlog.service.impl.PullRequestChangelogFactory;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;

import org.json.JSONException;

public abstract class AbstractPullRequestActivityConverter extends AbstractActivityConverter<PullRequest> {

  /**
   * Required: setRepository rejects null, so the constructor throws NullPointerException when no
   * repository is given.
   */
  protected GitRepository repository;
  /**
   * Optional. When it is null, the comment property receives null and changes becomes an empty
   * array.
   */
  protected PullRequestComment comment;
  /**
   * Written as-is into the diff property; it stays null unless setDiff is called.
   */
  protected String diff;

  AbstractPullRequestActivityConverter(PullRequest resource, GitRepository repository) {
    super(resource);
    setRepository(repository);
  }

  protected void setRepository(GitRepository repository) {
    if (repository == null)
      throw new NullPointerException();
    this.repository = repository;
  }

  protected void setComment(PullRequestComment comment) {
    this.comment = comment;
  }

  protected void setDiff(String diff) {
    this.diff = diff;
  }

  @Override
  Integer getProjectId() {
    return getResouce().getProjectId();
  }

  @Override
  String createContentJson() {
    PullRequest pullRequest = getResouce();

    // All nested helpers run here, so setComment and setDiff must be called before convert for
    // their values to appear in the output.
    Json json = JsonBuilder.json(
        JsonBuilder.property("id", pullRequest.getId()),
        JsonBuilder.property("number", pullRequest.getNumber()),
        JsonBuilder.property("summary", pullRequest.getSummary()),
        JsonBuilder.property("description", pullRequest.getDescription()),
        JsonBuilder.property("base", pullRequest.getBase()),
        JsonBuilder.property("branch", pullRequest.getBranch()),
        JsonBuilder.property("diff", diff),
        JsonBuilder.property("assignee", createAssigneeJson(pullRequest.getAssigner())),
        JsonBuilder.property("comment", createCommentJson(comment)),
        JsonBuilder.property("changes", createChangelogJson(comment)),
        JsonBuilder.property("issue", createIssueJson(pullRequest.getIssue())),
        JsonBuilder.property("repository", createRepositoryJson(repository))
    );

    return json.build();
  }

  /**
   * Returns null when the pull request has no linked issue. Otherwise it returns id, key_id,
   * summary and description, the same keys as the issue content template.
   */
  protected Json createIssueJson(Issue issue) {
    if (issue == null)
      return null;

    Json json = JsonBuilder.json(
        JsonBuilder.property("id", issue.getId()),
        JsonBuilder.property("key_id", issue.getKeyId()),
        JsonBuilder.property("summary", issue.getSummary()),
        JsonBuilder.property("description", issue.getDescription())
    );
    return json;
  }

  protected Json createRepositoryJson(GitRepository repository) {
    if (repository == null)
      return null;

    Json json = JsonBuilder.json(
        JsonBuilder.property("id", repository.getId()),
        JsonBuilder.property("name", repository.getName()),
        JsonBuilder.property("description", repository.getDescription())
    );

    return json;
  }

  protected Json createCommentJson(final PullRequestComment comment) {
    if (comment == null)
      return null;

    Json json = JsonBuilder.json(
        JsonBuilder.property("id", comment.getId()),
        JsonBuilder.property("content", comment.getContent())
    );

    return json;
  }

  /**
   * Parses the comment's stored changelog through PullRequestChangelogFactory and maps each entry
   * to field, old_value and new_value. A missing comment, a missing changelog, or a JSONException
   * raised while parsing or converting all yield an empty array instead of failing the whole
   * activity.
   */
  protected JsonBuilder createChangelogJson(PullRequestComment comment) {
    if (comment == null || comment.getChangelog() == null)
      return JsonBuilder.array();

    try {
      final PullRequestChangelog changelog = PullRequestChangelogFactory.create(comment.getChangelog());

      List<PullRequestChangelog.PullRequestChangelogEntry> entries = changelog.getEntries();
      List<Json> jsonList = new ArrayList<>(entries.size());
      for (PullRequestChangelog.PullRequestChangelogEntry changelogEntry : entries) {
        jsonList.add(convertChangelogEntry(changelogEntry));
      }
      return JsonBuilder.array(jsonList);
    } catch (JSONException e) {
      return JsonBuilder.array();
    }
  }

  /**
   * Null old or new values become empty strings, so both keys always hold text.
   */
  private Json convertChangelogEntry(PullRequestChangelog.PullRequestChangelogEntry entry) throws JSONException {
    final String field = entry.getFieldName();
    final String originalValue = entry.getOriginalValue();
    final String newValue = entry.getNewValue();

    Json json = JsonBuilder.json(
        JsonBuilder.property("field", field),
        JsonBuilder.property("old_value", originalValue == null ? "" : originalValue),
        JsonBuilder.property("new_value", newValue == null ? "" : newValue)
    );
    return json;
  }

  /**
   * Unlike the other builders in this class, this one passes the name through escape before
   * handing it to JsonBuilder.
   */
  protected Json createAssigneeJson(User assignee) {
    if (assignee == null)
      return null;

    Json json = JsonBuilder.json(
        JsonBuilder.property("id", assignee.getId()),
        JsonBuilder.property("userId", assignee.getUserId()),
        JsonBuilder.property("name", escape(assignee.getName())),
        JsonBuilder.property("roleType", assignee.getRoleType()),
        JsonBuilder.property("lang", assignee.getLang())
    );

    return json;
  }
}
