/*
 * Prepares display JSON for wiki page activities: it adds flags to attachments and, for edits
 * after version 1, a condensed rendering of the diff. DiffFormatter walks diff text whose angle
 * brackets are HTML escaped. It reads hunk headers such as "3a4,5" or "2,3c2" and keeps only the
 * lines of one side, putting an ellipsis line between hunks that are not adjacent. The link points
 * at the page by its id and uses the escaped page name as text.
 */
package jp.co.cyrera.backlog.dto.activity;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.backlog.util.PdfUtil;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiActivity extends AbstractActivity implements Serializable {

    private static final long serialVersionUID = 7798252761974417794L;
    /**
     * %d needs an integral id, e.g. 10 gives "alias/wiki/10".
     */
    private static final String FORMAT_URL = "alias/wiki/%d";

    WikiActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createContentJson() throws JSONException {
        JSONObject jsonObject = getContentJsonObject();

        // 添付ファイル
        if (jsonObject.has("attachments")) {
            JSONArray attachments = jsonObject.getJSONArray("attachments");
            int n = attachments.length();
            for (int i = 0; i < n; i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                String name = attachment.getString("name");
                long size = attachment.getLong("size");

                // Same thumbnail rule as issue attachments: an image name, an id, and fewer than
                // 1,048,576 bytes.
                attachment.put("thumbnail", ImageUtil.isImageFileName(name) && attachment.has("id") && size < 1024 * 1024);
                attachment.put("pdf", PdfUtil.isPdfFileName(name) && attachment.has("id"));
                attachment.put("type", FileIconUtil.getFileIcon(name));
            }
        }

        // 差分
        if (jsonObject.has("version")) {
            // getInt throws if the version is not numeric, and the exception leaves this method
            // through its throws clause.
            int version = jsonObject.getInt("version");
            // 2以上の場合は差分がある
            if (version > 1) {
                String diff;
                // 一つ前のバージョン
                jsonObject.put("prevVersion", version - 1);
                // 差分
                if (jsonObject.has("diff")) {
                    diff = jsonObject.getString("diff");
                    // A fresh formatter is built for each diff because it keeps its output and
                    // state in fields.
                    jsonObject.put("formattedDiff", new DiffFormatter(diff).format());
                }
            }
        }

        return jsonObject.toString();
    }

    /**
     * Matches add or delete headers and captures the right-hand range, e.g. "3a4,5" gives "4,5"
     * and "5d4" gives "4".
     */
    private static Pattern PATTERN_ADD_OR_DELETE_LINE = Pattern.compile("^[0-9,]+[ad]([0-9,]+)$");
    /**
     * Matches change headers and captures the left-hand range, e.g. "2,3c2,4" gives "2,3".
     */
    private static Pattern PATTERN_CHANGE_LINE = Pattern.compile("^([0-9,]+)[c][0-9,]+$");

    /**
     * Single use: the builder and state persist across calls, so a second format() call would
     * append the same output again.
     */
    static class DiffFormatter {
        private final String diff;
        /**
         * Chooses which side is kept: added "&gt;" lines after add or delete headers, and old
         * "&lt;" lines after change headers.
         */
        private boolean isChangeState = false;
        /**
         * -1 means no hunk has been seen yet, so no ellipsis is written before the first hunk.
         */
        private int currentLineNumber = -1;
        private StringBuilder builder = new StringBuilder();

        public DiffFormatter(String diff) {
            this.diff = diff;
        }

        public String format() {
            // Each line is tested against both header patterns and then the keep rule; a header
            // line never starts with an entity, so it is never copied.
            for (String line : diff.split("\\n")) {
                Matcher addOrDeleteLineMatcher = PATTERN_ADD_OR_DELETE_LINE.matcher(line);
                // The pattern is anchored with ^ and $ and no MULTILINE flag, so on one line
                // find() behaves as a whole-line match.
                if (addOrDeleteLineMatcher.find()) {
                    // add or delete (updateではない)
                    isChangeState = false;
                    setLineNumber(addOrDeleteLineMatcher.group(1));
                }

                Matcher changeLineMatcher = PATTERN_CHANGE_LINE.matcher(line);
                if (changeLineMatcher.find()) {
                    // update
                    isChangeState = true;
                    setLineNumber(changeLineMatcher.group(1));
                }

                // After an add or delete header, the added "&gt;" lines are kept. After a change
                // header, the old "&lt;" lines are kept. Both are emitted with a "&gt;&nbsp;"
                // prefix.
                if ((!isChangeState && line.startsWith("&gt;")) || (isChangeState && line.startsWith("&lt;"))) {
                    builder.append("&gt;&nbsp;");
                    // Both "&gt;" and "&lt;" are four characters, so either prefix is removed the
                    // same way; lines with raw angle brackets are never kept.
                    builder.append(line.substring(4)); // "&lt;".length
                    builder.append("\n");
                }
            }
            return chomp(builder.toString());
        }

        private void setLineNumber(String lineNumberString) {
            int startLineNumber;
            int endLineNumber;
            // "4,5" gives start 4 and end 5; "7" gives start and end 7.
            if (lineNumberString.contains(",")) {
                startLineNumber = Integer.parseInt(lineNumberString.substring(0, lineNumberString.indexOf(",")));
                endLineNumber = Integer.parseInt(lineNumberString.substring(lineNumberString.indexOf(",") + 1));
            } else {
                startLineNumber = endLineNumber = Integer.parseInt(lineNumberString);
            }

            // An ellipsis marks a gap: after a hunk ending at 5, a hunk starting at 9 gets one (6
            // < 9), but a hunk starting at 6 does not.
            if (currentLineNumber > 0 && currentLineNumber + 1 < startLineNumber) {
                builder.append("&hellip;\n");
            }
            // Only the end of the range is kept for comparison with the next header.
            currentLineNumber = endLineNumber;
        }

        /**
         * Removes trailing ellipsis lines first, then one newline, then a trailing "---", e.g.
         * "a\n&hellip;\n" becomes "a".
         */
        private String chomp(String origStr) {
            String str = origStr;
            while (str.endsWith("&hellip;\n")) {
                str = str.substring(0, str.length() - "&hellip;\n".length());
            }
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - "\n".length());
            }
            if (str.endsWith("---")) {
                str = str.substring(0, str.length() - "---".length());
            }
            return str;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        try {
            JSONObject jsonObject = getContentJsonObject();
            String url = String.format(FORMAT_URL, jsonObject.get("id"));
            // The escaped page name is the link text; the title is left empty.
            String text = AjaxHelper.escapeJson(jsonObject.getString("name"));
            String title = "";

            return String.format("\"url\": \"%s\", \"text\": \"%s\", \"title\": \"%s\"", url, text, title);
        } catch (JSONException e) {
            LOG.error("Wikiの活動内容リンク用JSONの生成に失敗", e);
            return "";
        }
    }

}
