// Stand-in for Seasar2's AOP weaving (not served by any registry): a JDK proxy over the component's
// interfaces that runs the matching aopalliance MethodInterceptors in declared order, then the
// target's method. Without a target (a component declared by an interface), getThis() is the proxy
// and proceeding past the last interceptor throws UnsupportedOperationException.
package org.seasar.framework.aop.impl;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public final class AopProxy implements InvocationHandler {

	private final Object target;

	private final MethodInterceptor[] interceptors;

	/** per interceptor: method-name patterns, or null for every method */
	private final Pattern[][] pointcuts;

	private final Map<Method, MethodInterceptor[]> chains = new ConcurrentHashMap<Method, MethodInterceptor[]>();

	private AopProxy(Object target, MethodInterceptor[] interceptors, Pattern[][] pointcuts) {
		this.target = target;
		this.interceptors = interceptors;
		this.pointcuts = pointcuts;
	}

	/**
	 * A proxy implementing componentClass (when an interface) or all its interfaces. pointcuts[i]
	 * is interceptors[i]'s comma-separated method-name regular expressions (null: all methods).
	 */
	public static Object create(Class<?> componentClass, Object target, MethodInterceptor[] interceptors,
			String[] pointcuts) {
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		if (componentClass.isInterface()) {
			interfaces.add(componentClass);
		} else {
			for (Class<?> c = componentClass; c != null; c = c.getSuperclass()) {
				addInterfaces(c, interfaces);
			}
		}
		// Seasar2 weaves aspects into a generated subclass, so it also takes classes without
		// interfaces and returns an instance of the component class. A JDK proxy needs an
		// interface and is never an instance of a concrete component class.
		if (interfaces.isEmpty()) {
			throw new IllegalStateException("cannot apply aspects to " + componentClass.getName()
					+ ": it implements no interface");
		}
		Pattern[][] patterns = new Pattern[pointcuts.length][];
		for (int i = 0; i < pointcuts.length; i++) {
			if (pointcuts[i] != null && pointcuts[i].trim().length() > 0) {
				String[] parts = pointcuts[i].split(",");
				patterns[i] = new Pattern[parts.length];
				for (int j = 0; j < parts.length; j++) {
					patterns[i][j] = Pattern.compile(parts[j].trim());
				}
			}
		}
		ClassLoader loader = componentClass.getClassLoader();
		return Proxy.newProxyInstance(loader, interfaces.toArray(new Class<?>[interfaces.size()]),
				new AopProxy(target, interceptors, patterns));
	}

	private static void addInterfaces(Class<?> c, Set<Class<?>> interfaces) {
		for (Class<?> i : c.getInterfaces()) {
			interfaces.add(i);
			addInterfaces(i, interfaces);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (target != null) {
				return invokeTarget(method, args);
			}
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "proxy of " + proxy.getClass().getInterfaces()[0].getName();
			}
		}
		MethodInterceptor[] chain = chains.get(method);
		if (chain == null) {
			List<MethodInterceptor> matching = new ArrayList<MethodInterceptor>();
			for (int i = 0; i < interceptors.length; i++) {
				if (matches(pointcuts[i], method.getName())) {
					matching.add(interceptors[i]);
				}
			}
			chain = matching.toArray(new MethodInterceptor[matching.size()]);
			chains.put(method, chain);
		}
		return new Invocation(proxy, method, args == null ? new Object[0] : args, chain).proceed();
	}

	private static boolean matches(Pattern[] patterns, String methodName) {
		if (patterns == null) {
			return true;
		}
		for (Pattern p : patterns) {
			if (p.matcher(methodName).matches()) {
				return true;
			}
		}
		return false;
	}

	private Object invokeTarget(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private final class Invocation implements MethodInvocation {

		private final Object proxy;
		private final Method method;
		private final Object[] arguments;
		private final MethodInterceptor[] chain;
		private int next;

		Invocation(Object proxy, Method method, Object[] arguments, MethodInterceptor[] chain) {
			this.proxy = proxy;
			this.method = method;
			this.arguments = arguments;
			this.chain = chain;
		}

		public Object proceed() throws Throwable {
			if (next < chain.length) {
				return chain[next++].invoke(this);
			}
			if (target == null) {
				throw new UnsupportedOperationException(method.getDeclaringClass().getName() + "#"
						+ method.getName() + " has no implementation (no interceptor answered it)");
			}
			// The target is called reflectively, so when a target method calls another of its own
			// methods, that call skips the interceptors. Seasar2's woven subclass intercepts such
			// calls.
			return invokeTarget(method, arguments);
		}

		/**
		 * With a target, this returns the unwoven object, so calls made through it skip the
		 * interceptors, whereas in Seasar2 it is the woven instance.
		 */
		public Object getThis() {
			return target != null ? target : proxy;
		}

		public Method getMethod() {
			return method;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public AccessibleObject getStaticPart() {
			return method;
		}
	}
}
