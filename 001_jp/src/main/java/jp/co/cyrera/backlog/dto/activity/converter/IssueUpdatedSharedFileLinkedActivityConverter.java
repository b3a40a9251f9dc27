/*
 * Reports that shared files were linked to an issue, as an ordinary ISSUE_UPDATED activity. The
 * issue is the resource and supplies the project id. The content is the parent's issue fragment
 * followed by a shared_files array built from the issue's shared-file links. No comment or
 * changelog is involved.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.service.StatusService;

import org.apache.commons.lang.StringUtils;

public class IssueUpdatedSharedFileLinkedActivityConverter extends AbstractIssueActivityConverter<Issue> {

    private static final long serialVersionUID = -5937718023356596863L;

    private final static String FORMAT_JSON_SHARED_FILE = "{ \"id\": %d, \"dir\": \"%s\", \"name\": \"%s\", \"size\": %d }";

    public IssueUpdatedSharedFileLinkedActivityConverter(Issue resource, StatusService statusService) {
        super(resource, statusService, null);
    }

    @Override
    public ActivityType getType() {
        return ActivityType.ISSUE_UPDATED;
    }

    @Override
    final Integer getProjectId() {
        return getResouce().getProjectId();
    }

    @Override
    public String createContentJson() {
        Issue issue = this.getResouce();
        String contentJson = createIssueContentJson(issue);
        String jsonSharedFiles = this.createSharedFilesContentJson(issue);
        if (StringUtils.isNotBlank(jsonSharedFiles)) {
            contentJson = contentJson + ", " + jsonSharedFiles;
        }
        return "{" + contentJson + "}";
    }

    private String createSharedFilesContentJson(Issue issue) {
        // Null or empty links return an empty fragment, which createContentJson drops, so the
        // content then holds only the issue fields.
        if (issue.getIssueSharedFileLinks() == null || issue.getIssueSharedFileLinks().size() == 0) {
            return "";
        }

        String jsonSharedFiles = "";
        List<String> sharedFiles = new ArrayList<String>(issue.getIssueSharedFileLinks().size());
        for (IssueSharedFileLink link : issue.getIssueSharedFileLinks()) {
            SharedFile file = link.getSharedFile();
            // Directory and name are escaped and quoted, while id and size are bare numbers, e.g.
            // { "id": 5, "dir": "docs", "name": "a.txt", "size": 120 }. Every link needs a
            // non-null shared file here.
            sharedFiles.add(String.format(FORMAT_JSON_SHARED_FILE, file.getId(), escape(file.getDir()), escape(file.getName()), file.getSize()));
        }
        jsonSharedFiles = StringUtils.join(sharedFiles, ",");
        return "\"shared_files\": [" + jsonSharedFiles + "]";
    }
}
