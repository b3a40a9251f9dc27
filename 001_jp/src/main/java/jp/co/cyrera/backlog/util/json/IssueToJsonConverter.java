/*
 * Converts issues and the lookup lists around them (statuses, resolutions, milestones, users,
 * issue types, components, priorities, custom field definitions and items) into JSON objects and
 * arrays built with JsonBuilder. The static converters keep no state and map each entry to an id
 * and name object, often with a search keyword. The instance methods need a configured converter
 * because they format dates through a locale-bound DateFormatUtil, render descriptions through the
 * wiki service and read custom field values through the attribute service. A batch call to
 * convertIssuesIncludeParent first loads the custom field values of all issues and their parents
 * in one service call, then converts each issue and attaches its parent as a nested object.
 * Per-instance caches hold attribute definitions and text formatting rules per project, the
 * batch's attribute values and the first computed today, so these values stay fixed for the life
 * of one instance.
 */
package jp.co.cyrera.backlog.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldUIType;
import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.velocity.tools.generic.DateTool;

/**
 * Final class built either through its constructor or through create; its caches are plain
 * HashMaps with no synchronization, so an instance should not be used from several threads at
 * once.
 */
public final class IssueToJsonConverter {
    /**
     * Property names of the issue JSON that convertIssue writes, such as PROJECT_ID, ID, KEY, the
     * date keys, users, status and file keys; changing a value changes the key that clients
     * receive.
     */
    public static final String ID = "id";
    public static final String KEY = "key";
    public static final String ISSUE_KEY = "issueKey";
    public static final String KEY_ID = "keyId";
    public static final String SUMMARY = "summary";
    public static final String DESCRIPTION = "description";
    public static final String PLAIN_DESCRIPTION = "plainDescription";
    public static final String FORMATTED_DESCRIPTION = "formatted_description";
    public static final String LIMIT_DATE = "limitDate";
    public static final String DUE_DATE = "dueDate";
    public static final String START_DATE = "startDate";
    public static final String ESTIMATED_HOURS = "estimatedHours";
    public static final String ACTUAL_HOURS = "actualHours";
    public static final String ISSUE_TYPE = "issueType";
    public static final String PRIORITY = "priority";
    public static final String COMPONENT = "component";
    public static final String CATEGORY = "category";
    public static final String VERSION = "version";
    public static final String MILESTONE = "milestone";
    public static final String CREATED_USER = "createdUser";
    public static final String UPDATED_USER = "updatedUser";
    public static final String ASSIGNER = "assigner";
    public static final String ASSIGNEE = "assignee";
    public static final String CREATED_ON = "createdOn";
    public static final String CREATED = "created";
    public static final String UPDATED_ON = "updatedOn";
    public static final String UPDATED = "updated";
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENTS = "attachments";
    public static final String FILE_ATTACHMENT = "fileAttachment";
    public static final String SHARED_FILE = "sharedFile";
    public static final String SHARED_FILES = "sharedFiles";
    public static final String FILE_SHARED = "fileShared";
    public static final String STATUS = "status";
    public static final String RESOLUTION = "resolution";
    public static final String CUSTOM_FIELDS = "customFields";
    public static final String TYPE_ID = "typeId";
    public static final String PROJECT_ID = "projectId";
    public static final String PROJECT_NAME = "projectName";
    public static final String TEXT_FORMATTING_RULE = "textFormattingRule";
    public static final String OVER_DUE = "overDue";
    public static final String PARENT_ISSUE_ID = "parentIssueId";

    /**
     * Keys for dates formatted with the configured locale patterns; the _FOR_SORT variants carry
     * the raw millisecond time, so clients can sort without parsing a localized string.
     */
    public static final String LOCALIZED_LIMIT_DATE = "localizedLimitDate";
    public static final String LOCALIZED_START_DATE = "localizedStartDate";
    public static final String LOCALIZED_CREATED_ON = "localizedCreatedOn";
    public static final String LOCALIZED_UPDATED_ON = "localizedUpdatedOn";
    public static final String LOCALIZED_CREATED_ON_FOR_SORT = "localizedCreatedOnForSort";
    public static final String LOCALIZED_UPDATED_ON_FOR_SORT = "localizedUpdatedOnForSort";

