// Stand-in for Seasar2's ComponentDefImpl (not served by any registry): builds one dicon <component>:
// constructor <arg>s (or, without them and without a no-arg constructor, the constructor whose
// parameters all have one component each), explicit <property>s, auto-binding of the other setters
// (unless autoBinding="none")
// (S2Container-typed ones get the container; others get the component named like the property when
// its type fits, else the only component of that type), <initMethod>s, and <aspect>s, which wrap the
// component in a JDK proxy of its interfaces. A component whose class is an interface and that has
// aspects is a proxy without a target. Instance modes: singleton (default), prototype, request (one
// per HTTP request; per thread outside a request), session (one per HTTP session, a named one stored
// under its name; EmptyRuntimeException outside a request).
package org.seasar.framework.container.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ognl.OgnlOps;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.aop.impl.AopProxy;
import org.seasar.framework.container.ComponentDef;
import org.seasar.framework.container.MetaDef;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.exception.EmptyRuntimeException;

public class ComponentDefImpl implements ComponentDef {

	private static final Log LOG = LogFactory.getLog(ComponentDefImpl.class);

	public static final String SINGLETON = "singleton";
	public static final String PROTOTYPE = "prototype";
	public static final String REQUEST = "request";
	public static final String SESSION = "session";

	/** A <initMethod>/<destroyMethod>: a method name with <arg>s, or an expression on #self. */
	public static class MethodDef {
		final String name;
		final List<ValueDef> args;
		final String expression;

		public MethodDef(String name, List<ValueDef> args, String expression) {
			this.name = name;
			this.args = args;
			this.expression = expression;
		}
	}

	/** An <aspect>: the interceptor and the comma-separated method-name patterns it applies to. */
	public static class AspectDef {
		final String pointcut;
		final ValueDef interceptor;

		public AspectDef(String pointcut, ValueDef interceptor) {
			this.pointcut = pointcut;
			this.interceptor = interceptor;
		}
	}

	private final S2ContainerImpl container;
	private final String name;
	private final Class<?> componentClass;
	private final String instanceMode;
	private final String expression;
	private final List<ValueDef> args = new ArrayList<ValueDef>();
	private final Map<String, ValueDef> properties = new java.util.LinkedHashMap<String, ValueDef>();
	private final List<MethodDef> initMethods = new ArrayList<MethodDef>();
	private final List<MethodDef> destroyMethods = new ArrayList<MethodDef>();
	private final List<AspectDef> aspects = new ArrayList<AspectDef>();
	private final List<MetaDefImpl> metaDefs = new ArrayList<MetaDefImpl>();

	private boolean autoBinding = true;

	private Object singleton;
	private Object singletonTarget;

	public ComponentDefImpl(S2ContainerImpl container, String name, Class<?> componentClass, String instanceMode,
			String expression) {
		this.container = container;
		this.name = name;
		this.componentClass = componentClass;
		this.instanceMode = instanceMode == null ? SINGLETON : instanceMode;
		this.expression = expression;
		// Only singleton, prototype, request and session are accepted in this stub. Seasar2 also
		// accepts the application and outer instance modes, and here they throw
		// IllegalArgumentException.
		if (!Arrays.asList(SINGLETON, PROTOTYPE, REQUEST, SESSION).contains(this.instanceMode)) {
			throw new IllegalArgumentException("unknown instance mode " + instanceMode + " of " + this);
		}
		if (componentClass == null && expression == null) {
			throw new IllegalArgumentException("component " + name + " in " + container.getPath()
					+ " has neither class nor expression");
		}
	}

	/** autoBinding="none" leaves the setters not given by <property> unset. */
	public void setAutoBinding(String mode) {
		// Seasar2 has the autoBinding modes auto, constructor, property, semiauto and none. This
		// stub treats every value except "none" as full auto-binding of constructors and setters,
		// so "constructor", "property" and "semiauto" behave like "auto".
		autoBinding = !"none".equals(mode);
	}

	public void addArg(ValueDef arg) {
		args.add(arg);
	}

	public void addProperty(String propertyName, ValueDef value) {
		properties.put(propertyName, value);
	}

	public void addInitMethod(MethodDef m) {
		initMethods.add(m);
	}

	public void addDestroyMethod(MethodDef m) {
		destroyMethods.add(m);
	}

	public void addAspect(AspectDef a) {
		aspects.add(a);
	}

	public void addMetaDef(MetaDefImpl m) {
		metaDefs.add(m);
	}

	public String getComponentName() {
		return name;
	}

	public Class<?> getComponentClass() {
		return componentClass;
	}

	public MetaDef[] getMetaDefs(String metaName) {
		return MetaDefImpl.select(metaDefs, metaName);
	}

