// Stand-in for Seasar2's S2ContainerImpl (not served by any registry): the container of one dicon
// file. Components are looked up by class (own components first, then the included containers',
// then, when none, the whole tree from the root) and by name ("name", or "namespace.name" for a
// component of an included dicon with that namespace). A dicon included twice is one container.
package org.seasar.framework.container.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.seasar.framework.container.ComponentDef;
import org.seasar.framework.container.S2Container;

public class S2ContainerImpl implements S2Container {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	private final String path;

	private final String namespace;

	private final S2ContainerImpl root;

	private final List<S2ContainerImpl> children = new ArrayList<S2ContainerImpl>();

	private final List<ComponentDefImpl> componentDefs = new ArrayList<ComponentDefImpl>();

	private final Map<Object, List<ComponentDefImpl>> index = new HashMap<Object, List<ComponentDefImpl>>();

	/** root only: the containers of this tree by dicon path */
	private final Map<String, S2ContainerImpl> containersByPath;

	/** root only: singletons in creation order, for destroy() */
	private final List<ComponentDefImpl> createdSingletons;

	/** root only: request-scoped components of threads that serve no HTTP request */
	private final ThreadLocal<Map<ComponentDefImpl, Object>> threadComponents;

	private ServletContext servletContext;

	public S2ContainerImpl(String path, String namespace, S2ContainerImpl root) {
		this.path = path;
		this.namespace = namespace;
		this.root = root == null ? this : root;
		if (root == null) {
			containersByPath = new HashMap<String, S2ContainerImpl>();
			createdSingletons = new ArrayList<ComponentDefImpl>();
			threadComponents = ThreadLocal.withInitial(HashMap::new);
		} else {
			containersByPath = null;
			createdSingletons = null;
			threadComponents = null;
		}
		this.root.containersByPath.put(path, this);
	}

	/** The container already built for that dicon path in this tree, or null. */
	public S2ContainerImpl findLoaded(String dicon) {
		return root.containersByPath.get(dicon);
	}

	public void addChild(S2ContainerImpl child) {
		children.add(child);
	}

	public void register(ComponentDefImpl def) {
		componentDefs.add(def);
		if (def.getComponentName() != null) {
			put(def.getComponentName(), def);
		}
		Class<?> c = def.getComponentClass();
		if (c != null) {
			for (Class<?> t = c; t != null && t != Object.class; t = t.getSuperclass()) {
				put(t, def);
				registerInterfaces(t, def);
			}
		}
	}

	private void registerInterfaces(Class<?> c, ComponentDefImpl def) {
		for (Class<?> i : c.getInterfaces()) {
			put(i, def);
			registerInterfaces(i, def);
		}
	}

	private void put(Object key, ComponentDefImpl def) {
		List<ComponentDefImpl> defs = index.get(key);
		if (defs == null) {
			defs = new ArrayList<ComponentDefImpl>(1);
			index.put(key, defs);
		}
		if (!defs.contains(def)) {
			defs.add(def);
		}
	}

	/** Own matches first; when none, the matches of the included containers. */
	private Set<ComponentDefImpl> lookup(Object key, Set<S2ContainerImpl> visited) {
		Set<ComponentDefImpl> found = new LinkedHashSet<ComponentDefImpl>();
		if (!visited.add(this)) {
			return found;
		}
		List<ComponentDefImpl> own = index.get(key);
		if (own == null && key instanceof String && namespace != null && ((String) key).startsWith(namespace + ".")) {
			own = index.get(((String) key).substring(namespace.length() + 1));
		}
		if (own != null) {
			found.addAll(own);
			return found;
		}
		for (S2ContainerImpl child : children) {
			found.addAll(child.lookup(key, visited));
		}
		return found;
	}

	/** All components for the key (from here, else from the root); empty when none. */
	Set<ComponentDefImpl> findAll(Object key) {
		Set<ComponentDefImpl> found = lookup(key, new java.util.HashSet<S2ContainerImpl>());
		if (found.isEmpty() && root != this) {
			found = root.lookup(key, new java.util.HashSet<S2ContainerImpl>());
		}
		return found;
	}

