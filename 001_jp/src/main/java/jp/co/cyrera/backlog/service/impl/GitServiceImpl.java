/*
 * Serves the Git features of a project. It keeps the per-project Git setting and the repository
 * rows in the database in step with the backend Git storage. It reads refs, trees, blobs, diffs,
 * histories and the commit graph through a per-space GitRPC client. It also manages pull requests
 * with their comments, attachments, activities, issue comments, mail and push notifications. Most
 * repository reads build a Context from the space key, project key and repository name, call the
 * RPC, then enrich the returned revision hashes with rows from the revision table. Collaborators
 * arrive through setters and must be set before the methods that use them are called.
 */
package jp.co.cyrera.backlog.service.impl;

import backlog.git.Blob;
import backlog.git.BranchPathDiff;
import backlog.git.Diff;
import backlog.git.Generation;
import backlog.git.History;
import backlog.git.Path;
import backlog.git.Plot;
import backlog.git.rpc.Context;
import backlog.git.rpc.GitRPC;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.DiskUsageDao;
import jp.co.cyrera.backlog.dao.GitDao;
import jp.co.cyrera.backlog.dao.MaxPullRequestNumberDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.PullRequestAttachmentDao;
import jp.co.cyrera.backlog.dao.PullRequestCommentDao;
import jp.co.cyrera.backlog.dao.PullRequestDao;
import jp.co.cyrera.backlog.dao.RepositoryDao;
import jp.co.cyrera.backlog.dao.RevisionChangeDao;
import jp.co.cyrera.backlog.dao.RevisionDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.FindPullRequestCondition;
import jp.co.cyrera.backlog.dto.git.GitBaseRevision;
import jp.co.cyrera.backlog.dto.git.GitBlob;
import jp.co.cyrera.backlog.dto.git.GitBlobDiff;
import jp.co.cyrera.backlog.dto.git.GitBranch;
import jp.co.cyrera.backlog.dto.git.GitChange;
import jp.co.cyrera.backlog.dto.git.GitChangeset;
import jp.co.cyrera.backlog.dto.git.GitCommitDiff;
import jp.co.cyrera.backlog.dto.git.GitGeneration;
import jp.co.cyrera.backlog.dto.git.GitHistory;
import jp.co.cyrera.backlog.dto.git.GitNetwork;
import jp.co.cyrera.backlog.dto.git.GitPath;
import jp.co.cyrera.backlog.dto.git.GitRefs;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.git.GitRevision;
import jp.co.cyrera.backlog.dto.git.GitTag;
import jp.co.cyrera.backlog.dto.git.GitTreePath;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.DiskUsage;
import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.MaxPullRequestNumber;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.Revision;
import jp.co.cyrera.backlog.entity.RevisionChange;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.service.git.GitDiffBuilder;
import jp.co.cyrera.backlog.service.git.GitNetworkHeaderBuilder;
import jp.co.cyrera.backlog.service.internal.BackendApiService;
import jp.co.cyrera.backlog.support.GitSupport;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.util.ImageUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.eclipse.jgit.lib.ObjectId;
import org.msgpack.rpc.error.RemoteError;

/**
 * Extends BaseService, which supplies spaceDao, log, getTextProvider and getBacklogContext; this
 * class uses them without declaring them.
 */
public class GitServiceImpl extends BaseService implements GitService {
    /**
     * Page size passed to historyWithOffset in getHistory. The next offset grows by the number of
     * revisions actually returned, not by this constant.
     */
    private static final int HISTORY_LIMIT = 30;

    /**
     * Holds one Git setting row per project, read with getByProjectId. updateGit copies only its
     * type and commitIssueUpdate values.
     */
    private GitDao gitDao;
    private DiskUsageDao diskUsageDao;
    private RepositoryDao repositoryDao;
    private RevisionDao revisionDao;
    private RevisionChangeDao revisionChangeDao;
    private UserDao userDao;
    private PullRequestDao pullRequestDao;
    private MaxPullRequestNumberDao maxPullRequestNumberDao;
    private PullRequestCommentDao pullRequestCommentDao;
    private PullRequestAttachmentDao pullRequestAttachmentDao;
    private ProjectDao projectDao;

    /**
     * Performs the physical create, delete and rename of Git storage, separately from the
     * repository rows written through repositoryDao.
     */
    private BackendApiService backendApiService;
    private DiskUsageService diskUsageService;
    private SpaceResourceLocatorService spaceResourceLocatorService;
    private UserService userService;
    private IssueService issueService;
    private CommentService commentService;
    private GitSupport gitSupport;
    private ProjectService projectService;
    private ProjectActivityService projectActivityService;
    private ProjectActivityNotifyService projectActivityNotifyService;
    private NotifyResourceService notifyResourceService;
    private PullRequestAttachmentService pullRequestAttachmentService;

    private PushNotificationService pushNotificationService;
    private SendMailService sendMailService;

    /**
     * File storage for pull request attachments, addressed by space, project and repository ids.
     * Both delete paths below swallow any exception it throws.
     */
    private PullRequestAttachmentStorage pullRequestAttachmentStorage;

    /**
     * Setter injection: each setter only stores its argument, and no method checks these fields
     * for null, so an unset dependency shows up as a NullPointerException at its first use.
     */
    public void setGitDao(GitDao gitDao) {
        this.gitDao = gitDao;
    }

