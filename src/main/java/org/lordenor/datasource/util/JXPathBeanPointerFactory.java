package org.lordenor.datasource.util;

import java.util.Locale;

import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;
import org.apache.commons.jxpath.ri.model.beans.BeanPointerFactory;

/**
 * Makes JXPathBeanPointers for beans. Ordered just before JXPath's own bean factory, so collections,
 * DOM nodes and Maps keep their pointers; a null bean is left to the default factory.
 */
public class JXPathBeanPointerFactory implements NodePointerFactory {

	public int getOrder() {
		// One below the bean factory's order, so this factory is asked first and takes beans away
		// from it, while types handled earlier keep their own pointers.
		return BeanPointerFactory.BEAN_POINTER_FACTORY_ORDER - 1;
	}

	public NodePointer createNodePointer(QName name, Object bean, Locale locale) {
		return new JXPathBeanPointer(name, bean, JXPathIntrospector.getBeanInfo(bean.getClass()), locale);
	}

	public NodePointer createNodePointer(NodePointer parent, QName name, Object bean) {
		if (bean == null)
			return null;
		return new JXPathBeanPointer(parent, name, bean, JXPathIntrospector.getBeanInfo(bean.getClass()));
	}
}
