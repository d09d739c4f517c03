/*
 * Calls the module EntityManager registry service through Launcher.call by method name, and
 * handles the example's Department class by reflection after loading it from the example bundle.
 * The test persists a Department, finds it by its generated id and checks that the Department
 * datasource counts the row. It then takes a raw EntityManager, gets its transaction, commits it,
 * rolls it back and returns the EntityManager.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The module EntityManager service as another bundle uses it. */
public class ModuleEntityManagerTest {

	static Object registry() throws Throwable {
		return Host.get().service("org.lordenor.datasource.jpa2.interfaces.IModuleEntityManagerFactoryManager");
	}

	static Class<?> load(String bundle, String cls) throws Throwable {
		for (Bundle b : Host.get().getContext().getBundles()) {
			if (bundle.equals(b.getSymbolicName())) return b.loadClass(cls);
		}
		// Reached when no installed bundle has the given symbolic name.
		throw new ClassNotFoundException(cls);
	}

	@Test
	public void persistsAndFindsThroughTheModuleEntityManager() throws Throwable {
		Object mem = Launcher.call(registry(), "getModuleEntityManager", "example");
		// The same module name gives the same module EntityManager object each time.
		assertSame(mem, Launcher.call(registry(), "getModuleEntityManager", "example"));
		Class<?> dept = load("org.lordenor.example", "org.lordenor.example.Department");
		Object d = dept.getDeclaredConstructor().newInstance();
		dept.getMethod("setName", String.class).invoke(d, "Mem12");
		Launcher.call(mem, "persist", d);
		Object found = Launcher.call(mem, "find", dept, dept.getMethod("getId").invoke(d));
		assertEquals("Mem12", dept.getMethod("getName").invoke(found));
		// committed: the Department datasource sees the row
		assertEquals(1, Host.op("Department", "fetch", "\"criteria\":{\"name\":\"Mem12\"}").get("totalRows").asInt());
		// the raw EntityManager and the delegated transaction calls
		Object em = Launcher.call(registry(), "getEntityManager", "example");
		Object tx = Launcher.call(registry(), "getTransaction", "example", em);
		assertNotNull(tx);
		Launcher.call(registry(), "commitTransaction", "example", tx);
		Launcher.call(registry(), "rollbackTransaction", "example", tx);
		Launcher.call(registry(), "returnEntityManager", "example", em);
	}
}
