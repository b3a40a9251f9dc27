/*
 * Turns a stored file record into content JSON: a "files" array holding that single record, with
 * fields added for display and a link to the file. No top-level link is produced.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共有ファイルの各種プロジェクト活動アクティビティ
 */
public class FileActivity extends AbstractActivity {

    private static final long serialVersionUID = 6152897080550952552L;

    /** 共有ファイルリンクのURL整形フォーマット */
    private static final String FORMAT_URL = "file/%s%s%s";

    FileActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    @Override
    String createContentJson() throws JSONException {

        JSONObject jsonObject = this.getContentJsonObject();

        String dir = jsonObject.getString("dir");
        // The name is HTML-unescaped and written back, so the output name, the icon choice and the
        // URL all use the unescaped form.
        String name = StringEscapeUtils.unescapeHtml(jsonObject.getString("name"));

        jsonObject.put("name", name);

        long size = jsonObject.getLong("size");
        // A thumbnail is offered only for an image name with an "id" key and a size under
        // 1,048,576 bytes; a 2,000,000-byte image gives false.
        jsonObject.put("thumbnail", ImageUtil.isImageFileName(name) && jsonObject.has("id") && size < 1024 * 1024);
        jsonObject.put("type", FileIconUtil.getFileIcon(name));

        // Replaces any stored "created" value with this activity's formatted datetime.
        jsonObject.put("created", getDatetime());

        JSONObject linkJsonObject = new JSONObject();

        // The format adds no separators, so dir must carry its own slashes: key PRJ, dir "/docs/"
        // and name a.png give "file/PRJ/docs/a.png" before encoding.
        linkJsonObject.put("url", UrlEncoder.encodeBody(String.format(FileActivity.FORMAT_URL, getProject().getKey(), dir, name)));
        linkJsonObject.put("text", name);
        jsonObject.put("link", linkJsonObject);

        return "{ \"files\": [" + jsonObject.toString() + "] }";
    }

    @Override
    String createLinkJson() {
        // A blank result makes toJson leave out the "link" key.
        return "";
    }
}
