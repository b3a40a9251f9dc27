/*
 * Operations on a project's WebDAV file store on behalf of a user: store setup, rename and
 * removal, plus file and directory create, delete, move and streaming. Entries are addressed by
 * parent path plus name.
 */
package jp.co.cyrera.backlog.service.webdav;

import java.io.File;
import java.io.OutputStream;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;

public interface WebdavService {

  void createWebdavStorePath(Project project, User user);

  void moveWebdavStorePath(Project project, User user, String oldKey, String newKey);

  void deleteWebdavStore(Project project, User user);

  boolean isDir(Project project, User user, String path);

  /**
   * Failures are checked exceptions from this package; FileNotFoundException here is not
   * java.io's, since only File and OutputStream are imported from java.io.
   */
  void createFile(Project project, User user, String parentPath, String name, File file)
                  throws AlreadyExistsException, LockedException;

  void createDir(Project project, User user, String parentPath, String name)
                   throws AlreadyExistsException;

  void deleteFile(Project project, User user, String parentPath, String name)
                    throws FileNotFoundException, LockedException;

  void deleteDir(Project project, User user, String parentPath, String name)
                    throws DirNotFoundException, LockedException;

  /**
   * Moves take both a source and a destination parent path and name, so one call covers both
   * rename and relocation.
   */
  void moveFile(Project project, User user, String parentPath, String name, String newParentPath,
                 String newName)
                  throws AlreadyExistsException, LockedException;

  void moveDir(Project project, User user, String parentPath, String name, String newParentPath,
                 String newName)
                  throws AlreadyExistsException, LockedException;

  void outputFile(Project project, User user, String parentPath, String name, OutputStream out)
                    throws FileNotFoundException;

  /**
   * The thumbnail variant adds a size and can refuse a non-image file with FileNotImageException.
   */
  void outputThumbnailImage(Project project, User user, String parentPath, String name, OutputStream out, int size)
                              throws FileNotFoundException, FileNotImageException;
}
