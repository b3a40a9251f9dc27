/*
 * Web action that shows one file from a project's Subversion repository at a requested revision,
 * and that also serves the file's bytes raw. Each of the four action methods first resolves the
 * project by key in the current space and then checks read access. A refused user gets
 * "error.notjoined" if they can edit the project, and "error.notfound" otherwise. execute loads
 * the file's revision list and repository entry, and picks one of three display modes for the
 * view: image, wiki-rendered HTML or plain lines. outputImage, outputRawText and download answer a
 * conditional GET with 304; otherwise they stream the file into the response. getNextRevision and
 * getPrevRevision read the revisions list that execute leaves behind.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import com.opensymphony.webwork.ServletActionContext;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.SubversionServiceFileTooBigException;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNLocationEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

public class ViewRepositoryFile extends AbstractViewRepository {
    private static final long serialVersionUID = 1546423843205793143L;
    private SubversionService subversionService;
    private WikiService wikiService;
    private String projectKey;

    public void setSubversionService(SubversionService subversionService) {
        this.subversionService = subversionService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    /**
     * Repository path of the file, stored without its leading slash. Its last segment becomes
     * name, and the raw-output methods fetch the whole path.
     */
    private String path = "";

    @Override
    public String getPath() {
        return this.path;
    }

    /**
     * @param pathFile the path to set
     */
    @RequestParam
    public void setPath(final String pathFile) {
        this.path = PathUtil.removeFirstSlash(pathFile);
    }

    /**
     * Alternative path, also stripped of its leading slash. execute retries the revision lookup
     * with it when path yields none, and uses it for the entry lookup whenever it is non-blank.
     */
    private String targetPath = "";

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * @param targetPathFile the targetPath to set
     */
    @RequestParam
    public void setTargetPath(final String targetPathFile) {
        this.targetPath = PathUtil.removeFirstSlash(targetPathFile);
    }

    /**
     * Requested revision. execute and the next/prev helpers compare it with
     * FileRevision.getRevision(), and it is passed to every service call.
     */
    private long r;

    public long getR() {
        return r;
    }

    /**
     * @param revision the revision to set
     */
    @RequestParam
    public void setR(final long revision) {
        this.r = revision;
    }

    private Project project;

    @Override
    public Project getProject() {
        return project;
    }

    /**
     * Within one execute call at most one of the three view flags becomes true: imageType for
     * images, textFormattableFile when a rendering engine matches the name, textType for plain
     * lines. If all are false, the file is shown as other content.
     */
    private boolean textType;

    public boolean isTextType() {
        return textType;
    }

    private boolean imageType;

    public boolean isImageType() {
        return imageType;
    }

    private boolean textFormattableFile;

    public boolean isTextFormattableFile() {
        return textFormattableFile;
    }

    private String[] lines;

    public String[] getLines() {
        return lines;
    }

    private RepositoryEntry entry;

    public RepositoryEntry getEntry() {
        return entry;
    }

    /**
     * Starts as an empty list, so the view and the next/prev helpers see no revisions rather than
     * null when execute stops early.
     */
    private List<FileRevision> revisions = Collections.emptyList();

    public List<FileRevision> getRevisions() {
        return revisions;
    }

    private String name;

    public String getName() {
        return name;
    }

    private Subversion subversion;

    public Subversion getSubversion() {
        return subversion;
    }

    /**
     * Rendered wiki output. It is set only when a rendering engine matched the file name.
     */
    private String html;

    public String getHtml() {
        return html;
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
        subversion = subversionService.getSubversion(project);
        // Revisions of path up to r. When none are found the lookup is retried with targetPath;
        // without a targetPath the file counts as not found.
        revisions = subversionService.getFileRevisions(project, path, r, loginUser);
        if (revisions.size() == 0) {
            if (StringUtils.isNotBlank(targetPath) == false) {
                return "error.notfound";
            }
            revisions = subversionService.getFileRevisions(project, targetPath, r, loginUser);
        }

        // リビジョン
        if (StringUtils.isNotBlank(targetPath) == false) {
            for (final FileRevision fileRevision : revisions) {
                if (fileRevision.getRevision() == r) {
                    entry = subversionService.getEntry(project, fileRevision.getPath(), r, loginUser);
                    break;
                }
            }
            // No revision matched r exactly, so the entry is looked up by targetPath instead.
            if (entry == null) {
                entry = subversionService.getEntry(project, targetPath, r, loginUser);
            }
        } else {
            entry = subversionService.getEntry(project, targetPath, r, loginUser);
        }

        // ファイル名
        final String[] pathSplited = PathUtil.splitPath(path);
        // The display name is the last segment of path, not of the entry's path. It also selects
        // the text rendering engine below.
        name = pathSplited[pathSplited.length - 1];

        // テキストタイプ
        if (entry.isImageFile()) {
            return displayFormattedImage();
        }

        try {
            // Content is read from the entry's path, which may differ from path. A null text file
            // and a SubversionServiceFileTooBigException both fall back to displayFormattedOther,
            // so the view shows neither text nor image.
            final RepositoryTextFile textFile = subversionService.getTextFile(project, r, entry.getPath(), loginUser);
            if (textFile == null) {
                return displayFormattedOther();
            }

            // An engine chosen by file name renders the whole content to HTML. Otherwise the
            // content is kept as separate lines for plain display.
            final TextRenderingEngine engine = this.wikiService.findTextRenderingEngineForFile(name);
            if (engine != null) {
                textFormattableFile = true;
                final String rawContent = textFile.getContent();
                html = wikiService.render(rawContent, this.getProject(), engine);
            } else {
                textType = true;
                lines = textFile.getContentLines();
            }
            return SUCCESS;
        } catch (final SubversionServiceFileTooBigException e) {
            return displayFormattedOther();
        }
    }

    public final String outputImage() throws Exception {
        // 画像の出力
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
        final HttpServletResponse response = ServletActionContext.getResponse();
        final HttpServletRequest request = ServletActionContext.getRequest();

        // Conditional GET: getDateHeader yields -1 when the header is absent. So the method ends
        // with 304 and no body only when a real If-Modified-Since is at or after the commit date
        // of r.
        final Date commitDate = subversionService.getCommitDate(project, r, loginUser);
        final long modifiedSince = request.getDateHeader("If-Modified-Since");
        if (modifiedSince > 0) {
            final Date modifiedSinceDate = new Date(modifiedSince);
            if (modifiedSinceDate.compareTo(commitDate) >= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("If-Modified-Sinceヘッダより304を返しました");
                }
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return "none";
            }
        }
        // Last-Modified carries the same commit date, so a later request can send it back as
        // If-Modified-Since.
        response.addDateHeader("Last-Modified", commitDate.getTime());

        // The filename here is the full path rather than its last segment. No content type is set
        // before the service writes the image bytes straight to the response stream.
        response.addHeader("Content-disposition", "inline; filename=\"" + ServletUtil.encodeForContentDisposition(request, path) + "\"");
        final OutputStream out = response.getOutputStream();
        this.subversionService.outputImage(this.project, r, path, out, loginUser);
        return "none";
    }

    public final String outputRawText() throws Exception {
        // プレーンテキストの出力
        project = projectService.getProjectByKey(this.getCurrentSpace(), this.projectKey);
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
        final HttpServletResponse response = ServletActionContext.getResponse();
        final HttpServletRequest request = ServletActionContext.getRequest();

        final Date commitDate = subversionService.getCommitDate(project, r, loginUser);
        final long modifiedSince = request.getDateHeader("If-Modified-Since");
        if (modifiedSince > 0) {
            final Date modifiedSinceDate = new Date(modifiedSince);
            if (modifiedSinceDate.compareTo(commitDate) >= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("If-Modified-Sinceヘッダより304を返しました");
                }
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return "none";
            }
        }

        // Same lookup, access check and 304 handling as outputImage. Here the filename is only the
        // last path segment.
        final String[] pathSplited = PathUtil.splitPath(path);
        name = pathSplited[pathSplited.length - 1];

        response.addDateHeader("Last-Modified", commitDate.getTime());

        // Content type and disposition are set before the output stream is obtained, because
        // headers added after the body starts may not reach the client. Inline text/plain lets the
        // browser show the raw file.
        response.setContentType("text/plain");
        response.addHeader("Content-disposition", "inline; filename=\"" + ServletUtil.encodeForContentDisposition(request, name) + "\"");

        final OutputStream out = response.getOutputStream();
        this.outputRawFile(this.project, r, path, out, loginUser);

        return "none";
    }

    public final String download() throws Exception {
        // ダウンロード
        project = projectService.getProjectByKey(this.getCurrentSpace(), this.projectKey);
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
        final HttpServletResponse response = ServletActionContext.getResponse();
        final HttpServletRequest request = ServletActionContext.getRequest();

        final Date commitDate = subversionService.getCommitDate(project, r, loginUser);
        final long modifiedSince = request.getDateHeader("If-Modified-Since");
        if (modifiedSince > 0) {
            final Date modifiedSinceDate = new Date(modifiedSince);
            if (modifiedSinceDate.compareTo(commitDate) >= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("If-Modified-Sinceヘッダより304を返しました");
                }
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return "none";
            }
        }

        final String[] pathSplited = PathUtil.splitPath(path);
        name = pathSplited[pathSplited.length - 1];

        response.addDateHeader("Last-Modified", commitDate.getTime());

        // Same flow as outputRawText, but octet-stream with an attachment disposition, so the
        // browser saves the file instead of showing it.
        response.setContentType("application/octet-stream");
        response.addHeader("Content-disposition", "attachment; filename=\"" + ServletUtil.encodeForContentDisposition(request, name) + "\"");
        final OutputStream out = response.getOutputStream();
        this.outputRawFile(this.project, r, path, out, loginUser);
        return "none";
    }

    /**
     * Returns the element just before the one whose revision equals r, in list order. It returns
     * null when that match is first or the list is empty, and the last element when r is absent.
     * Example: revisions 30, 20, 10 with r=20 give 30; r=30 gives null; r=25 gives 10.
     */
    public final FileRevision getNextRevision() {
        if (revisions == null || revisions.size() == 0) {
            return null;
        }
        FileRevision nextRevision = null;
        for (final FileRevision fileRevision : revisions) {
            if (fileRevision.getRevision() == r) {
                break;
            }
            nextRevision = fileRevision;
        }
        return nextRevision;
    }

    /**
     * Returns the element right after the one whose revision equals r. It returns null when r is
     * absent, is last, or the list is empty. Example: revisions 30, 20, 10 with r=20 give 10; r=10
     * gives null.
     */
    public final FileRevision getPrevRevision() {
        if (revisions == null || revisions.size() == 0) {
            return null;
        }
        FileRevision currRevision = null;
        for (final FileRevision fileRevision : revisions) {
            if (currRevision != null) {
                return fileRevision;
            }
            if (fileRevision.getRevision() == r) {
                currRevision = fileRevision;
            }
        }
        return null;
    }

    /**
     * Both display helpers return SUCCESS, so only imageType tells the view which layout to use.
     */
    private final String displayFormattedImage() throws Exception {
        imageType = true;
        return SUCCESS;
    }

    /**
     * Clears imageType, so a file whose text could not be loaded is not shown as an image.
     */
    private final String displayFormattedOther() throws Exception {
        imageType = false;
        return SUCCESS;
    }

    /**
     * Writes the file bytes to os. A null project or path returns without writing anything,
     * leaving the body empty. A missing repository, or any SVNException after it is logged,
     * becomes a BacklogRuntimeException carrying a message key.
     */
    private void outputRawFile(final Project project, final long revisionNumber, final String path, final OutputStream os, final User user) {
        if (project == null || path == null) {
            return;
        }
        final SVNRepository repository = subversionService.getRepository(project, user);
        if (repository == null) {
            throw new BacklogRuntimeException("err.svn.repositoryNotFound");
        }
        try {
            // The path is first resolved to its location at revisionNumber, which gives the path
            // and revision that getFile needs. The null properties map means no file properties
            // are collected.
            final SVNLocationEntry locationEntry = subversionService.searchLocationEntry(repository, project, path, revisionNumber);
            repository.getFile(locationEntry.getPath(), locationEntry.getRevision(), null, os);
        } catch (final SVNException e) {
            log.error(e, e);
            throw new BacklogRuntimeException("err.svn.cannotFetch");
        } finally {
            // Closing the session in finally releases it after both success and failure.
            subversionService.closeSessionQuietly(repository);
        }
    }
}
