/*
 * Holds one row of the issue table together with its loaded relations and the raw id arrays that a
 * form submits. Text setters strip control characters, and the label getters turn stored ids into
 * display text through a shared TextProvider. validate runs the field checks in a fixed order and
 * reports the first failure as a field error on the passed ValidationAware. checkAndSetAttributes
 * resolves the submitted ids through the services, rejects ids that belong to another project, and
 * copies the resolved objects into this instance. isDoublePosted and equals compare this instance
 * with other Issue objects.
 */
package jp.co.cyrera.backlog.entity;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class Issue extends Entity implements Identity, MaxIdentity {
    private static final long serialVersionUID = 4910405917115247524L;

    /**
     * Window in milliseconds used by isDoublePosted. An issue created more than 30000 ms (30 s)
     * before now is never taken as a duplicate.
     */
    public static final long DOUBLE_POST_CHECK_DURATION = 30000;

    /**
     * Shared zero-length default for the three id arrays. The loops in toString and in the
     * validate methods see an empty array, not null, before any setter runs.
     */
    private static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];

    /**
     * Bounds for start and limit dates, each truncated to midnight by DateUtils.truncate. A date
     * equal to either bound still passes, because the checks reject only dates strictly before or
     * after.
     */
    public static final Date MIN_DATE = DateUtils.truncate(DateUtil.getDate(2000, 1, 1), Calendar.DATE);
    public static final Date MAX_DATE = DateUtils.truncate(DateUtil.getDate(3000, 1, 1), Calendar.DATE);

    public static final String TABLE = "issue";

    /**
     * Column names in the issue table for the fields of the same name.
     */
    public static final String projectId_COLUMN = "PROJECT_ID";
    public static final String issueTypeId_COLUMN = "ISSUE_TYPE_ID";
    public static final String componentId_COLUMN = "COMPONENT_ID";
    public static final String statusId_COLUMN = "STATUS_ID";
    public static final String assignerId_COLUMN = "ASSIGNER_ID";

    public static final String keyId_COLUMN = "KEY_ID";
    public static final String affectedVersionId_COLUMN = "AFFECTED_VERSION_ID";
    public static final String fixedVersionId_COLUMN = "FIXED_VERSION_ID";
    public static final String resolutionId_COLUMN = "RESOLUTION_ID";
    public static final String startDate_COLUMN = "START_DATE";
    public static final String limitDate_COLUMN = "LIMIT_DATE";
    public static final String estimatedHours_COLUMN = "ESTIMATED_HOURS";
    public static final String actualHours_COLUMN = "ACTUAL_HOURS";
    public static final String parentIssueId_COLUMN = "PARENT_ISSUE_ID";

    /**
     * Relation numbers 0 to 5 follow the same order as the RELKEYS strings below, from project to
     * updatedUser.
     */
    public static final int project_RELNO = 0;
    public static final int issueType_RELNO = 1;
    public static final int status_RELNO = 2;
    public static final int assigner_RELNO = 3;
    public static final int createdUser_RELNO = 4;
    public static final int updatedUser_RELNO = 5;
    public static final String project_RELKEYS = "PROJECT_ID:ID";
    public static final String issueType_RELKEYS = "ISSUE_TYPE_ID:ID";
    public static final String status_RELKEYS = "STATUS_ID:ID";
    public static final String assigner_RELKEYS = "ASSIGNER_ID:ID";
    public static final String createdUser_RELKEYS = "CREATED_USER_ID:ID";
    public static final String updatedUser_RELKEYS = "UPDATED_USER_ID:ID";

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    private Integer projectId;

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    private Integer keyId;

    public Integer getKeyId() {
        return keyId;
    }

    public void setKeyId(Integer keyId) {
        this.keyId = keyId;
    }

    private Integer issueTypeId;

    public Integer getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(Integer issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    private Integer componentId;

    public Integer getComponentId() {
        return componentId;
    }

    public void setComponentId(Integer componentId) {
        this.componentId = componentId;
    }

    private Integer affectedVersionId;

    public Integer getAffectedVersionId() {
        return affectedVersionId;
    }

    public void setAffectedVersionId(Integer affectedVersionId) {
        this.affectedVersionId = affectedVersionId;
    }

    private Integer fixedVersionId;

    public Integer getFixedVersionId() {
        return fixedVersionId;
    }

    public void setFixedVersionId(Integer fixedVersionId) {
        this.fixedVersionId = fixedVersionId;
    }


    /**
     * Starts as an empty string, not null, so validateSummary and isDoublePosted can read it on a
     * fresh instance.
     */
    private String summary = "";

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        // Control characters are stripped before the value is stored, so validateSummary measures
        // the cleaned text.
        this.summary = StringUtil.removeControl(summary);
    }

    /**
     * description also starts as an empty string, and its setter strips control characters the
     * same way setSummary does.
     */
    private String description = "";
    private Integer statusId;
    private Status status;
    private Integer priority;
    private Integer assignerId;
    private Integer resolutionId;
    private Integer fileAttachmentCount;
    private Integer fileSharedCount;
    private Integer parentIssueId;

    /**
     * getKey reads the key from this loaded Project, not from projectId, so it needs the object to
     * be set.
     */
    private Project project;
    private IssueType issueType;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = StringUtil.removeControl(description);
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Builds the message key from the id: statusId 3 looks up "lbl.status.3". A null id returns ""
     * without asking the TextProvider.
     */
    public String getStatusLocalizedLabel() {
        if (getStatusId() == null) {
            return "";
        }
        return TextProviderUtil.getTextProvider().getText("lbl.status." + getStatusId());
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Returns the Priority name, not localized text; a null priority gives "".
     */
    public String getPriorityLabel() {
        if (priority == null) {
            return "";
        }

        return Priority.valueOf(priority).getName();
    }

    /**
     * Uses the same key scheme as the status label: priority 2 looks up "lbl.priority.2".
     */
    public String getPriorityLocalizedLabel() {
        if (getPriority() == null) {
            return "";
        }
        return TextProviderUtil.getTextProvider().getText("lbl.priority." + getPriority());
    }

    public Integer getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(Integer assignerId) {
        this.assignerId = assignerId;
    }

    public Integer getResolutionId() {
        return resolutionId;
    }

    public void setResolutionId(Integer resolutionId) {
        this.resolutionId = resolutionId;
    }

    public String getResolutionLabel() {
        if (resolutionId == null) {
            return "";
        }

        return Resolution.valueOf(resolutionId).getName();
    }

    /**
     * Key scheme is "lbl.resolution." plus the id; a null id gives "".
     */
    public String getResolutionLocalizedLabel() {
        if (getResolutionId() == null) {
            return "";
        }

        return TextProviderUtil.getTextProvider().getText("lbl.resolution." + getResolutionId());
    }

    public Integer getFileAttachmentCount() {
        return fileAttachmentCount;
    }

    public void setFileAttachmentCount(final Integer count) {
        this.fileAttachmentCount = count;
    }

    public Integer getFileSharedCount() {
        return fileSharedCount;
    }

    public void setFileSharedCount(final Integer count) {
        this.fileSharedCount = count;
    }

    public Integer getParentIssueId() {
        return parentIssueId;
    }

    public void setParentIssueId(Integer parentIssueId) {
        this.parentIssueId = parentIssueId;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
    }

    /**
     * validateComponentIds fills this list with resolved Component objects. Each passing call
     * appends to it without clearing it first.
     */
    private List<Component> components = new ArrayList<Component>();

    public List<Component> getComponents() {
        return components;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }

    /**
     * validateAffectedVersionIds appends the resolved affected versions here.
     */
    private List<Version> versions = new ArrayList<Version>();

    public List<Version> getVersions() {
        return versions;
    }

    public void setVersions(List<Version> versions) {
        this.versions = versions;
    }

    /**
     * validateFixedVersionIds appends the milestones it resolves here.
     */
    private List<Version> fixedVersions = new ArrayList<Version>();

    public List<Version> getFixedVersions() {
        return fixedVersions;
    }

    public void setFixedVersions(List<Version> fixedVersions) {
        this.fixedVersions = fixedVersions;
    }

    private List<Comment> comments = new ArrayList<Comment>();

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    private List<Attachment> attachments = new ArrayList<Attachment>();

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    private List<IssueSharedFileLink> issueSharedFileLinks = new ArrayList<IssueSharedFileLink>();

    public List<IssueSharedFileLink> getIssueSharedFileLinks() {
        return issueSharedFileLinks;
    }

    public void setIssueSharedFileLinks(final List<IssueSharedFileLink> issueSharedFileLinks) {
        this.issueSharedFileLinks = issueSharedFileLinks;
    }

    /**
     * validateAssignerIds sets assigner after the permission check passes.
     */
    private User assigner;
    private User createdUser;
    private User updatedUser;

    public User getAssigner() {
        return assigner;
    }

    public void setAssigner(User assigner) {
        this.assigner = assigner;
    }

    public User getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(User createdUser) {
        this.createdUser = createdUser;
    }

    public User getUpdatedUser() {
        return updatedUser;
    }

    public void setUpdatedUser(User updatedUser) {
        this.updatedUser = updatedUser;
    }

    private Date startDate;
    private Date limitDate;
    private Float estimatedHours;
    private Float actualHours;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getLimitDate() {
        return limitDate;
    }

    public void setLimitDate(Date limitDate) {
        this.limitDate = limitDate;
    }

    public Float getEstimatedHours() {
        return estimatedHours;
    }

    public void setEstimatedHours(Float estimatedHours) {
        this.estimatedHours = estimatedHours;
    }

    public Float getActualHours() {
        return actualHours;
    }

    public void setActualHours(Float actualHours) {
        this.actualHours = actualHours;
    }

    /**
     * The getter returns the stored array itself, so a caller that changes its elements changes
     * this issue's state. The setter filters the input through ArrayUtil.removeNull.
     */
    private Integer[] componentIds = EMPTY_INTEGER_ARRAY;

    public Integer[] getComponentIds() {
        return this.componentIds;
    }


    public void setComponentIds(Integer[] componentIds) {
        this.componentIds = ArrayUtil.removeNull(componentIds);
    }

    private Integer[] affectedVersionIds = EMPTY_INTEGER_ARRAY;

    public Integer[] getAffectedVersionIds() {
        return this.affectedVersionIds;
    }

    public void setAffectedVersionIds(Integer[] affectedVersionIds) {
        this.affectedVersionIds = ArrayUtil.removeNull(affectedVersionIds);
    }

    private Integer[] fixedVersionIds = EMPTY_INTEGER_ARRAY;

    public Integer[] getFixedVersionIds() {
        return this.fixedVersionIds;
    }

    public void setFixedVersionIds(Integer[] fixedVersionIds) {
        this.fixedVersionIds = ArrayUtil.removeNull(fixedVersionIds);
    }

    /**
     * parentIssue and parentIssueId are set separately; setting one does not update the other.
     */
    private Issue parentIssue;

    public Issue getParentIssue() {
        return this.parentIssue;
    }

    public void setParentIssue(Issue parentIssue) {
        this.parentIssue = parentIssue;
    }

    /**
     * 課題キー取得<br>
     * プロジェクトのキー + - + 課題のキーID を返します。
     *
     * @return 課題キー
     */
    public String getKey() {
        // Example: project key "ABC" with keyId 12 gives "ABC-12". When id is null only "ABC" is
        // returned. With no Project loaded the result is "" even if projectId is set.
        if (project != null) {
            if (getId() != null) {
                return getProject().getKey() + "-" + getKeyId();
            } else {
                return getProject().getKey();
            }
        } else {
            return "";
        }
    }

    public Integer getMaxCondition() {
        return this.projectId;
    }

    /**
     * Fallback match used when a changelog property carries no AttachmentInfo. An attachment
     * matches when its name is equal, it was created within 10000 ms of the comment, and the same
     * user created both. Example: comment created at 50000 ms and attachment at 59999 ms differ by
     * 9999, which matches; at 60000 ms the difference is 10000, which does not. The first match in
     * getAttachments order wins.
     */
    Attachment findAttachment(String fileName, Comment comment) {
        if (StringUtils.isEmpty(fileName) || comment == null) {
            return null;
        }
        for (Attachment attachment : getAttachments()) {
            if (attachment.getName().equals(fileName)
                    && Math.abs(comment.getCreated().getTime() - attachment.getCreated().getTime()) < 10000
                    && attachment.getCreatedUserId().equals(comment.getCreatedUserId())) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Prefers the exact attachment id from the property's AttachmentInfo. Only when that is absent
     * does it fall back to the name, time and user match, using the property's new value as the
     * file name. Returns null for a null property or when no id matches.
     */
    public Attachment findAttachment(ChangelogProperty prop, Comment comment) {
        if (prop == null) {
            return null;
        }

        AttachmentInfo attachmentInfo = prop.getAttachmentInfo();
        if (attachmentInfo == null) {
            return findAttachment(prop.getNewValue(), comment);
        }

        for (Attachment attachment : getAttachments()) {
            // intValue compares the numbers, not the Integer references.
            if (attachment.getId().intValue() == attachmentInfo.getAttachmentId().intValue()) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * プロパティの値が正しいかチェック
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validate(final T aware) {
        // The checks are joined with &&, so evaluation stops at the first failure. At most one
        // field error is added per call, and later checks such as the hours are skipped when the
        // summary is blank. The order decides which message the user sees.
        return validateSummary(aware) &&
                validateDescription(aware) &&
                validateStartDate(aware) &&
                validateLimitDate(aware) &&
                validateStartDateAndLimitDate(aware) &&
                validateEstimatedHours(aware) &&
                validateActualHours(aware) &&
                validatePriority(aware);
    }

    /**
     * Summryのチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateSummary(final T aware) {
        final int minLength = 1;
        int maxLength = 255;
        // A value that is blank after trimming, such as only spaces, gets the required message.
        // The length range is measured on the untrimmed text, so " a " counts as 3. Example: 256
        // characters fails with the length message, which receives 1 and 255 as arguments.
        if (summary == null || summary.trim().length() == 0) {
            aware.addFieldError("issue.summary", aware.getText("err.required.summary"));
            return false;
        } else if (!(maxLength >= this.summary.length() && minLength <= this.summary.length())) {
            aware.addFieldError("issue.summary",
                    aware.getText("err.issue.stringlength.summary", Arrays.asList(minLength, maxLength)));
            return false;
        } else
            return true;
    }

    /**
     * Descriptionのチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateDescription(final T aware) {
        // Only an upper bound applies: null or empty passes, and exactly 4194303 characters still
        // passes.
        if (description != null && description.length() > 4194303) {
            aware.addFieldError("issue.description", aware.getText("err.issue.stringlength.description"));
            return false;
        }
        return true;
    }

    /**
     * 開始日のチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateStartDate(final T aware) {
        if (startDate != null) {
            // A null startDate passes, since the date is optional. before and after are strict, so
            // MIN_DATE and MAX_DATE themselves are accepted.
            if (startDate.before(MIN_DATE)) {
                aware.addFieldError("issue.startDate", aware.getText("err.invalid.startDate"));
                return false;
            } else if (startDate.after(MAX_DATE)) {
                aware.addFieldError("issue.startDate", aware.getText("err.invalid.startDate.tooMuch"));
                return false;
            }
        }
        return true;
    }

    /**
     * 期限日のチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateLimitDate(final T aware) {
        if (limitDate != null) {
            // Applies the same bounds and null rule as validateStartDate, but uses the limit-date
            // message keys.
            if (limitDate.before(MIN_DATE)) {
                aware.addFieldError("issue.limitDate", aware.getText("err.invalid.limitDate"));
                return false;
            } else if (limitDate.after(MAX_DATE)) {
                aware.addFieldError("issue.limitDate", aware.getText("err.invalid.limitDate.tooMuch"));
                return false;
            }
        }
        return true;
    }

    /**
     * 予定時間のチェックをします。<br>
     * 小数は第2位のみ入力可
     *
     * @param val 予定時間 null許可
     * @return boolean チェック結果
     */
    private static boolean isValidEstimatedHours(Float val) {
        // Returns false for null, but both callers skip this check when the value is null, so a
        // missing value is allowed.
        if (val == null) {
            return false;
        }
        // The range check runs first: 999 passes, while 999.5 or any negative value fails.
        if (val < 0 || val > 999) {
            return false;
        }
        // Checks the format of Float.toString: at most three integer digits and at most two
        // decimals. Example: 7.5f prints "7.5" and passes, 12.345f prints "12.345" and fails, and
        // 999f prints "999.0" and passes. Values below 0.001 print in exponent form (0.0001f gives
        // "1.0E-4") and so fail.
        return val.toString().matches("\\A[0-9]{0,3}(\\.[0-9]{0,2})?\\z");
    }

    /**
     * 予定時間のチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateEstimatedHours(final T aware) {
        // Null is allowed; only a value that is present is checked.
        if (estimatedHours != null && !isValidEstimatedHours(estimatedHours)) {
            aware.addFieldError("issue.estimatedHours", aware.getText("err.estimatedHours.format"));
            return false;
        }
        return true;
    }

    /**
     * 実績時間のチェックをします。<br>
     * 小数は第2位のみ入力可
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validateActualHours(final T aware) {
        // Actual hours reuse the estimated-hours rule (0 to 999, at most two decimals) but report
        // under their own field and message.
        if (actualHours != null && !isValidEstimatedHours(actualHours)) {
            aware.addFieldError("issue.actualHours", aware.getText("err.actualHours.format"));
            return false;
        }
        return true;
    }

    /**
     * 優先度のチェックをします。
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return プロパティが正しい値なのか
     */
    public <T extends ValidationAware & TextProvider> boolean validatePriority(final T aware) {
        if (getPriority() == null) {
            return false;
        } else {
            final int minPriority = 2;
            final int maxPriority = 4;
            // Priority is required: null fails. Only 2, 3 and 4 pass, so 1 or 5 returns false.
            if (maxPriority >= getPriority() && getPriority() >= minPriority) {
                return true;
            }
        }
        return false;
    }

    /**
     * プロジェクトに所属しているかを含めたすべての属性についてのチェックをします。
     */
    public final boolean checkAndSetAttributes(final AuthorizationService authorizationService,
                                               final ComponentService componentService,
                                               final UserService userService,
                                               final VersionService versionService,
                                               final MilestoneService milestoneService,
                                               final IssueTypeService issueTypeService) {
        // Runs the checks in this order and stops at the first failure. Each passing check also
        // stores its resolved objects, so when a later check fails, the earlier ones have already
        // filled their lists. projectId must be set first, because every check compares against
        // it.
        if (!validateComponentIds(componentService))
            return false;
        if (!validateAssignerIds(userService, authorizationService))
            return false;
        if (!validateAffectedVersionIds(versionService))
            return false;
        if (!validateFixedVersionIds(milestoneService))
            return false;
        if (!validateIssueTypeIds(issueTypeService))
            return false;

        return true;
    }

    /**
     * プロジェクトに所属しているかを含めたコンポーネントのチェックをします。
     *
     * @return プロパティが正しい値なのか
     */
    public boolean validateComponentIds(final ComponentService componentService) {
        if (getComponentIds() != null) {
            for (Integer id : getComponentIds()) {
                // Each id is loaded through ComponentService and must belong to this issue's
                // project. One foreign id fails the whole check, and components added before it
                // stay in the list. An empty array passes.
                Component component = componentService.getComponent(id);
                if (!component.getProjectId().equals(getProjectId()))
                    return false;
                components.add(component);
            }
        }
        return true;
    }

    /**
     * プロジェクトに所属しているかを含めた担当者のチェックをします。<br>
     *
     * @return プロパティが正しい値なのか
     */
    public boolean validateAssignerIds(final UserService userService,
                                       final AuthorizationService authorizationService) {
        if (getAssignerId() != null) {
            // The assigner must be allowed to read the project, as AuthorizationService decides. A
            // null assignerId passes and leaves assigner unchanged.
            User user = userService.getUser(getAssignerId());
            if (!authorizationService.canReadProject(user, getProjectId()))
                return false;
            setAssigner(user);
        }
        return true;
    }

    /**
     * プロジェクトに所属しているかを含めた発生バージョンのチェックをします。
     *
     * @return プロパティが正しい値なのか
     */
    public boolean validateAffectedVersionIds(final VersionService versionService) {
        if (getAffectedVersionIds() != null) {
            for (Integer id : getAffectedVersionIds()) {
                // Follows the same pattern as components: each version must share projectId, and
                // each passing one is appended to versions.
                Version version = versionService.getVersion(id);
                if (!version.getProjectId().equals(getProjectId()))
                    return false;
                versions.add(version);
            }
        }
        return true;
    }

    /**
     * プロジェクトに所属しているかを含めた対象バージョンのチェックをします。
     *
     * @return プロパティが正しい値なのか
     */
    public boolean validateFixedVersionIds(final MilestoneService milestoneService) {
        if (getFixedVersionIds() != null) {
            for (Integer id : getFixedVersionIds()) {
                // Fixed versions load through MilestoneService as Version objects, follow the same
                // project rule, and are appended to fixedVersions.
                Version milestone = milestoneService.getMilestone(id);
                if (!milestone.getProjectId().equals(getProjectId()))
                    return false;
                fixedVersions.add(milestone);
            }
        }
        return true;
    }

    /**
     * プロジェクトに所属しているかを含めた種別のチェックをします。
     *
     * @return プロパティが正しい値なのか
     */
    public boolean validateIssueTypeIds(final IssueTypeService issueTypeService) {
        //種別が既存の種別と一致しない場合はエラー
        if (getIssueTypeId() == null) {
            // The issue type is required, unlike the other attributes. A null id, an unknown id,
            // or a type from another project fails, and only a match is stored through
            // setIssueType.
            return false;
        }

        IssueType issueType = issueTypeService.getIssueType(getIssueTypeId());
        if (issueType == null) {
            return false;
        }

        if (issueType.getProjectId().equals(getProjectId())) {
            setIssueType(issueType);
        } else {
            return false;
        }

        return true;
    }

    /**
     * 開始日・期限日が正しい値の場合にtrueを返す<br>
     * 開始日≦期限日の場合に正しい
     *
     * @param aware TextProvider実装クラスのインスタンス
     * @param <T>   ValidationAware・TextProvider両方を実装したインスタンス ActionSupportのサブクラスなどを想定
     * @return 開始日・期限日が正しい値かチェックし、正しくない場合はエラーメッセージをaddして、falseを返す
     */
    public <T extends ValidationAware & TextProvider> boolean validateStartDateAndLimitDate(final T aware) {
        Date startDate = getStartDate();
        Date limitDate = getLimitDate();
        // Checked only when both dates are present. A start and limit on the same day pass,
        // because before is strict; a limit one day earlier fails. The error is attached to the
        // start date field.
        if (startDate != null && limitDate != null && limitDate.before(startDate)) {
            aware.addFieldError("issue.startDate", aware.getText("err.invalid.startDateAndLimitDate"));
            return false;
        }
        return true;
    }

    /**
     * 重複送信された課題とみなすかを判定します。
     *
     * @param latestIssue 重複送信と思われる課題
     * @return 重複した課題と判断する場合true
     */
    public boolean isDoublePosted(final Issue latestIssue) {
        // Compares this issue with the latest one. Returns true only when that issue was created
        // within DOUBLE_POST_CHECK_DURATION of now and both summary and description are equal.
        // Example: created 29000 ms ago with the same texts gives true; created 31000 ms ago gives
        // false whatever the texts.
        if (latestIssue == null) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        if ((now.getTimeInMillis() - latestIssue.getCreated().getTime()) > DOUBLE_POST_CHECK_DURATION) {
            return false;
        }

        if (!latestIssue.getSummary().equals(getSummary())) {
            return false;
        }

        String latestDesc = latestIssue.getDescription();
        // Null-safe comparison: two null descriptions count as equal.
        if (latestDesc == null ? this.getDescription() == null : latestDesc.equals(this.getDescription())) {
            return true;
        }

        return false;
    }

    /**
     * 課題属性の値が正しいかをチェックする。
     *
     * @param attributeDefMap 属性定義リスト
     * @param values          属性値リスト
     * @param aware           エラーの追加先
     * @return 正しい属性値のリスト
     */
    public List<AttributeValue> validateAttribute(final Map<Integer, AttributeDef> attributeDefMap,
                                                  final List<AttributeValue> values,
                                                  final ValidationAware aware) {
        // Values whose attribute id has no definition in the map are dropped without an error.
        // Each remaining value is visited by AttributeValidationVisitor, which reports problems to
        // aware. Kept values go into the result whether or not the visitor adds an error, so the
        // result alone does not show validity.
        AttributeValidationVisitor validator = new AttributeValidationVisitor(attributeDefMap);
        // Sized to the input count, which is the largest the result can be.
        List<AttributeValue> validValueList = new ArrayList<AttributeValue>(values.size());
        for (AttributeValue value : values) {
            if (attributeDefMap.containsKey(value.getAttributeId())) {
                value.accept(validator, aware);
                validValueList.add(value);
            }
        }
        return validValueList;
    }

    /**
     * Each element of the three id arrays is written as its own "name=value," pair, so equals
     * compares them element by element and in order for issues without an id. super.toString at
     * the end adds the inherited entity fields.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(this.id);
        sb.append(",");
        sb.append("projectId=").append(this.projectId);
        sb.append(",");
        sb.append("keyId=").append(this.keyId);
        sb.append(",");
        sb.append("issueTypeId=").append(this.issueType);
        sb.append(",");
        sb.append("componentId=").append(this.componentId);
        sb.append(",");
        for (Integer id : this.componentIds) {
            sb.append("componentIds=").append(id);
            sb.append(",");
        }
        sb.append("affectedVersionId=").append(this.affectedVersionId);
        sb.append(",");
        for (Integer id : this.affectedVersionIds) {
            sb.append("affectedVersionIds=").append(id);
            sb.append(",");
        }
        sb.append("fixedVersionId=").append(this.fixedVersionId);
        sb.append(",");
        for (Integer id : this.fixedVersionIds) {
            sb.append("fixedVersionIds=").append(id);
            sb.append(",");
        }
        sb.append(",");
        sb.append("summary=").append(this.summary);
        sb.append(",");
        sb.append("description=").append(this.description);
        sb.append(",");
        sb.append("statusId=").append(this.statusId);
        sb.append(",");
        sb.append("priority=").append(this.priority);
        sb.append(",");
        sb.append("assignerId=").append(this.assignerId);
        sb.append(",");
        sb.append("resolutionId=").append(this.resolutionId);
        sb.append(",");
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * こちらのequalsは idを元に比較を行います
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Issue)) {
            return false;
        }
        Issue castObj = (Issue) obj;
        // Two issues without ids are equal only when their toString outputs match, including the
        // base entity's part. If only one id is null, they differ. Otherwise the ids alone decide:
        // two issues with id 42 are equal even if their summaries differ.
        if (this.id == null && castObj.getId() == null) {
            return this.toString().equals(castObj.toString());
        } else {
            return this.id != null && this.id.equals(castObj.getId());
        }
    }

}
