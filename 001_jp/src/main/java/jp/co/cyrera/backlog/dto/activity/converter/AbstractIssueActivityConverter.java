/*
 * Supplies the JSON fragments that issue and comment activities are assembled from. Each helper
 * fills a printf-style template with values from an Issue, Comment or Changelog, escaping free
 * text, and returns a bare key-value fragment, a whole object or a bracketed array. Several
 * helpers return an empty string when there is nothing to add, so code that joins fragments has to
 * skip them along with their separator. Changelog values for status, priority and resolution are
 * rewritten from names to ids through StatusService and the Priority and Resolution lookups.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractIssueActivityConverter<T> extends AbstractActivityConverter<T> {
  private static final long serialVersionUID = -3093986620650082824L;
  
  
  /**
   * The content and comment templates are key-value fragments without outer braces, while the
   * attachment and change templates are whole objects meant to be joined into arrays. Quoted %s
   * slots take escaped text and %d slots take numbers.
   */
  protected static final String FORMAT_JSON_CONTENT = "\"id\": %d, \"key_id\": %d, \"summary\": \"%s\", \"description\": \"%s\"";
  protected static final String FORMAT_JSON_COMMENT = "\"comment\": { \"id\": %d, \"content\": \"%s\" }";
  protected static final String FORMAT_JSON_ATTACHMENT = "{ \"id\": %d, \"name\": \"%s\", \"size\": %d }";
  protected static final String FORMAT_JSON_CHANGE = "{ \"field\": \"%s\", \"new_value\": \"%s\", \"old_value\": \"%s\", \"type\": \"%s\" }";
  
  protected static final String FORMAT_URL_ISSUE = "view/%s";
  protected static final String FORMAT_URL_COMMENT = "view/%s#comment-%d";
  
  /**
   * Values for the type key of each change entry: custom for properties that carry a custom
   * attribute, standard for all others.
   */
  public static final String CHANGE_TYPE_STANDARD = "standard";
  public static final String CHANGE_TYPE_CUSTOM = "custom";
  
  
  protected StatusService statusService;
  protected AttributeService attributeService;
  /**
   * Built once per converter from attributeService and used only for the customFields fragment.
   */
  protected IssueToJsonConverter2 issueToJsonConverter2;
  
  
  /**
   * The object-valued slots use an unquoted %s because they receive JSON that is already built.
   * Because Formatter prints null as the text null, an unassigned issue produces a bare JSON null
   * for assignee. The start and due dates are quoted and are empty when unset.
   */
  protected static final String FORMAT_JSON_ATTRIBUTE = "\"issueType\": %s, \"resolution\": %s, \"priority\": %s, \"status\": %s, \"assignee\": %s, \"category\": %s, \"versions\": %s, \"milestone\": %s, \"startDate\": \"%s\", \"dueDate\": \"%s\", \"estimatedHours\": %f, \"actualHours\": %f, \"parentIssueId\": %d";
  protected static final String FORMAT_JSON_ISSUE_TYPE = "{\"id\": %d, \"projectId\": %d, \"name\": \"%s\",\"color\": \"%s\", \"displayOrder\": %d}";
  protected static final String FORMAT_JSON_RESOLUTION = "{\"id\": %d, \"name\": \"%s\"}";
  protected static final String FORMAT_JSON_PRIORITY = "{\"id\": %d, \"name\": \"%s\"}";
  protected static final String FORMAT_JSON_STATUS = "{\"id\": %d, \"name\": \"%s\"}";
  protected static final String FORMAT_JSON_ASSIGNEE = "{\"id\": %d,\"userId\": \"%s\",\"name\": \"%s\",\"roleType\": %d,\"lang\": \"%s\"}";
  protected static final String FORMAT_JSON_CATEGORY = "{\"id\": %d,\"name\": \"%s\",\"displayOrder\": %d}";
  protected static final String FORMAT_JSON_VERSION = "{\"id\": %d,\"projectId\": %d,\"name\": \"%s\",\"description\": \"%s\",\"startDate\": \"%s\",\"releaseDueDate\": \"%s\",\"archived\": \"%s\",\"displayOrder\": %d}";
  protected static final String FORMAT_JSON_MILESTONE = "{\"id\": %d,\"projectId\": %d,\"name\": \"%s\",\"description\": \"%s\",\"startDate\": \"%s\",\"releaseDueDate\": \"%s\",\"archived\": \"%s\",\"displayOrder\": %d}";
  
  
  AbstractIssueActivityConverter(T resource,
      StatusService statusService,
      AttributeService attributeService) {
    super(resource);
    this.statusService = statusService;
    this.attributeService = attributeService;

    this.issueToJsonConverter2 = IssueToJsonConverter2.createForWebhook(attributeService);
  }
  
  
  protected String createIssueContentJson(Issue issue) {
    return String.format(FORMAT_JSON_CONTENT,
        issue.getId(),
        issue.getKeyId(),
        escape(issue.getSummary()),
        escape(issue.getDescription()));
  }
  
  /**
   * Calls each per-attribute builder in the same order as the template slots. Arguments are
   * matched to slots only by position, so adding or moving a field means editing both the template
   * and this argument list.
   */
  protected String createIssueAttributeContentJson(Issue issue) {
    return String.format(FORMAT_JSON_ATTRIBUTE,
        createIssueTypeJson(issue.getIssueType()),
        createResolutionJson(issue),
        createPriorityJson(issue),
        createStatusJson(issue.getStatus()),
        createAssigneeJson(issue.getAssigner()),
        createCategoryJson(issue.getComponents()),
        createVersionsJson(issue.getVersions()),
        createMilestoneJson(issue.getFixedVersions()),
        formatDate(issue.getStartDate()),
        formatDate(issue.getLimitDate()),
        issue.getEstimatedHours(),
        issue.getActualHours(),
        issue.getParentIssueId());
  }
  
  protected String createIssueTypeJson(IssueType issueType) {
    return String.format(FORMAT_JSON_ISSUE_TYPE,
        issueType.getId(),
        issueType.getProjectId(),
        escape(issueType.getName()),
        issueType.getColor(),
        issueType.getDisplayOrder());
  }
  
  protected String createResolutionJson(Issue issue) {
    return String.format(FORMAT_JSON_RESOLUTION,
        issue.getResolutionId(),
        escape(issue.getResolutionLabel()));
  }
  
  protected String createPriorityJson(Issue issue) {
    return String.format(FORMAT_JSON_PRIORITY,
        issue.getPriority(),
        escape(issue.getPriorityLabel()));
  }
  
  protected String createStatusJson(Status status) {
    return String.format(FORMAT_JSON_STATUS,
        status.getId(),
        escape(status.getLabel()));
  }

  /**
   * Returns null rather than a string when there is no assignee; placed in the unquoted assignee
   * slot, that becomes JSON null.
   */
  protected String createAssigneeJson(User user) {
    return user == null ? null : String.format(FORMAT_JSON_ASSIGNEE,
        user.getId(),
        user.getUserId(),
        escape(user.getName()),
        user.getRoleType(),
        user.getLang());
  }
  
  /**
   * Maps each component to an object and joins the objects with commas inside brackets. An empty
   * list gives []; two components give [{...},{...}].
   */
  protected String createCategoryJson(List<Component> categoryList) {
    return "[" + StringUtils.join(categoryList
        .stream()
        .map(component -> {return String.format(FORMAT_JSON_CATEGORY,
            component.getId(),
            escape(component.getName()),
            component.getDisplayOrder());})
        .collect(Collectors.toList()), ",") + "]";
  }
  
  /**
   * Has the same shape as createMilestoneJson but takes the issue's versions. Dates become empty
   * strings when unset, and archived is written as the quoted text true or false.
   */
  protected String createVersionsJson(List<Version> versionList) {
    return "[" + StringUtils.join(versionList
        .stream()
        .map(version -> {return String.format(FORMAT_JSON_VERSION,
            version.getId(),
            version.getProjectId(),
            escape(version.getName()),
            escape(version.getDescription()),
            version.getStartDate() != null ? formatDate(version.getStartDate()) : "",
            version.getReferenceDate() != null ? formatDate(version.getReferenceDate()) : "",
            version.isArchived(),
            version.getDisplayOrder());})
        .collect(Collectors.toList()), ",") + "]";
  }
  
  protected String createMilestoneJson(List<Version> versionList) {
    return "[" + StringUtils.join(versionList
        .stream()
        .map(version -> {return String.format(FORMAT_JSON_MILESTONE,
            version.getId(),
            version.getProjectId(),
            escape(version.getName()),
            escape(version.getDescription()),
            version.getStartDate() != null ? formatDate(version.getStartDate()) : "",
            version.getReferenceDate() != null ? formatDate(version.getReferenceDate()) : "",
            version.isArchived(),
            version.getDisplayOrder());})
        .collect(Collectors.toList()), ",") + "]";
  }
  
  /**
   * The custom field value comes from the webhook converter already serialized as JSON, so it is
   * appended after the key without quotes.
   */
  protected String createIssueCustomAttributeContentJson(Issue issue) {
    return "\"customFields\": "  + issueToJsonConverter2.getCustomFieldJson(issue).build();
  }
  
  
  /**
   * A null or empty attachment list returns an empty string instead of an empty array, so the
   * attachments key is left out entirely. Otherwise two attachments give "attachments":
   * [{...},{...}], with each name escaped.
   */
  protected String createAttachmentsContentJson(Issue issue) {
    if (issue.getAttachments() == null || issue.getAttachments().size() == 0) {
      return "";
    }
    
    String jsonAttachments = "";
    List<String> attachments = new ArrayList<String>(issue.getAttachments().size());
    for (Attachment attachment : issue.getAttachments()) {
      attachments.add(String.format(FORMAT_JSON_ATTACHMENT,
          attachment.getId(),
          escape(attachment.getName()),
          attachment.getSize()));
    }
    jsonAttachments = StringUtils.join(attachments, ",");
    
    return "\"attachments\": [" + jsonAttachments + "]";
  }
  
  /**
   * Delegates to the Changelog overload, so the comment itself must not be null.
   */
  protected String createChangesContentJson(Comment comment) {
    Changelog changelog = comment.getChangelog();
    return createChangesContentJson(changelog);
  }
  
  /**
   * Builds the changes array with one object per changelog property. Custom-attribute properties
   * and ordinary fields keep their raw values, with null turned into an empty string. Status,
   * priority and resolution values are looked up by name and replaced with the matching id, or
   * with an empty string when the name is null or unknown. For example, a status change whose new
   * name resolves to a Status with id 3 gives new_value "3". With no changelog or no properties
   * the result is an empty string, not an empty array.
   */
  protected String createChangesContentJson(Changelog changelog) {
    if (changelog == null || changelog.getProperties() == null || changelog.getProperties().size() == 0) {
      return "";
    }
    
    String jsonChanges = "";
    List<String> changes = new ArrayList<String>(changelog.getProperties().size());
    for (ChangelogProperty property : changelog.getProperties()) {
      // These defaults stay in place whenever a lookup is skipped or finds nothing: standard type
      // and empty old and new values.
      String type = CHANGE_TYPE_STANDARD;
      String newValue = "";
      String oldValue = "";
      
      if (property.hasAttribute()) {
        type = CHANGE_TYPE_CUSTOM;
        newValue = StringUtils.defaultString(property.getNewValue());
        oldValue = StringUtils.defaultString(property.getOriginalValue());
      } else {
        String field = property.getField();
        if ("status".equals(field)) {
          if (property.getNewValue() != null) {
            Status newStatus = statusService.getStatusByName(property.getNewValue());
            newValue = (newStatus != null ? newStatus.getId().toString() : "");
          }
          if (property.getOriginalValue() != null) {
            Status orgStatus = statusService.getStatusByName(property.getOriginalValue());
            oldValue = (orgStatus != null ? orgStatus.getId().toString() : "");
          }
        } else if ("priority".equals(field)) {
          if (property.getNewValue() != null) {
            Priority newPriority = Priority.nameOf(property.getNewValue());
            newValue = (newPriority != null ? newPriority.getId().toString() : "");
          }
          if (property.getOriginalValue() != null) {
            Priority orgPriority = Priority.nameOf(property.getOriginalValue());
            oldValue = (orgPriority != null ? orgPriority.getId().toString() : "");
          }
        } else if ("resolution".equals(field)) {
          if (property.getNewValue() != null) {
            Resolution newResolution = Resolution.nameOf(property.getNewValue());
            newValue = (newResolution != null ? newResolution.getId().toString() : "");
          }
          if (property.getOriginalValue() != null) {
            Resolution orgResolution = Resolution.nameOf(property.getOriginalValue());
            oldValue = (orgResolution != null ? orgResolution.getId().toString() : "");
          }
        } else {
          newValue = StringUtils.defaultString(property.getNewValue());
          oldValue = StringUtils.defaultString(property.getOriginalValue());
        }
      }
      
      // The field name is escaped as well. The type is always one of the two constants, so it
      // needs no escaping.
      changes.add(String.format(FORMAT_JSON_CHANGE,
          escape(property.getField()),
          escape(newValue),
          escape(oldValue),
          type));
    }
    jsonChanges = StringUtils.join(changes, ',');
    
    return "\"changes\": [" + jsonChanges + "]";
  }
  
  /**
   * A null comment yields an empty string. Null content becomes an empty string, so the content
   * key never holds null.
   */
  protected String createCommentContentJson(Comment comment) {
    if (comment == null) {
      return "";
    }
    return String.format(FORMAT_JSON_COMMENT,
        comment.getId(),
        escape(StringUtils.defaultString(comment.getContent())));
  }
}
