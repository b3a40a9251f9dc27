/*
 * Builds canned ProjectActivity samples, one activity type per call. getTestActivity picks a
 * private builder by type. Every builder except gitPushed fills fresh entity objects with constant
 * values and hands them to the matching activity converter, whose convert() yields the activity;
 * gitPushed sets the type id and a literal JSON body itself. getTestActivity then stamps the same
 * id, a fresh sample project and the current time on the result, so callers get id 10 and project
 * key TEST whatever the type. The class has no fields, and every call allocates its own objects.
 */
package jp.co.cyrera.backlog.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.activity.converter.FileAddedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.FileDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.FileUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.GitRepositoryCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCommentedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCommentedNotifyActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueMultiUpdateActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectUserAddedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectUserDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestCommentedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.SvnCommittedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.VersionCreatedOrDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.VersionUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;

/**
 * テストデータ作成用
 */
public class WebhookUtil {

    /**
     * Builds one sample activity of the given type as test data. Each call creates new objects, so
     * results share no state. Types not listed in the switch throw IllegalArgumentException.
     * statusService reaches only the issue builders and cyreraAccountService only the project user
     * builders.
     */
    @SuppressWarnings("deprecation")
    public static ProjectActivity getTestActivity(ActivityType type, StatusService statusService, CyreraAccountService cyreraAccountService) {
        // Declared without a value. Every case either assigns it or throws, so it is definitely
        // assigned by the time the stamping below reads it.
        ProjectActivity activity;

        // A null type makes this switch throw NullPointerException before any case runs.
        switch (type) {
            case ISSUE_CREATED:
                activity = issueCreated(statusService);
                break;
            case ISSUE_UPDATED:
                activity = issueUpdated(statusService);
                break;
            case ISSUE_COMMENTED:
                activity = issueCommented(statusService);
                break;
            case ISSUE_DELETED:
                activity = issueDeleted();
                break;
            case WIKI_CREATED:
                activity = wikiCreated();
                break;
            case WIKI_UPDATED:
                activity = wikiUpdated();
                break;
            case WIKI_DELETED:
                activity = wikiDeleted();
                break;
            case FILE_ADDED:
                activity = fileAdded();
                break;
            case FILE_UPDATED:
                activity = fileUpdated();
                break;
            case FILE_DELETED:
                activity = fileDeleted();
                break;
            case SVN_COMMITTED:
                activity = svnCommitted();
                break;
            case GIT_PUSHED:
                activity = gitPushed();
                break;
            case GIT_REPOSITORY_CREATED:
                activity = gitRepositoryCreated();
                break;
            case ISSUE_MULTI_UPDATED:
                activity = issueMultiUpdated(statusService);
                break;
            case PROJECT_USER_ADDED:
                activity = projectUserAdded(cyreraAccountService);
                break;
            case PROJECT_USER_DELETED:
                activity = projectUserDeleted(cyreraAccountService);
                break;
            case ISSUE_NOTIFY_ADD:
                activity = issueNotifyAdd(statusService);
                break;
            case PULL_REQUEST_CREATED:
                activity = pullRequestCreated();
                break;
            case PULL_REQUEST_UPDATED:
                activity = pullRequestUpdated();
                break;
            case PULL_REQUEST_COMMENTED:
                activity = pullRequestCommented();
                break;
            case VERSION_CREATED:
                activity = versionCreated();
                break;
            case VERSION_UPDATED:
                activity = versionUpdated();
                break;
            case VERSION_DELETED:
                activity = versionDeleted();
                break;
            // Any ActivityType constant without a case above lands here, so supporting a new type
            // needs both a builder method and a case.
            default:
                throw new IllegalArgumentException("Unsupported ActivityType: " + type);
        }


        // Applied after the builder, so these three values replace whatever id, project and
        // creation time the converter produced. The project is the TEST one from project(), not
        // the MyProject one that issueCreated attaches to its issue.
        activity.setId(10L);
        activity.setProject(project());
        activity.setCreated(new Date());

        return activity;
    }


    /**
     * Sample project with id 100 and key TEST, built anew on each call. It is used for the
     * activity and for the SVN revision. Burndown, parent-child issues and archiving are all off.
     */
    private static Project project() {
        final Project project = new Project();
        project.setId(100);
        project.setKey("TEST");
        project.setName("TestProject");
        project.setUseBurndown(false);
        project.setUseParentChildIssue(false);
        project.setArchived(false);

        return project;
    }

