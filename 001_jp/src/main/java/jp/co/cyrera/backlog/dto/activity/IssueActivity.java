/*
 * Turns a stored issue activity's content JSON into the two fragments an activity supplies: a link
 * to the issue, or to one of its comments, and a content document prepared for display. Both
 * methods start from getContentJsonObject and take the project key from getProject.
 * createContentJson changes the parsed object in place and then serializes it. It replaces raw
 * status, priority and resolution codes with labels from the current TextProvider and adds flags
 * to attachments and shared files. The notification state read through isNotification and
 * getNotificationReson decides whether an assignment is flagged for the reader.
 */
package jp.co.cyrera.backlog.dto.activity;

import com.opensymphony.xwork.TextProvider;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.backlog.util.PdfUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueActivity extends AbstractActivity implements Serializable {

    private static final long serialVersionUID = 7385466212387353616L;

    /**
     * Protected so subclasses build the same issue URL: the issue key "PROJ-12" gives
     * "view/PROJ-12".
     */
    protected static final String FORMAT_URL = "view/%s";
    /**
     * Project key, directory and name are joined with no separator added, so any slash between
     * them must already be part of the values.
     */
    private static final String FORMAT_URL_SHARED_FILE = "file/%s%s%s";
    /**
     * Appended to a view URL, so comment id 5 gives "view/PROJ-12#comment-5"; %d needs an integral
     * JSON value for the id.
     */
    protected static final String FORMAT_URL_COMMENT_HASH = "#comment-%d";

    IssueActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        // Returns bare key/value pairs with no surrounding braces, which the caller is left to
        // wrap into an object.
        try {
            JSONObject jsonObject = getContentJsonObject();
            // key_id may be any JSON value because it is read through toString; project "PROJ"
            // with key_id 12 gives "PROJ-12", which serves as both the URL path and the link text.
            String key = getProject().getKey() + "-" + jsonObject.get("key_id").toString();
            String url = String.format(FORMAT_URL, key);

            // A comment that is missing or JSON null leaves the URL without an anchor.
            if (jsonObject.has("comment") && !jsonObject.isNull("comment")) {
                JSONObject comment = jsonObject.getJSONObject("comment");
                if (comment.has("id")) {
                    url += String.format(FORMAT_URL_COMMENT_HASH, comment.get("id"));
                }
            }

            String title = getJsonString(jsonObject, "summary");

            // The three values are placed between quotes as they are, with no further encoding at
            // this step.
            return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\"", url, key, title);
        } catch (JSONException e) {
            LOG.error("課題の活動内容リンク用JSONの生成に失敗", e);
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String createContentJson() throws JSONException {
        TextProvider textProvider = TextProviderUtil.getTextProvider();
        JSONObject jsonObject = getContentJsonObject();

        // Entries are edited in place inside the parsed object, so the serialized result at the
        // end carries the replaced values.
        if (jsonObject.has("changes")) {
            JSONArray changes = jsonObject.getJSONArray("changes");
            int n = changes.length();
            for (int i = 0; i < n; i++) {
                JSONObject change = changes.getJSONObject(i);

                // Only entries typed "standard" are localized; entries of any other type, or with
                // no type, keep their raw field name as field_text.
                if (change.has("type") && "standard".equals(change.getString("type"))) {
                    String field = change.getString("field");
                    // The label key is built from the raw field, e.g. field "status" looks up
                    // "lbl.changelog.status".
                    change.put("field_text", textProvider.getText("lbl.changelog." + field)); // フィールド名の変更

                    if ("status".equals(field)) { // ステータス
                        if (change.has("new_value")) {
                            // The raw code becomes a label key, e.g. new_value "2" is replaced
                            // with the text of "lbl.status.2".
                            change.put("new_value", textProvider.getText("lbl.status." + change.getString("new_value")));
                        }
                        if (change.has("old_value")) {
                            change.put("old_value", textProvider.getText("lbl.status." + change.getString("old_value")));
                        }
                    }
                    if ("priority".equals(field)) { // 優先度
                        if (change.has("new_value")) {
                            change.put("new_value", textProvider.getText("lbl.priority." + change.getString("new_value")));
                        }
                        if (change.has("old_value")) {
                            change.put("old_value", textProvider.getText("lbl.priority." + change.getString("old_value")));
                        }
                    }
                    if ("resolution".equals(field)) { // 完了理由
                        if (change.has("new_value")) {
                            String newValue = change.getString("new_value");
                            // A blank value (empty or whitespace) means there is no resolution, so
                            // it shows the emptyValue label instead of looking up the bare key
                            // "lbl.resolution.".
                            change.put("new_value", StringUtils.isBlank(newValue) ? textProvider.getText("lbl.changelog.emptyValue") : textProvider.getText("lbl.resolution." + newValue));
                        }
                        if (change.has("old_value")) {
                            String oldValue = change.getString("old_value");
                            change.put("old_value", StringUtils.isBlank(oldValue) ? textProvider.getText("lbl.changelog.emptyValue") : textProvider.getText("lbl.resolution." + oldValue));
                        }
                    }
                    if ("assigner".equals(field)) {
                        // 自分が担当者になったとき、新たに出来た課題が自分宛てになったときは明示
                        if (isNotification() && ProjectActivityNotify.REASON_ASSIGNED.equals(getNotificationReson())) {
                            change.put("notification", Boolean.TRUE);
                        }
                    }

                } else {
                    change.put("field_text", change.getString("field"));
                }
            }
        } else {
            // With no changes array, an issue created and notified to its assignee gets a single
            // synthetic assignment change, so the view shows who it was assigned to.
            if (ActivityType.ISSUE_CREATED.name().equals(getType())
                    && isNotification()
                    && ProjectActivityNotify.REASON_ASSIGNED.equals(getNotificationReson())) {

                JSONArray changes = new JSONArray();
                JSONObject change = new JSONObject();
                change.put("type", "standard");
                // The field is already the localized label here, unlike the loop above where field
                // keeps the raw name.
                change.put("field", textProvider.getText("lbl.changelog.assigner"));
                change.put("field_text", textProvider.getText("lbl.changelog.assigner"));
                // The assignee name comes from the notification's user and is escaped, because it
                // is not taken from stored JSON.
                change.put("new_value", escape(getProjectActivityNotify().getUser().getName()));
                change.put("notification", Boolean.TRUE);
                changes.put(change);
                jsonObject.put("changes", changes);
            }
        }

        // 添付ファイル
        if (jsonObject.has("attachments")) {
            JSONArray attachments = jsonObject.getJSONArray("attachments");
            int n = attachments.length();
            for (int i = 0; i < n; i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                String name = attachment.getString("name");
                long size = attachment.getLong("size");

                // A thumbnail needs an image name, a stored id and a size below 1,048,576 bytes; a
                // file of exactly 1,048,576 bytes is excluded because the comparison is strict.
                attachment.put("thumbnail", ImageUtil.isImageFileName(name) && attachment.has("id") && size < 1024 * 1024);
                attachment.put("pdf", PdfUtil.isPdfFileName(name) && attachment.has("id"));
                attachment.put("type", FileIconUtil.getFileIcon(name));
            }
        }

        // 共有ファイル
        if (jsonObject.has("shared_files")) {
            JSONArray sharedFiles = jsonObject.getJSONArray("shared_files");
            int n = sharedFiles.length();
            for (int i = 0; i < n; i++) {
                JSONObject sharedFile = sharedFiles.getJSONObject(i);
                String dir = sharedFile.getString("dir");
                String name = sharedFile.getString("name");
                long size = sharedFile.getLong("size");

                sharedFile.put("thumbnail", ImageUtil.isImageFileName(name) && sharedFile.has("id") && size < 1024 * 1024);
                sharedFile.put("type", FileIconUtil.getFileIcon(name));
                // リンクを生成
                JSONObject linkJsonObject = new JSONObject();
                // The path from project key, dir and name is encoded through
                // UrlEncoder.encodeBody; the link text stays the plain file name.
                linkJsonObject.put("url", UrlEncoder.encodeBody(String.format(FORMAT_URL_SHARED_FILE, getProject().getKey(), dir, name)));
                linkJsonObject.put("text", name);
                sharedFile.put("link", linkJsonObject);
            }

        }

        // Serializes the whole object, including any keys this method did not touch.
        return jsonObject.toString();
    }

}
