/*
 * Builds display JSON for version and milestone activities. The content fragment wraps the stored
 * object under "version" after adding a label for each change's field, and the link always points
 * at the project page with the project's escaped name and icon.
 */
package jp.co.cyrera.backlog.dto.activity;

import com.opensymphony.xwork.TextProvider;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バージョン・マイルストーンの活動情報を表すクラスです。
 */
public class VersionActivity extends AbstractActivity {

    private static final long serialVersionUID = 6152897080550952552L;

    private static final String FORMAT_URL_PROJECT = "projects/%s";

    VersionActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createContentJson() throws JSONException {
        TextProvider textProvider = TextProviderUtil.getTextProvider();
        JSONObject jsonObject = getContentJsonObject();
        // A changes key that is missing or JSON null is skipped; old and new values are never
        // relabeled.
        if (jsonObject.has("changes") && !jsonObject.isNull("changes")) {
            JSONArray changes = jsonObject.getJSONArray("changes");
            int n = changes.length();
            for (int i = 0; i < n; i++) {
                JSONObject change = changes.getJSONObject(i);
                String field = change.getString("field");
                // Field "name" would look up "lbl.changelog.name".
                change.put("field_text", textProvider.getText("lbl.changelog." + field));
            }
        }
        // Keys other than changes are passed through unchanged inside the wrapper.
        return "{ \"version\":" + jsonObject.toString() + "}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        try {
            // The parsed result is not used, but a content parse failure still reaches the catch
            // and gives an empty string.
            getContentJsonObject();
            String key = getProject().getKey();
            // Key "PROJ" gives "projects/PROJ"; the key is also the link text.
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