    /**
     * Richest issue sample. Besides summary and description it carries an issue type, a status,
     * its own project, two categories, three versions and four fixed versions, so the converter
     * has every list field filled.
     */
    private static ProjectActivity issueCreated(StatusService statusService) {
        final Issue issue = new Issue();
        issue.setId(100);
        issue.setKeyId(100);
        issue.setSummary("test issue");
        issue.setDescription("test description");

        final IssueType issueType = new IssueType();
        issueType.setId(400);
        issueType.setName("Bug");
        issue.setIssueType(issueType);

        final Status status = new Status();
        status.setId(2); // In Progress
        status.setLabel("In Progress");
        issue.setStatus(status);

        // Project attached to the issue itself, separate from project(). Its key is MyProject,
        // while getTestActivity later sets the TEST project on the activity.
        final Project project = new Project();
        project.setId(100);
        project.setKey("MyProject");
        project.setName("My Awesome Project");
        issue.setProject(project);

        {
            // Each list is built in its own block so the names components, versions and version
            // can be reused. A new object is assigned after each add, so the lists hold distinct
            // objects.
            List<Component> components = new ArrayList<Component>();
            Component component = new Component();
            component.setName("Category1");
            components.add(component);
            component = new Component();
            component.setName("Category2");
            components.add(component);
            issue.setComponents(components);
        }

        {
            List<Version> versions = new ArrayList<Version>();
            Version version = new Version();
            version.setName("Version0.1");
            versions.add(version);
            version = new Version();
            version.setName("Version0.2");
            versions.add(version);
            version = new Version();
            version.setName("Version1.0");
            versions.add(version);
            issue.setVersions(versions);
        }

        {
            // This second versions list goes to setFixedVersions, while the first went to
            // setVersions. The names differ so the two fields can be told apart in the output.
            List<Version> versions = new ArrayList<Version>();
            Version version = new Version();
            version.setName("prototype release");
            versions.add(version);
            version = new Version();
            version.setName("alpha release");
            versions.add(version);
            version = new Version();
            version.setName("beta release");
            versions.add(version);
            version = new Version();
            version.setName("product release");
            versions.add(version);
            issue.setFixedVersions(versions);
        }

        // The third converter argument is passed as null; statusService is passed through
        // unchanged.
        return new IssueCreatedActivityConverter(issue, statusService, null).convert();
    }

    /**
     * Update sample. The change travels in a Changelog on a Comment rather than on the issue, and
     * the comment links back to the issue.
     */
    private static ProjectActivity issueUpdated(StatusService statusService) {

        final Issue issue = new Issue();
        issue.setId(100);
        issue.setKeyId(100);
        issue.setSummary("test issue");
        issue.setDescription("test description");

        // One property changing priority from Low to High. Further addProperty calls would sample
        // several field changes in one update.
        final Changelog changelog = new Changelog();
        ChangelogProperty property = new ChangelogProperty();
        property.setField("priority");
        property.setOriginalValue("Low");
        property.setNewValue("High");
        changelog.addProperty(property);

        final Comment comment = new Comment();
        comment.setId(200);
        comment.setIssue(issue);
        comment.setChangelog(changelog);

        return new IssueUpdatedActivityConverter(comment, statusService).convert();
    }

    /**
     * Plain comment sample. It has the same issue values as issueUpdated, but the comment has text
     * content and no changelog.
     */
    private static ProjectActivity issueCommented(StatusService statusService) {
        final Issue issue = new Issue();
        issue.setId(100);
        issue.setKeyId(100);
        issue.setSummary("test issue");
        issue.setDescription("test description");

        final Comment comment = new Comment();
        comment.setId(200);
        comment.setIssue(issue);
        comment.setContent("test comment");

        return new IssueCommentedActivityConverter(comment, statusService).convert();
    }

    /**
     * Deletion needs only the ids; summary and description are left unset.
     */
    private static ProjectActivity issueDeleted() {
        final Issue issue = new Issue();
        issue.setId(100);
        issue.setKeyId(100);

        return new IssueDeletedActivityConverter(issue).convert();
    }

    /**
     * The three wiki builders use the same page values (id 100, name and content) and differ only
     * in the converter.
     */
    private static ProjectActivity wikiCreated() {
        final Page page = new Page();
        page.setId(100);
        page.setName("test wiki");
        page.setContent("test content");

        return new WikiCreatedActivityConverter(page).convert();
    }

    private static ProjectActivity wikiUpdated() {
        final Page page = new Page();
        page.setId(100);
        page.setName("test wiki");
        page.setContent("test content");

        // diff starts as null. If DiffUtil.diff throws IOException, the empty catch leaves it null
        // and the converter receives null instead of a diff of "test content" against "test".
        String diff = null;
        try {
            diff = DiffUtil.diff(page.getContent(), "test");
        } catch (IOException e) { }
        return new WikiUpdatedActivityConverter(page, diff, 3).convert();
    }

