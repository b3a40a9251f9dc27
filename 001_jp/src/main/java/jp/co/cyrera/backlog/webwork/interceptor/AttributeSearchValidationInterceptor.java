/*
 * Checks the custom-attribute search queries already set on an AttributeSearchAware action against
 * the project's attribute definitions. doBefore loads the definition map for the action's project.
 * It drops queries whose attribute id is absent and records the non-empty dropped ones as unknown
 * queries. It then runs the remaining queries through AttributeSearchValidationVisitor and keeps
 * only those without errors. It also resets an attribute sort that no longer names a defined
 * attribute. A definition whose version differs from the query is only logged, not excluded.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.validator.AttributeSearchValidationVisitor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * {@link AttributeSearchAware}を実装したアクションオブジェクトへ設定された
 * カスタム属性のための検索条件値について妥当性を検査します。<br/>
 * 具体的には、値をオブジェクトにhydrateできるかどうか、基本的な形式を満たすかどうか、
 * といった妥当性を確認します。<br/>
 * さらに、指定された属性値がシステム上に存在する、プロジェクトのカスタム属性定義と同一のバージョンをもつ
 * かどうかの確認を行います。存在しない場合には、その情報はログに記録された上で
 * 検索条件値から除外されます。バージョンが異なる場合には、その情報がログに記録されます。
 *
 */
public class AttributeSearchValidationInterceptor extends AbstractAttributeInterceptor<AttributeSearchAware> {

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractAttributeInterceptor#getTargetClass()
	 */
	@Override
	protected Class<AttributeSearchAware> getTargetClass() {
		return AttributeSearchAware.class;
	}

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractAttributeInterceptor#doBefore(java.lang.Object)
	 */
	@Override
	protected void doBefore(AttributeSearchAware aware) throws Exception {
		List<AttributeQuery> source = aware.getAttributeQueries();
		if (CollectionUtils.isEmpty(source)) {
			if (log.isDebugEnabled())
				log.debug("カスタム属性の検索値が設定されていないので、バリデーションの処理をスキップします");
			return;
		}
		// With no project there is no definition map, so the queries stay unvalidated.
		Project project = aware.getProject();
		if (project == null)
			return;
		Integer projectIdFromCondition = aware.getProjectIdFromCondition();
		// When the search condition names another project, the queries are passed through as set
		// and no attribute errors are recorded.
		if (projectIdFromCondition != null && ! projectIdFromCondition.equals(project.getId())) {
			// 検索条件値指定されているプロジェクトと一致しない場合にはバリデーションは行わずに次へ
			aware.setAttributeQueries(aware.getAttributeQueries());
			return;
		}
		if (log.isDebugEnabled())
			log.debug(String.format("プロジェクトID[%d]に対するカスタム属性の検索のバリデーションを開始します", project.getId()));
		Map<Integer, AttributeDef> map = getAttributeMap(project.getId());
		List<AttributeQuery> values = filterValues(source, map);
		// Unknown queries are found by comparing with the list filtered by id before validation,
		// so queries dropped for validation errors are not reported as unknown.
		aware.setUnknownAttributeQueries(extractUnknownQuery(source, values));
		values = validateValues(values, map, aware);
		// The sort is reset when its string no longer matches the pattern or its attribute id is
		// missing from this project's definitions, e.g. "attribute_9" when only ids 3 and 4 exist.
		if (aware.isAttributeSort()) {
			String attributeSort = aware.getAttributeSort();
			Matcher m = AttributeSearchParametersInterceptor.ATTRIBUTE_SORT_PATTERN.matcher(attributeSort);
			if (m.matches()) {
				Integer attributeId = Integer.parseInt(m.group(1));
				if (! map.containsKey(attributeId))
					aware.resetAttributeSort();
			} else {
				aware.resetAttributeSort();
			}
		}
		// The action ends up holding only queries whose ids exist and whose validation raised no
		// error.
		aware.setAttributeQueries(values);
	}