	/** The one component for the key, null when none; fails when several match. */
	ComponentDefImpl find(Object key) {
		Set<ComponentDefImpl> found = findAll(key);
		if (found.size() > 1) {
			throw new IllegalStateException("several components for " + keyName(key) + " in " + path + ": " + found);
		}
		return found.isEmpty() ? null : found.iterator().next();
	}

	private static String keyName(Object key) {
		return key instanceof Class ? ((Class<?>) key).getName() : String.valueOf(key);
	}

	public Object getComponent(Object componentKey) {
		if (componentKey == HttpServletRequest.class) {
			return getRequest();
		}
		if (componentKey == HttpServletResponse.class) {
			return getResponse();
		}
		if (componentKey == HttpSession.class) {
			return getRequest() == null ? null : getRequest().getSession();
		}
		if (componentKey == ServletContext.class) {
			return getServletContext();
		}
		if (componentKey == S2Container.class) {
			return this;
		}
		ComponentDefImpl def = find(componentKey);
		if (def == null) {
			throw new IllegalStateException("no component for " + keyName(componentKey) + " in " + path);
		}
		return def.getComponent();
	}

	public boolean hasComponentDef(Object componentKey) {
		return !findAll(componentKey).isEmpty();
	}

	public ComponentDef getComponentDef(Object componentKey) {
		return find(componentKey);
	}

	public int getComponentDefSize() {
		return componentDefs.size();
	}

	public ComponentDef getComponentDef(int index) {
		return componentDefs.get(index);
	}

	public int getChildSize() {
		return children.size();
	}

	public S2Container getChild(int index) {
		return children.get(index);
	}

	public S2Container getRoot() {
		return root;
	}

	public String getPath() {
		return path;
	}

	public HttpServletRequest getRequest() {
		return REQUEST.get();
	}

	public HttpServletResponse getResponse() {
		return RESPONSE.get();
	}

	public ServletContext getServletContext() {
		return root.servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		root.servletContext = servletContext;
	}

	public static HttpServletRequest currentRequest() {
		return REQUEST.get();
	}

	public static HttpServletResponse currentResponse() {
		return RESPONSE.get();
	}

	/** Binds (or, with nulls, unbinds) the HTTP request the current thread serves. */
	public static void bindRequest(HttpServletRequest request, HttpServletResponse response) {
		if (request == null) {
			REQUEST.remove();
			RESPONSE.remove();
		} else {
			REQUEST.set(request);
			RESPONSE.set(response);
		}
	}

	Map<ComponentDefImpl, Object> getThreadComponents() {
		return root.threadComponents.get();
	}

	void singletonCreated(ComponentDefImpl def) {
		synchronized (root.createdSingletons) {
			root.createdSingletons.add(def);
		}
	}

	public void init() {
		init(new java.util.HashSet<S2ContainerImpl>());
	}

	private void init(Set<S2ContainerImpl> done) {
		if (!done.add(this)) {
			return;
		}
		for (S2ContainerImpl child : children) {
			child.init(done);
		}
		for (ComponentDefImpl def : componentDefs) {
			if (def.isSingleton()) {
				def.getComponent();
			}
		}
	}

	public void destroy() {
		List<ComponentDefImpl> defs;
		synchronized (root.createdSingletons) {
			defs = new ArrayList<ComponentDefImpl>(root.createdSingletons);
			root.createdSingletons.clear();
		}
		RuntimeException first = null;
		for (int i = defs.size() - 1; i >= 0; i--) {
			try {
				defs.get(i).destroySingleton();
			} catch (RuntimeException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			try {
				return Class.forName(name, true, cl);
			} catch (ClassNotFoundException e) {
				// falls back to the loader of this stand-in
			}
		}
		return Class.forName(name, true, S2ContainerImpl.class.getClassLoader());
	}

	@Override
	public String toString() {
		return "S2Container[" + path + "]";
	}
}
