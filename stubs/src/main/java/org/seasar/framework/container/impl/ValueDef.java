// Stand-in for Seasar2's argument/property definitions (not served by any registry): the value of an
// <arg>, <property>, <aspect> or <meta>: an OGNL expression, or a nested <component>.
package org.seasar.framework.container.impl;

public class ValueDef {

	private final String expression;

	private final ComponentDefImpl component;

	public ValueDef(String expression, ComponentDefImpl component) {
		this.expression = expression;
		this.component = component;
	}

	public boolean isEmpty() {
		return expression == null && component == null;
	}

	Object getValue(S2ContainerImpl container, Object self) {
		if (component != null) {
			return component.getComponent();
		}
		return expression == null ? null : Expressions.evaluate(expression, container, self);
	}
}
