/*
 * Reuses IssueActivity's content handling for an update that touched several issues at once, but
 * replaces the link fragment with a list. The content JSON's "link" field holds the issue entries,
 * and each one gets the same text and URL a single issue link would have.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueMultiUpdateActivity extends IssueActivity {

    IssueMultiUpdateActivity(ProjectActivity activity, ProjectActivityNotify projectActivityNotify) {
        super(activity, projectActivityNotify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        try {
            JSONObject contentJsonObject = getContentJsonObject();
            // The "link" value is read as a string and parsed into its own array, separate from
            // the content object.
            JSONArray linkArray = new JSONArray(contentJsonObject.getString("link"));

            String key, url;
            for (int i = 0, len = linkArray.length(); i < len; i++) {
                JSONObject link = linkArray.getJSONObject(i);

                key = getProject().getKey() + "-" + link.getString("key_id");
                url = String.format(FORMAT_URL, key);

                // Only presence is checked here, so a comment stored as JSON null makes
                // getJSONObject throw, which leads to the empty list below.
                if (link.has("comment")) {
                    JSONObject comment = link.getJSONObject("comment");
                    if (comment.has("id")) {
                        url += String.format(FORMAT_URL_COMMENT_HASH, comment.get("id"));
                    }
                }

                link.put("text", key);
                link.put("url", url);
            }

            // Each entry keeps its stored keys and gains text and url, e.g.
            // {"key_id":"12","text":"PROJ-12","url":"view/PROJ-12"}.
            return "\"list\": " + linkArray.toString();
        } catch (JSONException e) {
            // Any failure gives an empty list without logging, so the fragment always has a "list"
            // key.
            return "\"list\": []";
        }
    }
}
