/*
 * Web action that shows the difference of one repository file between fromRevision and toRevision.
 * execute resolves the project by key in the current space and applies the same read check as the
 * other repository views: "error.notjoined" for users who can edit the project, otherwise
 * "error.notfound". It then loads the diff, the file's revisions up to toRevision and the file
 * name for the view. getFromRevisionForTitle supplies the starting revision as text.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.Diff;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class ViewRepositoryFileDiff extends AbstractViewRepository {
    private static final long serialVersionUID = 1707477662645071982L;
    private SubversionService subversionService;
    private String projectKey;

    public void setSubversionService(SubversionService subversionService) {
        this.subversionService = subversionService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    private String path = "";

    @Override
    public String getPath() {
        return this.path;
    }

    /**
     * @param repositoryFile the path to set
     */
    @RequestParam
    public void setPath(final String repositoryFile) {
        this.path = PathUtil.removeFirstSlash(repositoryFile);
    }

    /**
     * Starting revision of the diff. getFromRevisionForTitle treats -1 as the revision before
     * toRevision.
     */
    private long fromRevision;

    public long getFromRevision() {
        return fromRevision;
    }

    /**
     * @param fromRevision the fromRevision to set
     */
    @RequestParam
    public void setFromRevision(final long fromRevision) {
        this.fromRevision = fromRevision;
    }

    private long toRevision;

    public long getToRevision() {
        return toRevision;
    }

    /**
     * @param toRevision the toRevision to set
     */
    @RequestParam
    public void setToRevision(final long toRevision) {
        this.toRevision = toRevision;
    }

    private Project project;

    @Override
    public Project getProject() {
        return project;
    }

    private Diff diff;

    public Diff getDiff() {
        return diff;
    }

    private List<FileRevision> revisions = Collections.emptyList();

    public List<FileRevision> getRevisions() {
        return revisions;
    }

    private String name;

    public String getName() {
        return name;
    }

    public final String execute() throws Exception {
        project = this.projectService.getProjectByKey(this.getCurrentSpace(), this.projectKey);
        if (project == null) {
            return "error.notfound";
        }
        final User loginUser = this.getLoginUser();
        if (!authorizationService.canReadSubversion(loginUser, project)) {
            if (this.authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }
        setCurrentProjectId(project.getId());
        // コミットメッセージを表示する為リビジョン情報を取得
        diff = subversionService.diff(project, path, fromRevision, toRevision, loginUser);
        // The revision list is bounded by toRevision, not by fromRevision.
        revisions = subversionService.getFileRevisions(project, path, toRevision, loginUser);

        // ファイル名関連
        final String[] pathSplited = PathUtil.splitPath(path);
        // The name is the last segment of the path that setPath already stripped of its leading
        // slash.
        name = pathSplited[pathSplited.length - 1];
        return SUCCESS;
    }

    /**
     * Returns fromRevision as text unless it is -1, and then returns toRevision - 1. Example:
     * from=-1, to=42 gives "41"; from=40 gives "40". A fromRevision that was never set stays 0,
     * which is not -1, so "0" is returned.
     */
    public final String getFromRevisionForTitle() {
        if (fromRevision != -1) {
            return fromRevision + "";
        }
        return (toRevision - 1) + "";
    }
}
