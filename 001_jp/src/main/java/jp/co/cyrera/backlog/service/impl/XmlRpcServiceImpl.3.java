package jp.co.cyrera.backlog.service.impl;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.BeanUtil;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

	private AuthorizationService authorizationService;
	private ComponentService componentService;
	private VersionService versionService;
	private IssueService issueService;
	private WorkFlowService workFlowService;
	private TemporaryAttachmentService temporaryAttachmentService;

	/**
	 * Turns the notifiedUserId entry into an id array, whether it comes as an array or as a single
	 * value.
	 */
	private Integer[] extractNotifiedUserId(final Map<String, Object> map) {
		// With no key or a null value, the result is an empty array and never null.
		Integer[] notifiedUserId = ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
		if (map.containsKey("notifiedUserId")) {
			final Object obj = map.get("notifiedUserId");
			if (obj instanceof Object[]) {
				final Object[] objArray = (Object[]) obj;
				notifiedUserId = XmlRpcUtil.objectArray2integerArray(objArray);
			} else if (obj != null) {
				// A scalar value is treated as a list of one id.
				notifiedUserId = new Integer[] { XmlRpcUtil.string2integer(obj.toString()) };
			}
		}
		return notifiedUserId;
	}

	/**
	 * Resolves attachment ids to temporary attachments that the login user created.
	 */
	private List<TemporaryAttachment> extractTemporaryAttachment(final Map<String, Object> map, final User loginUser) {
		final List<TemporaryAttachment> temporaryAttachments = new ArrayList<TemporaryAttachment>();
		if (map.containsKey("attachmentId")) {
			final Object obj = map.get("attachmentId");
			// Only an array value is read here, so a single scalar attachmentId is ignored and
			// yields an empty list, unlike notifiedUserId, which accepts a scalar.
			if (obj instanceof Object[]) {
				final Object[] objArray = (Object[]) obj;
				final Integer[] attachmentIds = XmlRpcUtil.objectArray2integerArray(objArray);
				// One unknown id or one attachment created by another user aborts the whole call,
				// so a partial list is never returned.
				for (final Integer attachmentId : attachmentIds) {
					final TemporaryAttachment attachment = temporaryAttachmentService.find(attachmentId);
					if (attachment == null) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.temporaryAttachmentNotFound"));
					}
					if (!attachment.getCreatedUserId().equals(loginUser.getId())) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.temporaryAttachment.id"));
					}
					temporaryAttachments.add(attachment);
				}
			}
		}

		return temporaryAttachments;
	}

	@Override
	public Map<String, Object> updateIssueAndSwitchStatus(final Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		// The status is read before the issue is prepared. A null status means plain update with
		// no workflow transition.
		final Integer statusId = XmlRpcUtil.string2integer(getEntryToString(issueMap, "statusId"));
		final Issue issue = prepareUpdateIssue(issueMap);
		final String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		// A blank or whitespace-only comment adds no comment at all.
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		final Space space = getCurrentSpace();
		if (statusId != null) {
			final Integer transitionId = workFlowService.getTransitionId(issue.getId(), statusId);
			// A null transition means the workflow offers no path from the issue's current status
			// to the requested one.
			if (transitionId == null) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId.cannotSwitch"));
			}
			// Attribute values are converted and saved only when the space licence allows
			// attributes; otherwise they are ignored.
			if(space.getLicence().isAttribute()) {
				final List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.switchStatusWithAttributes(space, issue, transitionId, c, attributes);
			} else {
				issueService.switchStatus(getCurrentSpace(), issue, transitionId, c, null);
			}
		} else {
			if(space.getLicence().isAttribute()) {
				final List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributes(space, issue, c, attributes, null);
			} else {
				issueService.updateIssueAndComment(getCurrentSpace(), issue, c, null);
			}
		}
		final Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		// The issue is read back so the reply reflects what the service stored, not the request.
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	@Override
	public Map<String, Object> addComponent(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentMap"));
		}
		// Either key spelling is accepted, and when both are present project_id wins.
		if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}

		final Integer projectId = XmlRpcUtil
				.string2integer(getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
		// The key may be present but not parse to a number, so it is checked again after
		// conversion.
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}
		if (!isValidComponentName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.componentName"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canCreateComponent(user, projectId)) {
			// Both branches refuse the request. A user who can edit the project but may not create
			// here is told they have not joined; every other user is told the project is not
			// found, so its existence is not revealed.
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザがカテゴリを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final Component component = new Component();
		component.setProjectId(projectId);
		component.setName(name);

		componentService.createComponent(component);

		return createComponentMap(component);
	}

	@Override
	public Map<String, Object> updateComponent(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentMap"));
		}
		if (!map.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}

		final Integer id = XmlRpcUtil.string2integer(getEntryToString(map, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}

		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}
		if (!isValidComponentName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.componentName"));
		}

		// The lookup precedes the permission check, so an unknown id reports not found whatever
		// the caller's rights.
		final Component component = componentService.getComponent(id);
		if (component == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.componentNotFound"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditComponent(user, component.getId())) {
			if (authorizationService.canEditProject(user, component.getProjectId())) {
				log.info("プロジェクトに参加していないユーザがカテゴリを更新しようとしました [user.id=" + user.getId() + ",compoment.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを更新しようとしました [user.id=" + user.getId() + ",component.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		component.setName(name);

		componentService.updateComponent(component);

		return createComponentMap(component);
	}

	@Override
	public Map<String, Object> deleteComponent(final Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}

		// The lookup precedes the permission check, so an unknown id reports not found whatever
		// the caller's rights.
		final Component component = componentService.getComponent(id);
		if (component == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.componentNotFound"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditComponent(user, component.getId())) {
			if (authorizationService.canEditProject(user, component.getProjectId())) {
				log.info("プロジェクトに参加していないユーザがカテゴリを削除しようとしました [user.id=" + user.getId() + ",compoment.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを削除しようとしました [user.id=" + user.getId() + ",component.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		// Deletion returns the ids of the issues that used the component, and those issues are
		// updated only afterwards.
		final List<Integer> issueIds = componentService.deleteComponent(component);
		issueService.batchUpdateFirstComponent(issueIds);

		// The map is built from the deleted object, so it still describes the removed component.
		return createComponentMap(component);
	}

	@Override
	public Map<String, Object> addVersion(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionMap"));
		}
		if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
		}

		final Integer projectId = XmlRpcUtil
				.string2integer(getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
		}
		if (!isValidVersionName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.versionName"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canCreateVersion(user, projectId)) {
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final Version version = new Version();
		version.setProjectId(projectId);
		version.setName(name);

		if (map.containsKey("start_date") || map.containsKey("due_date")) {
			// A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
			// The pattern wants a four-digit year, then two-digit month and day. Parsing is
			// lenient, so a month of 13 rolls into the next year, and text after the eight digits
			// is ignored.
			final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			if (map.containsKey("start_date")) {
				try {
					final Date startDate = dateFormat.parse(getEntryToString(map, "start_date"));
					version.setStartDate(startDate);
				} catch (final ParseException e) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
				}
			}
			if (map.containsKey("due_date")) {
				try {
					final Date dueDate = dateFormat.parse(getEntryToString(map, "due_date"));
					// The due date is kept as the version's reference date.
					version.setReferenceDate(dueDate);
				} catch (final ParseException e) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
				}
			}
		}

		versionService.createVersion(version);

		return createVersionMap(version);
	}

	@Override
	public Map<String, Object> updateVersion(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionMap"));
		}
		if (!map.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Integer id = XmlRpcUtil.string2integer(getEntryToString(map, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Version version = versionService.getVersion(id);
		if (version == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.versionNotFound"));
		}

		final Version oldVersion = new Version();
		// The snapshot must be taken before any setter below runs, because updateVersion receives
		// it as the state before the change; copying later would make old and new identical.
		BeanUtil.copyProperties(oldVersion, version);

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditVersion(user, id)) {
			if (authorizationService.canEditProject(user, version.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを更新しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId()
						+ "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを更新しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		boolean hasChange = false;

		// The name is optional here. When it is given, it must still be non-blank and valid, and
		// it changes only if it differs.
		if (map.containsKey("name")) {
			final String name = getEntryToString(map, "name");
			if (StringUtils.isBlank(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
			}
			if (!isValidVersionName(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.versionName"));
			}

			// Only a different name counts as a change.
			if (!name.equals(version.getName())) {
				version.setName(name);
				hasChange = true;
			}
		}

		if (map.containsKey("start_date") || map.containsKey("due_date")) {

			final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

			if (map.containsKey("start_date")) {
				final Object obj = map.get("start_date");

				// A present but empty value clears the date and always counts as a change, even
				// when the stored date is already null.
				if (hasValue(obj)) {
					try {
						final Date startDate = dateFormat.parse(getEntryToString(map, "start_date"));
						if (!startDate.equals(version.getStartDate())) {
							version.setStartDate(startDate);
							hasChange = true;
						}
					} catch (final ParseException e) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
					}
				} else {
					// The stored start date is cleared here.
					version.setStartDate(null);
					hasChange = true;
				}
			}

			if (map.containsKey("due_date")) {
				final Object obj = map.get("due_date");

				if (hasValue(obj)) {
					try {
						final Date dueDate = dateFormat.parse(getEntryToString(map, "due_date"));
						if (!dueDate.equals(version.getReferenceDate())) {
							version.setReferenceDate(dueDate);
							hasChange = true;
						}
					} catch (final ParseException e) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
					}
				} else {
					version.setReferenceDate(null);
					hasChange = true;
				}
			}
		}
		if (map.containsKey("archived")) {
			// Any text other than "true" in any letter case reads as false.
			final Boolean archived = Boolean.valueOf(map.get("archived").toString());
			if (archived.booleanValue() != version.isArchived()) {
				version.setArchived(archived);
				hasChange = true;
			}
		}

		// The update is persisted only when some field really differs; the map is returned either
		// way.
		if (hasChange) {
			versionService.updateVersion(version, oldVersion);
		}

		return createVersionMap(version);
	}

	@Override
	public Map<String, Object> deleteVersion(final Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Version version = versionService.getVersion(id);
		if (version == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.versionNotFound"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditVersion(user, id)) {
			if (authorizationService.canEditProject(user, version.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを削除しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId()
						+ "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを削除しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		// The issues that used the version are updated only after it is removed.
		final List<Integer> issueIds = versionService.deleteVersion(version);
		issueService.batchUpdateFirstVersion(issueIds);

		// The map is built from the deleted object, so it still describes the removed version.
		return createVersionMap(version);
	}

}
