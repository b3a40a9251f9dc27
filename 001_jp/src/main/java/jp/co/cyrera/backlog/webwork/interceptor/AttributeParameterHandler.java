/*
 * Turns request parameters named like attribute_{id}_{type}_{version} into one result per matching
 * name through a listener. handle copies the map, asks the listener for a processor and lets it
 * preProcess the copy. It then calls onMatch for each matching name and passes the value to
 * postProcess before collecting it. Names that do not match are ignored, and result order follows
 * HashMap iteration rather than request order.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 属性用パラメータを処理するハンドラ
 */
class AttributeParameterHandler {

	protected static Log LOG = LogFactory.getLog(AttributeParameterHandler.class);
	
	/** name="attribute_{attribute_id}_{type_id}_{version}" ／ type は 1-4 のどれか */
	static final String ATTRIBUTE_PARAM_PATTERN_STRING = "attribute_([\\d]+)_([1-4])_([\\d]+)";
	private static final Pattern ATTRIBUTE_PARAM_PATTERN = Pattern.compile(ATTRIBUTE_PARAM_PATTERN_STRING);

	static interface ParamProcessor<T>  {
		void preProcess(Map<String, String[]> params);
		void postProcess(T value);
	}

	static interface ParamListener<T> {

		public ParamProcessor<T> getProcessor(Map<String, String[]> params);
		public T onMatch(
				Integer attributeId, Integer attributeTypeId, 
				Long version, String name, String[] values);
	}

	/**
	 * @param listener ProcessorとListenerは同一スレッドでしか実行されないので状態を持って良い
	 */
	<T> List<T> handle(Map<String, String[]> params, ParamListener<T> listener) {
		// A null map yields an empty list without asking the listener for a processor.
		if (params == null) {
			return new ArrayList<T>();
		}

		List<T> ret = new ArrayList<T>();
		// The processor and the loop both work on this copy, so preProcess changes never reach the
		// caller's map.
		Map<String, String[]> extParams = new HashMap<String, String[]>(params);
		ParamProcessor<T> processor = listener.getProcessor(extParams);
		processor.preProcess(extParams);

		Iterator<Map.Entry<String, String[]>> itr = extParams.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String[]> entry = itr.next();
			String name = entry.getKey().toString();

			// 属性パラメータ名に一致したものだけを値として取り出す
			Matcher m = ATTRIBUTE_PARAM_PATTERN.matcher(name);
			if (m.matches()) {
				// Digits beyond the int or long range make parseInt or parseLong throw
				// NumberFormatException.
				Integer attributeId = Integer.parseInt(m.group(1));
				Integer attributeTypeId = Integer.parseInt(m.group(2));
				Long version = Long.parseLong(m.group(3));
				String[] values = entry.getValue();

				if (LOG.isDebugEnabled()) {
					LOG.debug( name + " がマッチしました。[" + StringUtils.join(values, ",") + "] から値を設定します。" );
				}

				T value = listener.onMatch(
						attributeId, attributeTypeId, version, name, values);
				processor.postProcess(value);
				ret.add(value);
			}
		}
		return ret;
	}
}
