/*
 * Turns JSON sent from a client into issue, comment, custom attribute and changelog objects.
 * createIssue reads the required project id and summary, then hands the optional fields to
 * convertIssue. convertIssue edits only the fields whose keys are present, so it also works for
 * partial updates to an existing issue. Keys with the attribute prefix go through the attribute
 * service and a value converter picked for each attribute. convertChangelog instead turns each key
 * into display text, looking ids up in the services it is given, and the static helpers turn JSON
 * arrays into Java arrays for the other methods.
 */
package jp.co.cyrera.backlog.util.json;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAware;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.AttributeProperty;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverter;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverterFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonToIssueConverter {

	/**
	 * Marks keys that carry custom attribute values; the attribute id follows it, but each method
	 * below reads the rest of the key differently.
	 */
	private static final String PREFIX_ATTRIBUTE_KEY = "attribute_";

	/**
	 * Used to look up attributes by id; the value converter for each attribute is chosen from the
	 * attribute returned.
	 */
	private AttributeService attributeService;

	public JsonToIssueConverter(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	/**
	 * Builds a new issue; projectId and summary are read with getInt and getString, so a missing
	 * key throws JSONException. The aware object, if given, collects date and hours format errors
	 * instead of letting them throw.
	 */
	public <T extends ValidationAware & TextProvider> Issue createIssue(JSONObject issueJson, T aware) throws JSONException, ParseException {
		Issue issue = new Issue();

		Integer projectId = issueJson.getInt("projectId");
		issue.setProjectId(projectId);

		if (issueJson.has("parentIssueId")) {
			Integer parentIssueId = issueJson.getInt("parentIssueId");
			issue.setParentIssueId(parentIssueId);
		}

		// The default is set only when the key is absent; when it is present, convertIssue sets it
		// afterwards, so a given priority is never replaced by the default.
		if (!issueJson.has("priority")) {
			issue.setPriority(Priority.PRIORITY_3.getId());
		}

		String summary = issueJson.getString("summary");
		issue.setSummary(summary);

		if (issueJson.has("description")) {
			issue.setDescription(issueJson.getString("description"));
		}

		convertIssue(issue, issueJson, aware);

		return issue;
	}

	public Issue convertIssue(Issue issue, JSONObject properties) throws JSONException, ParseException {
		return convertIssue(issue, properties, null);
	}

	/**
	 * Applies each key present in properties and leaves absent fields untouched; a JSON null or,
	 * for dates and hours, an empty string clears the field. With aware null, a parse error
	 * propagates; otherwise it becomes a field error and the field keeps its previous value, so
	 * the caller has to check aware.
	 */
	public <T extends ValidationAware & TextProvider> Issue convertIssue(Issue issue, JSONObject properties, T aware)
			throws JSONException, ParseException {

		if (properties.has("resolution")) {
			if(properties.isNull("resolution")) {
				issue.setResolutionId(null);
			} else {
				issue.setResolutionId(properties.getInt("resolution"));
			}
		}
		if (properties.has("limitDate")) {
			if(!properties.isNull("limitDate") && !properties.getString("limitDate").isEmpty()) {
				String dateText = properties.getString("limitDate");
				try {
					// Dates must match yyyy/MM/dd; a new formatter is made on each call because
					// SimpleDateFormat is not thread-safe.
					Date date = new SimpleDateFormat("yyyy/MM/dd").parse(dateText);
					issue.setLimitDate(date);
				} catch (ParseException e) {
					if (aware == null) {
						throw e;
					} else {
						aware.addFieldError("issue.limitDate",
								aware.getText("invalid.fieldvalue.issue.startDate"));
					}
				}
			} else {
				issue.setLimitDate(null);
			}
		}
		// A JSON null clears both the single id and the id list; any other value must be a JSON
		// array of ids, and negative ids are dropped by jsonArrayToIntegerArray.
		if (properties.has("milestone")) {
			if (properties.isNull("milestone")) {
				issue.setFixedVersionId(null);
				issue.setFixedVersionIds(null);
			} else {
				issue.setFixedVersionIds(jsonArrayToIntegerArray(properties.getJSONArray("milestone")));
			}
		}

		if (properties.has("assigner")) {
			if (properties.isNull("assigner")) {
				issue.setAssignerId(null);
			} else {
				int assigner = properties.getInt("assigner");
				// A negative id means no assignee, so for example -1 gives null.
				issue.setAssignerId(assigner < 0 ? null : assigner);
			}
		}

		if (properties.has("startDate")) {
			if (!properties.isNull("startDate") && !properties.getString("startDate").isEmpty()) {
				String dateText = properties.getString("startDate");
				try {
					Date date = new SimpleDateFormat("yyyy/MM/dd").parse(dateText);
					issue.setStartDate(date);
				} catch (ParseException e) {
					if (aware == null) {
						throw e;
					} else {
						aware.addFieldError("issue.startDate",
								aware.getText("invalid.fieldvalue.issue.startDate"));
					}
				}
			} else {
				issue.setStartDate(null);
			}
		}

		if (properties.has("issueType")) {
			issue.setIssueTypeId(properties.getInt("issueType"));
		}

		if (properties.has("component")) {
			if (properties.isNull("component")) {
				issue.setComponentId(null);
				issue.setComponentIds(null);
			} else {
				issue.setComponentIds(jsonArrayToIntegerArray(properties.getJSONArray("component")));
			}
		}

		if (properties.has("priority")) {
			issue.setPriority(properties.getInt("priority"));
		}

		if (properties.has("version")) {
			if (properties.isNull("version")) {
				issue.setAffectedVersionId(null);
				issue.setAffectedVersionIds(null);
			} else {
				issue.setAffectedVersionIds(jsonArrayToIntegerArray(properties.getJSONArray("version")));
			}
		}

		if (properties.has("estimatedHours")) {
			if (!properties.isNull("estimatedHours") && !properties.getString("estimatedHours").isEmpty()) {
				try {
					// A value that is not numeric makes getDouble throw JSONException; the double
					// is narrowed to float, so 1.5 stays exact but long fractions lose precision.
					issue.setEstimatedHours((float) properties.getDouble("estimatedHours"));
				} catch (JSONException e) {
					if (aware == null) {
						throw e;
					} else {
						aware.addFieldError("issue.estimatedHours",
										aware.getText("invalid.fieldvalue.issue.estimatedHours"));
					}
				}
			} else {
				issue.setEstimatedHours(null);
			}
		}

		if (properties.has("actualHours")) {
			if (!properties.isNull("actualHours") && !properties.getString("actualHours").isEmpty()) {
				try {
					issue.setActualHours((float) properties.getDouble("actualHours"));
				} catch (JSONException e) {
					if (aware == null) {
						throw e;
					} else {
						aware.addFieldError("issue.actualHours",
										aware.getText("invalid.fieldvalue.issue.actualHours"));
					}
				}
			} else {
				issue.setActualHours(null);
			}
		}

		return issue;
	}

	/**
	 * Returns null when the comment key is absent or its text is empty, so the caller can tell
	 * there is nothing to save; otherwise it returns a comment bound to issueId.
	 */
	public Comment convertComment(Integer issueId, JSONObject json) throws JSONException {
		if (!json.has("comment")) {
			return null;
		}

		String commentContent = json.getString("comment");
		if (commentContent.isEmpty()) {
			return null;
		}
		Comment comment = new Comment();

		comment.setContent(commentContent);
		comment.setIssueId(issueId);

		return comment;
	}

	/**
	 * Builds values only for keys shaped attribute_<id>_<suffix> whose id is among the given
	 * definitions and is known to the attribute service; other keys are skipped. Each value gets
	 * the field name field_<id> and, as its version, the definition's update time.
	 */
	public List<AttributeValue> convertAttributeValues(List<AttributeDef> attributes, JSONObject json) throws JSONException {

		List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

		Map<Integer, AttributeDef> defMap = new HashMap<Integer, AttributeDef>();
		for (AttributeDef def : attributes) {
			defMap.put(def.getId(), def);
		}

		Iterator keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!key.startsWith(PREFIX_ATTRIBUTE_KEY)) {
				continue;
			}

			// The id ends at the next underscore, so attribute_12_3 gives 12, and a key with no
			// second underscore makes substring throw.
			String attributeIdText = key.substring(PREFIX_ATTRIBUTE_KEY.length(),
					key.indexOf("_", PREFIX_ATTRIBUTE_KEY.length()));

			Integer attributeId = Integer.valueOf(attributeIdText);
			if (!defMap.containsKey(attributeId)) {
				continue;
			}

			Attribute attribute = attributeService.getAttribute(attributeId);
			if (attribute == null) {
				continue;
			}

			Object rawValue = json.get(key);
			Map<String, Object> map = toMap(attributeId, rawValue);
			CustomFieldValueConverter converter = CustomFieldValueConverterFactory.create(attribute);
			AttributeValue value = converter.convert(map);
			AttributeDef def = defMap.get(attributeId);
			value.setFieldName("field_" + attributeId);
			value.setAttributeVersion(def.getUpdated().getTime());
			attributeValues.add(value);
		}

		return attributeValues;
	}

	/**
	 * Merges JSON attribute values into oldValues, where the key here is attribute_<id> with
	 * nothing after the id. A value for an id already in oldValues replaces it, and a new id is
	 * added. When there is no attribute key, oldValues itself is returned, but it is still
	 * re-stamped.
	 */
	public List<AttributeValue> convertAttributeValues(List<AttributeDef> attributes,
			List<AttributeValue> oldValues, JSONObject json) throws JSONException {

		HashMap<Integer, AttributeValue> attrMap = null;

		Iterator keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!key.startsWith(PREFIX_ATTRIBUTE_KEY)) {
				continue;
			}
			String attributeIdText = key.substring(PREFIX_ATTRIBUTE_KEY.length());
			Integer attributeId = Integer.valueOf(attributeIdText);

			// The map of old values is built only once an attribute key is seen, so it stays null
			// when there are none, and that picks oldValues below.
			if (attrMap == null) {
				attrMap = new HashMap<Integer, AttributeValue>();
				for (AttributeValue attrValue : oldValues) {
					attrMap.put(attrValue.getAttributeId(), attrValue);
				}
			}

			Attribute attribute = attributeService.getAttribute(attributeId);

			if (attribute == null) {
				continue;
			}

			Object rawValue = json.get(key);
			Map<String, Object> map = toMap(attributeId, rawValue);
			CustomFieldValueConverter converter = CustomFieldValueConverterFactory.create(attribute);
			AttributeValue value = converter.convert(map);
			attrMap.put(attributeId, value);
		}

		HashMap<Integer, AttributeDef> defMap = new HashMap<Integer, AttributeDef>();
		for (AttributeDef def : attributes) {
			defMap.put(def.getId(), def);
		}

		List<AttributeValue> updatedValues = (attrMap == null) ? oldValues : new ArrayList<AttributeValue>(attrMap.values());
		// Every value in the result, old or new, needs a definition in attributes, because that
		// definition's update time is read.
		for (AttributeValue value : updatedValues) {
			AttributeDef def = defMap.get(value.getAttributeId());
			value.setFieldName("field_" + value.getAttributeId());
			value.setAttributeVersion(def.getUpdated().getTime());
		}

		return updatedValues;
	}

	/**
	 * Shapes a raw JSON value into the map the value converter reads: the id plus values, and
	 * other_text when an object carries it. For example, id 7 with [1, 2] gives {id=7, values=[1,
	 * 2]}, and a plain 5 gives {id=7, values=5}.
	 */
	private Map<String, Object> toMap(Integer attributeId, Object rawValue) throws JSONException {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", attributeId);

		if (rawValue instanceof JSONObject) {
			JSONObject json = (JSONObject) rawValue;
			if (json.has("values")) {
				Object values = json.get("values");
				if (values instanceof JSONArray) {
					Object[] objectArray = jsonArrayToObjectArray((JSONArray) values);
					map.put("values", objectArray);
				} else {
					map.put("values", values);
				}
			}
			if (json.has("other_text")) {
				map.put("other_text", json.getString("other_text"));
			}
		} else if (rawValue instanceof JSONArray) {
			Object[] objectArray = jsonArrayToObjectArray((JSONArray) rawValue);
			map.put("values", objectArray);
		} else {
			map.put("values", rawValue);
		}

		return map;
	}

	/**
	 * Records each key of properties as one changelog property with a display value. Attribute
	 * keys are labelled with the attribute's label and tagged with its id and type. Ids for
	 * milestone, version, component, assigner and issueType are replaced by names from the given
	 * services, other keys go through convertStringValue, and a JSON null gives a null value.
	 */
	public Changelog convertChangelog(JSONObject properties, IssueTypeService issueTypeService,
			ComponentService componentService, VersionService versionService, UserService userService)
			throws JSONException {
		Changelog changelog = new Changelog();

		Iterator keys = properties.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();

			ChangelogProperty property = new ChangelogProperty();

			if (key.startsWith(PREFIX_ATTRIBUTE_KEY)) {
				String attributeIdText = key.substring(PREFIX_ATTRIBUTE_KEY.length());
				Integer attributeId = Integer.valueOf(attributeIdText);
				Attribute attribute = attributeService.getAttribute(attributeId);
				String label = attribute.getLabel();
				property.setField(label);

				if (properties.isNull(key)) {
					property.setNewValue(null);
				} else {
					property.setNewValue(convertStringValue(properties.get(key)));
				}

				AttributeProperty attrProperty = new AttributeProperty();
				attrProperty.setId(attributeId);
				attrProperty.setAttributeTypeId(attribute.getAttributeTypeId());
				property.setAttribute(attrProperty);
			} else {

				property.setField(key);
				if (properties.isNull(key)) {
					property.setNewValue(null);
				} else if ("milestone".equals(key) || "version".equals(key)) {
					// For example, [2, 5] becomes the two version names joined by a comma and a
					// space.
					property.setNewValue(getVersion(versionService, jsonArrayToIntegerArray(properties.getJSONArray(key))));
				} else if ("component".equals(key)){
					property.setNewValue(getComponent(componentService, jsonArrayToIntegerArray(properties.getJSONArray(key))));
				} else if ("assigner".equals(key)) {
					// Shows the user's name rather than the id. An id with no user, such as a
					// negative one for unassigned, gives no value.
					User user = userService.getUser(properties.getInt(key));
					property.setNewValue(user == null ? null : user.getName());
				} else if ("issueType".equals(key)) {
					IssueType issueType = issueTypeService.getIssueType(properties.getInt(key));
					property.setNewValue(issueType.getName());
				} else {
					property.setNewValue(convertStringValue(properties.get(key)));
				}
			}

			changelog.addProperty(property);
		}

		return changelog;
	}

	/**
	 * Joins the names of the given versions with a comma and a space; an empty array gives an
	 * empty string.
	 */
	private String getVersion(VersionService versionService, Integer[] ids) {
		ArrayList<String> list = new ArrayList<String>(ids.length);
		for (Integer id : ids) {
			Version version = versionService.getVersion(id);
			list.add(version.getName());
		}
		return StringUtils.join(list, ", ");
	}

	private String getComponent(ComponentService componentService, Integer[] ids) {
		ArrayList<String> list = new ArrayList<String>(ids.length);
		for (Integer id : ids) {
			Component component = componentService.getComponent(id);
			list.add(component.getName());
		}
		return StringUtils.join(list, ", ");
	}

	/**
	 * Renders a value as text: an array joins its elements with a comma and a space, an object
	 * does the same with its values entry, and anything else uses toString. For example, [1, 2]
	 * gives "1, 2".
	 */
	public static String convertStringValue(Object value) throws JSONException {
		if (value == null) {
			return null;
		} else if (value instanceof JSONArray) {
			Object[] objects = jsonArrayToObjectArray((JSONArray) value);
			return StringUtils.join(objects, ", ");
		} else if (value instanceof JSONObject){
			JSONObject json = (JSONObject) value;
			Object object = json.get("values");
			if (object instanceof JSONArray) {
				Object[] objects = jsonArrayToObjectArray((JSONArray) object);
				return StringUtils.join(objects, ", ");
			} else {
				return object.toString();
			}
		} else {
			return value.toString();
		}
	}

	public static Object[] jsonArrayToObjectArray(JSONArray jsonArray) throws JSONException {
		Object[] objectArray = new Object[jsonArray.length()];
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			objectArray[i] = jsonArray.get(i);
		}
		return objectArray;
	}

	/**
	 * Keeps non-negative ids in their order and drops negative ones, so [3, -1, 5] gives [3, 5];
	 * an element that is not an integer makes getInt throw.
	 */
	public static Integer[] jsonArrayToIntegerArray(JSONArray jsonArray) throws JSONException {
		List<Integer> integerArray = new ArrayList<Integer>(jsonArray.length());
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			int id = jsonArray.getInt(i);
			if (id >= 0) {
				integerArray.add(id);
			}
		}
		return integerArray.toArray(new Integer[integerArray.size()]);
	}
}
