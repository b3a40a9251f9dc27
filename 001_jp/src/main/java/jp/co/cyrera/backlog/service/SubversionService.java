/*
 * Declares Subversion access for projects: repository settings, opening, creating, moving and
 * deleting repositories, and reads of revisions, entries, files, images and diffs. Most reads come
 * in two forms: one takes a Project and a User and declares no checked exception, and the other
 * takes an already opened SVNRepository and throws the checked SubversionServiceException. Opened
 * repositories are passed to closeSessionQuietly.
 */
package jp.co.cyrera.backlog.service;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.subversion.Diff;
import jp.co.cyrera.backlog.dto.subversion.FileRevision;
import jp.co.cyrera.backlog.dto.subversion.RepositoryEntry;
import jp.co.cyrera.backlog.dto.subversion.RepositoryTextFile;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.subversion.ConnectException;
import jp.co.cyrera.backlog.service.subversion.RevisionEntity;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNLocationEntry;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface SubversionService {

	public Subversion getSubversion(Project project);

	public List<Subversion> getSubversionByUser(User user);

	/**
	 * updateSubversion and the Subversion-based getRepository declare ConnectException, unlike the
	 * Project-based getRepository.
	 */
	public void updateSubversion(Project project, User user, Subversion subversion) throws ConnectException;

	public SVNRepository getRepository(Project project, User user);

	public SVNRepository getRepository(Subversion subversion, User user) throws ConnectException;

	public SVNRepository createInternalRepository(Project project, User user);

	public void deleteInternalRepository(Project project, User user);

	public SVNRepository moveInternalRepository(Space space, Project project, User user, String oldKey, String newKey);

	public List<Revision> getLatestRevisions(Project project, int num, User user);

	/**
	 * Passing the same SVNRepository to several of these overloads lets them work over one opened
	 * session.
	 */
	public List<Revision> getLatestRevisions(SVNRepository repository, Project project, int num, User user) throws SubversionServiceException;

	public List<Revision> getLatestRevisionsByAuthor(Project project, String author, int num, Date after, User user);

	public List<Revision> getLatestRevisionsByAuthor(SVNRepository repository, Project project, String author, int num, Date after, User user) throws SubversionServiceException;

	public List<RepositoryEntry> getEntries(Project project, String path, User user);

	public List<RepositoryEntry> getEntries(Project project, String path, Long stickyRevision, User user);

	public List<RepositoryEntry> getEntries(SVNRepository repository, Project project, String path, Long stickyRevision);

	public RepositoryEntry getEntry(Project project, String path, long revision, User user);

	public RepositoryEntry getEntry(SVNRepository repository, Project project, String path, long revision) throws SubversionServiceException;

	public Revision getRevision(Project project, long revisionNumber, User user);

	/**
	 * The four-argument getRevision adds a flag for also fetching the previous and next revision
	 * numbers.
	 */
	public Revision getRevision(Project project, long revisionNumber, User user, boolean getPrevNextNumber);

	public Date getCommitDate(Project project, long revisionNumber, User user);

	/**
	 * Both neighbour lookups return a boxed Long, so callers have to allow for null.
	 */
	public Long getNextRevisionNumber(SVNRepository repository, Project project, long revision);

	public Long getPrevRevisionNumber(SVNRepository repository, Project project, long revision);

	public List<FileRevision> getFileRevisions(Project project, String path, long pegRevision, User user);

	public List<FileRevision> getFileRevisions(SVNRepository repository, Project project, String path, long pegRevision) throws SubversionServiceException;

	/**
	 * Unlike the other Project-based reads, this getTextFile also declares
	 * SubversionServiceException; its subclass SubversionServiceFileTooBigException marks a file
	 * too big to load as text.
	 */
	public RepositoryTextFile getTextFile(Project project, long revision, String path, User user) throws SubversionServiceException;

	public RepositoryTextFile getTextFile(SVNRepository repository, Project project, long revision, String path) throws SubversionServiceException;

	public void outputThumbnailImage(Project project, long revision, String path, OutputStream os, User user);

	public void outputImage(Project project, long revision, String path, OutputStream os, User user);

	public Diff diff(Project project, String path, long fromRevision, long toRevision, User user);

	public List<RevisionEntity> findByLastUpdated(Project project, int latestUpdatedNum, User user);

	/**
	 * searchLocationEntry passes the raw SVNException through instead of wrapping it.
	 */
	public SVNLocationEntry searchLocationEntry(SVNRepository repository, Project project, String path, long revision) throws SVNException;

	public void closeSessionQuietly(SVNRepository repository);

	/**
	 * Returns the entity Revision, written out in full because the plain name Revision in this
	 * file refers to the imported DTO.
	 */
	public jp.co.cyrera.backlog.entity.Revision migrateRevision(Project project, Subversion subversion, Revision migrateRevision);
}
