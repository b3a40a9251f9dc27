/*
 * Streams a ZIP archive of selected shared files and folders of one project straight into the HTTP
 * response. execute validates the project key and id list, resolves the project, checks read
 * access and loads the chosen entries. downloadArchiveFile sets the download headers and picks a
 * name encoding, outputArchiveFile wraps the response stream in a deflating ZipOutputStream, and
 * archive walks folders recursively, calling putEntry for each entry. The project field is set in
 * execute and read later by downloadArchiveFile, so the helpers only work after execute has
 * resolved it.
 */
package jp.co.cyrera.backlog.webwork.file;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.WebdavService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import net.schmizz.sshj.common.IOUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 共有ファイルの圧縮ダウンロード
 */
public class DownloadArchivedSharedFile extends BaseAction implements ProjectAware {

    private static final long serialVersionUID = 6286696718129464496L;

    private SharedFileService sharedFileService;

    private WebdavService webdavService;

    private String projectKey;

    /**
     * IDs of the checked entries; null or empty makes execute answer not-found before any lookup.
     */
    private Integer[] sharedFileIds;

    private Project project;

    public void setSharedFileService(SharedFileService sharedFileService) {
        this.sharedFileService = sharedFileService;
    }

    public void setWebdavService(WebdavService webdavService) {
        this.webdavService = webdavService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @RequestParam
    public void setSharedFileIds(Integer[] sharedFileIds) {
        this.sharedFileIds = sharedFileIds;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public final String execute() throws Exception {
        if (StringUtils.isEmpty(projectKey)) {
            return "error.notfound";
        }

        if (sharedFileIds == null || sharedFileIds.length == 0) {
            return "error.notfound";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        // Users without read access who can still edit the project get not-joined; anyone else
        // sees not-found.
        if (!authorizationService.canReadSharedFile(loginUser, project)) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        List<SharedFile> files;
        try {
            // A missing entry turns into not-found here, before any header or byte has been
            // written.
            files = sharedFileService.getFilesByIds(project.getId(), sharedFileIds);
        } catch (FileNotFoundException e) {
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        // From here on a failure is only logged and the action still returns NONE, leaving the
        // response as written so far.
        try {
            downloadArchiveFile(loginUser, files, sharedFileService.createArchiveFileName(projectKey));
        } catch (Throwable e) {
            log.error("圧縮ファイルのダウンロードに失敗しました。", e);
            if (log.isDebugEnabled()) {
                log.debug(e, e);
            }
        }

        return NONE;
    }

    /**
     * 圧縮ファイルのダウンロード を行う<br/>
     *
     * @param loginUser
     * @param files
     * @param downloadFileName
     */
    private void downloadArchiveFile(User loginUser, List<SharedFile> files, String downloadFileName) {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // The archive name without its extension becomes the single top folder inside the ZIP,
        // e.g. "files.zip" puts every entry under "files/".
        String rootDirName = PathUtil.removeFileExtension(downloadFileName);
        DownloadHelper helper = new DownloadHelper(request, response);
        OutputStream os = null;
        try {
            os = response.getOutputStream();
            helper.setContentTypeAndHeader(downloadFileName);
            // The charset for entry names is chosen from the current language and the overseas
            // flag.
            String encoding = helper.getZipEncoding(getCurrentLang(), isOverseas());
            outputArchiveFile(project, loginUser, os, rootDirName, files, encoding);
            os.flush();
        } catch (IOException e) {
            // An IOException is rethrown unchecked with a message key; execute catches and logs
            // it.
            throw new BacklogRuntimeException("err.file.archived.download.failed");
        }
    }

    /**
     * @param project
     * @param user
     * @param stream
     * @param rootDirName 圧縮ファイルのルートディレクトリ名
     * @param files       checkedされているファイル
     * @param encoding
     */
    private void outputArchiveFile(Project project, User user, OutputStream stream, String rootDirName, List<SharedFile> files, String encoding) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(stream);
            // Names the chosen encoding cannot represent are written in UTF-8 instead, because of
            // setFallbackToUTF8.
            zos.setMethod(ZipOutputStream.DEFLATED);
            zos.setEncoding(encoding);
            zos.setFallbackToUTF8(true);
            archive(project, user, zos, rootDirName + "/", files);
        } finally {
            // Closing the ZIP stream writes its central directory and also closes the wrapped
            // response stream; errors on close are swallowed.
            IOUtils.closeQuietly(zos);
        }
    }

    /**
     * Depth-first: each folder gets its own entry ending in "/" before its children are fetched by
     * full path and archived under the longer prefix, e.g. folder "docs" holding "a.txt" yields
     * "files/docs/" then "files/docs/a.txt".
     */
    private void archive(Project project, User user, ZipOutputStream zos, String dirPath, List<SharedFile> checkedFiles) {
        for (SharedFile file : checkedFiles) {
            if (file.isDirectory()) {
                putEntry(dirPath + file.getName() + "/", zos, project, user, file);
                List<SharedFile> children = sharedFileService.getEntries(project.getId(), file.getFullPath());
                archive(project, user, zos, dirPath + file.getName() + "/", children);
            } else {
                putEntry(dirPath + file.getName(), zos, project, user, file);
            }
        }
    }

    /**
     * Opens an entry, copies the content from WebdavService only for non-folders, then closes it.
     * Any IO or not-found error aborts the whole archive with a runtime exception.
     */
    private void putEntry(String name, ZipOutputStream zos, Project project, User user, SharedFile file) {
        ZipEntry ze = new ZipEntry(name);

        try {
            zos.putNextEntry(ze);
            if (!file.isDirectory()) {
                webdavService.outputFile(project, user, file.getDir(), file.getName(), zos);
            }
            zos.closeEntry();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException("err.file.archived.download.compress");
        } catch (jp.co.cyrera.backlog.service.webdav.FileNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new BacklogRuntimeException("err.file.archived.download.compress");
        }
    }
}
