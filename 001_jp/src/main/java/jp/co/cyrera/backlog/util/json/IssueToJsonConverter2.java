/*
 * Builds JSON trees with JsonBuilder for issues, projects and the values hung off an issue: type,
 * priority, status, resolution, users, categories, versions, attachments, shared files and custom
 * fields, both their definitions and their values. The static converters need no state. The
 * instance converters use what create sets up: date patterns read once from the TextProvider, the
 * locale context, the wiki renderer and a lazily computed "today" used by the overdue check.
 * convertIssuesIncludeChild loads custom field values for a whole batch into attributeValuesCache
 * before converting, and getCustomFieldJson then reads that map instead of asking AttributeService
 * for each issue. Every list converter returns an empty array for a null list and keeps null
 * entries for null elements.
 */
package jp.co.cyrera.backlog.util.json;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.dto.AttachmentTarget;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeDef;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.FileIconUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.apache.velocity.tools.generic.DateTool;

public final class IssueToJsonConverter2 {
  /**
   * A null value turns every custom-field feature off: useAttribute is just a null check on this
   * field.
   */
  private AttributeService attributeService;
  /**
   * Null on webhook instances, which makes formattedDescription null in convertIssue.
   */
  private WikiService wikiService;
  private TextProvider textProvider;

  private DateFormatUtil dateFormatUtil;
  /**
   * Locale-specific patterns read once in the full constructor and used for the "localized"
   * sub-objects. The fixed "yyyy/MM/dd" fields do not use them.
   */
  private String dateTimeFormat;
  private String dateFormat;
  private LocaleContext locale;
  /**
   * Computed on first use and then kept for the life of this instance, so every overdue check on
   * one converter compares against the same date.
   */
  private Date spaceTimezoneToday;
  /**
   * Passed unchanged to every wikiService.render call made by this instance.
   */
  private BacklogFilterContext ctx;

  /**
   * Per-project attribute definitions. getAttributeDef fills it on the first request for each
   * project id.
   */
  private final Map<Integer,List<AttributeDef>> attributeDefCache = new HashMap<Integer, List<AttributeDef>>();

  /**
   * Stays null until convertIssuesIncludeChild fills it, and it is never reset. After a batch,
   * getAttributeValues reads only this map, so an issue id outside that batch gets null values.
   */
  private Map<Integer,List<AttributeValue>> attributeValuesCache;

  /**
   * The locale context is captured once, here, and is then used for all date formatting and for
   * today's date on the new instance. A new BacklogFilterContext is created for each converter.
   */
  public static IssueToJsonConverter2 create(AttributeService attributeService, WikiService wikiService, TextProvider textProvider)
  {
    LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
    return new IssueToJsonConverter2(attributeService, wikiService, locale, textProvider, new BacklogFilterContext());
  }

  /**
   * The two pattern lookups run at construction, so the textProvider must already answer for the
   * wanted locale. Later changes to it do not affect the cached patterns.
   */
  private IssueToJsonConverter2(AttributeService attributeService, WikiService wikiService,
                                LocaleContext locale, TextProvider textProvider, BacklogFilterContext ctx) {
    this.attributeService = attributeService;
    this.wikiService = wikiService;
    this.dateFormatUtil = new DateFormatUtil(new DateTool(), locale);
    this.locale = locale;
    this.textProvider = textProvider;
    this.dateTimeFormat = textProvider.getText("ptn.dateTimeFormat");
    this.dateFormat = textProvider.getText("ptn.dateFormat");
    this.ctx = ctx;
  }


  /**
   * Produces an instance with only attributeService set. wikiService, textProvider, locale,
   * dateFormatUtil and the date patterns stay null, so only conversions that avoid them can
   * succeed on it.
   */
  public static IssueToJsonConverter2 createForWebhook(AttributeService attributeService)
  {
    return new IssueToJsonConverter2(attributeService);
  }

