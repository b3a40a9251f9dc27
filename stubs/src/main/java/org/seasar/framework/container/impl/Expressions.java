// Stand-in for Seasar2's dicon expression evaluation (not served by any registry): dicon values are
// OGNL expressions whose bare names are component names of the container ("dao.interceptor" reads
// component "interceptor" of namespace "dao"); "container" is the container itself and "#self" the
// component an initMethod/destroyMethod expression runs on.
package org.seasar.framework.container.impl;

import java.util.Map;

import ognl.ClassResolver;
import ognl.Ognl;
import ognl.OgnlException;
import ognl.OgnlRuntime;
import ognl.PropertyAccessor;

import org.seasar.framework.exception.OgnlRuntimeException;

final class Expressions {

	static {
		OgnlRuntime.setPropertyAccessor(Scope.class, new ScopeAccessor());
	}

	private Expressions() {
	}

	/** A dotted name prefix read so far ("" at the root), resolved against the container. */
	static final class Scope {
		final S2ContainerImpl container;
		final String prefix;

		Scope(S2ContainerImpl container, String prefix) {
			this.container = container;
			this.prefix = prefix;
		}
	}

	private static final class ScopeAccessor implements PropertyAccessor {

		@SuppressWarnings("rawtypes")
		public Object getProperty(Map context, Object target, Object name) throws OgnlException {
			Scope scope = (Scope) target;
			String key = scope.prefix + name;
			if ("container".equals(key)) {
				return scope.container;
			}
			if (scope.container.hasComponentDef(key)) {
				return scope.container.getComponent(key);
			}
			return new Scope(scope.container, key + ".");
		}

		@SuppressWarnings("rawtypes")
		public void setProperty(Map context, Object target, Object name, Object value) throws OgnlException {
			throw new OgnlException("cannot assign " + name + " in a dicon expression");
		}
	}

	private static final ClassResolver CLASS_RESOLVER = new ClassResolver() {
		@SuppressWarnings("rawtypes")
		public Class classForName(String className, Map context) throws ClassNotFoundException {
			return S2ContainerImpl.loadClass(className.indexOf('.') < 0 ? "java.lang." + className : className);
		}
	};

	@SuppressWarnings("unchecked")
	static Object evaluate(String expression, S2ContainerImpl container, Object self) {
		try {
			Scope root = new Scope(container, "");
			Map<String, Object> context = Ognl.createDefaultContext(root, CLASS_RESOLVER);
			if (self != null) {
				context.put("self", self);
			}
			Object value = Ognl.getValue(Ognl.parseExpression(expression), context, root);
			if (value instanceof Scope) {
				throw new IllegalStateException("no component named " + ((Scope) value).prefix.replaceAll("\\.$", "")
						+ " (in " + container.getPath() + ")");
			}
			return value;
		} catch (OgnlException e) {
			Throwable cause = e.getReason() != null ? e.getReason() : e;
			throw new OgnlRuntimeException("cannot evaluate " + expression + " in " + container.getPath() + ": "
					+ cause, cause);
		}
	}
}
