/*
 * Checks that JXPathContextObjectFactory, set as a context's factory, creates a missing list and
 * its element when a value is set through a path whose list property SubOwner only inherits from
 * Owner.
 */
package org.lordenor.datasource.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Test;

public class JXPathContextObjectFactoryTest {

	public static class Item {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	public static class Owner {
		private List<Item> items;
		public List<Item> getItems() { return items; }
		public void setItems(List<Item> items) { this.items = items; }
	}

	public static class SubOwner extends Owner {
	}

	/** A valueXPath into a list creates the list and its element, also when a superclass declares the list. */
	@Test
	public void createsElementsOfAnInheritedList() throws Exception {
		SubOwner owner = new SubOwner();
		JXPathContext context = JXPathContext.newContext(owner);
		context.setFactory(JXPathContextObjectFactory.getInstance());
		// JXPath indexes start at 1, so items[1] is the element at list index 0.
		context.createPathAndSetValue("items[1]/name", "a");
		assertEquals("a", owner.getItems().get(0).getName());
	}
}
