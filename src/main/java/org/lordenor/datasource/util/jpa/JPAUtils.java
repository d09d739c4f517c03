package org.lordenor.datasource.util.jpa;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.metamodel.Attribute;

public class JPAUtils {

	/**
	 * Returns the mappedBy of a relation attribute, read from the OneToMany, ManyToMany or OneToOne
	 * annotation on its field or on its getter, or null when neither side declares one.
	 */
	public static String getMappedBy(Attribute attribute) {
		Member member = attribute.getJavaMember();
		Class cls = member.getDeclaringClass();
		String name = attribute.getName();
		// The field is checked before the getter, so when both declare mappedBy the field's value
		// wins.
		AnnotatedElement[] elements = new AnnotatedElement[2];
		try {
			elements[0] = cls.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
		}
		try {
			// The getter name is built from the attribute name, e.g. "orders" gives getOrders; an
			// is-prefixed getter is not tried.
			elements[1] = cls.getDeclaredMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
		} catch (NoSuchMethodException e) {
		}
		for (AnnotatedElement element : elements) {
			if (element == null) continue;
			String mappedBy = null;
			if (element.isAnnotationPresent(OneToMany.class)) {
				mappedBy = element.getAnnotation(OneToMany.class).mappedBy();
			} else if (element.isAnnotationPresent(ManyToMany.class)) {
				mappedBy = element.getAnnotation(ManyToMany.class).mappedBy();
			} else if (element.isAnnotationPresent(OneToOne.class)) {
				mappedBy = element.getAnnotation(OneToOne.class).mappedBy();
			}
			// An empty mappedBy is the annotation default, marking the owning side, so the next
			// element is tried.
			if (mappedBy != null && !mappedBy.isEmpty()) return mappedBy;
		}
		return null;
	}
}