  private IssueToJsonConverter2(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  /**
   * No null check on the list. Each project becomes one element, kept in input order.
   */
  public static JsonArray<Json> convertProjects(List<Project> projectList)
  {
    List<Json> jsonList = new ArrayList<Json>(projectList.size());
    for (Project project : projectList) {
      jsonList.add(convertProjects(project));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Renames entity getters to API names, for example the burndown flag becomes "chartEnabled" and
   * the parent-child flag becomes "subtaskingEnabled".
   */
  public static Json convertProjects(Project project) {
    return JsonBuilder.json(
      property("id", project.getId()),
      property("projectKey", project.getKey()),
      property("name", project.getName()),
      property("chartEnabled", project.getUseBurndown()),
      property("subtaskingEnabled", project.getUseParentChildIssue()),
      property("textFormattingRule", project.getTextFormattingRule()),
      property("archived", project.isArchived())
    );
  }

  /**
   * Returns null for a null issue. Otherwise each property is evaluated eagerly, so the wiki
   * render, the custom-field lookups and the attachment and shared-file conversions all run during
   * this one call.
   */
  public Json convertIssue(Issue issue)
  {
    if(issue == null) return null;

    // Dates appear three ways: fixed "yyyy/MM/dd" values for start and due dates, ISO 8601 for
    // created and updated, and locale patterns under "localized". "ext.updated" holds
    // Date.toString of the update time, or null.
    Json json = JsonBuilder.json(
      property("id",	issue.getId()),
      property("projectId", issue.getProjectId()),
      property("issueKey", issue.getKey()),
      property("keyId", issue.getKeyId()),
      property("issueType", convertIssueType(issue.getIssueType())),
      property("summary", issue.getSummary()),
      property("description", issue.getDescription()),
      property("formattedDescription", wikiService == null ? null : wikiService.render(issue.getDescription(), issue.getProject(),
          BacklogFilterContext.CHECK_LIST_ENABLED, new AttachmentImageInfo(AttachmentTarget.ISSUE, issue.getId(), null), ctx)),
      property("resolution", issue.getResolutionId() == null ? null : convertResolution(Resolution.valueOf(issue.getResolutionId()), textProvider)),
      property("priority", convertPriority(Priority.valueOf(issue.getPriority()))),
      property("status", convertStatus(issue.getStatus())),
      property("assignee", convertUser(issue.getAssigner())),
      property("category", convertComponents(issue.getComponents())),
      property("version", convertVersions(issue.getVersions())),
      property("milestone", convertVersions(issue.getFixedVersions())),
      property("startDate",	dateFormatUtil.formatNoShift("yyyy/MM/dd", issue.getStartDate())),
      property("dueDate", dateFormatUtil.formatNoShift("yyyy/MM/dd", issue.getLimitDate())),
      property("estimatedHours", issue.getEstimatedHours()),
      property("actualHours", issue.getActualHours()),
      property("parentIssueId", issue.getParentIssueId()),
      property("createdUser", convertUser(issue.getCreatedUser())),
      property("created", dateFormatUtil.toIso8601Format(issue.getCreated(), true)),
      property("updatedUser", convertUser(issue.getUpdatedUser())),
      property("updated", dateFormatUtil.toIso8601Format(issue.getUpdated(), true)),
      property("customFields", getCustomFieldJson(issue)),
      property("attachments", convertAttachments(issue.getAttachments())),
      property("sharedFiles", convertSharedFiles(issue.getIssueSharedFileLinks())),
      property("overDue", isOverDue(issue)),
      property("localized", json(
        property("startDate", dateFormatUtil.formatNoShift(dateFormat, issue.getStartDate())),
        property("dueDate", dateFormatUtil.formatNoShift(dateFormat, issue.getLimitDate())),
        property("created", dateFormatUtil.format(dateTimeFormat, issue.getCreated())),
        property("updated", dateFormatUtil.format(dateTimeFormat, issue.getUpdated()))
      )),
      property("ext", json(
        property("updated", issue.getUpdated() != null ? issue.getUpdated().toString() : null)
      ))
    );

    return json;
  }

  /**
   * Every top-level issue gets a "childIssues" array, empty when the map is null or has no entry
   * for its id. Children are given an empty "childIssues" of their own, so the output nests only
   * one level deep.
   */
  public JsonArray<Json> convertIssuesIncludeChild(final List<Issue> issues, Map<Integer, List<Issue>> childIssueListMap) {

    // One getAttributeValues call for the whole batch replaces one call per issue inside
    // convertIssue. This must run before the loop. Top-level ids and the ids of their child
    // issues converted below are requested together.
    if(useAttribute())
    {
      // キャッシュ
      ArrayList<Integer> ids = new ArrayList<Integer>(issues.size());
      // Example: issues [1, 2] with children {1: [10, 11]} produce ids [1, 10, 11, 2]. Issue 2 has
      // no map entry and adds only itself.
      for(Issue issue : issues)
      {
        ids.add(issue.getId());
        List<Issue> children = childIssueListMap == null ? null : childIssueListMap.get(issue.getId());
        if(children != null)
        {
          for(Issue child : children)
          {
            ids.add(child.getId());
          }
        }
      }
      // Replaces any map left by an earlier batch on this instance.
      attributeValuesCache = attributeService.getAttributeValues(ids);
    }

    JsonArray<Json> issueArray = JsonBuilder.array();

    // The JSON array keeps the input order. A null issue would fail at issue.getId below, because
    // convertIssue returns null for it.
    for(Issue issue : issues) {
      Json issueJson = convertIssue(issue);
      if (childIssueListMap != null){
        List<Issue> childIssueList = childIssueListMap.get(issue.getId());
        injectChildIssue(issueJson, childIssueList);
      } else {
        injectChildIssue(issueJson, null);
      }
      issueArray.add(issueJson);
    }
    return issueArray;
  }

  /**
   * Call only after convertIssue, since it adds to an existing object. Each child is converted in
   * full, custom fields included, and given an empty "childIssues" so that every issue object
   * carries that key.
   */
  public void injectChildIssue(Json issueJson, List<Issue> childIssueList) {
    if (childIssueList == null) {
      issueJson.add(property("childIssues", array()));
    } else {
      JsonArray<Json> childIssues = JsonBuilder.array();
      for (Issue child : childIssueList) {
        Json childJson = convertIssue(child);
        childJson.add(property("childIssues", array()));
        childIssues.add(childJson);
      }
      issueJson.add(property("childIssues", childIssues));
    }
  }

  /**
   * The "keyword" property is BacklogTool.toMigemoKeyword applied to the display name. The other
   * keyword-bearing converters below follow the same pattern.
   */
  public static Json convertIssueType(IssueType issueType)
  {
    if(issueType == null) return null;
    return JsonBuilder.json(
      property("id", issueType.getId()),
      property("projectId", issueType.getProjectId()),
      property("name", issueType.getName()),
      property("color", issueType.getColor()),
      property("keyword", BacklogTool.toMigemoKeyword(issueType.getName()))
    );
  }

  /**
   * Both name and keyword come from the priority's localized label, not from a text key.
   */
  public static Json convertPriority(Priority priority)
  {
    if(priority == null) return null;
    return JsonBuilder.json(
      property("id", priority.getId()),
      property("name", priority.getLocalizedLabel()),
      property("keyword", BacklogTool.toMigemoKeyword(priority.getLocalizedLabel()))
    );
  }

  public static Json convertStatus(Status status)
  {
    if(status == null) return null;
    return JsonBuilder.json(
      property("id", status.getId()),
      property("name", status.getLocalizedLabel())
    );
  }

  /**
   * The name comes from a transition label key made of both ids. For example, beforeStatusId 1 and
   * target status 3 give the key "lbl.status.1.to.3". A null beforeStatusId gives
   * "lbl.status.null.to.3". The status itself is not null-checked.
   */
  private static Json convertAvailableStatus(Status status, Integer beforeStatusId, TextProvider textProvider)
  {
    return JsonBuilder.json(
        property("id", status.getId()),
        property("name", textProvider.getText("lbl.status." + beforeStatusId + ".to." + status.getId()))
    );
  }

  /**
   * The name is looked up as "lbl.resolution.<id>" through the given provider, while the keyword
   * is built from the resolution's own localized label. The two can therefore come from different
   * sources.
   */
  public static Json convertResolution(Resolution resolution, TextProvider textProvider)
  {
    if(resolution == null) return null;
    return JsonBuilder.json(
      property("id", resolution.getId()),
      property("name", textProvider.getText("lbl.resolution." + resolution.getId())),
      property("keyword", BacklogTool.toMigemoKeyword(resolution.getLocalizedLabel()))
    );
  }


  /**
   * A user without an id counts as absent and becomes null, the same as a null user.
   */
  public static Json convertUser(User user)
  {
    if(user == null || user.getId()==null) return null;
    return JsonBuilder.json(
      property("id", user.getId()),
      property("userId", user.getUserId()),
      property("name", user.getName()),
      property("roleType", user.getRoleType()),
      property("keyword", user.getKeyword()),
      property("icon", UserIconUtil.getBigIconPath(JsonBuilder.escape(user.getIcon())))
    );
  }

  public static Json convertComponent(Component component)
  {
    if(component == null) return null;
    return JsonBuilder.json(
      property("id", component.getId()),
      property("projectId", component.getProjectId()),
      property("name", component.getName()),
      property("keyword", BacklogTool.toMigemoKeyword(component.getName()))
    );
  }

  /**
   * Version dates use the static ISO formatter with no locale pattern. The reference date is
   * published as "releaseDueDate".
   */
  public static Json convertVersion(Version version)
  {
    if(version == null) return null;
    return JsonBuilder.json(
      property("id", version.getId()),
      property("projectId", version.getProjectId()),
      property("name", version.getName()),
      property("description", version.getDescription()),
      property("startDate", DateFormatUtil.toIso8601Format(version.getStartDate())),
      property("releaseDueDate", DateFormatUtil.toIso8601Format(version.getReferenceDate())),
      property("archived", version.isArchived()),
      property("keyword", BacklogTool.toMigemoKeyword(version.getName()))
    );
  }

  /**
   * Uses the instance's dateFormatUtil and dateTimeFormat for "localized.created", so it needs a
   * converter built by create.
   */
  public Json convertAttachment(Attachment attachment)
  {
    if(attachment == null) return null;

    // The file name is RFC 2396-encoded and appended after the id. For example, id 12 and name
    // "a.png" give "/downloadAttachment/12/a.png".
    final String url = "/downloadAttachment/" + attachment.getId() + "/" + UrlEncoder.encodeRFC2396(attachment.getName());

    return JsonBuilder.json(
      property("id", attachment.getId()),
      property("name", attachment.getName()),
      property("size", attachment.getSize()),
      property("icon", FileIconUtil.getFileIcon(attachment.getName())),
      property("url", url),
      property("image", attachment.isImage()),
      property("pdf", attachment.isPdf()),
      property("contentType", attachment.getContentType()),
      property("created", DateFormatUtil.toIso8601Format(attachment.getCreated())),
      property("localized", json(
        property("created", dateFormatUtil.format(dateTimeFormat, attachment.getCreated()))
      ))
    );
  }

  /**
   * Same shape as convertAttachment but without a download URL. It carries "dir" and "type"
   * instead of "contentType".
   */
  public Json convertSharedFile(SharedFile sharedFile)
  {
    if(sharedFile == null) return null;
    return JsonBuilder.json(
      property("id", sharedFile.getId()),
      property("dir", sharedFile.getDir()),
      property("name", sharedFile.getName()),
      property("size", sharedFile.getSize()),
      property("icon", FileIconUtil.getFileIcon(sharedFile.getName())),
      property("type", sharedFile.getType()),
      property("image", sharedFile.isImage()),
      property("pdf", sharedFile.isPdf()),
      property("created", DateFormatUtil.toIso8601Format(sharedFile.getCreated())),
      property("localized", json(
        property("created", dateFormatUtil.format(dateTimeFormat, sharedFile.getCreated()))
      ))
    );
  }

  /**
   * Queries the service for the issue types this definition applies to and keeps only their ids.
   * It then picks a builder by the runtime subclass of the definition. Any other subclass throws
   * IllegalStateException.
   */
  public Json convertAttribute(AttributeDef def)
  {
    List<IssueType> issueTypes = attributeService.getAttributeIssueTypes(def.getProjectId(), def.getId()).getIssueTypes();

    List<Integer> ids = new ArrayList<Integer>(issueTypes.size());
    for(IssueType issueType : issueTypes)
    {
      ids.add(issueType.getId());
    }

    if(def instanceof TextAttributeDef){
      return textFieldJson((TextAttributeDef)def, ids);
    }
    if(def instanceof NumericAttributeDef){
      return numericFieldJson((NumericAttributeDef)def, ids);
    }
    if(def instanceof DateAttributeDef){
      return dateFieldJson((DateAttributeDef)def, ids);
    }
    if(def instanceof ListAttributeDef){
      return listFieldJson((ListAttributeDef)def, ids);
    }

    throw new IllegalStateException("Unknown AttributeDef type");
  }

  /**
   * "version" is the definition's last-updated time in epoch milliseconds. It needs a non-null
   * update date, and every field builder below does the same.
   */
  private Json textFieldJson(TextAttributeDef def, List<Integer> applicableIssueTypes) {
    return JsonBuilder.json(
      property("id", def.getId()),
      property("typeId", def.getAttributeFieldTypeId()),
      property("version", def.getUpdated().getTime()),
      property("name", def.getLabel()),
      property("description", def.getDescription()),
      property("required", def.isRequired()),
      property("useIssueType", def.isUseIssueType()),
      property("applicableIssueTypes", array(applicableIssueTypes))
    );
  }

  /**
   * A NaN bound or initial value means it is not set and is written as null. Example: min NaN and
   * max 100.0 give "min": null and "max": 100.0. A zero stays 0.0.
   */
  private Json numericFieldJson(NumericAttributeDef def, List<Integer> applicableIssueTypes) {

    double min = def.getMin();
    double max = def.getMax();
    double initialValue = def.getInitialValue();

    return JsonBuilder.json(
        property("id", def.getId()),
        property("typeId", def.getAttributeFieldTypeId()),
        property("version", def.getUpdated().getTime()),
        property("name", def.getLabel()),
        property("description", def.getDescription()),
        property("required", def.isRequired()),
        property("useIssueType", def.isUseIssueType()),
        property("applicableIssueTypes", array(applicableIssueTypes)),
        property("min", Double.isNaN(min) ? null : min),
        property("max", Double.isNaN(max) ? null : max),
        property("initialValue", Double.isNaN(initialValue) ? null : initialValue),
        property("unit", def.getUnit())
    );
  }

  /**
   * The min and max dates use the fixed "yyyy/MM/dd" pattern without a time-zone shift, while the
   * initial date is described separately by initialDateJson.
   */
  private Json dateFieldJson(DateAttributeDef def, List<Integer> applicableIssueTypes) {

    return JsonBuilder.json(
        property("id", def.getId()),
        property("typeId", def.getAttributeFieldTypeId()),
        property("version", def.getUpdated().getTime()),
        property("name", def.getLabel()),
        property("description", def.getDescription()),
        property("required", def.isRequired()),
        property("useIssueType", def.isUseIssueType()),
        property("applicableIssueTypes", array(applicableIssueTypes)),
        property("min",  dateFormatUtil.formatNoShift("yyyy/MM/dd", def.getMin())),
        property("max",  dateFormatUtil.formatNoShift("yyyy/MM/dd", def.getMax())),
        property("initialDate", initialDateJson(def))
    );
  }

  /**
   * Maps the initial-value type code to a small object whose "id" repeats the code: 0 gives null,
   * 1 gives only the id, 2 adds the day shift, and 3 adds the fixed date in ISO 8601. Any other
   * code throws.
   */
  private Json initialDateJson(DateAttributeDef def) {
    switch (def.getInitialValueType()){
      case 0:
        return null;
      case 1:
        return json(
            property("id", 1)
        );
      case 2:
        return JsonBuilder.json(
            property("id", 2),
            property("shift", def.getInitialShift())
        );
      case 3:
        return JsonBuilder.json(
            property("id", 3),
            property("date", DateFormatUtil.toIso8601Format(def.getInitialDate()))
        );
      default:
        throw new IllegalStateException("Unknown InitialValueType");
    }
  }

  /**
   * Type ids 5 and 6 are the list forms and 7 and 8 the checkbox and radio forms. The second group
   * adds "allowInput". Any other id on a ListAttributeDef throws IllegalStateException.
   */
  private Json listFieldJson(ListAttributeDef def, List<Integer> applicableIssueTypes) {
    int typeId = def.getAttributeFieldTypeId();

    if(typeId == 5 || typeId == 6 ) {
      // リスト形式
      return JsonBuilder.json(
        property("id", def.getId()),
        property("typeId", def.getAttributeFieldTypeId()),
        property("version", def.getUpdated().getTime()),
        property("name", def.getLabel()),
        property("description", def.getDescription()),
        property("required", def.isRequired()),
        property("useIssueType", def.isUseIssueType()),
        property("applicableIssueTypes", array(applicableIssueTypes)),
        property("allowAddItem", def.isAllowAddItem()),
        property("items", listItemJsonArray(def.getItems()))
      );
    }

    if(typeId == 7 || typeId == 8 ) {
      // チェックボックス、ラジオボタン形式
      return JsonBuilder.json(
        property("id", def.getId()),
        property("typeId", def.getAttributeFieldTypeId()),
        property("version", def.getUpdated().getTime()),
        property("name", def.getLabel()),
        property("description", def.getDescription()),
        property("required", def.isRequired()),
        property("useIssueType", def.isUseIssueType()),
        property("applicableIssueTypes", array(applicableIssueTypes)),
        property("allowAddItem", def.isAllowAddItem()),
        property("allowInput", def.isAllowInput()),
        property("items", listItemJsonArray(def.getItems()))
      );
    }
    throw new IllegalStateException("Unknown AttributeFieldTypeId");
  }

  /**
   * This converter and the ones that follow share one shape: null input gives an empty array,
   * otherwise each element goes through its single-item converter in order.
   */
  public static JsonArray<Json> convertIssueTypes(List<IssueType> issueTypeList)
  {
    if(issueTypeList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(issueTypeList.size());
    for (IssueType issueType : issueTypeList) {
      jsonList.add(convertIssueType(issueType));
    }
    return JsonBuilder.array(jsonList);
  }

  public static JsonArray<Json> convertPriorities(List<Priority> priorityList)
  {
    if(priorityList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(priorityList.size());
    for (Priority priority : priorityList) {
      jsonList.add(convertPriority(priority));
    }
    return JsonBuilder.array(jsonList);
  }

  public static JsonArray<Json> convertStatuses(List<Status> statusList)
  {
    if(statusList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(statusList.size());
    for (Status status : statusList) {
      jsonList.add(convertStatus(status));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Unlike the other list converters, a null status element is not mapped to null here, because
   * convertAvailableStatus reads it directly.
   */
  public static JsonArray<Json> convertAvailableStatuses(
    List<Status> statusList, Integer beforeStatusId, TextProvider textProvider)
  {
    if(statusList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(statusList.size());
    for (Status status : statusList) {
      jsonList.add(convertAvailableStatus(status, beforeStatusId, textProvider));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Declared with a raw JsonArray return type, unlike its siblings.
   */
  public static JsonArray convertResolutions(List<Resolution> resolutionList, TextProvider textProvider)
  {
    if(resolutionList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(resolutionList.size());
    for (Resolution resolution : resolutionList) {
      jsonList.add(convertResolution(resolution, textProvider));
    }
    return JsonBuilder.array(jsonList);
  }

  public static JsonArray<Json> convertUsers(List<? extends User> projectUserList)
  {
    if(projectUserList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(projectUserList.size());
    for (User user : projectUserList) {
      jsonList.add(convertUser(user));
    }
    return JsonBuilder.array(jsonList);
  }

  public static JsonArray<Json> convertComponents(List<Component> componentList)
  {
    if(componentList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(componentList.size());
    for (Component component : componentList) {
      jsonList.add(convertComponent(component));
    }
    return JsonBuilder.array(jsonList);
  }

  public static JsonArray<Json> convertVersions(List<Version> versionList)
  {
    if(versionList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(versionList.size());
    for (Version version : versionList) {
      jsonList.add(convertVersion(version));
    }
    return JsonBuilder.array(jsonList);
  }

  public JsonArray<Json> convertAttachments(List<Attachment> attachmentList)
  {
    if(attachmentList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(attachmentList.size());
    for (Attachment attachment : attachmentList) {
      jsonList.add(convertAttachment(attachment));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Each link is unwrapped to its SharedFile first. A link with no file yields a null entry.
   */
  public JsonArray<Json> convertSharedFiles(List<IssueSharedFileLink> sharedFileLinkList)
  {
    if(sharedFileLinkList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(sharedFileLinkList.size());
    for (IssueSharedFileLink sharedFileLink : sharedFileLinkList) {
      SharedFile sharedFile = sharedFileLink.getSharedFile();
      jsonList.add(convertSharedFile(sharedFile));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Returns an empty array when there is no attribute service, even if definitions are passed in.
   * Each definition costs one issue-type query inside convertAttribute.
   */
  public JsonArray<Json> convertAttributes(List<AttributeDef> attributeList)
  {
    if(!useAttribute() || attributeList == null) return JsonBuilder.array();
    List<Json> jsonList = new ArrayList<Json>(attributeList.size());
    for (AttributeDef attribute : attributeList) {
      jsonList.add(convertAttribute(attribute));
    }
    return JsonBuilder.array(jsonList);
  }


  /**
   * Empty unless an attribute service exists and the issue has an id, so an unsaved issue has no
   * custom fields. The definitions are those for the issue's project and issue type, fetched from
   * the service on every call. Values come from the batch map when one exists.
   */
  public JsonArray<Json> getCustomFieldJson(Issue issue) {
    JsonArray<Json> jsonList = JsonBuilder.array();
    if(useAttribute() && issue.getId() != null)
    {
      List<AttributeValue> attrValues = getAttributeValues(issue);
      List<AttributeDef> attrList = attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());
      for(AttributeDef def : attrList)
      {
        // A definition with no stored value gets null here. Every branch below handles that,
        // producing a null value or an empty list.
        AttributeValue attributeValue = findAttributeValue(attrValues, def);
        Integer id = def.getId();
        Json json;
        // Type ids 5 to 8 are cast to the list classes, so a definition with one of those ids must
        // be a ListAttributeDef and its value, if any, a ListAttributeValue. Every other type is
        // published as its raw text value.
        switch (def.getAttributeFieldTypeId())
        {
          case 5:
            json = singleListValueJson((ListAttributeDef) def, (ListAttributeValue) attributeValue);
            break;
          case 6:
            json = multiListValueJson((ListAttributeDef) def, (ListAttributeValue) attributeValue);
            break;
          case 7:
            json = checkBoxValueJson((ListAttributeDef) def, (ListAttributeValue) attributeValue);
            break;
          case 8:
            json = radioValueJson((ListAttributeDef) def, (ListAttributeValue) attributeValue);
            break;
          default:
            final String value =  (attributeValue == null ? null : attributeValue.getTextValue());
            json = JsonBuilder.json(
              property("id", id),
              property("fieldTypeId", def.getAttributeFieldTypeId()),
              property("field", def.getLabel()),
              property("value", value)
            );
            break;
        }
        jsonList.add(json);
      }
    }
    return jsonList;
  }

  /**
   * A single-select list shows only the first resolved item. With no selection, or when every
   * selected id is missing from the definition, "value" is null.
   */
  private Json singleListValueJson(ListAttributeDef listAttrDef, ListAttributeValue listAttrValue) {
    List<ListItem> valueList = getCustomFieldValues(listAttrValue, listAttrDef);
    ListItem value = null;
    if (!valueList.isEmpty()) {
      value = valueList.get(0);
    }
    return JsonBuilder.json(
      property("id", listAttrDef.getId()),
      property("fieldTypeId", listAttrDef.getAttributeFieldTypeId()),
      property("field", listAttrDef.getLabel()),
      property("value", listItemJson(value))
    );
  }

  /**
   * Unlike the single form, "value" is always an array here, empty when nothing resolves.
   */
  private Json multiListValueJson(ListAttributeDef listAttrDef, ListAttributeValue listAttrValue) {
    List<ListItem> valueList = getCustomFieldValues(listAttrValue, listAttrDef);
    return JsonBuilder.json(
      property("id", listAttrDef.getId()),
      property("fieldTypeId", listAttrDef.getAttributeFieldTypeId()),
      property("field", listAttrDef.getLabel()),
      property("value", listItemJsonArray(valueList))
    );
  }

  /**
   * "otherValue" holds the free text only when the stored value says it has some. Otherwise it is
   * null, including when there is no stored value.
   */
  private Json checkBoxValueJson(ListAttributeDef listAttrDef, ListAttributeValue listAttrValue) {
    List<ListItem> valueList = getCustomFieldValues(listAttrValue, listAttrDef);
    String otherValue = null;
    if (listAttrValue != null && listAttrValue.hasOtherText()) {
      otherValue = listAttrValue.getOtherText();
    }
    return JsonBuilder.json(
      property("id", listAttrDef.getId()),
      property("fieldTypeId", listAttrDef.getAttributeFieldTypeId()),
      property("field", listAttrDef.getLabel()),
      property("value", listItemJsonArray(valueList)),
      property("otherValue", otherValue)
    );
  }

  /**
   * Combines the single-item rule of singleListValueJson with the free-text rule of
   * checkBoxValueJson.
   */
  private Json radioValueJson(ListAttributeDef listAttrDef, ListAttributeValue listAttrValue) {
    List<ListItem> valueList = getCustomFieldValues(listAttrValue, listAttrDef);
    ListItem value = null;
    if (!valueList.isEmpty()) {
      value = valueList.get(0);
    }
    String otherValue = null;
    if (listAttrValue != null && listAttrValue.hasOtherText()) {
      otherValue = listAttrValue.getOtherText();
    }
    return JsonBuilder.json(
      property("id", listAttrDef.getId()),
      property("fieldTypeId", listAttrDef.getAttributeFieldTypeId()),
      property("field", listAttrDef.getLabel()),
      property("value", listItemJson(value)),
      property("otherValue", otherValue)
    );
  }

  private Json listItemJson(ListItem item) {
    if(item == null) return null;
    return JsonBuilder.json(
      property("id", item.getId()),
      property("name", item.getLabel()),
      property("displayOrder", item.getDisplayOrder())
    );
  }

  /**
   * Expects a non-null list. Both getCustomFieldValues and the definitions' item lists are passed
   * in here.
   */
  private JsonArray<Json> listItemJsonArray(List<ListItem> items) {
    List<Json> jsonList = new ArrayList<Json>(items.size());
    for(ListItem item : items)
    {
      jsonList.add(listItemJson(item));
    }
    return JsonBuilder.array(jsonList);
  }

  /**
   * Linear scan that returns the first value whose attribute id matches the definition id. The ids
   * are compared as int values, so equal ids held in different Integer objects still match. A null
   * list means no value.
   */
  private AttributeValue findAttributeValue(List<AttributeValue> values, AttributeDef def) {
    if(values == null) return null;

    for(AttributeValue value : values)
    {
      if(value.getAttributeId().intValue() == def.getId().intValue())
      {
        return value;
      }
    }
    return null;
  }

  /**
   * Resolves the stored item ids through the definition's item map, keeps the stored order and
   * drops ids the map lacks. Example: identities [3, 9] with items {3, 5} give [item 3]. A null
   * value gives an immutable empty list.
   */
  private List<ListItem> getCustomFieldValues(ListAttributeValue listAttrValue, ListAttributeDef listAttrDef) {
    if(listAttrValue == null)return Collections.emptyList();

    List<ListItem> valueList = new ArrayList<ListItem>();
    List<Integer> identities = listAttrValue.getIdentities();
    Map<Integer, ListItem> listItemMap = listAttrDef.getItemMap();
    for(Integer id : identities)
    {
      ListItem item = listItemMap.get(id);
      if(item != null)
      {
        valueList.add(item);
      }
    }
    return valueList;
  }

  private boolean useAttribute() {
    return attributeService != null;
  }

  /**
   * Without a batch map, this costs one service query per issue. With one, ids outside the batch
   * give null, which findAttributeValue treats as no values.
   */
  private List<AttributeValue> getAttributeValues(Issue issue) {
    if(attributeValuesCache == null) return attributeService.getAttributeValues(issue.getId());
    return attributeValuesCache.get(issue.getId());
  }

  /**
   * Loads a project's definitions on the first request and serves later requests from
   * attributeDefCache. A null result from the service is stored but not treated as cached, so it
   * is fetched again next time.
   */
  private List<AttributeDef> getAttributeDef(Integer projectId) {
    List<AttributeDef> attrList = attributeDefCache.get(projectId);
    if(attrList == null)
    {
      attrList = attributeService.getAttributesByProjectId(projectId);
      attributeDefCache.put(projectId, attrList);
    }
    return attrList;
  }

  /**
   * Overdue means the due date lies strictly before the cached "today" instant. A due date equal
   * to that instant is not overdue, and an issue with no due date never is. A null status id would
   * throw here.
   */
  private boolean isOverDue(Issue issue) {
    // status 4 is never overdue
    if (issue == null || issue.getLimitDate() == null || issue.getStatusId().intValue() == 4) {
      return false;
    }
    return issue.getLimitDate().getTime() < getSpaceTimezoneToday().getTime();
  }

  /**
   * Asks the locale context once per converter. A long-lived instance keeps using the first date
   * it computed.
   */
  private Date getSpaceTimezoneToday() {
    // キャッシュの参照先タイムゾーンをスペースのものに限る
    if (spaceTimezoneToday == null) {
      spaceTimezoneToday = locale.today();
    }
    return spaceTimezoneToday;
  }
}