    private static ProjectActivity wikiDeleted() {
        final Page page = new Page();
        page.setId(100);
        page.setName("test wiki");
        page.setContent("test content");

        return new WikiDeletedActivityConverter(page).convert();
    }

    /**
     * The three file builders use the same SharedFile (id 100, directory "/", test.txt, size 128)
     * and differ only in the converter.
     */
    private static ProjectActivity fileAdded() {
        final SharedFile file = new SharedFile();
        file.setId(100);
        file.setDir("/");
        file.setName("test.txt");
        file.setSize(128L);

        return new FileAddedActivityConverter(file).convert();
    }

    private static ProjectActivity fileUpdated() {
        final SharedFile file = new SharedFile();
        file.setId(100);
        file.setDir("/");
        file.setName("test.txt");
        file.setSize(128L);

        return new FileUpdatedActivityConverter(file).convert();
    }

    private static ProjectActivity fileDeleted() {
        final SharedFile file = new SharedFile();
        file.setId(100);
        file.setDir("/");
        file.setName("test.txt");
        file.setSize(128L);

        return new FileDeletedActivityConverter(file).convert();
    }

    /**
     * Unlike the other converters, the SVN one also takes a project. project() gives it the same
     * TEST values that getTestActivity later sets on the activity.
     */
    private static ProjectActivity svnCommitted() {
        final Revision revision = new Revision();
        revision.setNumber(100L);
        revision.setMessage("test commit");

        final Project project = project();

        return new SvnCommittedActivityConverter(revision, project).convert();
    }

    /**
     * No converter here. The activity is assembled by hand, so only the type id and content JSON
     * are set before getTestActivity adds the id, project and time.
     */
    private static ProjectActivity gitPushed() {
        final ProjectActivity activity = new ProjectActivity();
        activity.setType(ActivityType.GIT_PUSHED.getId());
        // Push of one commit revision on ref refs/heads/test with change_type update.
        // revision_count 1 matches the single element of revisions and must be kept in step if
        // revisions are added. The repository here is app with id 3, unlike the id 100 used by
        // gitRepositoryCreated and the pull request builders.
        activity
                .setContentJson("{\"ref\":\"refs/heads/test\",\"revision_type\":\"commit\",\"revisions\":[{\"rev\":\"e1cf1103242ea1ce59382ac2e2ab4de43751524d\",\"link\":{\"text\":\"e1cf1103242ea1ce59382ac2e2ab4de43751524d\",\"url\":\"git/TEST/test/commit/e1cf1103242ea1ce59382ac2e2ab4de43751524d\"},\"comment\":\"test\"}],\"change_type\":\"update\",\"revision_count\":1,\"repository\":{\"name\":\"app\",\"id\":3}}");

        return activity;
    }

    private static ProjectActivity gitRepositoryCreated() {
        final Repository repository = new Repository();
        repository.setId(100);
        repository.setName("test");

        return new GitRepositoryCreatedActivityConverter(repository).convert();
    }

    @SuppressWarnings("serial")
    private static ProjectActivity issueMultiUpdated(StatusService statusService) {
        // One priority change shared by both issues below. Its values are Japanese labels, unlike
        // the English ones in issueUpdated.
        final Changelog changelog = new Changelog();
        ChangelogProperty property = new ChangelogProperty();
        property.setField("priority");
        property.setOriginalValue("中");
        property.setNewValue("高");
        changelog.addProperty(property);

        // Two issues, with ids and key ids 100 and 101, so the multi-update sample covers more
        // than one issue.
        final Issue issue1 = new Issue();
        issue1.setId(100);
        issue1.setKeyId(100);
        issue1.setSummary("test issue1");

        final Issue issue2 = new Issue();
        issue2.setId(101);
        issue2.setKeyId(101);
        issue2.setSummary("test issue2");

        // The numbers 100 and 200L and the empty HashMap are passed as given. The Arrays.asList
        // view is copied into an ArrayList, so the converter gets a resizable list rather than a
        // fixed-size one.
        return new IssueMultiUpdateActivityConverter(100, changelog, 200L, statusService, new ArrayList<Issue>(
                Arrays.asList(issue1, issue2)), new HashMap<>()).convert();
    }

    /**
     * One project user with user id 100 and user name "test user". The converter's second argument
     * is null.
     */
    private static ProjectActivity projectUserAdded(CyreraAccountService cyreraAccountService) {
        final User user = new User();
        user.setName("test user");

        final ProjectUser projectUser = new ProjectUser();
        projectUser.setUserId(100);
        projectUser.setUser(user);

        // Arrays.asList gives a fixed-size list, so a converter that added or removed elements
        // would get UnsupportedOperationException.
        final List<ProjectUser> projectUsers = Arrays.asList(projectUser);

        return new ProjectUserAddedActivityConverter(projectUsers, null, cyreraAccountService).convert();
    }

