/*
 * Builds display JSON for pull request activities. The link points at the pull request inside its
 * repository, with an anchor when a comment is attached. The content step replaces each change's
 * field name and any status values with labels from the TextProvider, working in place on the
 * parsed object. Both methods read the shared content object, and the link also uses the project
 * key.
 */
package jp.co.cyrera.backlog.dto.activity;

import com.opensymphony.xwork.TextProvider;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullRequestActivity extends AbstractActivity {

    PullRequestActivity(ProjectActivity activity, ProjectActivityNotify projectActivityNotify) {
        super(activity, projectActivityNotify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        try {
            JSONObject contentJson = getContentJsonObject();
            // getInt throws if "number" is missing or not numeric, which ends in the catch below.
            int number = contentJson.getInt("number");
            String title = getJsonString(contentJson, "summary");
            String projectKey = getProject().getKey();
            String repoName = contentJson.getJSONObject("repository").getString("name");

            String url;
            // isNull is true for both a missing key and JSON null, so either case gives the plain
            // URL.
            if (!contentJson.isNull("comment")) {
                JSONObject comment = contentJson.getJSONObject("comment");
                // Project "PROJ", repository "app", number 3 and comment 9 give
                // "git/PROJ/app/pullRequests/3#comment-9".
                url = "git/" + projectKey + "/" + repoName + "/pullRequests/" + number + "#comment-" + comment.getInt("id");
            } else {
                url = "git/" + projectKey + "/" + repoName + "/pullRequests/" + number;
            }
            // The pull request number is the link text.
            return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\"", url, number, title);
        } catch (JSONException e) {
            LOG.error("プルリクエストのリンク用JSONの生成に失敗しました。", e);
            // Failure returns null rather than an empty string, so callers must handle null.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createContentJson() throws JSONException {
        JSONObject contentJson = getContentJsonObject();

        if (contentJson.has("changes")) {
            // The TextProvider is fetched only when there are changes to localize.
            TextProvider textProvider = TextProviderUtil.getTextProvider();
            JSONArray changes = contentJson.getJSONArray("changes");
            int n = changes.length();
            for (int i = 0; i < n; i++) {
                JSONObject change = changes.getJSONObject(i);

                String field = change.getString("field");
                // Every change entry is localized whatever its type, e.g. field "status" uses
                // "lbl.git.pullRequest.status".
                change.put("field_text", textProvider.getText("lbl.git.pullRequest." + field)); // フィールド名の変更

                if ("status".equals(field)) {
                    if (change.has("new_value")) {
                        // Status "open" would be replaced with the text of
                        // "lbl.git.pullRequest.status.open".
                        change.put("new_value", textProvider.getText("lbl.git.pullRequest.status." + change.getString("new_value")));
                    }
                    if (change.has("old_value")) {
                        change.put("old_value", textProvider.getText("lbl.git.pullRequest.status." + change.getString("old_value")));
                    }
                }
            }
        }

        return contentJson.toString();
    }
}
