// Stand-in for Seasar2's MetaDefImpl (not served by any registry): a <meta name="..."> element with
// an optional OGNL value and nested <meta>s.
package org.seasar.framework.container.impl;

import java.util.ArrayList;
import java.util.List;

import org.seasar.framework.container.MetaDef;

public class MetaDefImpl implements MetaDef {

	private final String name;

	private final ValueDef value;

	private final S2ContainerImpl container;

	private final List<MetaDefImpl> metaDefs = new ArrayList<MetaDefImpl>();

	public MetaDefImpl(String name, ValueDef value, S2ContainerImpl container) {
		this.name = name;
		this.value = value;
		this.container = container;
	}

	public void addMetaDef(MetaDefImpl metaDef) {
		metaDefs.add(metaDef);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value.getValue(container, null);
	}

	public MetaDef getMetaDef(String name) {
		MetaDef[] found = getMetaDefs(name);
		return found.length == 0 ? null : found[0];
	}

	public MetaDef[] getMetaDefs(String name) {
		return select(metaDefs, name);
	}

	static MetaDef[] select(List<MetaDefImpl> metaDefs, String name) {
		List<MetaDef> found = new ArrayList<MetaDef>();
		for (MetaDefImpl m : metaDefs) {
			if (name == null ? m.name == null : name.equals(m.name)) {
				found.add(m);
			}
		}
		return found.toArray(new MetaDef[found.size()]);
	}
}
