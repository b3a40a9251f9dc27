/*
 * Copies bean properties by reflection. For each readable source property, it looks up the
 * destination property of the same name and calls its setter when the types are assignable; every
 * other property is skipped silently.
 */
package jp.co.cyrera.backlog.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ClassUtils;

/**
 * Bean のプロパティのコピー
 */
public class BeanUtil {

	/**
	 * src の読めるプロパティのうち、dest に同名で型の合う書き込めるプロパティがあるものを dest にコピーする
	 */
	public static void copyProperties(Object dest, Object src) {
		copyProperties(dest, src, Collections.<String> emptyList());
	}

	public static void copyProperties(Object dest, Object src, List<String> ignoreProperties) {
		for (PropertyDescriptor srcProp : PropertyUtils.getPropertyDescriptors(src)) {
			String name = srcProp.getName();
			Method getter = srcProp.getReadMethod();
			// Every bean exposes getClass as a read-only property named class, so that name is
			// excluded up front.
			if (getter == null || "class".equals(name) || ignoreProperties.contains(name)) {
				continue;
			}
			PropertyDescriptor destProp;
			try {
				destProp = PropertyUtils.getPropertyDescriptor(dest, name);
			} catch (Exception e) {
				continue;
			}
			if (destProp == null || destProp.getWriteMethod() == null
					|| destProp.getPropertyType() == null || srcProp.getPropertyType() == null
					|| !ClassUtils.isAssignable(srcProp.getPropertyType(), destProp.getPropertyType())) {
				continue;
			}
			try {
				Object value = getter.invoke(src);
				// A null cannot be passed to a primitive setter, so the destination keeps its
				// current value instead.
				if (value == null && destProp.getPropertyType().isPrimitive()) {
					continue;
				}
				destProp.getWriteMethod().invoke(dest, value);
			} catch (Exception e) {
				// Only a failing getter or setter stops the copy, and properties already copied
				// stay set.
				throw new IllegalStateException("cannot copy property " + name, e);
			}
		}
	}
}
