/*
 * Declares remote calls over shared files identified by space id and file id: rename, move,
 * listing the directories a set of files can move to, and summing file sizes. Rename and move can
 * fail with the checked not-found, already-exists or locked exceptions.
 */
package jp.co.cyrera.backlog.service;

import jp.co.cyrera.backlog.dto.webdav.SharedFileDto;
import jp.co.cyrera.backlog.service.webdav.AlreadyExistsException;
import jp.co.cyrera.backlog.service.webdav.EntryNotFoundException;
import jp.co.cyrera.backlog.service.webdav.LockedException;

public interface SharedFileRpcService {
    /**
     * Returns a SharedFileDto rather than an entity and can throw all three checked exceptions.
     */
    SharedFileDto updateName(Integer spaceId, Integer fileId, String name)
            throws EntryNotFoundException, AlreadyExistsException, LockedException;

    SharedFileDto move(Integer spaceId, Integer fileId, String moveDir)
            throws EntryNotFoundException, AlreadyExistsException, LockedException;

    /**
     * Directories come back as a String array for the whole set of file ids.
     */
    String[] getMovableDirectories(Integer spaceId, Integer[] fileIds);

    /**
     * The sum is a primitive long, and the method throws EntryNotFoundException.
     */
    long totalFileSize(Integer spaceId, Integer[] targetFileIds) throws EntryNotFoundException;

}
