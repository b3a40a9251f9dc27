/*
 * Declares project-scoped shared file and directory operations: listing, lookup by id, name or
 * path, creation, update, deletion, streaming of files and thumbnails, search, movable directory
 * listing, size totals, archive naming, and links to issues and pages. Most methods take the
 * Project and the acting user. Failures are reported through the checked webdav exceptions:
 * DirNotFound, FileNotFound, EntryNotFound, AlreadyExists, Locked and FileNotImage.
 */
package jp.co.cyrera.backlog.service;

import java.io.OutputStream;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindSharedFileCondition;
import jp.co.cyrera.backlog.dto.webdav.CreateSharedFileDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.file.SharedFileChangeSet;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.EntryNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotImageException;
import jp.co.cyrera.backlog.service.webdav.LockedException;

public interface SharedFileService {
    List<SharedFile> getLatest(Project project, int count);

    /**
     * This overload resolves dirName for a user and can throw DirNotFoundException. The projectId
     * overload at the end takes a path and declares no exception.
     */
    List<SharedFile> getEntries(Project project, User user, String dirName) throws DirNotFoundException;

    SharedFile getFileById(Project project, User user, Integer fileId) throws FileNotFoundException;

    SharedFile getFileByName(Project project, String dirName, String fileName) throws FileNotFoundException;

    SharedFile getDirByName(Project project, String parentDirName, String dirName) throws DirNotFoundException;

    /**
     * File and directory deletion are separate and can throw LockedException as well as the
     * matching not-found exception.
     */
    void deleteFile(Project project, User deletedUser, String parentDirName, String fileName) throws FileNotFoundException, LockedException;

    void deleteDir(Project project, User deletedUser, String parentDirName, String dirName) throws DirNotFoundException, LockedException;

    /**
     * Batch deletion returns an int and can throw any of the three exceptions of the single forms.
     */
    int delete(Project project, User deletedUser, List<SharedFile> targetFiles) throws DirNotFoundException, FileNotFoundException, LockedException;

    void update(Project project, User updatedUser, SharedFile file) throws EntryNotFoundException, AlreadyExistsException, LockedException;

    void createFile(Project project, User createdUser, CreateSharedFileDto dto) throws AlreadyExistsException, LockedException;

    void createDir(Project project, User createdUser, String parentDirName, String dirName) throws AlreadyExistsException;

    /**
     * Content is written to the caller's OutputStream. The thumbnail variant adds maxWidth and
     * FileNotImageException.
     */
    void outputFile(Project project, User requestUser, SharedFile fileEntry, OutputStream out) throws FileNotFoundException;

    void outputThumbnailImage(Project project, User requestUser, SharedFile fileEntry, OutputStream out, int maxWidth) throws FileNotFoundException, FileNotImageException;

    List<SharedFile> findByCondition(Project project, User user, FindSharedFileCondition condition);

    List<String> getMovableDirectories(Project project, User user, List<SharedFile> files);

    /**
     * Takes and returns a String, with no Project or user.
     */
    String normalizeDir(String name);

    /**
     * The issue link methods return the affected SharedFile list. The page link methods return
     * void.
     */
    List<SharedFile> createIssueSharedFileLink(Issue issue, List<Integer> sharedFileIds);

    List<SharedFile> deleteIssueSharedFileLink(Issue issue, List<Integer> sharedFileIds);

    void createPageSharedFileLink(Page page, List<Integer> sharedFileIds);

    void deletePageSharedFileLink(Page page, List<Integer> sharedFileIds);

    List<User> getUpdatedUser(Integer projectId);

    /**
     * count is a primitive int, and the result is SharedFileChangeSet entries rather than
     * SharedFile.
     */
    List<SharedFileChangeSet> findByLastUpdated(Project project, User user, int count);

    /**
     * Unlike the RPC variant, this takes entities and declares no exception.
     */
    long totalFileSize(Project project, List<SharedFile> targetFiles);

    /**
     * The project key (or an issue key) followed by the configured archive suffix.
     */
    String createArchiveFileName(String projectKey);

    /**
     * The limit is a primitive long.
     */
    long getArchiveFileSizeLimit();

    /**
     * Ids come in a boxed Integer array, and the method can throw FileNotFoundException.
     */
    List<SharedFile> getFilesByIds(Integer projectId, Integer[] fileIdArray) throws FileNotFoundException;

    List<SharedFile> getEntries(Integer projectId, String path);
}
