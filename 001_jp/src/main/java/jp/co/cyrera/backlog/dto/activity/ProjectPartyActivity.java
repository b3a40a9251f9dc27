/*
 * Builds the JSON for activities in which parties join or leave a project. The content fragment
 * passes the stored "parties" and, when present, "activities" values through as raw text. The link
 * goes to the first party's profile when both keys exist, and otherwise to the project page with
 * its name and icon.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectPartyActivity extends AbstractActivity {

    private static final long serialVersionUID = -7106910871438625341L;

    private static final String FORMAT_URL_PROJECT = "projects/%s";
    private static final String FORMAT_URL_PROFILE = "party/%s";

    ProjectPartyActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String createContentJson() throws JSONException {
        JSONObject jsonObject = getContentJsonObject();
        if (jsonObject.has("parties") && jsonObject.has("activities")) {
            // The stored values are spliced in as text and not re-encoded, so their text must
            // itself be valid JSON.
            return "{\"activities\": " + jsonObject.getString("activities") + ",\"parties\": " + jsonObject.getString
                    ("parties") + " }";
        } else if (jsonObject.has("parties")) {
            return "{ \"parties\": " + jsonObject.getString("parties") + " }";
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
            if (jsonObject.has("activities") && jsonObject.has("parties")) {
                JSONArray parties = jsonObject.getJSONArray("parties");
                // Only the first party is linked; an empty array makes getJSONObject(0) throw,
                // which the catch turns into an empty string.
                JSONObject party = parties.getJSONObject(0);
                String partyId = party.getString("id");
                // Party id "abc" gives "party/abc", and the same id serves as the link text.
                String url = String.format(FORMAT_URL_PROFILE, partyId);
                // Only the name is escaped for JSON; the icon value is inserted as stored.
                String title = AjaxHelper.escapeJson(party.getString("name"));
                String icon = party.getString("icon");

                return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\", \"icon\": \"%s\"", url, partyId, title, icon);
            }
            // Falls back to the project itself: key "PROJ" gives "projects/PROJ", with the escaped
            // project name as title.
            String key = getProject().getKey();
            String url = String.format(FORMAT_URL_PROJECT, key);
            String title = AjaxHelper.escapeJson(getProject().getName());
            String icon = getProjectIconPath(getProject());
            return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\", \"icon\": \"%s\"", url, key, title, icon);
        } catch (JSONException e) {
            LOG.error("プロジェクトパーティ参加/脱退の活動データの取得に失敗", e);
            return "";
        }
    }

}