    public void setDiskUsageDao(DiskUsageDao diskUsageDao) {
        this.diskUsageDao = diskUsageDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public void setRevisionDao(RevisionDao revisionDao) {
        this.revisionDao = revisionDao;
    }

    public void setRevisionChangeDao(RevisionChangeDao revisionChangeDao) {
        this.revisionChangeDao = revisionChangeDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setPullRequestDao(PullRequestDao pullRequestDao) {
        this.pullRequestDao = pullRequestDao;
    }

    public void setMaxPullRequestNumberDao(MaxPullRequestNumberDao maxPullRequestNumberDao) {
        this.maxPullRequestNumberDao = maxPullRequestNumberDao;
    }

    public void setPullRequestCommentDao(PullRequestCommentDao pullRequestCommentDao) {
        this.pullRequestCommentDao = pullRequestCommentDao;
    }

    public void setPullRequestAttachmentDao(PullRequestAttachmentDao pullRequestAttachmentDao) {
        this.pullRequestAttachmentDao = pullRequestAttachmentDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setBackendApiService(BackendApiService backendApiService) {
        this.backendApiService = backendApiService;
    }

    public void setDiskUsageService(DiskUsageService diskUsageService) {
        this.diskUsageService = diskUsageService;
    }

    public void setSpaceResourceLocatorService(
            SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setCommentService(CommentService commentService) {
        this.commentService = commentService;
    }

    public void setGitSupport(GitSupport gitSupport) {
        this.gitSupport = gitSupport;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setProjectActivityService(ProjectActivityService projectActivityService) {
        this.projectActivityService = projectActivityService;
    }

    public void setProjectActivityNotifyService(
            ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    public void setPullRequestAttachmentService(
            PullRequestAttachmentService pullRequestAttachmentService) {
        this.pullRequestAttachmentService = pullRequestAttachmentService;
    }

    public void setPushNotificationService(PushNotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    public void setPullRequestAttachmentStorage(
            PullRequestAttachmentStorage pullRequestAttachmentStorage) {
        this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
    }

    /**
     * Returns null when the project has no Git row yet. updateGit relies on that null to choose
     * between insert and update.
     */
    @Override
    public Git getGit(Project project) {
        return gitDao.getByProjectId(project.getId());
    }

    /**
     * A null setting is treated as nothing to change. With no saved row, an internal setting
     * creates backend storage first, so the row is inserted only if that call did not throw. With
     * a saved row, GitChange, built from the saved and requested settings, decides whether
     * anything happens, whether storage is closed or opened. Only type and commitIssueUpdate are
     * copied onto the saved row, so other fields of the passed object are ignored.
     */
    @Override
    public void updateGit(Project project, User user, Git git) {
        if (git == null) {
            return;
        }
        Git saved = gitDao.getByProjectId(project.getId());
        if (saved == null) {
            // リポジトリ未登録
            if (git.isInternal()) {
                createInternalRepository(project, user);
            }
            // The row is inserted for both internal and non-internal settings; only internal ones
            // get backend storage.
            gitDao.insert(git);
        } else {
            // リポジトリ登録済み
            GitChange change = new GitChange(saved, git);
            if (!change.needUpdate()) {
                return;
            }
            // Close is handled before open. deleteInternalRepository re-reads the Git row, which
            // still holds the old type here, and returns early unless that old type is internal.
            if (change.isClose()) {
                deleteInternalRepository(project, user);
            }
            if (change.isOpen()) {
                createInternalRepository(project, user);
            }
            // The row is updated last. Writing it before the close step would make
            // deleteInternalRepository see the new, non-internal type and skip the deletion.
            saved.setType(git.getType());
            saved.setCommitIssueUpdate(git.isCommitIssueUpdate());
            gitDao.update(saved);
        }
    }

    @Override
    public void createInternalRepository(Project project, User user) {
        // A null project fails with the message key err.git.projectNotFound. Only the backend is
        // called; no database row is written here.
        if (project == null) {
            throw new BacklogRuntimeException("err.git.projectNotFound");
        }
        backendApiService.createGit(project, user);
    }

    @Override
    public void deleteInternalRepository(Project project, User user) {
        // Returns quietly when the project has no Git row or its row is not internal. Otherwise it
        // resets both usage counters, removes the repository rows, removes backend storage, then
        // removes attachment files.
        if (project == null) {
            throw new BacklogRuntimeException("err.git.projectNotFound");
        }
        Integer projectId = project.getId();
        Git current = gitDao.getByProjectId(projectId);
        if (current == null) {
            return;
        }
        if (!current.isInternal()) {
            return;
        }

        // usageクリア
        DiskUsage diskUsageGit = diskUsageDao.getProjectUsageOf(projectId,
                DiskUsage.TYPE_GIT);
        if (diskUsageGit != null) {
            diskUsageGit.setAmount(0l);
            diskUsageDao.update(diskUsageGit);
        }
        DiskUsage diskUsagePullRequest = diskUsageDao
                .getProjectUsageOf(projectId,
                        DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT);
        if (diskUsagePullRequest != null) {
            diskUsagePullRequest.setAmount(0l);
            diskUsageDao.update(diskUsagePullRequest);
        }
        // DB
        repositoryDao.deleteByProjectId(projectId, 1);
        // Git
        backendApiService.deleteGit(project, user);
        //Attachment
        try {
            // Any storage exception is swallowed, so the method completes after the database and
            // backend steps even if attachment files remain.
            pullRequestAttachmentStorage.deleteByProjectId(project.getSpaceId(), projectId);
        } catch (Exception e) {
            // 添付ファイルの削除失敗は無視する
        }
    }

    @Override
    public void moveInternalRepository(Project project, User user, String oldKey, String newKey) {
        // Blank or null keys are rejected with IllegalArgumentException before the project null
        // check runs. Only the backend is asked to move storage; no row changes here.
        if (StringUtils.isBlank(oldKey) || StringUtils.isBlank(newKey)) {
            throw new IllegalArgumentException("oldKey=" + oldKey + ", newKey=" + newKey);
        }
        if (project == null) {
            throw new BacklogRuntimeException("err.git.projectNotFound");
        }
        backendApiService.moveGit(project, user, oldKey, newKey);
    }

    @Override
    public List<GitRepository> getRepositories(Project project, User user) {
        // Repositories of type 1 in one project are converted with push info. The space is loaded
        // once before the loop because every repository shares the same project. A null or empty
        // result returns an immutable empty list.
        List<Repository> repositories = repositoryDao
                .findByProjectId(project.getId(), 1);
        if (CollectionUtils.isEmpty(repositories)) {
            return Collections.emptyList();
        }
        List<GitRepository> ret = new ArrayList<>(repositories.size());
        Space space = spaceDao.getSpace(project.getSpaceId());
        for (Repository repo : repositories) {
            ret.add(convert(repo, space, project, user));
        }
        return ret;
    }

    @Override
    public List<GitRepository> getRepositories(User user) {
        // Covers every project the user belongs to and converts each repository with its own
        // repo.getProject() and with push info. Unlike the overload below, it does not return
        // early when the user has no projects; it passes the empty id array to the DAO.
        Integer[] projectIds = userService.getProjectIds(user.getId());
        Space space = spaceDao.getSpace(user.getSpaceId());
        List<GitRepository> ret = new ArrayList<>();
        List<Repository> repositories = repositoryDao.findByProjectIds(projectIds,
                1);
        ret.addAll(repositories.stream()
                .map(repo -> convert(repo, space, repo.getProject(), user))
                .collect(Collectors.toList()));
        return ret;
    }

    @Override
    public List<GitRepository> getRepositories(User user, boolean hasPushInfo) {
        // Zero project ids returns an immutable empty list without querying. With hasPushInfo
        // false, convert skips the per-repository latest-revision query and reports the settings
        // update time.
        Integer[] projectIds = userService.getProjectIds(user.getId());
        if (projectIds.length == 0) {
            return Collections.emptyList();
        }
        Space space = spaceDao.getSpace(user.getSpaceId());
        List<GitRepository> ret = new ArrayList<>();
        List<Repository> repositories = repositoryDao.findByProjectIds(projectIds,
                1);
        ret.addAll(repositories.stream()
                .map(repo -> convert(repo, space, repo.getProject(), user, hasPushInfo))
                .collect(Collectors.toList()));
        return ret;
    }

    @Override
    public void createRepository(Project project, User user, GitRepository repository) {
        // The row is inserted with type 1 and the default display order before the backend creates
        // storage under the same name. The created activity is recorded only after both calls
        // return.
        Repository repo = new Repository();
        repo.setProjectId(project.getId());
        repo.setName(repository.getName());
        repo.setDescription(repository.getDescription());
        repo.setHookUrl(repository.getHookUrl());
        repo.setDisplayOrder(Repository.DEFAULT_DISPLAY_ORDER);
        repo.setType(1);
        repositoryDao.insert(repo);
        backendApiService.createGitRepository(project, user, repo.getName());
        projectActivityService.addGitRepositoryCreatedActivity(repo);
    }

    @Override
    public void updateRepository(Project project, User user, GitRepository repository) {
        // An unknown id, or a repository that belongs to another project, is ignored without
        // error.
        Repository repo = repositoryDao.getRepository(repository.getId());
        if (repo == null) {
            return;
        }
        if (!project.getId().equals(repo.getProjectId())) {
            return;
        }
        String oldName = repo.getName();
        String newName = repository.getName();

        repo.setName(repository.getName());
        repo.setDescription(repository.getDescription());
        repo.setHookUrl(repository.getHookUrl());
        // The updated time comes from the DTO's settingUpdated value, not from the current clock.
        repo.setUpdated(repository.getSettingUpdated());
        repositoryDao.update(repo);
        // Backend storage is renamed only when the name differs. The comparison calls equals on
        // the stored name, so that name must be non-null.
        if (!oldName.equals(newName)) {
            backendApiService.moveGitRepository(project, user, oldName, newName);
        }
    }

    @Override
    public void deleteRepository(Project project, User user, GitRepository repository) {
        // Uses the same ownership check as updateRepository. Order: pull request notifications,
        // repository row, backend storage, git usage, attachment usage, attachment files.
        Repository repo = repositoryDao.getRepository(repository.getId());
        if (repo == null) {
            return;
        }
        if (!project.getId().equals(repo.getProjectId())) {
            return;
        }
        // Activity notifications are removed for each pull request of the repository, looked up by
        // repository id from pullRequestDao.
        pullRequestDao.findAsIdByRepositoryId(repository.getId()).stream()
                .map(PullRequest::getId)
                .forEach(
                        pullRequestId -> projectActivityNotifyService
                                .deletePullRequestActivityNotify(project.getId(), pullRequestId));
        repositoryDao.delete(repo);
        // The amount reported by the backend is negated before it is added to the git usage. For
        // example, 2048 becomes addDiskUsageOf(projectId, TYPE_GIT, -2048).
        long deleted = backendApiService.deleteGitRepository(project, user, repo.getName());
        // usage
        diskUsageService
                .addDiskUsageOf(project.getId(), DiskUsage.TYPE_GIT, -1 * deleted);
        // Attachment usage for the repository is read from the database and subtracted before the
        // files are removed. A storage failure below leaves these counters already lowered.
        long usage = pullRequestAttachmentDao
                .getDiskUsageOfGitRepository(repository.getId());
        diskUsageService.addDiskUsageOf(project.getId(),
                DiskUsage.TYPE_PULL_REQUEST_ATTACHMENT, -usage);
        // 添付ファイルは削除できなくてもよい
        try {
            pullRequestAttachmentStorage.deleteByRepository(project.getSpaceId(),
                    project.getId(), repository.getId());
        } catch (Exception e) {
            // 添付ファイルの削除失敗は無視する
        }
    }

    @Override
    public GitRepository getRepository(Project project, User user, String repoName) {
        // Looks up by name among type 1 rows of the project. Returns null when there is no match.
        Repository repo = repositoryDao
                .getByName(project.getId(), 1, repoName);
        if (repo == null) {
            return null;
        }
        Space space = spaceDao.getSpace(project.getSpaceId());
        return convert(repo, space, project, user);
    }

    @Override
    public GitRepository getRepository(Project project, User user, Integer repoId) {
        // A repository id from another project yields null, exactly like an unknown id.
        Repository repo = repositoryDao.getRepository(repoId);
        if (repo != null && project.getId().equals(repo.getProjectId())) {
            Space space = spaceDao.getSpace(project.getSpaceId());
            return convert(repo, space, project, user);
        }
        return null;
    }

    @Override
    public Project getProjectByRepositoryId(Integer repoId) {
        // The repository id must exist. A missing row makes repo null, and the next call throws
        // NullPointerException.
        Repository repo = repositoryDao.getRepository(repoId);
        return projectService.getProject(repo.getProjectId());
    }

    @Override
    public GitRefs getRefs(Project project, GitRepository repository) {
        // Makes three RPC calls, for branches, tags and HEAD. treeTop is HEAD when HEAD is a
        // branch name, otherwise the first branch, and it is left unset when there are no
        // branches. Example: branches [develop, master] with HEAD master give master; a HEAD that
        // is not a branch name gives develop.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        List<String> branches = rpc.getBranches(ctx);
        List<String> tags = rpc.getTags(ctx);
        String head = rpc.getHead(ctx);

        GitRefs ret = new GitRefs();
        ret.setBranches(branches);
        ret.setTags(tags);
        ret.setHead(head);
        // デフォルトでHEADを表示するために、treeTopを設定
        if (branches.contains(head)) {
            ret.setTreeTop(head);
        } else if (!branches.isEmpty()) {
            ret.setTreeTop(branches.get(0));
        }

        return ret;
    }

    @Override
    public List<GitTreePath> getList(Project project, GitRepository repository, GitPath gitPath) {
        // Lists the entries under a path at a revision. Each entry is added to the result first
        // and then enriched with the revision that last touched it. The database row is preferred,
        // and RPC is used only for revisions not yet stored, which costs one RPC call per such
        // entry.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        List<GitTreePath> ret = new ArrayList<>();
        List<Path> list = rpc.list(ctx, gitPath.getPath(), gitPath.getRev());
        Integer repositoryId = repository.getId();

        for (Path p : list) {
            GitTreePath treePath = new GitTreePath();
            treePath.setName(p.name);
            treePath.setDir(p.dir);
            treePath.setUnknownPath(p.unknownPath);
            treePath.setSubmodule(p.submodule);
            // The entry is added before the skip check, so unknown paths and submodules still
            // appear, but without message, revision, date or author.
            ret.add(treePath);

            // 不明なパスの場合、サブモジュールの場合は情報を取得しない
            if (treePath.isUnknownPath() || treePath.isSubmodule()) {
                continue;
            }

            // まずDB検索
            Revision rev = revisionDao.getRevision(repositoryId, p.revision);
            if (rev != null) {
                copyRevision(rev, treePath);
                continue;
            }

            // 見つからなければRPC問い合わせ
            log.info(p.revision + " がまだ DB に反映されていないため、Git RPC 経由で問い合わせます ["
                    + ctx.spaceKey + "-" + ctx.projectKey + "-" + ctx.repoName + "]");
            backlog.git.Revision meta = rpc.revision(ctx, p.revision);
            treePath.setMessage(meta.message);
            treePath.setRevision(meta.revision);
            treePath.setUpdated(meta.updated);

            Integer spaceId = space.getId();
            // The commit author name is tried as a user id in this space first, then the email
            // address. The author stays null when neither matches.
            User author = userDao.findByUserId(spaceId, meta.author.name);
            if (author == null) {
                author = userDao.findByMailAddress(spaceId, meta.author.emailAddress);
            }
            treePath.setAuthor(author);
        }

        return ret;
    }

    @Override
    public GitRevision getRevision(Project project, GitRepository repository, String revision) {
        // Resolves the revision through getSimpleRevision, so a unique prefix also works. It then
        // attaches the stored changes by the revision's database id and sorts them.
        GitRevision ret = getSimpleRevision(project, repository, revision);
        if (ret == null) {
            return null;
        }
        List<RevisionChange> changes = revisionChangeDao.findByRevisionId(ret.getId());
        for (RevisionChange change : changes) {
            ret.addRevisionChange(change);
        }

        ret.sortChangeset();
        return ret;
    }

    @Override
    public GitRevision getSimpleRevision(Project project, GitRepository repository, String revision) {
        Integer repositoryId = repository.getId();
        // An exact hash match is tried first. Otherwise the input plus % is used as a LIKE
        // pattern, and only a single match is accepted. For example, a short hash matching two
        // stored revisions returns null, as does one matching none.
        Revision rev = revisionDao.getRevision(repositoryId, revision);
        if (rev == null) {
            List<Revision> revs = revisionDao.findRevisionLike(repositoryId, revision + "%");
            if (revs.size() == 1) {
                rev = revs.get(0);
            } else {
                return null;
            }
        }

        GitRevision ret = new GitRevision();
        copyRevision(rev, ret);
        // The database id is copied so that getRevision can load the changes for this revision.
        ret.setId(rev.getId());
        return ret;
    }

    // ソースコードの表示
    @Override
    public GitCommitDiff getCommitDiff(Project project, GitRepository repository, GitPath gitPath, boolean modified,
            boolean ignoreWS) {
        // Returns a file at a revision as rows. In modified mode it diffs against the first parent
        // and lets GitDiffBuilder produce the result. In plain mode a text file is shown as
        // all-added rows. In modified mode with an empty diff, the rows stay empty and the size is
        // 0.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        GitCommitDiff diff = new GitCommitDiff();
        String path = gitPath.getPath();
        String rev = gitPath.getRev();
        Blob blob = rpc.getBlob(ctx, path, rev);
        diff.setText(blob.text);
        diff.setSubmodule(blob.submodule);
        // 変更箇所顕示の場合は変更箇所を構築
        if (modified && !blob.submodule) {
            // 親リビジョンを指定
            String prev = rev + "^1";
            // The new revision is passed before the parent, the same new-then-old order that
            // getBlobDiff uses.
            List<Diff> list = ignoreWS
                    ? rpc.diffIgnoreWS(ctx, path, rev, prev)
                    : rpc.diff(ctx, path, rev, prev);
            if (!CollectionUtils.isEmpty(list)) {
                String curContent = charsetContent(blob);
                String preContent = charsetContent(rpc.getBlob(ctx, path, prev));
                GitDiffBuilder builder = new GitDiffBuilder(list);
                // The builder's result replaces the object built so far.
                diff = builder.buildCommit(preContent, curContent);
            }
        } else if (blob.text) {
            String content = charsetContent(blob);
            // The -1 limit keeps trailing empty strings. For example, "a\nb\n" splits into a, b
            // and an empty string, which gives three rows numbered 1 to 3.
            String[] cur = content.split("\n", -1);
            int len = cur.length;
            for (int i = 0; i < len; i++) {
                diff.addAddRow(i + 1, cur[i]);
            }
        }

        // The size is the row count left by whichever branch ran.
        diff.setSize(diff.getRows().size());
        return diff;
    }

    @Override
    public GitBlob getBlob(Project project, GitRepository repository, GitPath gitPath) {
        // A null blob yields null. Large blobs and submodules return metadata only.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        Blob blob = rpc.getBlob(ctx, gitPath.getPath(), gitPath.getRev());
        if (blob == null) {
            return null;
        }
        GitBlob ret = new GitBlob();
        ret.setSize(blob.size);
        ret.setLarge(blob.large);
        ret.setText(blob.text);
        ret.setSubmodule(blob.submodule);
        if (!ret.isLarge() && !ret.isSubmodule()) {
            if (ret.isText()) {
                // The plain split drops trailing empty strings, so "a\nb\n\n" yields just a and b.
                // This differs from getCommitDiff, which keeps them.
                ret.setContent(charsetContent(blob).split("\n"));
            } else {
                // For non-text content, only the file name decides the image flag; the bytes are
                // not inspected.
                ret.setImage(ImageUtil.isImageFileName(gitPath.getPath()));
            }
        }
        return ret;
    }

    //　コミット履歴取得
    @Override
    public GitHistory getHistory(Project project, GitRepository repository, GitPath gitPath) {
        // The first page starts at offset 0.
        return getHistory(project, repository, gitPath, 0);
    }

    @Override
    public GitHistory getHistory(Project project, GitRepository repository, GitPath gitPath, int offset) {
        // Asks RPC for up to HISTORY_LIMIT revisions starting at offset and groups them
        // newest-first. An empty page returns null, whereas getBranchDiffHistories returns an
        // empty history instead.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        History history = rpc.historyWithOffset(ctx, gitPath.getPath(), gitPath.getRev(), HISTORY_LIMIT, offset);
        if (CollectionUtils.isEmpty(history.revisions)) {
            return null;
        }
        return getGitHistoryFromRpcHistory(repository, history, false, offset);
    }

    private GitHistory getGitHistoryFromRpcHistory(final GitRepository repository, final History history,
            final boolean asc) {
        // Starts the skip at 0, so nextOffset equals the number of revisions in this page.
        return getGitHistoryFromRpcHistory(repository, history, asc, 0);
    }

    private GitHistory getGitHistoryFromRpcHistory(final GitRepository repository, final History history,
            final boolean asc, final int skip) {
        // Copies last and next from RPC and sets nextOffset to skip plus the page size. For
        // example, skip 30 with 30 revisions gives 60. Revisions are loaded from the database,
        // grouped by calendar day, and the days are sorted by date.
        GitHistory ret = new GitHistory();
        ret.setLast(history.last);
        ret.setNext(history.next);
        ret.setNextOffset(skip + history.revisions.size());
        if (CollectionUtils.isEmpty(history.revisions)) {
            // Empty RPC results get the immutable raw empty list, not null.
            ret.setDateHistories(Collections.EMPTY_LIST);
            return ret;
        }
        List<Revision> revisions = revisionDao.findRevisions(repository.getId(), history.revisions);
        // The HashMap loses insertion order, which is why the days are sorted explicitly below.
        Map<Date, GitHistory.GitDateHistory> dateHistoryByDate = new HashMap<>();
        if (asc) {
            // In ascending mode the database list is reversed, so the order within each day
            // follows the reversed list.
            Collections.reverse(revisions);
        }
        for (Revision rev : revisions) {
            GitBaseRevision baseRevision = new GitBaseRevision();
            copyRevision(rev, baseRevision);

            // Truncating to Calendar.DATE drops the time of day in the JVM default time zone. For
            // example, commits at 09:00 and 23:59 on the same day share one key.
            Date key = DateUtils.truncate(rev.getCommittedOn(), Calendar.DATE);
            GitHistory.GitDateHistory dateHistory = dateHistoryByDate.get(key);
            // A day entry is created and stored only on its first revision; both branches then add
            // the revision.
            if (dateHistory == null) {
                dateHistory = new GitHistory.GitDateHistory();
                dateHistoryByDate.put(key, dateHistory);
                dateHistory.setDate(key);
                dateHistory.addRevision(baseRevision);
            } else {
                dateHistory.addRevision(baseRevision);
            }
        }
        List<GitHistory.GitDateHistory> histories = new ArrayList<>(
                dateHistoryByDate.values());
        // The comparator captures asc: ascending for branch diffs, newest day first for normal
        // history.
        Collections.sort(histories, new Comparator<GitHistory.GitDateHistory>() {
            @Override
            public int compare(GitHistory.GitDateHistory arg0,
                    GitHistory.GitDateHistory arg1) {
                if (asc) {
                    return arg0.getDate().compareTo(arg1.getDate());
                } else {
                    return arg1.getDate().compareTo(arg0.getDate());
                }
            }
        });
        ret.setDateHistories(histories);
        return ret;
    }

    @Override
    public List<GitBaseRevision> getBlobHistory(Project project, GitRepository repository,
            GitPath gitPath,
            int limit) {
        // Returns up to limit revisions for a path. They come in the order the database returns
        // them, because restoreOrder is not applied here.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        History history = rpc.history(ctx, gitPath.getPath(), gitPath.getRev(), limit);
        return convert(repository.getId(), history.revisions);
    }

    //ファイル比較
    @Override
    public GitBlobDiff getBlobDiff(Project project, GitRepository repository, GitPath gitPath, boolean ignoreWS) {
        // The revision is the from side and the range revision is the to side. The diff call
        // passes to before from, while the left text is from and the right text is to. An empty
        // diff yields null.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        // 比較パラメーター
        String fromRev = gitPath.getRev();
        String toRev = gitPath.getRangeRev();
        // 差異
        List<Diff> diff = ignoreWS
                ? rpc.diffIgnoreWS(ctx, gitPath.getPath(), toRev, fromRev)
                : rpc.diff(ctx, gitPath.getPath(), toRev, fromRev);
        if (CollectionUtils.isEmpty(diff)) {
            return null;
        }
        GitDiffBuilder builder = new GitDiffBuilder(diff);
        String path = gitPath.getPath();
        String left = charsetContent(rpc.getBlob(ctx, path, fromRev));
        String right = charsetContent(rpc.getBlob(ctx, path, toRev));
        return builder.buildBlob(left, right);
    }

    @Override
    public GitGeneration getGeneration(Project project, GitRepository repository,
            GitPath gitPath) {
        // Returns the parents and children of a revision. The database lookup loses RPC order, so
        // restoreOrder puts them back in that order. Hashes missing from the database become null
        // entries.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        Generation generation = rpc.generation(ctx, gitPath.getPath(), gitPath.getRev());
        GitGeneration ret = new GitGeneration();
        Integer repositoryId = repository.getId();
        ret.setParents(restoreOrder(generation.parents,
                convert(repositoryId, generation.parents)));
        ret.setChildren(restoreOrder(generation.children,
                convert(repositoryId, generation.children)));
        return ret;
    }

    @Override
    public GitNetwork getNetwork(Project project, GitRepository repository) {
        // Builds the commit graph from RPC plots and feeds each plot's commit time and position to
        // one day-header builder and one month-header builder. The month format comes from a
        // message resource; the day format is "d".
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        List<Plot> plots = rpc.plots(ctx);
        GitNetwork ret = new GitNetwork();
        Set<Integer> lanes = new HashSet<>();
        // ヘッダ用
        DateFormatUtil util = new DateFormatUtil(new DateTool(),
                getBacklogContext().getLocaleContext());
        GitNetworkHeaderBuilder dateBuilder = new GitNetworkHeaderBuilder(Calendar.DATE,
                util, "d");
        String monthFormat = getTextProvider().getText("msg.git.network.format.date");
        GitNetworkHeaderBuilder monthBuilder = new GitNetworkHeaderBuilder(Calendar.MONTH,
                util, monthFormat);
        for (Plot plot : plots) {
            GitNetwork.GitPlot gitPlot = new GitNetwork.GitPlot();
            gitPlot.setRevision(plot.revision);
            gitPlot.setLane(plot.lane);
            gitPlot.setParents(plot.parents);
            gitPlot.setTags(plot.tags);
            gitPlot.setBranches(plot.branches);
            // The position passed to both header builders is read from the plot after it has been
            // added to the network.
            ret.addPlot(gitPlot);
            // ヘッダ用
            dateBuilder.add(plot.commitTime, gitPlot.getPos());
            monthBuilder.add(plot.commitTime, gitPlot.getPos());
            lanes.add(plot.lane);
        }
        // Counts distinct lanes. For example, plots in lanes 0, 1, 0 and 2 give 3.
        ret.setLanes(lanes.size());
        ret.setDateHeaders(dateBuilder.get());
        ret.setMonthHeaders(monthBuilder.get());
        return ret;
    }

    @Override
    public Map<String, List<User>> getBranchUsers(Project project, GitRepository repository) {
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);

        // All space users are loaded once. Their ids limit the authors that findLatestAuthors may
        // return for each branch.
        List<User> allUsers = userDao.getUsers(space.getId());
        List<Integer> userIds = EntityUtil.toIdList(allUsers);

        // Each branch maps to up to 100 recent revision hashes.
        Map<String, List<String>> branchHistories = rpc.getBranchHistories(ctx, 100);

        Map<String, List<User>> ret = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : branchHistories.entrySet()) {
            // A branch with no revisions is logged and left out of the result map.
            if (entry.getValue() != null && entry.getValue().size() > 0) {
                List<User> users = userDao.findLatestAuthors(repository.getId(), entry.getValue(), userIds);
                ret.put(entry.getKey(), users);
            } else {
                log.warn("branch に紐づく revision が取得できませんでした。 [" + ctx.spaceKey + "-" + ctx.projectKey
                        + "-" + ctx.repoName + "-:" + entry + "]");
            }
        }

        return ret;
    }

    @Override
    public void updateDisplayOrder(Integer projectId, Integer[] repositoryIds) {
        // Each id's position in the array becomes its display order, starting at 0. For example,
        // [7, 3, 9] sets 7 to 0, 3 to 1 and 9 to 2. Each update must touch exactly one row of the
        // given project; otherwise a RuntimeException stops the loop, and rows processed earlier
        // have already been updated by this loop.
        int len = repositoryIds.length;
        for (int i = 0; i < len; i++) {
            int updated = repositoryDao.updateDisplayOrder(repositoryIds[i], projectId, i);
            if (updated != 1) {
                throw new RuntimeException("存在しないリポジトリの並び順を変更しようとしました [repositoryId="
                        + repositoryIds[i] + "]");
            }
        }
    }

    @Override
    public Boolean isBlob(Project project, GitRepository repository, GitPath gitPath) {
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        // This RPC takes the revision before the path, the reverse of the path-then-revision order
        // used by the other calls here.
        return rpc.isBlob(ctx, gitPath.getRev(), gitPath.getPath());
    }

    @Override
    public GitHistory getBranchDiffHistories(Project project, GitRepository repository,
            GitPath gitPath) {
        // Returns revisions between the revision and the range revision, capped by
        // BRANCH_DIFF_HISTORY_LIMIT and shown in ascending order. A null or empty result becomes
        // an empty history with last set to true, never null.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        History history = rpc.getBranchDiffHistories(ctx, gitPath.getRev(), gitPath.getRangeRev(), BRANCH_DIFF_HISTORY_LIMIT);

        if (history == null || CollectionUtils.isEmpty(history.revisions)) {
            GitHistory ret = new GitHistory();
            ret.setDateHistories(Collections.EMPTY_LIST);
            ret.setLast(true);
            return ret;
        }

        return getGitHistoryFromRpcHistory(repository, history, true);
    }

    @Override
    public GitChangeset getChangesetBetweenTwoCommits(Project project,
            GitRepository repository,
            String src,
            String dest,
            int limit) {
        // Lists up to limit paths that differ between src and dest and classifies each one as
        // added, deleted or modified by comparing its object ids with the all-zero id.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        BranchPathDiff branchDiffPaths = rpc.getBranchDiffPaths(ctx, src, dest, limit);
        List<GitRevision.Change> changeset = new ArrayList<>(branchDiffPaths.diffs.size());
        for (BranchPathDiff.PathDiff diffPath : branchDiffPaths.diffs) {
            GitRevision.Change change = new GitRevision.Change();
            // The id comes from the first 7 hex digits of the path's MD5, so it is at most
            // 0x0FFFFFFF and always fits in a positive int. The same path always gives the same
            // id. For example, a digest starting with 0a1b2c3 gives 10597059.
            int idFromName = Integer
                    .parseInt(DigestUtils.md5Hex(diffPath.name).substring(0, 7), 16);
            change.setId(idFromName);
            change.setPath(diffPath.name);
            // An all-zero old id means the path was added. An all-zero new id means it was
            // deleted; then newId is set to the zero id and oldId is left unset.
            if (ObjectId.zeroId().name().equals(diffPath.oldId)) {
                change.setChangeType("A");
                change.setNewId(diffPath.newId);
            } else if (ObjectId.zeroId().name().equals(diffPath.newId)) {
                change.setChangeType("D");
                change.setNewId(ObjectId.zeroId().name());
            } else {
                change.setChangeType("M");
                change.setNewId(diffPath.newId);
                change.setOldId(diffPath.oldId);
            }
            changeset.add(change);
        }
        // The RPC's last flag is passed through unchanged with the changes.
        return new GitChangeset(changeset, branchDiffPaths.last);
    }

    @Override
    public GitCommitDiff getCommitDiffWithBlobId(Project project,
            GitRepository repository,
            String newId,
            String oldId,
            boolean modified,
            boolean ignoreWS) {
        // Works like getCommitDiff but addresses content by blob ids instead of path and revision.
        // When the diff is non-empty, the new blob is fetched a second time for its content. An
        // empty diff in modified mode leaves the rows empty.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);

        GitCommitDiff diff = new GitCommitDiff();
        Blob blob = rpc.getBlobWithBlobId(ctx, newId);
        diff.setText(blob.text);
        diff.setSubmodule(blob.submodule);
        // 変更箇所顕示の場合は変更箇所を構築
        if (modified && !blob.submodule) {
            List<Diff> list = ignoreWS
                    ? rpc.diffWithBlobIdIgnoreWS(ctx, newId, oldId)
                    : rpc.diffWithBlobId(ctx, newId, oldId);
            if (!CollectionUtils.isEmpty(list)) {
                String curContent = charsetContent(rpc.getBlobWithBlobId(ctx, newId));
                String preContent = charsetContent(rpc.getBlobWithBlobId(ctx, oldId));
                GitDiffBuilder builder = new GitDiffBuilder(list);
                diff = builder.buildCommit(preContent, curContent);
            }
        } else if (blob.text) {
            String content = charsetContent(blob);
            // The -1 limit keeps trailing empty strings, as in getCommitDiff, so a final newline
            // adds one empty last row.
            String[] cur = content.split("\n", -1);
            int len = cur.length;
            for (int i = 0; i < len; i++) {
                diff.addAddRow(i + 1, cur[i]);
            }
        }
        diff.setSize(diff.getRows().size());
        return diff;
    }

    @Override
    public List<GitBranch> getBranches(Project project,
            GitRepository repository,
            List<String> branches) {
        // Each branch costs one pull request lookup and one RPC revision call. The list is sorted
        // in the reverse of GitBranch's natural ordering.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        ArrayList<GitBranch> revs = new ArrayList<>(branches.size());
        for (String branchName : branches) {
            PullRequest pullRequest = pullRequestDao
                    .findByBranch(repository.getId(), branchName);
            revs.add(
                    GitBranch.create(branchName, rpc.revision(ctx, branchName), pullRequest));
        }
        Collections.sort(revs, Collections.reverseOrder());
        return revs;
    }

    @Override
    public boolean deleteBranch(Project project,
            GitRepository repository,
            String ref,
            boolean force,
            User user) {
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        try {
            // The user id string is passed to RPC along with the force flag.
            return rpc.deleteBranch(ctx, ref, force, user.getUserId());
        } catch (RemoteError e) {
            // A RemoteError that gitSupport recognises as "branch is not merged" returns false.
            // Any other RemoteError is rethrown unchanged.
            if (gitSupport.isError(e, "branch is not merged")) {
                // マージされていないブランチの削除指定
                return false;
            }
            throw e;
        }
    }

    @Override
    public List<GitTag> getTags(Project project, GitRepository repository, List<String> tags) {
        // The loop variable is named branchName but holds tag names. Each tag costs one RPC
        // revision call, and the result is sorted in the reverse of GitTag's natural ordering.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        ArrayList<GitTag> revs = new ArrayList<>(tags.size());
        for (String branchName : tags) {
            revs.add(GitTag.create(branchName, rpc.revision(ctx, branchName)));
        }
        Collections.sort(revs, Collections.reverseOrder());
        return revs;
    }

    //Pull Request

    @Override
    public PullRequest getPullRequest(Integer pullRequestId) {
        // Returns null for an unknown id. Otherwise it fills in the project, creator, issue,
        // assigner and attachments.
        PullRequest pullRequest = pullRequestDao.find(pullRequestId);
        if (pullRequest == null) {
            return null;
        }
        fillPullRequestWithObject(pullRequest);
        return pullRequest;
    }

    @Override
    public PullRequest getPullRequest(Project project,
            Integer repositoryId,
            Integer number) {
        // Looks up by repository id and the per-repository number assigned by
        // getNextNumberAndUpdate.
        PullRequest pullRequest = pullRequestDao.findByNumber(repositoryId, number);
        if (pullRequest == null) {
            return null;
        }
        fillPullRequestWithObject(pullRequest);
        return pullRequest;
    }

    @Override
    public List<PullRequest> findPullRequest(Project project,
            FindPullRequestCondition condition) {
        // Each result is filled separately, which costs several lookups per pull request.
        List<PullRequest> results = pullRequestDao.findByCondition(condition);
        results.forEach(this::fillPullRequestWithObject);
        return results;
    }

    @Override
    public List<Integer> findAllPullRequestAsId(FindPullRequestCondition condition) {
        // Works on a copy, so the caller's limit and offset stay unchanged; the copy gets limit -1
        // and offset 0.
        FindPullRequestCondition copy = condition.copy();
        copy.setLimit(-1);
        copy.setOffset(0);
        return pullRequestDao.findByConditionAsId(copy).stream()
                .map(PullRequest::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<PullRequest> findPullRequest(Project project,
            Integer issueId,
            User user) {
        // The repository is attached through getRepository, which returns null when the repository
        // belongs to a different project.
        List<PullRequest> results = pullRequestDao.findByIssueId(project.getId(), issueId);
        for (PullRequest pullRequest : results) {
            fillPullRequestWithObject(pullRequest);
            GitRepository repository = getRepository(project, user, pullRequest.getRepositoryId());
            pullRequest.setRepository(repository);
        }
        return results;
    }

    @Override
    public List<PullRequest> findAssignedOpenPullRequest(User user) {
        // Filling must come first, because it sets the project that getRepository then reads from
        // each pull request.
        List<PullRequest> results = pullRequestDao.findAssignedOpenPullRequest(user.getId());
        for (PullRequest pullRequest : results) {
            fillPullRequestWithObject(pullRequest);
            GitRepository repository = getRepository(pullRequest.getProject(), user,
                    pullRequest.getRepositoryId());
            pullRequest.setRepository(repository);
        }
        return results;
    }

    @Override
    public List<PullRequest> findCreatedOpenPullRequest(User user) {
        List<PullRequest> results = pullRequestDao.findCreatedOpenPullRequest(user.getId());
        for (PullRequest pullRequest : results) {
            fillPullRequestWithObject(pullRequest);
            GitRepository repository = getRepository(pullRequest.getProject(), user,
                    pullRequest.getRepositoryId());
            pullRequest.setRepository(repository);
        }
        return results;
    }

    @Override
    public List<PullRequest> findNotClosedByCreatedOrAssigned(User user) {
        // A null user or a user with no projects returns an empty list without querying pull
        // requests.
        if (user == null) {
            return Collections.emptyList();
        }
        Integer[] projectIds = userService.getProjectIds(user.getId());
        if (projectIds.length == 0) {
            return Collections.emptyList();
        }
        List<PullRequest> results = pullRequestDao.findNotClosedByCreatedOrAssigned(user.getId(),
                projectIds);
        for (PullRequest pullRequest : results) {
            fillPullRequestWithObject(pullRequest);
            GitRepository repository = getRepository(pullRequest.getProject(), user,
                    pullRequest.getRepositoryId());
            pullRequest.setRepository(repository);
        }
        return results;
    }

    @Override
    public int countByCreatedOrAssigned(User user) {
        // Uses the same guards as findNotClosedByCreatedOrAssigned and returns 0 in place of an
        // empty list.
        if (user == null) {
            return 0;
        }
        Integer[] projectIds = userService.getProjectIds(user.getId());
        if (projectIds.length == 0) {
            return 0;
        }
        return pullRequestDao.countByCreatedOrAssigned(user.getId(), projectIds);
    }

    @Override
    public void addPullRequest(GitRepository repo, PullRequest pullRequest,
            List<PullRequestAttachment> attachments,
            List<Integer> notifiedUserIds) {
        // A null pull request fails with NullPointerException. The number is taken and the counter
        // advanced before any check, so a request rejected below still advances the counter.
        if (pullRequest == null) {
            throw new NullPointerException("pullRequest is Null");
        }
        Integer number = getNextNumberAndUpdate(pullRequest.getRepositoryId());
        pullRequest.setNumber(number);
        // An invalid request throws IllegalStateException. A valid one must pass
        // verifyPullRequest, and both base and branch must be current branch names; getRefs uses
        // pullRequest.getProject(), so the project must already be set.
        if (pullRequest.isValid()) {
            verifyPullRequest(pullRequest);
            GitRefs refs = getRefs(pullRequest.getProject(), repo);
            if (!refs.getBranches().contains(pullRequest.getBase())) {
                throw new IllegalArgumentException(
                        "Not found base: " + pullRequest.getBase());
            }
            if (!refs.getBranches().contains(pullRequest.getBranch())) {
                throw new IllegalArgumentException(
                        "Not found branch: " + pullRequest.getBranch());
            }

            // Attachments are stored only after the insert, with the inserted pull request passed
            // to the attachment service.
            pullRequestDao.insert(pullRequest);
            if (attachments != null && !attachments.isEmpty()) {
                Space space = spaceDao.getSpace(
                        pullRequest.getProject().getSpaceId());
                pullRequestAttachmentService.insert(attachments, space, pullRequest);
            }
            // Filling before the activity means the activity, notifications and mail see the
            // project, users, issue and attachments.
            fillPullRequestWithObject(pullRequest);
            ProjectActivity activity = projectActivityService
                    .addPullRequestCreatedActivity(pullRequest, repo);
            // Notifications need the activity that was just created, so this call must follow it.
            notifyAddPullRequest(pullRequest, notifiedUserIds, activity);
            if (pullRequest.getIssueId() != null) {
                // Refills before writing the issue comment, which reads the project key, number
                // and summary.
                fillPullRequestWithObject(pullRequest);
                addIssueCommentWithLink(repo, pullRequest);
            }
            // Mail is sent even when notifiedUserIds is null, in which case null is passed. Push
            // goes out only for a non-empty list.
            sendMailService.sendAddPullRequestMail(pullRequest,
                    notifiedUserIds == null ? null : notifiedUserIds.toArray(new Integer[0]));

            if (notifiedUserIds != null && !notifiedUserIds.isEmpty()) {
                pushNotificationService.push(
                        notifiedUserIds
                                .toArray(new Integer[notifiedUserIds.size()]));
            }
        } else {
            throw new IllegalStateException("Invalid PullRequest: " + pullRequest.toString());
        }
    }

    @Override
    public PullRequest updatePullRequest(GitRepository repo,
            PullRequest pullRequest,
            String comment,
            List<Integer> notifiedUserIds) {
        // A null pull request or a null project is rejected. A null comment becomes an empty
        // string, so the emptiness check below treats it as no comment.
        if (pullRequest == null) {
            throw new IllegalArgumentException("pullRequest is required.");
        }
        if (pullRequest.getProject() == null) {
            throw new IllegalArgumentException("pullRequest.project is required");
        }
        if (comment == null) {
            comment = "";
        }
        if (pullRequest.isValid()) {
            verifyPullRequest(pullRequest);
            // The passed object is filled first, and then the stored version is reloaded as
            // original. The changelog compares the stored version with the passed one.
            fillPullRequestWithObject(pullRequest);
            PullRequest original = getPullRequest(pullRequest.getId());
            PullRequestChangelog changelog = PullRequestChangelogFactory
                    .create(original, pullRequest);
            // With no field changes and no comment, nothing is written and the stored version is
            // returned.
            if (changelog.isEmpty() && comment.length() == 0) {
                return original;
            }
            pullRequestDao.update(pullRequest);
            PullRequestComment pullRequestComment = new PullRequestComment();
            pullRequestComment.setPullRequestId(pullRequest.getId());
            pullRequestComment.setContent(comment);
            // Each update stores one comment row that holds both the text and the changelog JSON,
            // even when the text is empty.
            pullRequestComment.setChangelog(changelog.toJson().build(false));
            pullRequestCommentDao.insert(pullRequestComment);
            ProjectActivity activity = projectActivityService
                    .addPullRequestUpdatedActivity(pullRequest, pullRequestComment, repo,
                            original);
            // Works on a copy, so the caller's list is not changed. A newly set assigner gets the
            // ASSIGNED reason unless that person made the update, and is then removed from the
            // copy. For example, notified [5, 8] with the assigner changed to 8 by user 3 gives 8
            // ASSIGNED and 5 UPDATED.
            ArrayList<Integer> copy = notifiedUserIds == null
                    ? new ArrayList<>()
                    : new ArrayList<>(notifiedUserIds);
            if (pullRequest.getAssignerId() != null &&
                    !Objects.equals(pullRequest.getAssignerId(), original.getAssignerId()) &&
                    !Objects
                            .equals(pullRequest.getUpdatedUserId(), pullRequest.getAssignerId())) {
                projectActivityNotifyService.addPullRequestCommentActivityNotify(activity,
                        new Integer[]{pullRequest.getAssignerId()}, pullRequest,
                        pullRequestComment, ProjectActivityNotify.REASON_PULL_REQUEST_ASSIGNED);
                // getAssignerId returns an Integer, so this is remove(Object), which removes the
                // first equal value rather than an index.
                copy.remove(pullRequest.getAssignerId());
            }
            if (!copy.isEmpty()) {
                projectActivityNotifyService.addPullRequestCommentActivityNotify(activity,
                        copy.toArray(new Integer[copy.size()]),
                        pullRequest, pullRequestComment,
                        ProjectActivityNotify.REASON_PULL_REQUEST_UPDATED);
            }
            // Reloads after the update, so the issue comparison uses the stored state rather than
            // the passed object.
            PullRequest updated = getPullRequest(pullRequest.getId());
            // Issue transitions: none to one writes a link comment; one to none writes an unlink
            // comment on the original issue; one to another writes both; no change writes nothing.
            if (original.getIssueId() == null && updated.getIssueId() != null) {
                addIssueCommentWithLink(repo, updated);
            } else if (original.getIssueId() != null && updated.getIssueId() == null) {
                addIssueCommentWithUnlink(repo, original);
            } else {
                if (!Objects.equals(original.getIssueId(), updated.getIssueId())) {
                    addIssueCommentWithUnlink(repo, original);
                    addIssueCommentWithLink(repo, updated);
                }
            }
            // Merged or closed comments are written only when the stored status was OPEN and the
            // updated request has an issue. The new status is read from the passed object.
            if (original.getStatus().equals(PullRequest.PullRequestStatus.OPEN)) {
                if (updated.getIssueId() != null) {
                    switch (pullRequest.getStatus()) {
                        case MERGED:
                            addIssueCommentWithMerged(repo, updated);
                            break;
                        case CLOSED:
                            addIssueCommentWithClosed(repo, updated);
                            break;
                        default:
                            break;
                    }
                }
            }
            sendMailService.sendUpdatePullRequestMail(updated, original, pullRequestComment,
                    notifiedUserIds == null ? null : notifiedUserIds.toArray(new Integer[0]));

            if (notifiedUserIds != null && !notifiedUserIds.isEmpty()) {
                pushNotificationService.push(
                        notifiedUserIds
                                .toArray(new Integer[notifiedUserIds.size()]));
            }

            return updated;
        } else {
            // An invalid request throws IllegalArgumentException here, while addPullRequest throws
            // IllegalStateException.
            throw new IllegalArgumentException("Invalid PullRequest: " + pullRequest.toString());
        }
    }

    @Override
    public PullRequestComment getPullRequestComment(Integer id) {
        return pullRequestCommentDao.get(id);
    }

    @Override
    public List<PullRequestComment> getPullRequestComment(
            PullRequest pullRequest,
            Timestamp from) {
        // Comments from the given timestamp are read with a null second bound and the flag true.
        // Each comment gets its creator and notify resources.
        List<PullRequestComment> comments = pullRequestCommentDao
                .getComments(pullRequest.getId(), from, null, true);
        for (PullRequestComment comment : comments) {
            fillPullRequestCommentWithObject(comment, pullRequest.getProjectId());
        }
        return comments;
    }

    @Override
    public void addPullRequestComment(GitRepository repo, PullRequest pullRequest,
            PullRequestComment comment,
            List<PullRequestAttachment> attachments,
            List<Integer> notifiedUserIds) {
        // A null comment fails with NullPointerException. Attachments are stored first, and their
        // changelog is set before the insert so that it is saved with the comment.
        if (comment == null) {
            throw new NullPointerException("comment is Null");
        }
        if (attachments != null && !attachments.isEmpty()) {
            Space space = spaceDao.getSpace(pullRequest.getProject().getSpaceId());
            pullRequestAttachmentService.insert(attachments, space, pullRequest);
            PullRequestChangelog changelog = PullRequestChangelogFactory
                    .createAddAttachment(attachments);
            comment.setChangelog(changelog.toJson().build(false));
        }
        pullRequestCommentDao.insert(comment);
        ProjectActivity activity = projectActivityService
                .addPullRequestCommentedActivity(pullRequest, comment, repo);
        // Every listed user is notified with the COMMENTED reason. Unlike updates, the assigner
        // gets no special handling here.
        if (notifiedUserIds != null && !notifiedUserIds.isEmpty()) {
            projectActivityNotifyService.addPullRequestCommentActivityNotify(activity,
                    notifiedUserIds.toArray(new Integer[notifiedUserIds.size()]),
                    pullRequest, comment, ProjectActivityNotify.REASON_PULL_REQUEST_COMMENTED);
        }
        sendMailService.sendCommentPullRequestMail(pullRequest, comment,
                notifiedUserIds == null ? null : notifiedUserIds.toArray(new Integer[0]));

        if (notifiedUserIds != null && !notifiedUserIds.isEmpty()) {
            pushNotificationService.push(
                    notifiedUserIds.toArray(
                            new Integer[notifiedUserIds.size()]));
        }
    }

    @Override
    public void updateComment(PullRequestComment comment) {
        // Rejects null with NullPointerException. No ownership or project check is done here.
        if (comment == null) {
            throw new NullPointerException("comment is Null");
        }
        pullRequestCommentDao.update(comment);
    }

    @Override
    public void deleteComment(PullRequestComment comment) {
        // Rejects null with NullPointerException and passes the comment straight to the DAO.
        if (comment == null) {
            throw new NullPointerException("comment is Null");
        }
        pullRequestCommentDao.delete(comment);
    }

    @Override
    public int countPullRequestByStatus(Integer repositoryId,
            PullRequest.PullRequestStatus status) {
        // Both arguments are required, and the DAO is queried by the status's numeric id.
        if (repositoryId == null) {
            throw new IllegalArgumentException("repositoryId is required");
        }
        if (status == null) {
            throw new IllegalArgumentException("status is required");
        }
        return pullRequestDao.countByStatusId(repositoryId, status.getId());
    }

    @Override
    public boolean canMerge(Project project, GitRepository repository,
            PullRequest pullRequest) {
        // Any RemoteError is logged as a warning and reported as false. Other exceptions
        // propagate.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        try {
            return rpc.canMerge(ctx, pullRequest.getBase(), pullRequest.getBranch());
        } catch (RemoteError e) {
            log.warn("マージできません [" + ctx.spaceKey + "-" + ctx.projectKey
                    + "-" + ctx.repoName + "-" + pullRequest.getBase() + ":"
                    + pullRequest.getBranch() + ":" + e.getMessage() + "]");
            return false;
        }
    }

    @Override
    public String merge(Project project, GitRepository repository,
            PullRequest pullRequest, User user, String message) {
        // The tips of base and branch are read before merging, so they record the state before the
        // merge. They are set on the pull request only when a merge commit comes back, and this
        // method does not persist them.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        String baseCommit = rpc.revision(ctx, pullRequest.getBase()).revision;
        String branchCommit = rpc.revision(ctx, pullRequest.getBranch()).revision;
        String commit = rpc.merge(ctx, pullRequest.getBase(),
                pullRequest.getBranch(), user.getUserId(),
                user.getName(), user.getMailAddress(), message);
        // A null result from RPC is logged and passed back as null.
        if (commit == null) {
            log.warn("マージできませんでした ["
                    + ctx.spaceKey + "-" + ctx.projectKey + "-" + ctx.repoName
                    + "-" + pullRequest.getBase() + ":" + pullRequest.getBranch() + "]");
            return null;
        }
        pullRequest.setBaseCommit(baseCommit);
        pullRequest.setBranchCommit(branchCommit);
        return commit;
    }

    @Override
    public boolean createSymbolicRef(Project project,
            GitRepository repository,
            PullRequest pullRequest) {
        // Asks RPC to create a symbolic ref for the pull request's number and branch, and returns
        // its result unchanged.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        return rpc.createSymbolicRef(ctx, pullRequest.getNumber(), pullRequest.getBranch());
    }

    @Override
    public boolean updateToNormalRef(Project project,
            GitRepository repository,
            PullRequest pullRequest) {
        // Asks RPC to turn the pull request's ref back into a normal ref for its number and
        // branch, and returns its result unchanged.
        Space space = spaceDao.getSpace(project.getSpaceId());
        GitRPC rpc = spaceResourceLocatorService.getGitRPC(space);
        Context ctx = newContext(space, project, repository);
        return rpc.updateToNormalRef(ctx, pullRequest.getNumber(), pullRequest.getBranch());
    }

    @Override
    public List<Git> getGitByUser(User user) {
        // A null user or a user with no projects returns an empty list. Otherwise it returns the
        // Git rows of all the user's projects.
        if (user == null) {
            return Collections.emptyList();
        }
        Integer[] projectIds = userService.getProjectIds(user.getId());
        if (projectIds.length == 0) {
            return Collections.emptyList();
        }
        return gitDao.findByProjectIds(projectIds);
    }

    private GitRepository convert(Repository repo, Space space, Project project, User user) {
        // Defaults to push info, which costs one latest-revision query per repository.
        return convert(repo, space, project, user, true);
    }

    private GitRepository convert(Repository repo, Space space, Project project, User user,
            boolean hasPushInfo) {
        // The HTTP and SSH URLs are built per user. With push info, pushed is true once any
        // revision row exists, and updated is that revision's creation time; otherwise updated is
        // the repository's settings update time.
        String repoName = repo.getName();
        GitRepository git = new GitRepository();
        git.setId(repo.getId());
        git.setName(repoName);
        git.setDescription(repo.getDescription());
        git.setHookUrl(repo.getHookUrl());
        git.setHttpUrl(gitSupport.getHTTPUrl(space, project, user, repoName));
        git.setSshUrl(gitSupport.getSSHUrl(space, project, user, repoName));
        git.setSettingUpdated(repo.getUpdated());
        if (hasPushInfo) {
            Revision rev = revisionDao.getLatestUpdated(repo.getId());
            git.setPushed(rev != null);
            if (rev == null) {
                git.setUpdated(repo.getUpdated());
            } else {
                git.setUpdated(rev.getCreated());
            }
        } else {
            git.setUpdated(repo.getUpdated());
        }

        return git;
    }

    /**
     * DB -> Value Object
     */
    private void copyRevision(Revision src, GitBaseRevision dest) {
        // The updated field takes the commit time. The author is the mapped author user when
        // authorUserId is set, and otherwise the user who created the row.
        dest.setMessage(src.getMessage());
        dest.setRevision(src.getRevision());
        dest.setUpdated(src.getCommittedOn());
        if (src.getAuthorUserId() != null) {
            dest.setAuthor(userService.getUser(src.getAuthorUserId()));
        } else {
            dest.setAuthor(userService.getUser(src.getCreatedUserId()));
        }
    }

    private List<GitBaseRevision> convert(Integer repositoryId, List<String> revisions) {
        // An empty or null input returns an immutable empty list. The output follows database
        // order, and hashes with no row are omitted.
        if (CollectionUtils.isEmpty(revisions)) {
            return Collections.emptyList();
        }
        List<Revision> srcList = revisionDao.findRevisions(repositoryId, revisions);
        List<GitBaseRevision> destList = new ArrayList<>(srcList.size());
        for (Revision src : srcList) {
            GitBaseRevision dest = new GitBaseRevision();
            copyRevision(src, dest);
            destList.add(dest);
        }
        return destList;
    }

    private List<GitBaseRevision> restoreOrder(List<String> revisions,
            List<GitBaseRevision> srcList) {
        // Rebuilds RPC order from a hash-keyed map. For example, revisions [c, a] with srcList [a,
        // c] give [c, a]; if c has no row, the result is [null, a]. The result length always
        // equals the number of revision hashes, not the size of srcList.
        if (CollectionUtils.isEmpty(revisions)) {
            return Collections.emptyList();
        }

        HashMap<String, GitBaseRevision> map = new HashMap<>();
        for (GitBaseRevision src : srcList) {
            map.put(src.getRevision(), src);
        }
        List<GitBaseRevision> destList = new ArrayList<>(srcList.size());
        for (String revision : revisions) {
            destList.add(map.get(revision));
        }
        return destList;
    }

    private static Context newContext(Space space, Project project, GitRepository repository) {
        // Every RPC call here identifies the repository only by space key, project key and
        // repository name.
        Context ctx = new Context();
        ctx.spaceKey = space.getKey();
        ctx.projectKey = project.getKey();
        ctx.repoName = repository.getName();
        return ctx;
    }

    private static String charsetContent(Blob blob) {
        // The charset is detected from the raw bytes before decoding, so blob.content must be
        // non-null. Closing the in-memory stream quietly cannot fail the call.
        ByteArrayInputStream input = new ByteArrayInputStream(blob.content);
        try {
            String charset = EncodeUtil.detectCharset(input);
            return blob.asString(charset);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private Integer getNextNumberAndUpdate(Integer repositoryId) {
        // The first pull request of a repository gets 1 and creates the counter row. Later ones
        // get the stored maximum plus 1, which is saved back; for example, a stored 7 gives 8 and
        // the row becomes 8.
        MaxPullRequestNumber numberObj = maxPullRequestNumberDao.find(repositoryId);
        Integer number;
        if (numberObj == null) {
            numberObj = new MaxPullRequestNumber();
            numberObj.setRepositoryId(repositoryId);
            numberObj.setMaxNumber(1);
            maxPullRequestNumberDao.insert(numberObj);
            number = 1;
        } else {
            number = numberObj.getMaxNumber().intValue() + 1;
            numberObj.setMaxNumber(number);
            maxPullRequestNumberDao.update(numberObj);
        }
        return number;
    }

    private void fillPullRequestWithObject(PullRequest pullRequest) {
        // Null ids set null references explicitly, so refilling an object whose issue or assigner
        // was removed clears the old reference. The attachments are copied into a new ArrayList.
        if (pullRequest == null) {
            return;
        }
        pullRequest.setProject(projectDao.getProject(pullRequest.getProjectId()));
        if (pullRequest.getCreatedUserId() != null) {
            User createdUser = userService.getUser(pullRequest.getCreatedUserId());
            pullRequest.setCreatedUser(createdUser);
        } else {
            pullRequest.setCreatedUser(null);
        }
        if (pullRequest.getIssueId() != null) {
            Issue issue = issueService.getIssueWithoutComment(pullRequest.getIssueId());
            pullRequest.setIssue(issue);
        } else {
            pullRequest.setIssue(null);
        }
        if (pullRequest.getAssignerId() != null) {
            User assigner = userService.getUser(pullRequest.getAssignerId());
            pullRequest.setAssigner(assigner);
        } else {
            pullRequest.setAssigner(null);
        }

        pullRequest.setAttachments(new ArrayList<>(pullRequestAttachmentDao
                .getAttachmentByPullRequestId(pullRequest.getId())));
    }

    private void fillPullRequestCommentWithObject(PullRequestComment comment, Integer projectId) {
        // The creator is set only when its id is present. Unlike the pull request fill, a null id
        // leaves any existing creator in place.
        if (comment.getCreatedUserId() != null) {
            User createdUser = userService.getUser(comment.getCreatedUserId());
            comment.setCreatedUser(createdUser);
        }
        comment.setNotifyResourceList(
                notifyResourceService.findByPullRequestComment(comment, projectId));
    }

    private void verifyPullRequest(PullRequest pullRequest) {
        // A linked issue must exist and belong to the same project, and an assigner must belong to
        // the project. Each failure throws IllegalArgumentException.
        Integer issueId = pullRequest.getIssueId();
        if (issueId != null) {
            Issue issue = issueService.getIssueWithoutComment(issueId);
            if (issue == null) {
                throw new IllegalArgumentException("Invalid issueId : " + issueId);
            } else if (!Objects.equals(issue.getProjectId(), pullRequest.getProjectId())) {
                throw new IllegalArgumentException("Other project's issue");
            }
        }
        Integer assignerId = pullRequest.getAssignerId();
        if (assignerId != null) {
            boolean belong = projectService
                    .belongToProject(pullRequest.getProjectId(), assignerId);
            if (!belong) {
                throw new IllegalArgumentException("Invalid assignerId : " + assignerId);
            }
        }
    }

    /*
     * プルリクエスト作成時の変更通知
     */
    private void notifyAddPullRequest(PullRequest pullRequest,
            List<Integer> notifiedUserIds,
            ProjectActivity activity) {
        // Runs only when there is an assigner or someone to notify. It inserts an empty-content
        // comment that carries the creation changelog for the notifications. The assigner gets
        // ASSIGNED unless they created the request. For example, creator 3 assigning 3 with
        // notified [3, 5] gives CREATED to both 3 and 5.
        if (pullRequest.getAssignerId() != null
                || (notifiedUserIds != null && !notifiedUserIds.isEmpty())) {
            PullRequestComment comment = new PullRequestComment();
            comment.setPullRequestId(pullRequest.getId());
            comment.setContent("");
            comment.setChangelog(
                    PullRequestChangelogFactory.createPullRequestCreateNotification().toJson()
                            .build(false));
            pullRequestCommentDao.insert(comment);
            ArrayList<Integer> copy = notifiedUserIds == null
                    ? new ArrayList<>()
                    : new ArrayList<>(notifiedUserIds);
            if (pullRequest.getAssignerId() != null &&
                    !Objects
                            .equals(pullRequest.getCreatedUserId(), pullRequest.getAssignerId())) {
                projectActivityNotifyService.addPullRequestCommentActivityNotify(activity,
                        new Integer[]{pullRequest.getAssignerId()}, pullRequest, comment,
                        ProjectActivityNotify.REASON_PULL_REQUEST_ASSIGNED);
                copy.remove(pullRequest.getAssignerId());
            }
            if (!copy.isEmpty()) {
                projectActivityNotifyService.addPullRequestCommentActivityNotify(activity,
                        copy.toArray(new Integer[copy.size()]), pullRequest, comment,
                        ProjectActivityNotify.REASON_PULL_REQUEST_CREATED);
            }
        }
    }

    private void addIssueCommentWithLink(GitRepository repo, PullRequest pullRequest) {
        // The name has the form key/repository#number summary. For example, key PRJ, repository
        // app, number 12 and summary Fix give "PRJ/app#12 Fix", which is placed into the link
        // message.
        String name = pullRequest.getProject().getKey() +
                "/" + repo.getName() + "#" + pullRequest.getNumber() +
                " " + pullRequest.getSummary();
        String content = getTextProvider().getText(
                "msg.git.pullRequest.issueComment.link",
                Collections.singletonList(name));
        addIssueComment(pullRequest, content);
    }

    private void addIssueCommentWithUnlink(GitRepository repo, PullRequest pullRequest) {
        // Uses the same name format as the link comment. updatePullRequest passes the original
        // request here, so the comment goes to the issue that was unlinked.
        String name = pullRequest.getProject().getKey() +
                "/" + repo.getName() + "#" + pullRequest.getNumber() +
                " " + pullRequest.getSummary();
        String content = getTextProvider().getText(
                "msg.git.pullRequest.issueComment.unlink",
                Collections.singletonList(name));
        addIssueComment(pullRequest, content);
    }

    private void addIssueCommentWithMerged(GitRepository repo, PullRequest pullRequest) {
        // Uses the same name format as the link comment and is called only after a move from OPEN
        // to MERGED with an issue present.
        String name = pullRequest.getProject().getKey() +
                "/" + repo.getName() + "#" + pullRequest.getNumber() +
                " " + pullRequest.getSummary();
        String content = getTextProvider().getText(
                "msg.git.pullRequest.issueComment.merged",
                Collections.singletonList(name));
        addIssueComment(pullRequest, content);
    }

    private void addIssueCommentWithClosed(GitRepository repo, PullRequest pullRequest) {
        // Uses the same name format as the link comment and is called only after a move from OPEN
        // to CLOSED with an issue present.
        String name = pullRequest.getProject().getKey() +
                "/" + repo.getName() + "#" + pullRequest.getNumber() +
                " " + pullRequest.getSummary();
        String content = getTextProvider().getText(
                "msg.git.pullRequest.issueComment.closed",
                Collections.singletonList(name));
        addIssueComment(pullRequest, content);
    }

    private void addIssueComment(PullRequest pullRequest, String content) {
        // The issue and project come from the pull request, and the space comes from its filled
        // project. An empty id array is passed as the notification list.
        Comment comment = new Comment();
        comment.setProjectId(pullRequest.getProjectId());
        comment.setIssueId(pullRequest.getIssueId());
        comment.setContent(content);
        Space space = spaceDao.getSpace(pullRequest.getProject().getSpaceId());
        commentService.insertAndSendCommentMail(space, comment, new Integer[0]);
    }

}