	/**
	 * 指定された値リストから有効な属性に対応したものののみを抽出します。
	 * @param source 処理対象となる属性値リストです。
	 * @param attributeMap 対象となる属性定義のマップです。
	 * @return <code>attributeMap</code>に有効なものだけを抽出したリストを返します。
	 */
	final List<AttributeQuery> filterValues(List<AttributeQuery> source, Map<Integer, AttributeDef> attributeMap) {
		// A matching id is kept even when versions differ; that case only writes a warning.
		List<AttributeQuery> ret = new ArrayList<AttributeQuery>(source.size());
		Set<Integer> attributes = attributeMap.keySet();
		for (AttributeQuery value : source) {
			Integer attributeId = value.getAttributeId();
			if (attributes.contains(attributeId)) { // システムとして存在する属性定義であれば
				AttributeDef def = attributeMap.get(attributeId);
				// The version is compared with the definition's updated timestamp in milliseconds;
				// a definition with no updated time always counts as a different version.
				if (def.getUpdated() == null || def.getUpdated().getTime() != value.getAttributeVersion()) {
					String format = "カスタム属性ID [%d] のバージョン定義が異なります";
					log.warn(String.format(format, attributeId));
				}
				ret.add(value);
			} else {
				String format = "カスタム属性ID [%d] が見つからないため除外します";
				log.info(String.format(format, value.getAttributeId()));
			}
		}
		return ret;
	}

	/**
	 * 指定されたプロジェクトに対するカスタム属性の定義マップを取得します。
	 * @param projectId プロジェクトIDです。
	 * @return カスタム属性の定義マップです。IDがマップのキーとして利用されます。
	 */
	final Map<Integer, AttributeDef> getAttributeMap(Integer projectId) {
		AttributeService service = getService();
		// Wrapped read-only so the filter and the visitor cannot change the service's map.
		return Collections.unmodifiableMap(service.getAttributeMap(projectId));
	}

	/**
	 * 指定された属性値のバリデーションを行います。<br/>
	 * バリデーションに失敗した属性の値は戻り値のリストから除外されます。
	 * @param values 処理対象となる属性値リストです。
	 * @param attributeMap 対象となる属性定義のマップです。
	 * @param action バリデーションエラーの場合にエラー要素を設定するアクションオブジェクトです。
	 * @return バリデーションに成功したカスタム属性の値のリストです。
	 */
	final List<AttributeQuery> validateValues(List<AttributeQuery> values, Map<Integer, AttributeDef> attributeMap, AttributeSearchAware action) {
		AttributeSearchValidationVisitor validator = new AttributeSearchValidationVisitor(attributeMap);
		List<AttributeQuery> validated = new ArrayList<AttributeQuery>(values.size());
		// Attribute errors are kept apart from ordinary field errors: the visitor's errors go to
		// setAttributeFieldErrors, and then the map taken here is put back with setFieldErrors.
		Map originErrors = action.getFieldErrors(); // 現状の検索条件に対するエラー情報をバックアップ
		for (AttributeQuery value : values) {
			value.accept(validator, action);
			// Queries that the visitor flagged with an error are left out of the result.
			if (! value.isError())
				validated.add(value);
		}
		action.setAttributeFieldErrors(action.getFieldErrors()); // 属性エラー情報をアクションに設定
		// バックアップなエラー情報を戻す
		action.setFieldErrors(originErrors);
		return validated;
	}

	private AttributeService getService() {
		// AttributeService is looked up from the Seasar singleton container on each call.
		S2Container container = SingletonS2ContainerFactory.getContainer();
		return (AttributeService) container.getComponent(AttributeService.class);
	}

	/**
	 * 入力値として渡されたが有効な値として確定されなかった検索条件値リストを取得します。
	 * @param source 搬入値リストです。
	 * @param filtered 有効なものとして確定された検索条件値リストです。
	 * @return 確定されなかった検索条件情報です。
	 */
	List<AttributeQuery> extractUnknownQuery(List<AttributeQuery> source, List<AttributeQuery> filtered) {
		// ListUtils.subtract keeps the elements of source that are not matched by equals in
		// filtered, removing one occurrence per match.
		List<AttributeQuery> unknown = (List<AttributeQuery>) ListUtils.subtract(source, filtered);
		if (unknown == null)
			return null;
		List<AttributeQuery> ret = new ArrayList<AttributeQuery>();
		for (AttributeQuery q : unknown) {
			// Queries with no search input are not reported as unknown.
			if (! q.isQueryEmpty())
				ret.add(q);
		}
		return ret;
	}
}
