/*
 * Renders a Git push: the stored content is parsed, each entry in "revisions" gets a "link" object
 * pointing to its commit, and the whole object is returned as the content JSON. A missing
 * "repository", "revisions", "name" or "rev" key throws JSONException, which toJson turns into its
 * error object.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GitコミットのActivityクラス
 */
public class GitActivity extends AbstractActivity {

    private static final long serialVersionUID = -2065598490762880927L;

    /** GitコミットのURL整形フォーマット */
    private static final String FORMAT_URL = "git/%s/%s/commit/%s";

    GitActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    @Override
    String createContentJson() throws JSONException {

        JSONObject jsonObject = this.getContentJsonObject();

        // リポジトリ情報
        JSONObject repository = jsonObject.getJSONObject("repository");

        // ========================================
        // リビジョン情報
        // ========================================
        JSONArray revisions = jsonObject.getJSONArray("revisions");

        int n = revisions.length();
        for (int i = 0; i < n; i++) {

            JSONObject revision = revisions.getJSONObject(i);

            // リンク情報の生成
            JSONObject linkJsonObject = new JSONObject();

            // With key PRJ, repository app and rev abc123, the url is "git/PRJ/app/commit/abc123"
            // and the text is "abc123".
            linkJsonObject.put("url", String.format(FORMAT_URL, getProject().getKey(), repository.getString("name"), revision.getString("rev")));
            linkJsonObject.put("text", revision.getString("rev"));
            revision.put("link", linkJsonObject);
        }

        // Returns the whole stored object, with the repository data and any other keys kept and
        // each revision now carrying its link.
        return jsonObject.toString();
    }

    @Override
    String createLinkJson() {
        // リンクJSONは生成せず、各リビジョンにリンクを付加する
        return "";
    }
}