	boolean isSingleton() {
		return SINGLETON.equals(instanceMode);
	}

	public Object getComponent() {
		if (SINGLETON.equals(instanceMode)) {
			synchronized (this) {
				if (singleton == null) {
					create(true);
					container.singletonCreated(this);
				}
				return singleton;
			}
		}
		if (PROTOTYPE.equals(instanceMode)) {
			return create(false);
		}
		HttpServletRequest request = container.getRequest();
		String key = "org.seasar.framework.container." + (name != null ? name : componentClass.getName());
		if (REQUEST.equals(instanceMode)) {
			if (request == null) {
				Map<ComponentDefImpl, Object> components = container.getThreadComponents();
				Object c = components.get(this);
				if (c == null) {
					c = create(false);
					components.put(this, c);
				}
				return c;
			}
			Object c = request.getAttribute(key);
			if (c == null) {
				c = create(false);
				request.setAttribute(key, c);
			}
			return c;
		}
		if (request == null) {
			throw new EmptyRuntimeException("session");
		}
		HttpSession session = request.getSession();
		if (name != null) {
			key = name;
		}
		synchronized (session) {
			Object c = session.getAttribute(key);
			if (c == null) {
				c = create(false);
				session.setAttribute(key, c);
			}
			return c;
		}
	}

	private Object create(boolean singletonMode) {
		if (expression != null) {
			Object value = Expressions.evaluate(expression, container, null);
			if (singletonMode) {
				singleton = value;
			}
			return value;
		}
		Object target = componentClass.isInterface() ? null : construct();
		Object component = target;
		if (!aspects.isEmpty()) {
			component = AopProxy.create(componentClass, target, interceptors(), pointcuts());
		} else if (target == null) {
			throw new IllegalStateException("interface " + componentClass.getName() + " without aspects in "
					+ container.getPath());
		}
		if (singletonMode) {
			// set before the properties so that components referring back to this one get it
			singleton = component;
			singletonTarget = target;
		}
		if (target != null) {
			injectProperties(target);
			for (MethodDef m : initMethods) {
				invoke(m, target);
			}
		}
		return component;
	}

	void destroySingleton() {
		Object target;
		synchronized (this) {
			target = singletonTarget;
			singleton = null;
			singletonTarget = null;
		}
		if (target != null) {
			for (MethodDef m : destroyMethods) {
				invoke(m, target);
			}
		}
	}

	private MethodInterceptor[] interceptors() {
		MethodInterceptor[] result = new MethodInterceptor[aspects.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (MethodInterceptor) aspects.get(i).interceptor.getValue(container, null);
		}
		return result;
	}

	private String[] pointcuts() {
		String[] result = new String[aspects.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = aspects.get(i).pointcut;
		}
		return result;
	}

	private Object construct() {
		try {
			if (!args.isEmpty()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = args.get(i).getValue(container, null);
				}
				// a constructor taking the values as they are wins over one they must be converted for
				Constructor<?>[] constructors = componentClass.getConstructors();
				Arrays.sort(constructors, (a, b) -> Boolean.compare(!fitsAsIs(values, a), !fitsAsIs(values, b)));
				for (Constructor<?> c : constructors) {
					Object[] converted = convertAll(values, c.getParameterTypes());
					if (converted != null) {
						return c.newInstance(converted);
					}
				}
				throw new IllegalStateException("no constructor of " + componentClass.getName() + " takes "
						+ Arrays.toString(values));
			}
			Constructor<?>[] constructors = componentClass.getConstructors();
			Arrays.sort(constructors, (a, b) -> a.getParameterCount() - b.getParameterCount());
			if (constructors.length > 0 && constructors[0].getParameterCount() == 0) {
				return constructors[0].newInstance();
			}
			for (int k = constructors.length - 1; k >= 0; k--) {
				Constructor<?> c = constructors[k];
				Object[] values = new Object[c.getParameterCount()];
				boolean all = true;
				for (int i = 0; i < values.length && all; i++) {
					ComponentDefImpl def = byType(c.getParameterTypes()[i]);
					all = def != null;
					if (all) {
						values[i] = def.getComponent();
					}
				}
				if (all) {
					return c.newInstance(values);
				}
			}
			throw new IllegalStateException("cannot construct " + componentClass.getName()
					+ ": no public constructor whose arguments the container has");
		} catch (InvocationTargetException e) {
			throw rethrow(e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot construct " + componentClass.getName(), e);
		}
	}