    /**
     * Placeholder entity with a null id and an empty name, set up once in the static block below;
     * it is a shared mutable static, so callers must not change its fields.
     */
    public static final Component NULL_COMPONENT = new Component();
    static {
        NULL_COMPONENT.setId(null);
        NULL_COMPONENT.setName("");
    }

    public static final Version NULL_VERSION = new Version();
    static {
        NULL_VERSION.setId(null);
        NULL_VERSION.setName("");
    }

    public static final User NULL_USER = new User();
    static {
        NULL_USER.setId(null);
        NULL_USER.setName("");
    }

    public static final ListItem NULL_LIST_ITEM = new ListItem();
    static {
        NULL_LIST_ITEM.setId(null);
        NULL_LIST_ITEM.setLabel("");
    }

    /**
     * Attribute definitions per project id, filled lazily by getAttributeDef and never cleared, so
     * definitions edited after the first lookup are not seen by this instance.
     */
    private final Map<Integer, List<AttributeDef>> attributeDefCache = new HashMap<Integer, List<AttributeDef>>();
    /**
     * Custom field values per issue id, null until convertIssuesIncludeParent loads a batch; while
     * it is null, getAttributeValues calls the service once for each issue.
     */
    private Map<Integer, List<AttributeValue>> attributeValuesCache;
    /**
     * Text formatting rule per project id, filled by getTextFormattingRule.
     */
    private Map<Integer, String> textFormattingRuleCache = new HashMap<Integer, String>(8);

    private AttributeService attributeService;
    private WikiService  wikiService;
    private LocaleContext locale;
    private DateFormatUtil dateFormatUtil;
    /**
     * Value of locale.today(), fetched on first use by getSpaceTimezoneToday and then reused for
     * every overdue check.
     */
    private Date spaceTimezoneToday;
    /**
     * Patterns read from message resources, used for the localized date and date-time strings; the
     * non-localized keys use fixed patterns instead.
     */
    private String dateFormat;
    private String dateTimeFormat;

    /**
     * Builds the locale context from the action's current space and login user, and reads the
     * patterns from the keys ptn.dateFormat and ptn.dateTimeFormat. Either service may be null:
     * without the attribute service custom fields come out empty, and without the wiki service the
     * description is left unrendered and the text formatting rule is null.
     */
    public static IssueToJsonConverter create(AttributeService attributeService, WikiService wikiService, BaseAction action) {
        LocaleContext locale = LocaleUtil.createLocaleContext(action.getCurrentSpace(), action.getLoginUser(), true);
        return new IssueToJsonConverter(attributeService, wikiService, locale, action.getText("ptn.dateFormat"), action.getText("ptn.dateTimeFormat"));
    }