    /**
     * Same single-user list as projectUserAdded. This converter takes only the list and the
     * account service.
     */
    private static ProjectActivity projectUserDeleted(CyreraAccountService cyreraAccountService) {
        final User user = new User();
        user.setName("test user");

        final ProjectUser projectUser = new ProjectUser();
        projectUser.setUserId(100);
        projectUser.setUser(user);

        final List<ProjectUser> projectUsers = Arrays.asList(projectUser);

        return new ProjectUserDeletedActivityConverter(projectUsers, cyreraAccountService).convert();
    }

    /**
     * Same issue and comment values as issueCommented; only the converter class differs.
     */
    private static ProjectActivity issueNotifyAdd(StatusService statusService) {
        final Issue issue = new Issue();
        issue.setId(100);
        issue.setKeyId(100);
        issue.setSummary("test issue");
        issue.setDescription("test description");

        final Comment comment = new Comment();
        comment.setId(200);
        comment.setIssue(issue);
        comment.setContent("test comment");

        return new IssueCommentedNotifyActivityConverter(comment, statusService).convert();
    }

    /**
     * The three pull request builders share the same pull request (id and number 100, branch
     * feature onto base master) and the same repository with id 100.
     */
    private static ProjectActivity pullRequestCreated() {
        final PullRequest pullRequest = new PullRequest();
        pullRequest.setId(100);
        pullRequest.setNumber(100);
        pullRequest.setSummary("test pull request");
        pullRequest.setDescription("test description");
        pullRequest.setBase("master");
        pullRequest.setBranch("feature");

        final GitRepository repository = new GitRepository();
        repository.setId(100);
        repository.setName("test repository");
        repository.setDescription("test description");

        return new PullRequestCreatedActivityConverter(pullRequest, repository).convert();
    }

    private static ProjectActivity pullRequestUpdated() {
        final PullRequest pullRequest = new PullRequest();
        pullRequest.setId(100);
        pullRequest.setNumber(100);
        pullRequest.setSummary("test pull request");
        pullRequest.setDescription("test description");
        pullRequest.setBase("master");
        pullRequest.setBranch("feature");

        final GitRepository repository = new GitRepository();
        repository.setId(100);
        repository.setName("test repository");
        repository.setDescription("test description");

        // As in wikiUpdated, an IOException leaves diff null. Here the diff is of "test
        // description" against "test".
        String diff = null;
        try {
            diff = DiffUtil.diff(pullRequest.getDescription(), "test");
        } catch (IOException e) { }

        // The second converter argument is null.
        return new PullRequestUpdatedActivityConverter(pullRequest, null, repository, diff).convert();
    }

    private static ProjectActivity pullRequestCommented() {
        final PullRequest pullRequest = new PullRequest();
        pullRequest.setId(100);
        pullRequest.setNumber(100);
        pullRequest.setSummary("test pull request");
        pullRequest.setDescription("test description");
        pullRequest.setBase("master");
        pullRequest.setBranch("feature");

        final GitRepository repository = new GitRepository();
        repository.setId(100);
        repository.setName("test repository");
        repository.setDescription("test description");

        // The comment has only an id and content and is not linked to the pull request. The
        // converter receives the pull request, comment and repository as separate arguments.
        final PullRequestComment pullRequestComment = new PullRequestComment();
        pullRequestComment.setId(100);
        pullRequestComment.setContent("test comment");

        return new PullRequestCommentedActivityConverter(pullRequest, pullRequestComment, repository).convert();
    }

    /**
     * Creation and deletion share one converter, and its ActivityType argument picks which
     * activity is produced. versionDeleted differs from this builder only in that argument.
     */
    private static ProjectActivity versionCreated() {
        final Version version = new Version();
        version.setId(100);
        version.setName("test version");
        version.setDescription("test description");

        return new VersionCreatedOrDeletedActivityConverter(version, ActivityType.VERSION_CREATED).convert();
    }

    private static ProjectActivity versionUpdated() {
        final Version version = new Version();
        version.setId(100);
        version.setName("test version");
        version.setDescription("test description");

        // The old version keeps id 100 but has its own name and description, so both fields differ
        // between oldVersion and version.
        final Version oldVersion = new Version();
        oldVersion.setId(100);
        oldVersion.setName("test old version");
        oldVersion.setDescription("test old description");

        return new VersionUpdatedActivityConverter(version, oldVersion).convert();
    }

    private static ProjectActivity versionDeleted() {
        final Version version = new Version();
        version.setId(100);
        version.setName("test version");
        version.setDescription("test description");

        return new VersionCreatedOrDeletedActivityConverter(version, ActivityType.VERSION_DELETED).convert();
    }
}
