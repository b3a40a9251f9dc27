/*
 * Builds the JSON for activities in which users join or leave a project. The content fragment
 * serializes the stored "users" and, when present, "activities" values through toString. The link
 * goes to the first user's profile when both keys exist, and otherwise to the project page with
 * its escaped name and icon.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectUserActivity extends AbstractActivity {

    private static final long serialVersionUID = 8023821376715617904L;

    private static final String FORMAT_URL_PROJECT = "projects/%s";
    private static final String FORMAT_URL_PROFILE = "user/%s";

    ProjectUserActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String createContentJson() throws JSONException {
        JSONObject jsonObject = getContentJsonObject();
        if (jsonObject.has("users") && jsonObject.has("activities")) {
            // get().toString() serializes whatever JSON value is stored, so arrays and objects
            // come out as JSON text.
            return "{\"activities\": " + jsonObject.get("activities").toString() + ",\"users\": " + jsonObject.get("users").toString() + " }";
        } else if (jsonObject.has("users")) {
            return "{ \"users\": " + jsonObject.get("users").toString() + " }";
        }
        // With neither key present this yields an empty object; "activities" alone is ignored.
        return "{}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        try {
            JSONObject jsonObject = getContentJsonObject();
            if (jsonObject.has("activities") && jsonObject.has("users")) {
                JSONArray users = jsonObject.getJSONArray("users");
                // Only the first user is linked; an empty array makes getJSONObject(0) throw,
                // which the catch turns into an empty string.
                JSONObject user = users.getJSONObject(0);
                String userId = user.getString("user_id");
                // The profile URL and the link text both use user_id, e.g. "u1" gives "user/u1".
                String url = String.format(FORMAT_URL_PROFILE, userId);
                // Only the name is escaped for JSON; the icon string is inserted as stored.
                String title = AjaxHelper.escapeJson(user.getString("name"));
                String icon = user.getString("icon");

                return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\", \"icon\": \"%s\"", url, userId, title, icon);
            }
            // Falls back to the project page, e.g. key "PROJ" gives "projects/PROJ".
            String key = getProject().getKey();
            String url = String.format(FORMAT_URL_PROJECT, key);
            String title = AjaxHelper.escapeJson(getProject().getName());
            String icon = getProjectIconPath(getProject());
            return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\", \"icon\": \"%s\"", url, key, title, icon);
        } catch (JSONException e) {
            LOG.error("プロジェクトユーザ参加/脱退の活動データの取得に失敗", e);
            return "";
        }
    }

}
