/*
 * Turns the request's custom-attribute parameters into search queries for an AttributeSearchAware
 * action and records whether its sort targets an attribute. doBefore reads the ActionContext
 * parameters and hands them to a fresh AttributeParameterHandler, with this object as the
 * listener. Through that listener the handler gets a SearchParamProcessor to rewrite range
 * parameters, and onMatch builds one AttributeQuery per matched attribute. The queries are left
 * unvalidated; AttributeSearchValidationInterceptor checks them later and reuses
 * ATTRIBUTE_SORT_PATTERN.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * カスタム属性の検索条件を解決します。<br/>
 * 本クラスの処理は、{@link AttributeSearchAware}またはそのサブクラスでのみ処理されます。
 * そのクラスへの検索条件としての値の設定を行います。<br/>
 * パラメータの値のバリデーションは {@link AttributeSearchValidationInterceptor} が行います。
 *
 */
public class AttributeSearchParametersInterceptor extends AbstractAttributeInterceptor<AttributeSearchAware>
		implements AttributeParameterHandler.ParamListener<AttributeQuery> {

	/**
	 * Matches the whole string "attribute_" plus digits, with an optional "_sort" suffix; group 1
	 * is the attribute id, so "attribute_12_sort" yields 12.
	 */
	static final Pattern ATTRIBUTE_SORT_PATTERN = Pattern.compile("^attribute_(\\d+)(_sort)?$");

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
		Map<String, String[]> params = ActionContext.getContext().getParameters();
		if (log.isDebugEnabled())
			log.debug("パラメータ " + params + " からカスタム属性を設定します");
		// When the list is null or empty the action's queries are not touched, so any earlier
		// value stays.
		List<AttributeQuery> queries = getAttributeQueries(params);
		if (CollectionUtils.isNotEmpty(queries))
			aware.setAttributeQueries(queries);
		// 属性IDに基づくソートの存在判定
		String[] sortValues = params.get("condition.sort");
		if (! ArrayUtils.isEmpty(sortValues)) {
			// Only the first value of condition.sort is examined; any further values are ignored.
			Matcher m = ATTRIBUTE_SORT_PATTERN.matcher(sortValues[0]);
			if (m.matches()) {
				// A digit run beyond the int range makes parseInt throw NumberFormatException.
				Integer attributeId = Integer.parseInt(m.group(1));
				// The full sort string is stored with the id, so the validator can parse it again.
				aware.setAttributeSort(sortValues[0], attributeId);
			}
		}
	}

	/**
	 * カスタム属性の検索条件値を構成します。<br/>
	 * 戻り値の属性値オブジェクトはまだバリデーションされていません。
	 * @param params パラメータのマップです。
	 * @return 属性検索パラメータのリストです。
	 */
	final List<AttributeQuery> getAttributeQueries(Map<String, String[]> params) {
		// A new handler per call keeps no state between requests; it calls back getProcessor and
		// onMatch on this object.
		AttributeParameterHandler handler = new AttributeParameterHandler();
		return handler.handle(params, this);
	}

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AttributeParameterHandler.ParamListener#getProcessor(java.util.Map)
	 */
	@Override
	public AttributeParameterHandler.ParamProcessor<AttributeQuery> getProcessor(Map<String, String[]> params) {
		return new SearchParamProcessor();
	}

	/* (非 Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AttributeParameterHandler.ParamListener#onMatch(java.lang.Integer, java.lang.Integer, java.lang.Long, java.lang.String, java.lang.String[])
	 */
	@Override
	public AttributeQuery onMatch(Integer attributeId, Integer attributeTypeId, Long version, String name,
			String[] values) {
		// The type id picks the AttributeType, and that type decides which AttributeQuery subclass
		// createQuery returns for the raw values.
		AttributeType type = AttributeType.get(attributeTypeId);
		AttributeQuery ret = type.createQuery(attributeId, version, values);
		ret.setFieldName(name);
		return ret;
	}

	/**
	 * カスタム属性の検索時に利用するパラメータの特殊値を通常の値に変換するための処理を提供します。<br/>
	 * 現状、日付および数値の範囲指定に対しての変換を行います。
	 *
	 */
	static class SearchParamProcessor implements AttributeParameterHandler.ParamProcessor<AttributeQuery> {

		/** ロガーです。 */
		static final Log LOG = LogFactory.getLog(SearchParamProcessor.class);

		/** 数値または日付の範囲指定を表すパラメータ名のパターンです。 */
		static final Pattern RANGE_PATTERN = Pattern.compile("(attribute_([\\d]+)_([1-4])_([\\d]+))_Range(Begin|End)");

		/* (非 Javadoc)
		 * @see jp.co.cyrera.backlog.webwork.interceptor.AttributeParameterHandler.ParamProcessor#postProcess(java.lang.Object)
		 */
		@Override
		public void postProcess(AttributeQuery value) {
			// 何もしない
		}

		/* (非 Javadoc)
		 * @see jp.co.cyrera.backlog.webwork.interceptor.AttributeParameterHandler.ParamProcessor#preProcess(java.util.Map)
		 */
		@Override
		public void preProcess(Map<String, String[]> params) {
			// Merged entries are gathered in a separate map and added after the loop, because
			// putting into params while iterating its entry set would fail the iterator.
			Map<String, String[]> map = new HashMap<String, String[]>();
			Iterator<Map.Entry<String, String[]>> itr = params.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String[]> entry = itr.next();
				String name = entry.getKey().toString();
				Matcher m = RANGE_PATTERN.matcher(name);
				if (m.matches()) {
					// Group 1 drops the Range suffix, so "attribute_5_3_7_RangeBegin" becomes
					// "attribute_5_3_7"; the third number must be 1 to 4.
					String matchName = m.group(1);
					boolean isBegin = "Begin".equals(m.group(5));
					if (LOG.isDebugEnabled())
						LOG.debug(name + " がパターンにマッチしました。" + matchName + " に変換します。");
					String[] range = map.get(matchName);
					if (range == null) {
						range = new String[2];
						map.put(matchName, range);
					}
					// Begin fills slot 0 and End fills slot 1, so one pair is built from two
					// parameters; a missing half stays null, and only the first value of each is
					// taken.
					int idx = isBegin ? 0 : 1;
					range[idx] = entry.getValue()[0];
				}
			}
			// The original Range parameters stay, and a merged key replaces any parameter already
			// named the same, so params must be mutable.
			params.putAll(map);
		}
	}

}
