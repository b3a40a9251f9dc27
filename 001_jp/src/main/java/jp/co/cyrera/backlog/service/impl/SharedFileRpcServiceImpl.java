/*
 * Renames and moves shared files for the session user over JSON-RPC, and reports the move targets
 * and total size of a group of files. Each public method first loads the files through getFile or
 * getFiles, then passes through getEditableProject, which checks the project's space against
 * spaceId and the user's edit right before anything else runs. Renaming and moving share moveTo,
 * which sends SharedFileService.update a SharedFile holding only id, dir and name. The user is
 * read from the container's UserSession whenever it is needed.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.List;

import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.dto.webdav.SharedFileDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.SharedFileRpcService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.EntryNotFoundException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.support.UserSession;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * JSON-RPC entry to rename and move shared files for the signed-in user. A file that does not
 * exist, belongs to a project of another space, or that the user may not edit is reported as
 * EntryNotFoundException, so nothing about it is disclosed.
 */
public class SharedFileRpcServiceImpl extends BaseService implements SharedFileRpcService {

    /**
     * Does the real work: normalising directories, updating, listing movable directories and
     * summing sizes; this class only resolves files and checks access first.
     */
    private SharedFileService sharedFileService;

    private SharedFileDao sharedFileDao;

    private ProjectDao projectDao;

    private AuthorizationService authorizationService;

    public void setSharedFileService(SharedFileService sharedFileService) {
        this.sharedFileService = sharedFileService;
    }

    public void setSharedFileDao(SharedFileDao sharedFileDao) {
        this.sharedFileDao = sharedFileDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public SharedFileDto updateName(Integer spaceId, Integer fileId, String name)
            throws EntryNotFoundException, AlreadyExistsException, LockedException {
        // For a null id or a missing row, getFile throws before moveTo runs, so moveTo always gets
        // a loaded file.
        SharedFile file = getFile(fileId);
        // A rename is a move to the file's current directory with the new name, so it goes through
        // the same edit check and update call.
        return moveTo(spaceId, file, file.getDir(), name);
    }

    @Override
    public SharedFileDto move(Integer spaceId, Integer fileId, String moveDir)
            throws EntryNotFoundException, AlreadyExistsException, LockedException {
        SharedFile file = getFile(fileId);
        // The target directory is normalised by SharedFileService and the current name is kept, so
        // a move never renames.
        return moveTo(spaceId, file, sharedFileService.normalizeDir(moveDir), file.getName());
    }

    /**
     * @return the directories the files can be moved to; empty when the user may not edit them
     */
    @Override
    public String[] getMovableDirectories(Integer spaceId, Integer[] fileIds) {
        // Any EntryNotFoundException here (no ids, a missing file, a row count mismatch, another
        // space or no edit right) becomes an empty array instead of an error.
        try {
            List<SharedFile> files = getFiles(spaceId, fileIds);
            // Project and permission come from the first file alone; getFiles has already looked
            // every id up under that file's project id.
            Project project = getEditableProject(spaceId, files.get(0));
            List<String> dirs = sharedFileService.getMovableDirectories(project, getLoginUser(), files);
            return dirs.toArray(new String[dirs.size()]);
        } catch (EntryNotFoundException e) {
            return new String[0];
        }
    }

    @Override
    public long totalFileSize(Integer spaceId, Integer[] targetFileIds) throws EntryNotFoundException {
        // Same lookup and check as getMovableDirectories, but here EntryNotFoundException reaches
        // the caller.
        List<SharedFile> files = getFiles(spaceId, targetFileIds);
        Project project = getEditableProject(spaceId, files.get(0));
        return sharedFileService.totalFileSize(project, files);
    }

    private SharedFileDto moveTo(Integer spaceId, SharedFile file, String dir, String name)
            throws EntryNotFoundException, AlreadyExistsException, LockedException {
        // The check comes before any write, so a file that fails it is never passed to update.
        Project project = getEditableProject(spaceId, file);
        // A new SharedFile rather than the loaded one, so update receives only the id and the two
        // fields being changed.
        SharedFile target = new SharedFile();
        target.setId(file.getId());
        target.setDir(dir);
        target.setName(name);
        sharedFileService.update(project, getLoginUser(), target);

        // The DTO repeats the requested dir and name instead of reloading the file; isDirectory
        // comes from the file as read before the update.
        SharedFileDto dto = new SharedFileDto();
        dto.setId(file.getId());
        dto.setDir(dir);
        dto.setName(name);
        dto.setDirectory(file.isDirectory());
        return dto;
    }

    private SharedFile getFile(Integer fileId) throws EntryNotFoundException {
        // A null id counts as not found and skips the DAO.
        SharedFile file = fileId == null ? null : sharedFileDao.get(fileId);
        if (file == null) {
            throw new EntryNotFoundException();
        }
        return file;
    }

    /**
     * The files must all exist and lie in one project.
     */
    private List<SharedFile> getFiles(Integer spaceId, Integer[] fileIds) throws EntryNotFoundException {
        // Rejecting null and empty arrays here lets callers take files.get(0) without a size
        // check.
        if (fileIds == null || fileIds.length == 0) {
            throw new EntryNotFoundException();
        }
        SharedFile first = getFile(fileIds[0]);
        // The rows are fetched under the first file's project id; if three ids yield two rows, 2
        // != 3 and the whole request is rejected.
        List<SharedFile> files = sharedFileDao.getByIds(first.getProjectId(), fileIds);
        if (files.size() != fileIds.length) {
            throw new EntryNotFoundException();
        }
        return files;
    }

    private Project getEditableProject(Integer spaceId, SharedFile file) throws EntryNotFoundException {
        Project project = projectDao.getProject(file.getProjectId());
        // A missing project, a project of another space and a lack of edit right all raise the
        // same exception.
        if (project == null || !project.getSpaceId().equals(spaceId)
                || !authorizationService.canEditSharedFile(getLoginUser(), project)) {
            throw new EntryNotFoundException();
        }
        return project;
    }

    private User getLoginUser() {
        // Fetched from the container on each call instead of being kept in a field.
        return ((UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class)).getUser();
    }
}
