/*
 * Keeps each project's shared files in a directory on local disk and keeps one SharedFile row per
 * file or directory in step with it. Every caller-supplied dir and name is appended to the
 * project's store path and passed through resolveStoreFile before use, so any path that leaves the
 * project's directory ends in BacklogRuntimeException. Each insert, move or delete of a row is
 * followed by a JobSharedFileUpdated record, queued by queueJob, with type 1, 2 or 3. Creating and
 * deleting a file also records a project activity, but only after the disk step has succeeded.
 */
package jp.co.cyrera.backlog.service.webdav.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.stream.ImageInputStream;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.JobSharedFileUpdatedDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.entity.JobSharedFileUpdated;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.DirNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotFoundException;
import jp.co.cyrera.backlog.service.webdav.FileNotImageException;
import jp.co.cyrera.backlog.service.webdav.LockedException;
import jp.co.cyrera.backlog.service.webdav.WebdavService;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.ImageMagickUtil;
import jp.co.cyrera.backlog.util.ImageUtil;
import jp.co.cyrera.commons.image.ImageUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.webdav.lib.WebdavResource;

/**
 * WebdavService backed by the local file system. The User arguments of the interface methods are
 * accepted but not read.
 */
public class WebdavServiceFSImpl extends BaseService implements WebdavService {

  public void setBaseWebdavStorePath(String webdavBaseDirectory) {
    this.baseWebdavStorePath = webdavBaseDirectory;
  }
  
  /**
   * With this default, the project key ABC on a system using '/' maps to /data/share/dav/ABC.
   */
  private String baseWebdavStorePath = "/data/share";
  /**
   * Thumbnail bound in pixels, used for both width and height when the caller passes a size below
   * 1.
   */
  public static final int DEFAULT_THUMBNAIL_SIZE = 100;

  private SharedFileDao sharedFileDao;
  private JobSharedFileUpdatedDao jobSharedFileUpdatedDao;
  private ProjectActivityService projectActivityService;

  public void setSharedFileDao(SharedFileDao sharedFileDao) {
    this.sharedFileDao = sharedFileDao;
  }

  public void setJobSharedFileUpdatedDao(JobSharedFileUpdatedDao jobSharedFileUpdatedDao) {
    this.jobSharedFileUpdatedDao = jobSharedFileUpdatedDao;
  }
  /**
   * @param projectActivityService
   *          セットする projectActivityService。
   */
  public void setProjectActivityService(ProjectActivityService projectActivityService) {
    this.projectActivityService = projectActivityService;
  }

  /**
   * forceMkdir also creates missing parents and succeeds if the directory already exists. Any
   * IOException is logged and rethrown as BacklogRuntimeException.
   */
  public void createWebdavStorePath(Project project) {
    String webdavStorePath = getWebdavStorePath(project);
    try {
      FileUtils.forceMkdir(new File(webdavStorePath));
    } catch (IOException e) {
      loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
    }
  }

  public void moveWebdavStorePath(String oldKey, String newKey) {
    File storeDir = new File(getWebdavStorePath(oldKey));
    File newStoreDir = new File(getWebdavStorePath(newKey));
    // Folders are kept by key alone: one that another space's project holds is left to it.
    if(storeDir.exists() && !newStoreDir.exists()) {
      try {
        FileUtils.moveDirectory(storeDir, newStoreDir);
      } catch (IOException e) {
        loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
      }
    }
  }

  @Override
  public void createWebdavStorePath(Project project, User user) {
    createWebdavStorePath(project);
  }

  @Override
  public boolean isDir(Project project, User user, String path) {
    // dir is joined with no separator added, so it must begin with one. For key ABC and "docs",
    // the path becomes /data/share/dav/ABCdocs, which resolveStoreFile rejects.
    String storePath = getWebdavStorePath(project) + path;
    File storeDir = resolveStoreFile(project, storePath);
    return storeDir.isDirectory();
  }

