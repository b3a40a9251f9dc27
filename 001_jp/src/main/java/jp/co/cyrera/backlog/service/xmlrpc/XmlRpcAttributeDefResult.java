/*
 * Turns custom field definitions into the nested maps returned over XML-RPC. Each definition
 * yields common keys, the list of issue types it applies to, and type-specific keys chosen by its
 * CustomFieldUIType. When a definition has per-issue-type settings, its issue types come from the
 * attribute service. Otherwise they are the project's issue types, cached per project id for the
 * life of this object, so a batch from one project queries the service once.
 */
package jp.co.cyrera.backlog.service.xmlrpc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeIssueTypes;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeDef;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueTypeService;

public class XmlRpcAttributeDefResult {

	/**
	 * Filled lazily by getIssueTypes and never cleared here, so the same instance does not see
	 * later changes to a project's issue types.
	 */
	private Map<Integer /* projectId */, List<IssueType>> projectAttributeTypes = new HashMap<Integer, List<IssueType>>();
	private AttributeService attributeService;
	private IssueTypeService issueTypeService;

	public XmlRpcAttributeDefResult(AttributeService attributeService, IssueTypeService issueTypeService) {
		this.attributeService = attributeService;
		this.issueTypeService = issueTypeService;
	}

	/**
	 * Keeps the order of defs; an empty list gives an empty response list.
	 */
	public List<Map<String, Object>> createResponse(List<AttributeDef> defs) {
		List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
		for (AttributeDef def : defs) {
			Map<String, Object> map = createResponse(def);
			attributes.add(map);
		}
		return attributes;
	}

	public Map<String, Object> createResponse(AttributeDef def) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", def.getId());
		map.put("name", def.getLabel());
		map.put("description", def.getDescription());
		map.put("required", def.isRequired());

		// カスタム項目に適用する課題タイプのリストを取得する
		List<IssueType> issueTypes = getIssueTypes(def);
		// 課題種別データを作成する
		List<Map<String, Object>> issueTypesMap = new ArrayList<Map<String, Object>>();
		for(IssueType issueType : issueTypes) {
			Map<String, Object> issueMap = new HashMap<String, Object>();
			issueMap.put("id", issueType.getId());
			issueMap.put("name", issueType.getName());
			issueMap.put("color", issueType.getColor());
			issueTypesMap.add(issueMap);
		}
		map.put("issueTypes", issueTypesMap);

		Map<String, Object> customFieldExtendMap = getCustomFieldExtendMap(def);
		// None of the extension keys match the common keys above, so putAll only adds entries.
		map.putAll(customFieldExtendMap);

		return map;
	}

	protected List<IssueType> getIssueTypes(AttributeDef def) {
		if (def.isUseIssueType()) { //カスタム項目は課題種別毎の設定を行っている場合
			// The per-issue-type path is not cached, so every such definition costs one service
			// call.
			AttributeIssueTypes types = attributeService.getAttributeIssueTypes(def.getProjectId(), def.getId());
			return types.getIssueTypes();
		} else {
			// Example: three definitions of project 5 without per-issue-type settings cause one
			// issueTypeService call, and the other two read the cached list.
			List<IssueType> list = projectAttributeTypes.get(def.getProjectId());
			if (list == null) {
				list = issueTypeService.getIssueTypes(def.getProjectId());
				projectAttributeTypes.put(def.getProjectId(), list);
			}
			return list;
		}
	}

	protected Map<String, Object> getCustomFieldExtendMap(AttributeDef def) {
		Map<String, Object> map = new HashMap<String, Object>();
		CustomFieldUIType type = CustomFieldUIType.create(def);
		// TEXT and TEXTAREA match no case below, so type_id is their only extra key.
		map.put("type_id", type.getId());
		switch (type) {
			case NUMERIC:
				NumericAttributeDef numDef = (NumericAttributeDef) def;
				map.put("min", numDef.getMin());
				map.put("max", numDef.getMax());
				map.put("initial_value", numDef.getInitialValue());
				map.put("unit", numDef.getUnit());
				break;
			case DATE:
				DateFormat dateFormat = new SimpleDateFormat(XmlRpcConstants.DATE_PATTERN);
				DateAttributeDef dateDef = (DateAttributeDef) def;
				map.put("initial_value_type", dateDef.getInitialValueType());
				map.put("initial_shift", dateDef.getInitialShift());
				// Absent dates are sent as empty strings rather than null, and present ones are
				// sent in the yyyyMMdd form.
				map.put("initial_date", dateDef.getInitialDate() == null ? "" : dateFormat.format(dateDef.getInitialDate()));
				map.put("min", dateDef.getMin() == null ? "" : dateFormat.format(dateDef.getMin()));
				map.put("max", dateDef.getMax() == null ? "" : dateFormat.format(dateDef.getMax()));
				break;
			case SINGLE_LIST:
			case MULTIPLE_LIST:
			case RADIO:
			case CHECKBOX:
				ListAttributeDef listDef = (ListAttributeDef) def;
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				if (type == CustomFieldUIType.CHECKBOX || type == CustomFieldUIType.RADIO) {
					map.put("allow_input", listDef.isAllowInput());
				}
				for (ListItem item : listDef.getItems()) {
					Map<String, Object> i = new HashMap<String, Object>();
					i.put("id", item.getId());
					i.put("name", item.getName());
					items.add(i);
				}
				map.put("items", items);
				break;
		}
		return map;
	}
}
