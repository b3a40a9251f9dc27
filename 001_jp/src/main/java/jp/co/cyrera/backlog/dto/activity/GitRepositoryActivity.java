/*
 * Renders the creation of a Git repository: the stored content is passed through as the content
 * JSON, and a link to the repository is built from its name.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gitリポジトリ作成のActivityクラス
 */
public class GitRepositoryActivity extends AbstractActivity {

  private static final long serialVersionUID = -7034105285918918587L;

  /** GitリポジトリのURL整形フォーマット */
  private static final String FORMAT_URL = "git/%s/%s";

  GitRepositoryActivity(ProjectActivity activity, ProjectActivityNotify notify) {
    super(activity, notify);
  }

  @Override
  String createContentJson() {
    // コンテンツJSONはそのまま
    return this.getContentJson();
  }

  @Override
  String createLinkJson() {
    try {

      JSONObject jsonObject = this.getContentJsonObject();

      // リポジトリ情報
      JSONObject repository = jsonObject.getJSONObject("repository");

      // The escaped name is used for the URL, the text and the title. With key PRJ and name app,
      // the url is "git/PRJ/app".
      String repoName = escape(repository.getString("name"));
      String url = String.format(FORMAT_URL, escape(getProject().getKey()), repoName);
      String title = repoName;

      return String.format(FORMAT_JSON_LINK, url, repoName, title);

    } catch (JSONException e) {

      // 例外発生時は、リンクを付けない
      LOG.error("Gitリポジトリの更新内容JSONの生成に失敗", e);
      // Only the link is dropped on failure; toJson still emits the rest of the object.
      return "";
    }
  }
}