  @Override
  public void createFile(Project project, User user, String dir, String name, File file) {
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      // Creates the parent folder on demand, so uploads into a folder with no directory on disk
      // still succeed.
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      
      SharedFile sharedFile = new SharedFile();
      sharedFile.setProjectId(project.getId());
      sharedFile.setDir(dir);
      sharedFile.setName(name);
      sharedFile.setSize(file.length());
      sharedFile.setType(SharedFile.TYPE_FILE);
      // The row is inserted and its add job queued before the bytes are copied. If the copy
      // throws, the activity below is never recorded.
      sharedFileDao.insert(sharedFile);
      queueJob(sharedFile, 1);
      FileUtils.copyFile(file, storeFile);

      projectActivityService.addFileAddedActivity(sharedFile);
    } catch (IOException e) {
      loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
    }
  }

  /**
   * Removes the project's whole tree recursively. A missing directory is a no-op.
   */
  public void deleteWebdavStore(Project project) {
    String storeDirPath = getWebdavStorePath(project);
    File storeDir = new File(storeDirPath);
    if(storeDir.exists()) {
      try {
        FileUtils.deleteDirectory(storeDir);
      } catch (IOException e) {
        loggingThrowBacklogRuntimeException(e, "err.file.webdavserver");
      }
    }
  }

  @Override
  public void deleteWebdavStore(Project project, User user) {
  }

  @Override
  public void moveWebdavStorePath(Project project, User user, String oldKey, String newKey) {
    // Delegates to the key-based move. The project and user are not used.
    moveWebdavStorePath(oldKey, newKey);
  }

  @Override
  public void createDir(Project project, User user, String dir, String name) throws AlreadyExistsException {
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      
      SharedFile sharedFile = new SharedFile();
      sharedFile.setProjectId(project.getId());
      sharedFile.setDir(dir);
      sharedFile.setName(name);
      sharedFile.setSize(storeDir.length());
      sharedFile.setType(SharedFile.TYPE_DIRECTORY);
      sharedFileDao.insert(sharedFile);
      queueJob(sharedFile, 1);
      // The new directory itself is created only after its row and job are written. An IOException
      // here is rethrown without the logging that createFile does.
      FileUtils.forceMkdir(storeFile);
    } catch (IOException e) {
      throw new BacklogRuntimeException(
          "err.file.webdavserver"
          );
    }
  }

  @Override
  public void deleteDir(Project project, User user, String dir, String name) throws DirNotFoundException {
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      
      // Looks up the row by project id, parent dir and name. The disk tree is then removed
      // recursively by deleteDirectory.
      SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
      sharedFileDao.delete(sharedFile);
      queueJob(sharedFile, 3);
      FileUtils.deleteDirectory(storeFile);
    } catch (IOException e) {
      throw new BacklogRuntimeException(
          "err.file.webdavserver"
          );
    }
  }

  @Override
  public void deleteFile(Project project, User user, String dir, String name) throws FileNotFoundException {
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      
      SharedFile sharedFile = sharedFileDao.getByName(project.getId(), dir, name);
      sharedFileDao.delete(sharedFile);
      queueJob(sharedFile, 3);
      // forceDelete throws if the file is absent, which surfaces as BacklogRuntimeException, not
      // as the declared FileNotFoundException.
      FileUtils.forceDelete(storeFile);
      
      projectActivityService.addFileDeletedActivity(sharedFile);
    } catch (IOException e) {
      throw new BacklogRuntimeException(
          "err.file.webdavserver"
          );
    }
  }

  @Override
  public void moveFile(Project project, User user, String origDir, String origName, String dir, String name) throws AlreadyExistsException,
      LockedException {
    // Files and directories share one move routine. LockedException is never raised by this path.
    move(project, origDir, origName, dir, name);
  }

  @Override
  public void outputFile(Project project, User user, String dir, String name, OutputStream os) throws FileNotFoundException {
    InputStream is = null;
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      is = FileUtils.openInputStream(storeFile);
      IOUtils.copy(is, os);
    } catch (IOException e) {
      throw new BacklogRuntimeException(
          "err.file.webdavserver"
          );
    } finally {
      // Closes the input in every case. is is still null if opening failed.
      IOUtils.closeQuietly(is);
    }
  }

  @Override
  public void moveDir(Project project, User user, String origDir, String origName, String dir, String name) throws AlreadyExistsException,
      LockedException {
    move(project, origDir, origName, dir, name);
  }

  /**
   * Moves or renames an entry on disk and in its row; the rows of a directory's entries follow it.
   */
  private void move(Project project, String origDir, String origName, String dir, String name) throws AlreadyExistsException {
    // The clash check consults rows only, not the disk. An existing target row blocks the move
    // before anything changes.
    if (sharedFileDao.getByName(project.getId(), dir, name) != null) {
      throw new AlreadyExistsException();
    }
    SharedFile sharedFile = sharedFileDao.getByName(project.getId(), origDir, origName);
    try {
      File storeFile = resolveStoreFile(project, getWebdavStorePath(project) + origDir + File.separator + origName);
      File destFile = resolveStoreFile(project, getWebdavStorePath(project) + dir + File.separator + name);
      if (sharedFile.isDirectory()) {
        FileUtils.moveDirectory(storeFile, destFile);
        // Row dirs of a directory's entries end in '/'. For example, moving /docs/ + img to /pub/
        // + pics rewrites the entries under /docs/img/ to /pub/pics/.
        moveEntries(project, origDir + origName + "/", dir + name + "/");
      } else {
        FileUtils.moveFile(storeFile, destFile);
      }
    } catch (IOException e) {
      throw new BacklogRuntimeException(
          "err.file.webdavserver"
          );
    }
    // Reached only if the disk move succeeded, because any IOException has already thrown. The
    // moved row keeps its id and gets an update job.
    sharedFile.setDir(dir);
    sharedFile.setName(name);
    sharedFileDao.update(sharedFile);
    queueJob(sharedFile, 2);
  }

  /**
   * Depth-first walk. A subdirectory's contents are rewritten using its name before its own row's
   * dir changes, and each rewritten row gets its own type 2 job.
   */
  private void moveEntries(Project project, String origPath, String path) {
    for (SharedFile entry : sharedFileDao.getEntries(project.getId(), origPath)) {
      if (entry.isDirectory()) {
        moveEntries(project, origPath + entry.getName() + "/", path + entry.getName() + "/");
      }
      entry.setDir(path);
      sharedFileDao.update(entry);
      queueJob(entry, 2);
    }
  }

  /** Queues the entry for the shared-file index worker; type: 1 added, 2 updated, 3 deleted. */
  private void queueJob(SharedFile sharedFile, int type) {
    JobSharedFileUpdated job = new JobSharedFileUpdated();
    job.setSharedFileId(sharedFile.getId());
    job.setType(type);
    // Timestamp taken from ClockWrapper, not from the system clock directly.
    job.setCreated(ClockWrapper.now());
    jobSharedFileUpdatedDao.insert(job);
  }

  @Override
  public void outputThumbnailImage(Project project, User user, String dir, String name, OutputStream os, int size) throws FileNotFoundException,
      FileNotImageException {
    // Rejects by name alone, before any disk access.
    if(!ImageUtil.isImageFileName(name)) {
      throw new FileNotImageException();
    }
    // A size of 0 or -5, for example, becomes 100, giving at most 100×100.
    if(size < 1) {
      size = DEFAULT_THUMBNAIL_SIZE;
    }
    WebdavResource res = null;
    InputStream is = null;
    ImageInputStream iis = null;
    try {
      String storeDirPath = getWebdavStorePath(project) + dir;
      File storeDir = resolveStoreFile(project, storeDirPath);
      String storeFilePath = storeDirPath + File.separator + name;
      File storeFile = resolveStoreFile(project, storeFilePath);
      if(!storeDir.exists()) {
        FileUtils.forceMkdir(storeDir);
      }
      is = new FileInputStream(storeFile);
      iis = ImageUtils.createImageInputStream(is);
      // ImageMagick is used when present, with the same bounds and flags as the pure-Java
      // fallback. The format name is read from the same image stream.
      if(ImageMagickUtil.isAvailable()) {
        log.debug("ImageMagick を利用して WebDAV の画像ファイルをサムネイル出力します [" + storeFilePath + "]");
        ImageMagickUtil.resize(iis, os, size, size, ImageUtils.getFormatName(iis), true, false, true);
      } else {
        ImageUtils.resize(iis, os, size, size, ImageUtils.getFormatName(iis), true, false, true);
      }
    } catch (IOException e) {
      // Every IOException, including decode or resize failures, is reported as
      // FileNotFoundException.
      throw new FileNotFoundException();
    } finally {
      if(iis != null) {
        try {
          iis.close();
        } catch (IOException e) {
        }
      }
      IOUtils.closeQuietly(is);
      closeQuietly(res);
    }
  }

  /**
   * Null-tolerant close that swallows IOException.
   */
  private final void closeQuietly(WebdavResource res) {
    if(res != null) {
      try {
        res.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * The store path depends only on the project key, so renaming a key requires
   * moveWebdavStorePath.
   */
  final String getWebdavStorePath(Project project) {
    return getWebdavStorePath(project.getKey());
  }

  /**
   * Canonicalizes both paths, resolving ".." segments and, where the platform does so, symbolic
   * links. For example, /data/share/dav/ABC/../XYZ/a becomes /data/share/dav/XYZ/a and is
   * rejected. Adding the separator stops a sibling such as ABCD from passing as inside ABC. The
   * returned File is the uncanonicalized path.
   */
  private File resolveStoreFile(Project project, String path) {
    try {
      File base = new File(getWebdavStorePath(project)).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      if(!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
        throw new BacklogRuntimeException("err.file.webdavserver");
      }
      return new File(path);
    } catch (IOException e) {
      throw new BacklogRuntimeException("err.file.webdavserver");
    }
  }

  /**
   * Builds base + sep + "dav" + sep + key, for example /data/share/dav/ABC.
   */
  final String getWebdavStorePath(String projectKey) {
    StringBuilder sb = new StringBuilder();
    sb.append(baseWebdavStorePath);
    sb.append(File.separatorChar);
    sb.append("dav");
    sb.append(File.separatorChar);
    sb.append(projectKey);
    return sb.toString();
  }

  // Client-side connection resets are not logged as errors
  private final void loggingThrowBacklogRuntimeException(Exception e, String key) {
    // A null message is treated as empty, so the contains check cannot throw.
    String message = e.getMessage() != null ? e.getMessage() : "";
    if(!message.contains("ClientAbortException:  java.net.SocketException: Connection reset")) {
      log.error(e, e);
    }
    // Always throws, so callers never continue past this call.
    throw new BacklogRuntimeException(key);
  }

}
