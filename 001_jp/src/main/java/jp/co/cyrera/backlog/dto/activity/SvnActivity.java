/*
 * Wraps one repository revision into a one-element "revisions" array for display, adding the
 * activity time and a link to the revision. The link fragment is empty.
 */
package jp.co.cyrera.backlog.dto.activity;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SvnActivity extends AbstractActivity {

    private static final long serialVersionUID = 7798906132888691164L;

    private static final String FORMAT_URL = "rev/%s/%d";

    SvnActivity(ProjectActivity activity, ProjectActivityNotify notify) {
        super(activity, notify);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createContentJson() throws JSONException {
        JSONObject jsonObject = getContentJsonObject();
        String rev = jsonObject.getString("rev");
        // The activity's own time is added as "created".
        jsonObject.put("created", getDatetime());

        // リンク
        JSONObject linkJsonObject = new JSONObject();
        // NumberUtils.toInt gives 0 for a non-numeric rev, so rev "42" gives "rev/PROJ/42" but
        // "abc" gives "rev/PROJ/0".
        linkJsonObject.put("url", String.format(FORMAT_URL, getProject().getKey(), NumberUtils.toInt(rev)));
        // The text keeps the raw value, e.g. "r42".
        linkJsonObject.put("text", "r" + rev);

        jsonObject.put("link", linkJsonObject);
        return "{ \"revisions\": [" + jsonObject.toString() + "] }";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String createLinkJson() {
        // An empty string means this activity contributes no link fields.
        return "";
    }

}
