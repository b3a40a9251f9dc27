/*
 * Declares the backend operations that create, rename and delete a project's DAV, Subversion and
 * Git storage and its single Git repositories, plus removal of a whole space's store. Each project
 * operation also takes the acting user.
 */
package jp.co.cyrera.backlog.service.internal;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

public interface BackendApiService {
    void createDAV(Project project, User user);

    /**
     * Renames the project's DAV directory from oldDirName to newDirName; the SVN and Git move
     * methods take the same pair of names.
     */
    void moveDAV(Project project, User user, String oldDirName, String newDirName);

    void deleteDAV(Project project, User user);

    void createSVN(Project project, User user);

    void moveSVN(Project project, User user, String oldDirName, String newDirName);

    void deleteSVN(Project project, User user);

    void createGit(Project project, User user);

    void deleteGit(Project project, User user);

    void moveGit(Project project, User user, String oldDirName, String newDirName);

    /**
     * Works on one named repository inside the project's Git area rather than on the whole area.
     */
    void createGitRepository(Project project, User user, String repositoryName);

    long deleteGitRepository(Project project, User user, String repositoryName);

    void moveGitRepository(Project project, User user, String oldDirName, String newDirName);

    void deleteSpaceStore(Space space);

}
