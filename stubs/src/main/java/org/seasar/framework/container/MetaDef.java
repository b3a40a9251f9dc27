// Stand-in for Seasar2's MetaDef (not served by any registry): a <meta> element of a dicon
// component; its value is the element's OGNL expression, and it may hold nested <meta>s.
package org.seasar.framework.container;

public interface MetaDef {

	String getName();

	Object getValue();

	/** The first nested <meta> of that name, or null. */
	MetaDef getMetaDef(String name);

	MetaDef[] getMetaDefs(String name);
}
