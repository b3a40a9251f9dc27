// Stand-in for Seasar2's ComponentDef (not served by any registry): one <component> of a dicon file.
package org.seasar.framework.container;

public interface ComponentDef {

	/** The component, created according to its instance mode (singleton, prototype, request, session). */
	Object getComponent();

	String getComponentName();

	Class<?> getComponentClass();

	/** The component's <meta> elements of that name, in dicon order. */
	MetaDef[] getMetaDefs(String name);
}
