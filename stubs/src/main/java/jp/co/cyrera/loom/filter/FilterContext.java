// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// named values shared by the filters of one rendering.
package jp.co.cyrera.loom.filter;

import java.util.HashMap;
import java.util.Map;

public class FilterContext {

	private final Map<String, Object> params = new HashMap<String, Object>();

	public void setParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}
}
