/*
 * Builds the JSON for an issue comment: author details, creation and update times, wiki-rendered
 * and raw content, change log entries and notification recipients. convertComment drives the work
 * and calls changeLogToJson. For each change log property, changeLogToJson either emits a
 * notification entry or formats the new and original values through getFormatValue, then adds
 * attachment and commit sub-objects. Labels and date patterns come from a text provider fixed by
 * the locale at construction. The ViewHelperAction is created on first use and reused after that,
 * and one filter context serves every wiki render.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.AttachmentInfo;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;
import jp.co.cyrera.backlog.webwork.helper.ViewHelperAction;

import org.apache.velocity.tools.generic.DateTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.escape;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

public final class CommentToJsonConverter {
    
    /**
     * Both constants are text keys, not patterns; getText resolves each one to the actual date
     * pattern for the locale.
     */
    public static final String TIMESTAMP_PATTERN = "format.date.1";
    public static final String DATE_FORMAT_OF_CHANGE_LOG = "format.date.2";

    private final ProjectService projectService;
    private final StatusService statusService;
    private final WikiService wikiService;
    private final TextProvider textProvider;
    private final DateFormatUtil dateFormat;

    /**
     * Stays null until getViewHelper first runs, which happens only when a change log entry or a
     * commit needs it.
     */
    private ViewHelperAction viewHelper;

    /**
     * A single context is shared by every render this converter performs.
     */
    private BacklogFilterContext ctx;

    /**
     * Fails fast if any dependency is null. The locale then fixes both date formatting and the
     * text provider for the object's lifetime.
     */
    public CommentToJsonConverter(ProjectService projectService, StatusService statusService, WikiService wikiService, LocaleContext locale) {
        if (projectService == null || statusService == null || wikiService == null || locale == null) {
            throw new IllegalArgumentException("some argument is null");
        }
        this.dateFormat = new DateFormatUtil(new DateTool(), locale);
        this.projectService = projectService;
        this.statusService = statusService;
        this.wikiService = wikiService;
        this.textProvider = TextProviderUtil.getTextProvider(locale.getLocale());
        this.ctx = new BacklogFilterContext();
    }

    public Json convertComment(Project project, Issue issue, Comment comment, List<NotifyResource> notifyResourceList) {
        User createdUser = comment.getCreatedUser();
        // A comment without an author gets a placeholder user with id -1 and empty strings, so the
        // author properties below never dereference null.
        if (createdUser == null) {
            createdUser = new User();
            createdUser.setId(-1);
            createdUser.setName("");
            createdUser.setIcon("");
            createdUser.setUserId("");
        }

        // content is the wiki rendering of the raw text, with attachment images resolved against
        // this issue's id, and plainContent keeps the unrendered markup. Both timestamps use the
        // "ptn.dateTimeFormat" pattern in the converter's locale.
        return json(
                property("id", comment.getId()),
                property("name", createdUser.getName()),
                property("icon", UserIconUtil.getBigIconPath(escape(createdUser.getIcon()))),
                property("createdUserId", createdUser.getUserId()),
                property("createdUser", IssueToJsonConverter2.convertUser(createdUser)),
                property("createdOn", dateFormat.format(getText("ptn.dateTimeFormat"), comment.getCreated())),
                property("updatedOn", dateFormat.format(getText("ptn.dateTimeFormat"), comment.getUpdated())),
                property("content", wikiService.render(
                    comment.getContent(),
                    project,
                    false,
                    new AttachmentImageInfo(AttachmentTarget.ISSUE, issue.getId(), null),
                    ctx)
                ),
                property("plainContent", comment.getContent()),
                property("changelog", changeLogToJson(issue, comment)),
                property("notifyResource", notifyResourceToJson(notifyResourceList))
        );
    }

    /**
     * Static, so it can be called without a converter. A null list becomes an empty array rather
     * than null. Each entry exposes the notified user twice, as a flat userId and as a converted
     * user object, along with its read flag.
     */
    public static JsonArray<Json> notifyResourceToJson(List<NotifyResource> notifyResourceList) {
        if (notifyResourceList == null) {
            return array(0);
        }

        JsonArray<Json> jsonProperties = array(notifyResourceList.size());
        for (NotifyResource notifyResource : notifyResourceList) {
            Json json = json(
                    property("id", notifyResource.getId()),
                    property("userId", notifyResource.getProjectActivityNotify().getUser().getUserId()),
                    property("user", IssueToJsonConverter2.convertUser(notifyResource.getProjectActivityNotify().getUser())),
                    property("alreadyRead", notifyResource.getAlreadyRead()));
            jsonProperties.add(json);
        }
        return jsonProperties;
    }

    /**
     * Produces one JSON entry per change log property, in the property order.
     */
    private JsonArray<Json> changeLogToJson(Issue issue, Comment comment) {
        Changelog changelog = comment.getChangelog();
        // Assumes the comment has a change log with a property list; neither one is null-checked
        // here.
        List<ChangelogProperty> properties = changelog.getProperties();
        JsonArray<Json> jsonProperties = array(properties.size());

        for (ChangelogProperty cp : properties) {
            boolean hasAttribute = cp.hasAttribute();

            Json json;
            // Notification entries label the field and the notification type from text keys
            // ("lbl.changelog.notification." plus the type). They set the value, attachment,
            // commit and rendering keys to null explicitly.
            if (cp.isNotification()) {
                json = json(
                    property("field", getText("lbl.changelog." + cp.getField())),
                    property("fieldType", cp.getField()),
                    property("hasAttribute", hasAttribute),
                    property("isText", getViewHelper().isTextProperty(cp)),
                    property("isNotification", true),
                    property("type", getText("lbl.changelog.notification." + cp.getNotificationInfo().getType())),
                    property("newValue", null),
                    property("originalValue", null),
                    property("attachment", null),
                    property("commit", null),
                    property("renderingNewValue", null),
                    property("renderingOriginalValue", null)
                );
            } else {
                String newValue = cp.getNewValue();
                String originalValue = cp.getOriginalValue();
                // Custom attributes keep their own field name as the label, while built-in fields
                // use the localized "lbl.changelog.<field>" text. Both values go through
                // getFormatValue, so an empty side shows the empty-value label.
                json = json(
                    property("field", hasAttribute ? cp.getField() : getText("lbl.changelog." + cp.getField())),
                    property("fieldType", cp.getField()),
                    property("hasAttribute", hasAttribute),
                    property("isText", getViewHelper().isTextProperty(cp)),
                    property("isNotification", false),
                    property("newValue", getFormatValue(newValue, cp)),
                    property("originalValue", getFormatValue(originalValue, cp)),
                    property("attachment", attachmentToJson(issue, comment, cp)),
                    property("commit", commitToJson(cp.getCommitInfo())));
            }
            jsonProperties.add(json);
        }

        return jsonProperties;
    }

    private String getFormatValue(String value, ChangelogProperty changelogProperty) {
        // Null and empty strings are treated alike and both become the localized empty-value
        // label.
        if (value == null || value.isEmpty()) {
            return getText("lbl.changelog.emptyValue");
        }
        // Among custom attributes, only DATE-type values are reformatted; all other attribute
        // values pass through as stored.
        if (changelogProperty.hasAttribute()) {
            if (AttributeType.is(changelogProperty.getAttribute().getAttributeTypeId(), AttributeType.DATE)) {
                try {
                    return transformDateAttributeFormat(value);
                } catch (ParseException e) {
                    // An unparsable date is shown as stored rather than failing the whole comment.
                    return value;
                }
            }
            return value;
        }

        // Built-in fields store a name. For example, a status value whose Status has id 3 becomes
        // the text for "lbl.status.3", and an unknown status name yields "".
        String field = changelogProperty.getField();
        if ("status".equals(field)) {
            Status s = statusService.getStatusByName(value);
            return s == null ? "" : getText("lbl.status." + s.getId());
        } else if ("priority".equals(field)) {
            return getPriorityLabel(value);
        } else if ("resolution".equals(field)) {
            return getResolutionLabel(value);
        } else if ("limitDate".equals(field) || "startDate".equals(field)) {
            // limitDate and startDate are reformatted from the change log date pattern to the
            // display pattern; if parsing fails, the raw value is kept.
            try {
                return transformDateFormat(value);
            } catch (ParseException e) {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * Parses with the pattern from the DATE_FORMAT_OF_CHANGE_LOG text and prints with the
     * TIMESTAMP_PATTERN text through formatNoShift, using a formatter built with no locale
     * context. It throws ParseException when the value does not match, and the caller turns that
     * into the raw value.
     */
    private String transformDateFormat(String value) throws ParseException {
        DateFormatUtil dateFormat = new DateFormatUtil(new DateTool(), null);

        SimpleDateFormat format = new SimpleDateFormat(getText(DATE_FORMAT_OF_CHANGE_LOG));
        Date date = format.parse(value);
        return dateFormat.formatNoShift(getText(TIMESTAMP_PATTERN), date);
    }

    /**
     * Works like transformDateFormat, except that the input pattern comes from
     * DateAttributeDef.getFormat() instead of a text key.
     */
    private String transformDateAttributeFormat(String value) throws ParseException {
        DateFormatUtil dateFormat = new DateFormatUtil(new DateTool(), null);

        Date parse = DateAttributeDef.getFormat().parse(value);
        return dateFormat.formatNoShift(getText(TIMESTAMP_PATTERN), parse);
    }

    /**
     * Returns null unless both the property's attachment info and the matching issue attachment
     * exist. The name and id come from the info, while the size, image flag and pdf flag come from
     * the attachment.
     */
    private JsonBuilder attachmentToJson(Issue issue, Comment comment, ChangelogProperty changelogProperty) {
        AttachmentInfo attachmentInfo = changelogProperty.getAttachmentInfo();
        Attachment attachment = issue.findAttachment(changelogProperty, comment);
        if (attachmentInfo != null && attachment != null) {
    		String name = attachmentInfo.getAttachmentName();
    		// The name is also given RFC 2396 encoded, and the size is printed in human-readable
    		// units.
    		String nameUriEncoded = UrlEncoder.encodeRFC2396(name);
            return json(
                    property("id", attachmentInfo.getAttachmentId()),
                    property("icon", FileIconUtil.getFileIcon(name)),
                    property("name", name),
                    property("nameUriEncoded", nameUriEncoded),
            		property("size", ConvertUtil.formatHumanReadableByte(attachment.getSize())),
                    property("image", attachment.isImage()),
                    property("pdf", attachment.isPdf())
            );
        }
        return null;
    }

    /**
     * A null commit yields null. Git commits add the branch or tag name, the branch link and the
     * repository name; other commits carry only a label and a link.
     */
    private JsonBuilder commitToJson(CommitInfo commitInfo) {
        if (commitInfo == null) {
            return null;
        }

        ViewHelperAction viewHelper = getViewHelper();
        String commitLabel = viewHelper.getCommitLabel(commitInfo);
        if (commitInfo.isGit()) {
            String branchName = commitInfo.getBranchOrTagName();
            String branchLink = viewHelper.getCommitBranchLink(commitInfo);
            String repoName = viewHelper.getCommitRepoName(commitInfo);
            return json(
                property("label", commitLabel),
                property("commitLink", viewHelper.getCommitLink(commitInfo)),
                property("branchName", branchName),
                property("branchLink", branchLink),
                property("repoName", repoName)
            );
        } else {
            return json(
                property("label", commitLabel),
                property("commitLink", viewHelper.getCommitLink(commitInfo))
            );
        }
    }

    /**
     * On first call, wires the user session from the container and the project service; later
     * calls return that same object without reading the session again.
     */
    private ViewHelperAction getViewHelper() {
        if (viewHelper == null) {
            viewHelper = new ViewHelperAction();
            viewHelper.setUserSession(getUserSession());
            viewHelper.setProjectService(projectService);
        }
        return viewHelper;
    }

    /**
     * 日本語名称から対応した解決済み理由名称を取得するヘルパーメソッド。
     *
     * @param  jaLabel 日本語名称
     * @return 解決済み理由の名称。
     *         対応する解決済み理由が存在しない場合は空文字。
     */
    public String getResolutionLabel(String jaLabel) {
        // Example: a name that Resolution.nameOf maps to id 2 is shown as the text for
        // "lbl.resolution.2".
        Resolution resolution = Resolution.nameOf(jaLabel);
        return resolution == null ? "" : getText("lbl.resolution." + resolution.getId());
    }

    /**
     * 日本語名称から対応した優先度名称を取得するヘルパーメソッド。
     *
     * @param  jaLabel 日本語名称
     * @return 優先度の名称。対応する優先度が存在しない場合は空文字。
     */
    public String getPriorityLabel(String jaLabel) {
        // Works the same way as the resolution lookup, using "lbl.priority." plus the priority id.
        Priority priority = Priority.nameOf(jaLabel);
        return priority == null ? "" : getText("lbl.priority." + priority.getId());
    }

    /**
     * Fetches the UserSession component from the singleton S2 container, so that container must be
     * initialised before a view helper is first built.
     */
    private final UserSession getUserSession() {
        return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    }

    /**
     * Every label and pattern resolves through the locale-bound provider chosen at construction.
     */
    private String getText(String key) {
        return textProvider.getText(key);
    }
}