    public IssueToJsonConverter(final AttributeService attributeService, final WikiService wikiService, final LocaleContext locale, final String dateFormat, final String dateTimeFormat) {
        this.attributeService = attributeService;
        this.wikiService = wikiService;
        this.locale = locale;
        // A fresh DateTool is bound to the same locale context, so every date this instance
        // formats follows that context.
        this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
        this.dateFormat = dateFormat;
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Maps each status to its id and localized label; an empty list gives an empty array.
     */
    public static JsonArray convertStatuses(final List<Status> statusList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(statusList.size());
        for (Status status : statusList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", status.getId()),
                    JsonBuilder.property("name", status.getLocalizedLabel())));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Unlike statuses, resolutions also carry a keyword derived from the label by
     * BacklogTool.toMigemoKeyword.
     */
    public static JsonArray convertResolutions(final List<Option> resolutionList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(resolutionList.size());
        for (Option resolution : resolutionList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", resolution.getId()),
                    JsonBuilder.property("name", resolution.getLabel()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(resolution.getLabel()))));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * The archived flag is passed through so the client can tell archived milestones apart;
     * convertIssue also uses this method for an issue's versions and fixed versions.
     */
    public static JsonArray convertMilestones(final List<Version> milestoneList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(milestoneList.size());
        for (Version milestone : milestoneList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", milestone.getId()),
                    JsonBuilder.property("name", milestone.getName()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(milestone.getName())),
                    JsonBuilder.property("archived", milestone.isArchived())));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Each user goes through convertUser, so every element carries the same four properties.
     */
    public static JsonArray convertUsers(final List<User> projectUserList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(projectUserList.size());
        for (User user : projectUserList){
            jsonList.add(convertUser(user));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * The keyword is taken from the user itself rather than computed with toMigemoKeyword, unlike
     * the other lookup converters.
     */
    public static Json convertUser(final User user){
        return JsonBuilder.json(
                JsonBuilder.property("id", user.getId()),
                JsonBuilder.property("name", user.getName()),
                JsonBuilder.property("keyword", user.getKeyword()),
                JsonBuilder.property("icon", user.getIcon())
        );
    }

    public static JsonArray convertIssueTypes(final List<IssueType> issueTypeList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(issueTypeList.size());
        for (IssueType issueType : issueTypeList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", issueType.getId()),
                    JsonBuilder.property("name", issueType.getName()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(issueType.getName()))
                    ));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Also used by convertIssue for the component list of each issue.
     */
    public static JsonArray convertComponents(final List<Component> componentList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(componentList.size());
        for (Component component : componentList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", component.getId()),
                    JsonBuilder.property("name", component.getName()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(component.getName()))
                    ));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Uses the plain Option label; a List<Option> argument resolves to this overload, since it is
     * not a List<Priority>.
     */
    public static JsonArray convertPriorities(final Collection<Option> priorityList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(priorityList.size());
        for (Option priority : priorityList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", priority.getId()),
                    JsonBuilder.property("name", priority.getLabel()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(priority.getLabel()))
            ));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Uses the localized label of each Priority for both the name and the keyword.
     */
    public static JsonArray convertPriorities(final List<Priority> priorityList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(priorityList.size());
        for (Priority priority : priorityList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", priority.getId()),
                    JsonBuilder.property("name", priority.getLocalizedLabel()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(priority.getLocalizedLabel()))
            ));
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * Items of a list-type custom field; the item label supplies both the name and the keyword.
     */
    public static JsonArray convertAttributeItems(final List<ListItem> itemList){
        final List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(itemList.size());
        for (ListItem item : itemList){
            jsonList.add(JsonBuilder.json(
                    JsonBuilder.property("id", item.getId()),
                    JsonBuilder.property("name", item.getLabel()),
                    JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(item.getLabel())))
            );
        }
        return JsonBuilder.array(jsonList);
    }

    /**
     * name and fullName carry the same string from createAttributeName. The list-only flags are
     * false and initialValue and unit are null unless the definition has the matching subtype;
     * getUpdated must be non-null, since both the name and the updated property call getTime on
     * it.
     */
    public static Json convertAttributeDef(final AttributeDef attributeDef){
        final String name = createAttributeName(attributeDef);
        return JsonBuilder.json(
                JsonBuilder.property("id", attributeDef.getId()),
                JsonBuilder.property("name", name),
                JsonBuilder.property("fullName", name),
                JsonBuilder.property("type", getType(attributeDef)),
                JsonBuilder.property("label", attributeDef.getLabel()),
                JsonBuilder.property("allowInput", isAllowInput(attributeDef)),
                JsonBuilder.property("allowAddItem", isAllowAddItem(attributeDef)),
                JsonBuilder.property("initialValue", getInitialValue(attributeDef)),
                JsonBuilder.property("description", attributeDef.getDescription()),
                JsonBuilder.property("unit", getUnit(attributeDef)),
                JsonBuilder.property("updated", attributeDef.getUpdated().getTime()),
                JsonBuilder.property("required", attributeDef.isRequired())
        );
    }

    /**
     * Joins id, type id and the update time in milliseconds, for example id 12, type 3 and time
     * 1000 give attribute_12_3_1000, so the name changes whenever the definition is updated.
     */
    public static String createAttributeName(final AttributeDef attributeDef) {
        return "attribute_" + attributeDef.getId() + "_" + attributeDef.getAttributeTypeId() + "_" + attributeDef.getUpdated().getTime();
    }

    /**
     * Maps UI type ids 1 to 8 to a client-side control name; any other id yields an empty string.
     */
    private static String getType(final AttributeDef attributeDef){
        final CustomFieldUIType type = CustomFieldUIType.create(attributeDef);
        switch (type.getId()) {
            case 1:return "text";
            case 2:return "textArea";
            case 3:return "number";
            case 4:return "date";
            case 5:return "select";
            case 6:return "multiSelectAttr";
            case 7:return "radio";
            case 8:return "checkbox";
            default: return "";
        }
    }

    /**
     * False for every definition that is not a ListAttributeDef, without reading any flag.
     */
    public static boolean isAllowInput(final AttributeDef attributeDef){
        return (attributeDef instanceof ListAttributeDef) && ((ListAttributeDef) attributeDef).isAllowInput();
    }

    public static boolean isAllowAddItem(final AttributeDef attributeDef){
        return (attributeDef instanceof ListAttributeDef) && ((ListAttributeDef) attributeDef).isAllowAddItem();
    }

    /**
     * Only numeric definitions have an initial value; a NaN value is treated as unset and yields
     * null, while 5.0 yields the string 5.0.
     */
    public static String getInitialValue(final AttributeDef attributeDef){
        if (attributeDef instanceof NumericAttributeDef) {
            final double initialValue = ((NumericAttributeDef) attributeDef).getInitialValue();
            if (Double.isNaN(initialValue)) {
                return null;
            }
            return Double.toString(initialValue);
        }
        return null;
    }

    public static String getUnit(final AttributeDef attributeDef){
        return (attributeDef instanceof NumericAttributeDef) ? ((NumericAttributeDef) attributeDef).getUnit() : null;
    }

    /**
     * A null list yields an empty array rather than null, so the result can always be added as a
     * property. The download URL is built from the id and the name encoded by
     * UrlEncoder.encodeRFC2396, and created is formatted with the date-only pattern.
     */
    public JsonArray<Json> convertAttachment(final List<Attachment> attachmentList) {
        final JsonArray<Json> array = JsonBuilder.array();
        if (attachmentList != null) {
            for (Attachment attachment : attachmentList) {
                final String url = "/downloadAttachment/" + attachment.getId() + "/" + UrlEncoder.encodeRFC2396(attachment.getName());
                final Json json = JsonBuilder.json(
                        JsonBuilder.property("id", attachment.getId()),
                        JsonBuilder.property("name", attachment.getName()),
                        JsonBuilder.property("size", attachment.getSize()),
                        JsonBuilder.property("icon", FileIconUtil.getFileIcon(attachment.getName())),
                        JsonBuilder.property("url", url),
                        JsonBuilder.property("image", attachment.isImage()),
                        JsonBuilder.property("pdf", attachment.isPdf()),
                        JsonBuilder.property("contentType", attachment.getContentType()),
                        JsonBuilder.property("created", dateFormatUtil.format(dateFormat, attachment.getCreated()))
                );
                array.add(json);
            }
        }
        return array;
    }

    /**
     * Same null handling as convertAttachment; each link must hold a shared file, since its fields
     * are read without a null check.
     */
    public JsonArray<Json> convertSharedFile(final List<IssueSharedFileLink> sharedFileLinkList) {
        final JsonArray<Json> array = JsonBuilder.array();
        if (sharedFileLinkList != null) {
            for (IssueSharedFileLink sharedFileLink : sharedFileLinkList) {
                final SharedFile sharedFile = sharedFileLink.getSharedFile();
                final Json json = JsonBuilder.json(
                        JsonBuilder.property("id", sharedFile.getId()),
                        JsonBuilder.property("dir", sharedFile.getDir()),
                        JsonBuilder.property("name", sharedFile.getName()),
                        JsonBuilder.property("size", sharedFile.getSize()),
                        JsonBuilder.property("icon", FileIconUtil.getFileIcon(sharedFile.getName())),
                        JsonBuilder.property("type", sharedFile.getType()),
                        JsonBuilder.property("created", dateFormatUtil.format(dateFormat, sharedFile.getCreated()))
                );
                array.add(json);
            }
        }
        return array;
    }

    /**
     * Indexes the parents by id and delegates; a later parent with the same id replaces the
     * earlier one. Unlike the map overload, this list must not be null.
     */
    public JsonArray convertIssuesIncludeParent(final List<Issue> issues, final List<Issue> parentIssues) {
        final HashMap<Integer, Issue> parentIssueMap = new HashMap<Integer, Issue>();
        for (final Issue parentIssue : parentIssues) {
            parentIssueMap.put(parentIssue.getId(), parentIssue);
        }
        return convertIssuesIncludeParent(issues, parentIssueMap);
    }

    public JsonArray convertIssuesIncludeParent(final List<Issue> issues, final Map<Integer, Issue> parentIssues) {
        // One service call for children and parents together replaces the per-issue lookups that
        // getAttributeValues would otherwise make. The map replaces any earlier batch and stays on
        // the instance, so a later convertIssue for an issue outside this batch finds no entry and
        // gets empty custom field values.
        if (useAttribute()) {
            final List<Integer> ids = new ArrayList<>(issues.size());
            for (Issue issue : issues){
                ids.add(issue.getId());
            }
            if (parentIssues != null) {
                // Parent ids are included because injectParentIssue converts parents through the
                // same cache.
                ids.addAll(parentIssues.keySet());
            }
            this.attributeValuesCache = attributeService.getAttributeValues(ids);
        }
        final JsonArray issueArray = JsonBuilder.array();
        for (Issue issue : issues) {
            final Json issueJson = convertIssue(issue);
            // A null map skips parent injection, so no parentIssue key is added; with a map, an
            // issue whose parent id has no entry, including an issue without a parent, gets an
            // empty parentIssue object.
            if (parentIssues != null) {
                final Issue parent = parentIssues.get(issue.getParentIssueId());
                injectParentIssue(issueJson, parent);
            }
            issueArray.add(issueJson);
        }
        return issueArray;
    }

    @Deprecated
    public Json convertIssue(final Issue issue) {
        final Date limitDate = issue.getLimitDate();
        final Date startDate = issue.getStartDate();
        // A precomputed count, when present, takes precedence and the loaded list is read only if
        // the count is null; a count of 0 with two loaded attachments gives fileAttachment false.
        final int fileAttachmentCount = issue.getFileAttachmentCount() == null ? issue.getAttachments().size() : issue.getFileAttachmentCount();
        final int fileSharedCount = issue.getFileSharedCount() == null ? issue.getIssueSharedFileLinks().size() : issue.getFileSharedCount();
        // With a wiki service the description is rendered and the raw text is kept under
        // plainDescription. Limit and start dates go through formatNoShift, while created and
        // updated go through format, each in a localized pattern and a fixed one; created and
        // updated are also given in milliseconds for sorting.
        final Json json = JsonBuilder.json(
                JsonBuilder.property(PROJECT_ID, issue.getProjectId()),
                JsonBuilder.property(PROJECT_NAME, issue.getProject().getName()),
                JsonBuilder.property(TEXT_FORMATTING_RULE, getTextFormattingRule(issue)),
                JsonBuilder.property(ID, issue.getId()),
                JsonBuilder.property(PARENT_ISSUE_ID, issue.getParentIssueId()),
                JsonBuilder.property(KEY, issue.getKey()),
                JsonBuilder.property(SUMMARY, issue.getSummary()),
                JsonBuilder.property(DESCRIPTION, wikiService == null ? issue.getDescription() : wikiService.render(issue.getDescription(), issue.getProject(), true)),
                JsonBuilder.property(PLAIN_DESCRIPTION, issue.getDescription()),
                JsonBuilder.property(LOCALIZED_LIMIT_DATE, limitDate == null ? null : dateFormatUtil.formatNoShift(dateFormat, limitDate)),
                JsonBuilder.property(LIMIT_DATE, limitDate == null ? null : dateFormatUtil.formatNoShift("yyyy/MM/dd", limitDate)),
                JsonBuilder.property(LOCALIZED_START_DATE, startDate == null ? null : dateFormatUtil.formatNoShift(dateFormat, startDate)),
                JsonBuilder.property(START_DATE, startDate == null ? null : dateFormatUtil.formatNoShift("yyyy/MM/dd", startDate)),
                JsonBuilder.property(ESTIMATED_HOURS, issue.getEstimatedHours()),
                JsonBuilder.property(ACTUAL_HOURS, issue.getActualHours()),
                JsonBuilder.property(ISSUE_TYPE, JsonBuilder.json(
                        JsonBuilder.property("id", issue.getIssueTypeId()),
                        JsonBuilder.property("name", issue.getIssueType().getName()),
                        JsonBuilder.property("color", issue.getIssueType().getColor())
                )),
                JsonBuilder.property(PRIORITY, JsonBuilder.json(
                        JsonBuilder.property("id", issue.getPriority()),
                        JsonBuilder.property("name", issue.getPriorityLocalizedLabel())
                )),
                JsonBuilder.property(COMPONENT, convertComponents(issue.getComponents())),
                JsonBuilder.property(VERSION, convertMilestones(issue.getVersions())),
                JsonBuilder.property(MILESTONE, convertMilestones(issue.getFixedVersions())),
                JsonBuilder.property(CREATED_USER, JsonBuilder.json(
                        JsonBuilder.property(ID, issue.getCreatedUserId()),
                        JsonBuilder.property("icon", issue.getCreatedUser().getIcon()),
                        JsonBuilder.property("name", issue.getCreatedUser().getName()),
                        JsonBuilder.property("keyword", issue.getCreatedUser().getKeyword())
                )),
                JsonBuilder.property(ASSIGNER, issue.getAssignerId() == null ? null : JsonBuilder.json(
                        JsonBuilder.property("id", issue.getAssignerId()),
                        JsonBuilder.property("icon", issue.getAssigner().getIcon()),
                        JsonBuilder.property("name", issue.getAssigner().getName()),
                        JsonBuilder.property("keyword", issue.getAssigner().getKeyword())
                )),
                JsonBuilder.property(LOCALIZED_CREATED_ON, dateFormatUtil.format(dateTimeFormat, issue.getCreated())),
                JsonBuilder.property(LOCALIZED_CREATED_ON_FOR_SORT, issue.getCreated().getTime()),
                JsonBuilder.property(CREATED_ON, dateFormatUtil.format("yyyy/MM/dd HH:mm:ss", issue.getCreated())),
                JsonBuilder.property(LOCALIZED_UPDATED_ON, dateFormatUtil.format(dateTimeFormat, issue.getUpdated())),
                JsonBuilder.property(LOCALIZED_UPDATED_ON_FOR_SORT, issue.getUpdated().getTime()),
                JsonBuilder.property(UPDATED_ON, dateFormatUtil.format("yyyy/MM/dd HH:mm:ss", issue.getUpdated())),
                JsonBuilder.property(UPDATED, issue.getUpdated().toString()),
                JsonBuilder.property(FILE_ATTACHMENT, fileAttachmentCount > 0),
                JsonBuilder.property(ATTACHMENT, convertAttachment(issue.getAttachments())),
                JsonBuilder.property(FILE_SHARED, fileSharedCount > 0),
                JsonBuilder.property(SHARED_FILE, convertSharedFile(issue.getIssueSharedFileLinks())),
                JsonBuilder.property(STATUS, JsonBuilder.json(
                        JsonBuilder.property("id", issue.getStatusId()),
                        JsonBuilder.property("name", issue.getStatus().getLocalizedLabel())
                )),
                JsonBuilder.property(RESOLUTION, issue.getResolutionId() == null ? null : JsonBuilder.json(
                        JsonBuilder.property("id", issue.getResolutionId()),
                        JsonBuilder.property("name", issue.getResolutionLocalizedLabel())
                )),
                JsonBuilder.property(OVER_DUE, isOverDue(issue)),
                JsonBuilder.property(CUSTOM_FIELDS, getCustomFieldJson(issue))
        );
        return json;
    }

    /**
     * Adds a childIssues array of converted children; a null list still adds the key with an empty
     * array. Children are converted without parent injection.
     */
    @Deprecated
    public void injectChildIssue(final Json issueJson, final List<Issue> childissueList) {
        if (childissueList == null) {
            issueJson.add(JsonBuilder.property("childIssues", JsonBuilder.array()));
        } else {
            final JsonArray childIssues = JsonBuilder.array();
            for(Issue child  : childissueList) {
                childIssues.add(convertIssue(child));
            }
            issueJson.add(JsonBuilder.property("childIssues", childIssues));
        }
    }

    /**
     * Always adds a parentIssue key: an empty object when there is no parent, otherwise the parent
     * converted like any issue, without its own parent.
     */
    public void injectParentIssue(final Json issueJson, final Issue parent) {
        if (parent == null) {
            issueJson.add(JsonBuilder.property("parentIssue", JsonBuilder.json()));
        } else {
            issueJson.add(JsonBuilder.property("parentIssue", convertIssue(parent)));
        }
    }

    /**
     * Emits one entry per custom field defined for the issue's project, in the order the service
     * returns them, whether or not the issue has a value; fields with no value get an empty
     * string. Without the attribute service the array is empty.
     */
    private JsonArray getCustomFieldJson(final Issue issue){
        final JsonArray jsonList = JsonBuilder.array();
        if (useAttribute()) {
            final List<AttributeValue> attrValues = getAttributeValues(issue);
            final List<AttributeDef> attrList = getAttributeDef(issue.getProjectId());
            for (AttributeDef def : attrList){
                final AttributeValue attributeValue = findAttributeValue(attrValues, def);
                final AttributeType type = AttributeType.get(def.getAttributeTypeId());
                Json json;
                final String id = def.getId().toString();
                if (attributeValue == null) {
                    json = JsonBuilder.json(JsonBuilder.property(TYPE_ID, def.getAttributeTypeId()), JsonBuilder.property(ID, id), JsonBuilder.property("value", ""));
                } else {
                    // List fields yield an array of item labels; every other type yields the
                    // stored text value.
                    if (type == AttributeType.LIST) {
                        final ListAttributeValue listAttrValue = (ListAttributeValue) attributeValue;
                        final ListAttributeDef listAttrDef = (ListAttributeDef) def;
                        // Identities with no matching item in the definition are dropped, so a
                        // removed item does not appear in the value list.
                        final List<String> valueList = getCustomFieldValues(listAttrValue, listAttrDef);
                        final CustomFieldUIType uiType = CustomFieldUIType.create(def);
                        // Free text is appended after the item labels only if the value has some
                        // and the UI type allows it, so items A and B plus the text x give A, B,
                        // x.
                        if (listAttrValue != null && listAttrValue.hasOtherText() && uiType.canOtherText()) {
                            valueList.add(listAttrValue.getOtherText());
                        }
                        json = JsonBuilder.json(JsonBuilder.property(TYPE_ID, def.getAttributeTypeId()), JsonBuilder.property(ID, id), JsonBuilder.property("value", JsonBuilder.array(valueList)));
                    } else {
                        json = JsonBuilder.json(JsonBuilder.property(TYPE_ID, def.getAttributeTypeId()), JsonBuilder.property(ID, id), JsonBuilder.property("value", attributeValue.getTextValue()));
                    }
                }
                jsonList.add(json);
            }
        }
        return jsonList;
    }

    /**
     * Without a batch each issue costs one service call; with a batch, an issue missing from it
     * gets null, which findAttributeValue treats as no values.
     */
    private List<AttributeValue> getAttributeValues(final Issue issue){
        if (attributeValuesCache == null) {
            return attributeService.getAttributeValues(issue.getId());
        } else {
            return attributeValuesCache.get(issue.getId());
        }
    }

    /**
     * A project's definitions are fetched once and reused; a null result from the service is
     * stored as null and therefore fetched again on the next call.
     */
    private List<AttributeDef> getAttributeDef(final Integer projectId){
        List<AttributeDef> attrList = attributeDefCache.get(projectId);
        if (attrList == null) {
            attrList = attributeService.getAttributesByProjectId(projectId);
            attributeDefCache.put(projectId, attrList);
        }
        return attrList;
    }

    /**
     * Resolves the selected item ids to labels in the order of the value's identities.
     */
    private List<String> getCustomFieldValues(final ListAttributeValue listAttrValue, final ListAttributeDef listAttrDef){
        if (listAttrValue == null) {
            return Collections.emptyList();
        }
        final List<String> valueList = new ArrayList<String>();
        final List<Integer> identities = listAttrValue.getIdentities();
        final Map<Integer, ListItem> listItemMap = listAttrDef.getItemMap();

        for (Integer id : identities) {
            final ListItem item = listItemMap.get(id);
            if (item != null) {
                valueList.add(item.getLabel());
            }
        }

        return valueList;
    }

    private List<String> getFixVersionList(final Issue issue) {
        final List<Version> fixedVersionList = issue.getFixedVersions();
        final List<String> fixedVersions = new ArrayList<String>(fixedVersionList.size());

        for (Version version : fixedVersionList) {
            fixedVersions.add(version.getName());
        }
        return fixedVersions;
    }

    private List<String> getVersionNameList(final Issue issue) {
        final List<Version> versionList = issue.getVersions();
        final List<String> versions = new ArrayList<String>(versionList.size());

        for (Version version : versionList) {
            versions.add(version.getName());
        }
        return versions;
    }

    private List<String> getComponentNameList(final Issue issue) {
        final List<Component> componentList = issue.getComponents();
        final List<String> components = new ArrayList<String>(componentList.size());

        for (Component component : componentList) {
            components.add(component.getName());
        }
        return components;
    }

    /**
     * Linear search comparing ids by int value, so equal ids held in distinct Integer objects
     * still match; with duplicates the first one wins.
     */
    private AttributeValue findAttributeValue(final List<AttributeValue> values, final AttributeDef def) {
        if (values == null) {
            return null;
        }
        for (AttributeValue value : values){
            if (value.getAttributeId().intValue() == def.getId().intValue()){
                return value;
            }
        }
        return null;
    }

    /**
     * Status id 4 is never overdue, nor is an issue without a limit date. Otherwise only a limit
     * date strictly earlier than today's value counts, so a limit date equal to it is not overdue.
     */
    private boolean isOverDue(final Issue issue) {
        if (issue == null || issue.getLimitDate() == null || issue.getStatusId() == 4) {
            return false;
        }
        return (issue.getLimitDate().getTime() < getSpaceTimezoneToday().getTime());
    }

    /**
     * Computed once per instance, so a converter kept across a day boundary keeps comparing with
     * the earlier day.
     */
    private Date getSpaceTimezoneToday() {
        if (spaceTimezoneToday == null) {
            spaceTimezoneToday = locale.today();
        }
        return spaceTimezoneToday;
    }

    /**
     * A null attribute service turns off all custom field handling, both batch loading and
     * per-issue lookups.
     */
    private boolean useAttribute() {
        return attributeService != null;
    }

    /**
     * Null when there is no wiki service. Otherwise the rule of the project's text rendering
     * engine is stored in textFormattingRuleCache, and a stored non-null value is returned without
     * asking the wiki service again; a null rule is never returned from the cache and is asked for
     * each time.
     */
    private String getTextFormattingRule(final Issue issue) {
        if (wikiService == null) {
            return null;
        }
        final String cachedValue = textFormattingRuleCache.get(issue.getProjectId());
        if (cachedValue != null) {
            return cachedValue;
        }
        final Project project = issue.getProject();
        final TextRenderingEngine textRenderingEngine = wikiService.getTextRenderingEngine(issue.getProject());
        final String textFormattingRule = textRenderingEngine.getTextFormattingRule();
        textFormattingRuleCache.put(project.getId(), textFormattingRule);
        return textFormattingRule;
    }
}
