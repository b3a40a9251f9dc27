/*
 * Serves as the base for actions that edit or create issues. It holds the injected services and
 * the attribute input, checks dates and surrogate characters while adding field errors, lazily
 * loads the lists that a form's selectors show, and turns an error map into JSON. Subclasses
 * choose the project those lists come from through getLoadProjectId and supply the user list
 * through loadProjectUsers. Each lazy getter calls its service once per action instance and keeps
 * the result in a field, so later calls in the same request reuse it.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeValue;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.AttributeInputAware;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.UserListIconPathBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

abstract public class AbstractEditIssueAction extends BaseAction implements AttributeInputAware, AttributeAware, ProjectAware {

	private static final long serialVersionUID = -7893299699899751658L;

	/**
	 * Services are given through the setters below and read by the helpers and subclasses.
	 */
	protected ComponentService componentService;
	protected UserService userService;
	protected VersionService versionService;
	protected MilestoneService milestoneService;
	protected IssueTypeService issueTypeService;
	protected AttributeService attributeService;
	protected WikiService wikiService;

    public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	// validation / selector setting
	private boolean initialView = true;

	// validation
	private List<AttributeValue> attributeValues;
	/**
	 * JSON text of the attribute values; hasSurrogate rebuilds it when a text attribute fails, so
	 * the form can redisplay the values with their error flags.
	 */
	private String attributeValueJson;

	// selector
	private List<IssueType> issueTypes;
	/**
	 * Selector caches, where null means not loaded yet; a null result from a service is not kept,
	 * so the service is asked again on the next call.
	 */
	private List<Component> components;
	private List<Version> versions;
	private List<? extends User> projectUsers;
	private List<? extends User> projectUsersExceptOwn;
	private Version currentMilestone;

	@Override
	public boolean isInitialView() {
		return this.initialView;
	}

	@RequestParam
	public void setInitialView(final boolean initialView) {
		this.initialView = initialView;
	}

	@Override
	public List<AttributeValue> getAttributeValues() {
		return this.attributeValues;
	}

	@Override
	public void setAttributeValues(final List<AttributeValue> values) {
		this.attributeValues = values;
	}

	public String getAttributeValueJson() {
		return this.attributeValueJson;
	}

	@Override
	public void setAttributeValueJson(final String attributeValueJson) {
		this.attributeValueJson = attributeValueJson;
	}

	/**
	 * Returns what the issue's own check returns, handing it this action.
	 */
	protected final boolean validateStartDateAndLimitDate(final Issue issue) {
		return issue.validateStartDateAndLimitDate(this);
	}

	/**
	 * Returns true when the summary, the description or any text attribute holds a surrogate
	 * character, and adds one field error for each such field; a non-empty result from
	 * StringUtil.containSurrogate counts as a hit and is quoted in the message.
	 */
	protected final boolean hasSurrogate(final Issue issue, final List<AttributeValue> attributes) {
		final String surrogateSummary = StringUtil.containSurrogate(issue.getSummary());
		final String surrogateDescription = StringUtil.containSurrogate(issue.getDescription());
		final boolean containSummary = StringUtils.isNotEmpty(surrogateSummary);
		final boolean containDescription = StringUtils.isNotEmpty(surrogateDescription);

		// Summary and description are checked separately, so both errors can be reported together.
		if (containSummary) {
			this.addFieldError("issue.summary", this.getText("err.incorrectString.surrogate", surrogateSummary, this.getText("lbl.summary")));
		}
		if (containDescription) {
			this.addFieldError("issue.description", this.getText("err.incorrectString.surrogate", surrogateDescription, this.getText("lbl.description")));
		}

		final boolean isAttribute = this.getCurrentSpace().getLicence().isAttribute();
		boolean containAttribute = false;
		// Attributes are checked only when the licence enables them and values were sent.
		if ( isAttribute && CollectionUtils.isNotEmpty(attributes)) {
			// Definitions for the issue's project and issue type supply the label quoted in each
			// attribute message, looked up by attribute ID.
			final List<AttributeDef> attributeDefs = this.attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());
			final Map<Integer, AttributeDef> attributeDefMap = AttributeDef.toMap(attributeDefs);

			for (AttributeValue attribute : attributes) {
				if (attribute instanceof TextAttributeValue) {
					final TextAttributeValue textAttr = (TextAttributeValue) attribute;
					final String surrogateAttribute = StringUtil.containSurrogate(textAttr.getText());
					if (StringUtils.isNotEmpty(surrogateAttribute)) {
						final String fieldName = textAttr.getFieldName();
						final AttributeDef def = attributeDefMap.get(textAttr.getAttributeId());
						this.addFieldError(fieldName, this.getText("err.incorrectString.surrogate", surrogateAttribute, def.getLabel()));
						// The flag travels into the JSON built below.
						attribute.setError(true);
						containAttribute = true;
					}
				}
			}

			if (containAttribute) {
				this.setAttributeValueJson(new JSONArray(attributes).toString());
			}
		}

		// For example, a summary with a surrogate and a clean description with no attributes gives
		// true and one error on issue.summary.
		return containSummary || containDescription || containAttribute;
	}

	public List<IssueType> getIssueTypes() {
		if (this.issueTypes == null) {
			// Unlike the other selectors, this one uses the current project ID, not
			// getLoadProjectId.
			this.issueTypes = this.issueTypeService.getIssueTypes(this.getCurrentProjectId());
		}
		return this.issueTypes;
	}

	abstract protected Integer getLoadProjectId();

	public List<Component> getComponents() {
		if (this.components == null) {
			this.components = this.componentService.getComponents(this.getLoadProjectId());
		}
		return this.components;
	}

	public List<Version> getVersions() {
		if (this.versions == null) {
			this.versions = this.versionService.getVersions(this.getLoadProjectId());
		}
		return this.versions;
	}

	public List<? extends User> getProjectUsers() {
		if (this.projectUsers == null) {
			this.projectUsers = this.loadProjectUsers();
		}
		return this.projectUsers;
	}

	public List<? extends User> getProjectUsersExceptOwn() {
		if (this.projectUsersExceptOwn == null) {
			this.projectUsersExceptOwn = this.projectService.findProjectUser(this.getLoadProjectId());
			// The logged-in user is removed from the list the service returned before it is
			// cached.
			this.projectUsersExceptOwn.remove(this.getLoginUser());
		}
		return this.projectUsersExceptOwn;
	}

	abstract protected List<? extends User> loadProjectUsers();

	public Version getCurrentMilestone() {
		if (this.currentMilestone == null) {
			this.currentMilestone = this.milestoneService.getCurrentMilestone(this.getLoadProjectId());
		}
		return this.currentMilestone;
	}

	/**
	 * A new builder is made on each call; nothing is cached.
	 */
	public UserListIconPathBuilder getUserListIconPathBuilder() {
		return new UserListIconPathBuilder(this.assetSupport);
	}

	protected boolean isParentChildIssueEnable(final Project project, final Issue issue) {
		// 引数のprojectを優先し、なければ課題のプロジェクト、さらに現在のプロジェクトで判定する
		if (project != null) {
			return project.getUseParentChildIssue();
		}

		Project p = null;
		if (issue != null) {
			p = issue.getProject();
		}
		if (p == null) {
			p = this.getCurrentProject();
		}
		// Returns false when neither the issue nor the current project gives a project.
		return (p != null) && p.getUseParentChildIssue();
	}

	@SuppressWarnings("unchecked")
	protected Json errorsToJson(final Map errorMap) {
		final JsonArray errors = JsonBuilder.array();
		for (final Object o : errorMap.entrySet()) {
			// The unchecked cast assumes String keys and List<String> values; other types fail
			// with ClassCastException when they are read in the loops.
			final Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) o;
			final String fieldName = entry.getKey();
			for (final String msg : entry.getValue()) {
				errors.add(JsonBuilder.json(
					JsonBuilder.property("fieldName", fieldName),
					JsonBuilder.property("message", msg)
				));
			}
		}
		return JsonBuilder.json(
			JsonBuilder.property("errors", errors)
		);
	}

}
