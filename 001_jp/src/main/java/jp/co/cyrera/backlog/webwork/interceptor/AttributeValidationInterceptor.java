/*
 * Validates the custom-attribute values entered on an AttributeInputAware action. doBefore loads
 * the attribute definitions for the action's project and issue type. It drops values whose
 * attribute id is not defined there and runs AttributeValidationVisitor on the rest, which writes
 * errors to the action. It then stores the filtered list and a JSON array string of it back on the
 * action. Values that fail validation stay in the list; only the errors are recorded.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ValidationAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.webwork.AttributeInputAware;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * {@link AttributeInputAware}を実装したアクションオブジェクトへ設定された
 * カスタム属性の値について、典型的なバリデーションを行います。<br/>
 * 具体的には、値をオブジェクトにhydrateできるかどうか、必須項目の確認、基本的な形式を満たすかどうか、
 * といった妥当性を確認します。
 *
 */
public class AttributeValidationInterceptor extends AbstractAttributeInterceptor<AttributeInputAware> {

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractAttributeInterceptor#getTargetClass()
	 */
	@Override
	protected Class<AttributeInputAware> getTargetClass() {
		return AttributeInputAware.class;
	}

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractAttributeInterceptor#doBefore(java.lang.Object)
	 */
	@Override
	protected void doBefore(AttributeInputAware aware) throws Exception {
		List<AttributeValue> source = aware.getAttributeValues();
		// An initial view is skipped even when values exist, so no errors are shown before the
		// user submits.
		if (CollectionUtils.isEmpty(source) || aware.isInitialView()) {
			if (log.isDebugEnabled())
				log.debug("カスタム属性の値が設定されていないので、バリデーションの処理をスキップします");
			return;
		}
		Integer projectId = aware.getProjectId();
		Integer issueTypeId = aware.getIssueTypeId();
		if (log.isDebugEnabled())
			log.debug("プロジェクト [" + projectId + "] の課題タイプ [" + issueTypeId + "] に対するカスタム属性のバリデーションを開始します");
		// Definitions depend on the issue type as well as the project, so a value valid for one
		// issue type can be dropped for another.
		Map<Integer, AttributeDef> map = getAttributeMap(projectId, issueTypeId);
		List<AttributeValue> values = filterValues(source, map);
		// Invalid values are not removed here; only their errors are added to the action.
		validateValues(values, map, aware);
		aware.setAttributeValues(values);
		// The JSON string is built from the same filtered list that was stored just above.
		aware.setAttributeValueJson(new JSONArray(values).toString());
	}

	/**
	 * 指定されたプロジェクト、課題タイプに対するカスタム属性の定義マップを取得します。
	 * @param projectId プロジェクトIDです。
	 * @param issueTypeId 課題タイプIDです。
	 * @return カスタム属性の定義マップです。IDがマップのキーとして利用されます。
	 */
	final Map<Integer, AttributeDef> getAttributeMap(Integer projectId, Integer issueTypeId) {
		AttributeService service = getService();
		// Wrapped read-only so the visitor cannot change the service's map.
		return Collections.unmodifiableMap(service.getAttributeMap(projectId, issueTypeId));
	}

	/**
	 * 指定された値リストから有効な属性に対応したものののみを抽出します。
	 * @param source 処理対象となる属性値リストです。
	 * @param attributeMap 対象となる属性定義のマップです。
	 * @return <code>attributeMap</code>に有効なものだけを抽出したリストを返します。
	 */
	final List<AttributeValue> filterValues(List<AttributeValue> source, Map<Integer, AttributeDef> attributeMap) {
		List<AttributeValue> ret = new ArrayList<AttributeValue>(source.size());
		Set<Integer> attributes = attributeMap.keySet();
		for (AttributeValue value : source) {
			if (attributes.contains(value.getAttributeId()))
				ret.add(value);
			else
				log.info("属性ID [" + value.getAttributeId() + "] は、現在の課題タイプID に対して有効ではないので除外します");
		}
		return ret;
	}

	/**
	 * 指定された属性値のバリデーションを行います。
	 * @param values 処理対象となる属性値リストです。
	 * @param attributeMap 対象となる属性定義のマップです。
	 * @param action バリデーションエラー発生時にエラー要素を記録するアクションオブジェクトです。
	 */
	final void validateValues(List<AttributeValue> values, Map<Integer, AttributeDef> attributeMap, ValidationAware action) {
		AttributeValidationVisitor validator = new AttributeValidationVisitor(attributeMap);
		// Every value is visited, so all errors are collected in one pass rather than stopping at
		// the first.
		for (AttributeValue value : values)
			value.accept(validator, action);
	}

	private AttributeService getService() {
		S2Container container = SingletonS2ContainerFactory.getContainer();
		return (AttributeService) container.getComponent(AttributeService.class);
	}
}
