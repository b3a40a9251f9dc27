/*
 * Backs the shared-file browser of a project in two modes. execute renders the page: it checks the
 * project and read access, resolves the current folder when dir is not the root, and loads the
 * latest entries and the updater list. listSharedFile is the Ajax call that lists one folder's
 * entries sorted by the sort and order fields, and getEntriesJson turns that list into JSON with
 * separate dirs and files arrays. Blank request values for dir, sort and order keep their
 * defaults.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.support.SharedFileComparator;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.EscapeTool;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class ListSharedFile extends AbstractViewSharedFile {

    private static final long serialVersionUID = 4937115804408553626L;

    /**
     * Number of recent entries execute loads for the page.
     */
    public static final int     DEFAULT_LATEST_NUM = 10;
    public static final String  DEFAULT_SORT = "TYPE";
    public static final String  DEFAULT_ORDER = "ASC";

    private String projectKey;

    public String getProjectKey() {
        return projectKey;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Folder path relative to the project root; the empty default means the root.
     */
    private String dir = "";


    @Override
    public String getDir() {
        return dir;
    }

    @RequestParam
    public void setDir(String dir) {
        if (StringUtils.isNotBlank(dir)) {
            this.dir = dir;
        }
    }

    private String sort = DEFAULT_SORT;

    public String getSort() {
        return sort;
    }

    @RequestParam
    public void setSort(String sort) {
        if (StringUtils.isNotBlank(sort)) {
            this.sort = sort;
        }
    }

    private String order = DEFAULT_ORDER;

    public String getOrder() {
        return order;
    }

    @RequestParam
    public void setOrder(String order) {
        if (StringUtils.isNotBlank(order)) {
            this.order = order;
        }
    }

    private Project project;
    private SharedFile entry;
    private List<SharedFile> entries;
    private List<SharedFile> latests;
    private List<User> users;

    @Override
    public Project getProject() {
        return project;
    }

    public SharedFile getEntry() {
        return entry;
    }

    public List<SharedFile> getEntries() {
        return entries;
    }

    public List<SharedFile> getLatests() {
        return latests;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * Splits the loaded entries into folders and plain files, each serialised through
     * SharedFileJSON, e.g. entries "a" (folder) and "b.txt" give a files array holding b.txt and a
     * dirs array holding a. It reads entries, so it only works after listSharedFile has filled
     * them.
     */
    public String getEntriesJson() throws JSONException {
        JSONObject ret = new JSONObject();
        List<SharedFileJSON> dirs = new ArrayList<SharedFileJSON>();
        List<SharedFileJSON> files = new ArrayList<SharedFileJSON>();
        for (SharedFile file : entries) {
            SharedFileJSON json = new SharedFileJSON(file);
            if (file.isDirectory()) {
                dirs.add(json);
            } else {
                files.add(json);
            }
        }
        ret.put("files", files);
        ret.put("dirs", dirs);
        return ret.toString();
    }

    @Override
    public final String execute() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canReadSharedFile(loginUser, project)) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        // Stripping slashes first makes "/" or "//" count as the root, for which no entry is
        // looked up. A non-empty parent is wrapped in slashes, e.g. "a/b" becomes "/a/b/", an
        // empty one becomes "/", and the name is the last segment from getCurrentDir.
        if (StringUtils.isNotEmpty(StringUtils.strip(dir, "/"))) {
            String parentDir = getParentDir();
            if (StringUtils.isEmpty(parentDir)) {
                parentDir = "/";
            } else {
                parentDir = "/" + parentDir + "/";
            }
            String name = getCurrentDir();
            try {
                entry = sharedFileService.getDirByName(project, parentDir, name);
            } catch (DirNotFoundException e) {
                return "error.notfound";
            }
        }

        latests = sharedFileService.getLatest(project, DEFAULT_LATEST_NUM);

        users = sharedFileService.getUpdatedUser(project.getId());

        return SUCCESS;
    }

    public final String listSharedFile() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        User loginUser = getLoginUser();
        // Without read access, users who can edit the project get NONE with nothing written;
        // others get a not-found Ajax response.
        if (!authorizationService.canReadSharedFile(loginUser, project)) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return NONE;
            }
            AjaxHelper.responseNotFound();
            return NONE;
        }

        setCurrentProjectId(project.getId());

        try {
            // The service normalises the folder path before listing; a missing folder gives a
            // not-found Ajax response.
            entries = sharedFileService.getEntries(project, getLoginUser(), sharedFileService.normalizeDir(dir));
        } catch (DirNotFoundException e) {
            AjaxHelper.responseNotFound();
            return NONE;
        }
        // Sorting is done here in place, with a comparator built from the sort and order values
        // (TYPE and ASC by default).
        Collections.sort(entries, new SharedFileComparator(sort, order));
        return SUCCESS;
    }

    /**
     * Renders one entry as a JSON object with id and name. The name is escaped for JavaScript by
     * EscapeTool before it goes inside the quoted string, and org.json embeds the text as is
     * because the class implements JSONString.
     */
    static class SharedFileJSON implements JSONString {
        static final String FORMAT = "\"id\":%d, \"name\":\"%s\"";
        SharedFile file;
        SharedFileJSON(SharedFile file) {
            this.file = file;
        }

        @Override
        public String toJSONString() {
            EscapeTool escape = new EscapeTool();
            Object[] args = new Object[]{file.getId(), escape.javascript(file.getName())};
            return "{" + String.format(FORMAT, args) + "}";
        }
    }

    /**
     * Builds the archive name from the project key, so project must already have been resolved by
     * an action.
     */
    public String getArchiveFileName(){
        return sharedFileService.createArchiveFileName(project.getKey());
    }

    public long getArchiveFileSizeLimit(){
        return sharedFileService.getArchiveFileSizeLimit();
    }

    /**
     * Last segment of dir, e.g. "a/b/" gives "b", since StringUtils.split drops empty tokens.
     */
    private String getCurrentDir() {
        String[] dirs = StringUtils.split(getDir(), '/');
        return dirs[dirs.length -1];
    }
}