	private static boolean fitsAsIs(Object[] values, Constructor<?> c) {
		Class<?>[] types = c.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			if (types.length != values.length || values[i] != null && !types[i].isInstance(values[i])) {
				return false;
			}
		}
		return types.length == values.length;
	}

	/** The only component assignable to the type, or null when none or several. */
	private ComponentDefImpl byType(Class<?> type) {
		// In Seasar2, auto-binding by type resolves only interface-typed parameters and
		// properties. This stub matches any type that is not primitive, not an array and not in a
		// java.* package, and that includes concrete classes.
		if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")) {
			return null;
		}
		Set<ComponentDefImpl> found = container.findAll(type);
		found.remove(this);
		return found.size() == 1 ? found.iterator().next() : null;
	}

	private void injectProperties(Object target) {
		Set<String> done = new HashSet<String>();
		for (Map.Entry<String, ValueDef> p : properties.entrySet()) {
			Object value = p.getValue().getValue(container, null);
			setProperty(target, p.getKey(), value);
			done.add(p.getKey());
		}
		if (!autoBinding) {
			return;
		}
		for (Method m : target.getClass().getMethods()) {
			if (m.getParameterCount() != 1 || !m.getName().startsWith("set") || m.getName().length() < 4
					|| Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			String property = java.beans.Introspector.decapitalize(m.getName().substring(3));
			if (done.contains(property)) {
				continue;
			}
			Object value;
			try {
				value = autoValue(property, m.getParameterTypes()[0]);
			} catch (EmptyRuntimeException e) {
				// e.g. a session component while building outside a request: left unset
				continue;
			}
			if (value != null) {
				invokeMethod(m, target, value);
				done.add(property);
			}
		}
	}

	private Object autoValue(String property, Class<?> type) {
		if (type == S2Container.class) {
			return container;
		}
		if (type == HttpServletRequest.class || type == HttpServletResponse.class || type == HttpSession.class
				|| type == ServletContext.class) {
			return container.getComponent(type);
		}
		if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")) {
			return null;
		}
		Set<ComponentDefImpl> named = container.findAll(property);
		named.remove(this);
		if (named.size() == 1) {
			ComponentDefImpl def = named.iterator().next();
			if (def.componentClass != null && type.isAssignableFrom(def.componentClass)) {
				return def.getComponent();
			}
		}
		ComponentDefImpl def = byType(type);
		return def == null ? null : def.getComponent();
	}

	private void setProperty(Object target, String property, Object value) {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Object[] converted = convertAll(new Object[] { value }, m.getParameterTypes());
				if (converted != null) {
					invokeMethod(m, target, converted[0]);
					return;
				}
			}
		}
		throw new IllegalStateException("no setter " + setter + " taking " + value + " on "
				+ target.getClass().getName() + " (" + container.getPath() + ")");
	}

	private void invoke(MethodDef def, Object target) {
		if (def.name == null) {
			Expressions.evaluate(def.expression, container, target);
			return;
		}
		Object[] values = new Object[def.args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = def.args.get(i).getValue(container, null);
		}
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(def.name) && m.getParameterCount() == values.length) {
				Object[] converted = convertAll(values, m.getParameterTypes());
				if (converted != null) {
					invokeMethod(m, target, converted);
					return;
				}
			}
		}
		throw new IllegalStateException("no method " + def.name + " on " + target.getClass().getName());
	}

	private static void invokeMethod(Method m, Object target, Object... values) {
		try {
			m.invoke(target, values);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new IllegalStateException(t.toString(), t);
	}

	/** The values converted to the parameter types, or null when one does not fit. */
	static Object[] convertAll(Object[] values, Class<?>[] types) {
		if (values.length != types.length) {
			return null;
		}
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			Class<?> t = types[i];
			Class<?> boxed = t.isPrimitive() ? OgnlOps.convertValue(0, t).getClass() : t;
			if (v == null) {
				if (t.isPrimitive()) {
					return null;
				}
			} else if (boxed.isInstance(v)) {
				// fits as it is
			} else if (t.isArray() && v instanceof Collection) {
				Collection<?> c = (Collection<?>) v;
				Object array = java.lang.reflect.Array.newInstance(t.getComponentType(), c.size());
				int j = 0;
				for (Object e : c) {
					java.lang.reflect.Array.set(array, j++, OgnlOps.convertValue(e, t.getComponentType()));
				}
				v = array;
			} else if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == String.class || t == Boolean.class
					|| t == Character.class) {
				v = OgnlOps.convertValue(v, t);
				if (v == null) {
					return null;
				}
			} else {
				return null;
			}
			result[i] = v;
		}
		return result;
	}

	@Override
	public String toString() {
		return "component " + (name != null ? name : "") + "[" + (componentClass != null ? componentClass.getName()
				: expression) + "]";
	}
}
