/*
 * An XWork ObjectFactory that gets beans from the S2Container when the container has a component
 * definition for the class, and otherwise builds them the default ObjectFactory way. Each class's
 * lookup result is remembered in one of two concurrent maps, so hasComponentDef is normally
 * consulted once per class.
 */
package org.seasar.webwork;

import com.opensymphony.xwork.ObjectFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seasar.framework.container.S2Container;

public class S2ObjectFactory extends ObjectFactory {
    /**
     * コンテナです。
     */
    protected final S2Container container;

    /**
     * Only keys matter; values are always TRUE, and a class is put here only after hasComponentDef
     * returned true.
     */
    private final Map<Class, Boolean> CACHE_IS_COMPONENT = new ConcurrentHashMap<Class, Boolean>();

    private final Map<Class, Boolean> CACHE_IS_NOT_COMPONENT = new ConcurrentHashMap<Class, Boolean>();

    /**
     * インスタンスを構築します。
     * @param container コンテナ
     */
    protected S2ObjectFactory(S2Container container) {
        this.container = container;
    }

    @Override
    public Object buildBean(Class clazz) throws Exception {
        Object bean;
        if (CACHE_IS_NOT_COMPONENT.containsKey(clazz)) {
            // コンテナに登録されていないことが分かっているクラス
            bean = super.buildBean(clazz);
        } else if (CACHE_IS_COMPONENT.containsKey(clazz)) {
            // S2Containerに登録されていることが分かっているクラス
            bean = container.getComponent(clazz);
        } else if (container.hasComponentDef(clazz)) {
            // dicon.xmlに登録されているクラス
            bean = container.getComponent(clazz);
            CACHE_IS_COMPONENT.put(clazz, Boolean.TRUE);
        } else {
            // dicon.xmlに登録されていないクラス
            bean = super.buildBean(clazz);
            // Later requests for this class skip the container lookup and go straight to the
            // superclass construction.
            CACHE_IS_NOT_COMPONENT.put(clazz, Boolean.TRUE);
        }
        return bean;
    }

    /**
     * Resolves the name to a Class, then follows the same cached path as the Class overload.
     */
    public Object buildBean(String className) throws Exception {
        Class clazz = getClassInstance(className);
        return buildBean(clazz);
    }
}
