/*
 * Checks datasources built from the JPA metamodel in two ways. First it sends add and fetch
 * requests and reads the metadata of the EmployeeDerived and DepartmentDerived datasources. Then,
 * through derive(), it calls JPA2DSGenerator directly on the example entities and inspects the
 * field configs it produces. derive() gets its entity manager from the module registry and loads
 * the generator class from the datasource bundle.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.Test;
import org.osgi.framework.Bundle;

import com.fasterxml.jackson.databind.JsonNode;

/** Datasources whose fields come from the JPA metamodel. */
public class DerivedDataSourceTest {

	@Test
	public void schemaBeanDataSourceAddsFetchesAndDescribesTheEntity() throws Throwable {
		Host.op("Department", "add", "\"values\":{\"name\":\"Derived12\"}");
		// The department's generated id is read back by its unique test name.
		long dept = Host.op("Department", "fetch", "\"criteria\":{\"name\":\"Derived12\"}").get("data").get(0).get("id").asLong();
		JsonNode added = Host.op("EmployeeDerived", "add", "\"values\":{\"name\":\"Derived12\",\"email\":\"d12@x\",\"salary\":12,\"departmentId\":" + dept + "}");
		assertEquals(1, added.get("status").asInt());
		JsonNode row = Host.op("EmployeeDerived", "fetch", "\"criteria\":{\"name\":\"Derived12\"}").get("data").get(0);
		assertEquals("d12@x", row.get("email").asText());
		assertEquals(12, row.get("salary").asInt());
		// The derived datasource gives the department as department_id, named after the relation
		// rather than the departmentId attribute.
		assertEquals(dept, row.get("department_id").asLong());

		Map<String, JsonNode> fields = new HashMap<>();
		// Fields are indexed by name from the parent datasource that the metadata inherits from.
		for (JsonNode f : Host.call("getDSMetaData EmployeeDerived").get("inheritsFrom").get("fields")) fields.put(f.get("name").asText(), f);
		assertEquals("text", fields.get("email").get("type").asText());
		assertEquals("integer", fields.get("salary").get("type").asText());
		assertEquals("Department_JPA.id", fields.get("department_id").get("foreignKey").asText());
	}

	/** Its employees are read inside the fetch; each one's department, which refers back, is written as null. */
	@Test
	public void entityWithACollectionAnswersFetchWithIt() throws Throwable {
		long dept = Host.op("DepartmentDerived", "add", "\"values\":{\"name\":\"Derived16\"}").get("data").get(0).get("id").asLong();
		// Both employees are linked by departmentId through the Employee datasource.
		Host.op("Employee", "add", "\"values\":[{\"name\":\"D16a\",\"email\":\"d16a@x\",\"departmentId\":" + dept + "},{\"name\":\"D16b\",\"email\":\"d16b@x\",\"departmentId\":" + dept + "}]");
		JsonNode row = Host.op("DepartmentDerived", "fetch", "\"criteria\":{\"id\":" + dept + "}").get("data").get(0);
		assertEquals("Derived16", row.get("name").asText());
		assertEquals(2, row.get("employees").size());
		assertEquals("D16a", row.get("employees").get(0).get("name").asText());
		assertTrue(row.get("employees").get(1).get("department").isNull());
	}

	/** The field configs that JPA2DSGenerator derives from the metamodel for an entity, by name. */
	static Map<String, Map<String, Object>> derive(String entity, Map<String, Object> config) throws Throwable {
		Bundle example = null;
		// Finds the example bundle by symbolic name; if several match, the last one is used.
		for (Bundle b : Host.get().getContext().getBundles()) if ("org.lordenor.example".equals(b.getSymbolicName())) example = b;
		// Reflective call on the registry for the entity manager of the "example" unit.
		EntityManager em = (EntityManager) Launcher.call(ModuleEntityManagerTest.registry(), "getEntityManager", "example");
		// Invokes the static generator method with the fully qualified entity class name.
		Map<String, Object> derived = (Map<String, Object>) ModuleEntityManagerTest.load("org.lordenor.datasource", "org.lordenor.datasource.jpa2.JPA2DSGenerator")
				.getMethod("getDataSourceConfigFromMetamodel", String.class, EntityManager.class, Bundle.class, boolean.class, boolean.class)
				.invoke(null, "org.lordenor.example." + entity, em, example, true, false);
		// When the caller passes a map, the whole derived config is copied into it as well.
		if (config != null) config.putAll(derived);
		Map<String, Map<String, Object>> fields = new HashMap<>();
		// Field configs are keyed by name, so the caller can look each one up directly.
		for (Map<String, Object> f : (List<Map<String, Object>>) derived.get("fields")) fields.put((String) f.get("name"), f);
		return fields;
	}

	@Test
	public void generatedAndEmbeddedIds() throws Throwable {
		// The generated id becomes a sequence primary key that requests need not supply.
		Map<String, Object> id = derive("Employee", null).get("id");
		assertEquals(true, id.get("primaryKey"));
		assertEquals("sequence", id.get("type"));
		assertEquals(false, id.get("required"));

		Map<String, Object> config = new HashMap<>();
		// The embedded key becomes one required primary-key field per part, named key_part and
		// reading its value through the xpath key/part; no field named key remains.
		Map<String, Map<String, Object>> fields = derive("Assignment", config);
		assertEquals("org.lordenor.example.AssignmentKey", config.get("idClassName"));
		assertEquals(true, config.get("extIsEmbeddedId"));
		assertFalse(fields.containsKey("key"));
		for (String part : new String[] {"project", "seq"}) {
			Map<String, Object> f = fields.get("key_" + part);
			assertEquals(true, f.get("primaryKey"));
			assertEquals(true, f.get("required"));
			assertEquals("key/" + part, f.get("valueXPath"));
		}
		assertEquals("text", fields.get("key_project").get("type"));
		assertEquals("integer", fields.get("key_seq").get("type"));
	}

	@Test
	public void attributeTypesBecomeFieldTypes() throws Throwable {
		// String becomes text, Integer and Long become integer, Date becomes date, Double becomes
		// float and Boolean becomes boolean.
		Map<String, Map<String, Object>> employee = derive("Employee", null);
		Map<String, Map<String, Object>> assignment = derive("Assignment", null);
		assertEquals("text", employee.get("name").get("type"));
		assertEquals("integer", employee.get("salary").get("type"));
		assertEquals("integer", employee.get("departmentId").get("type"));
		assertEquals("date", employee.get("hired").get("type"));
		assertEquals("float", assignment.get("rate").get("type"));
		assertEquals("boolean", assignment.get("active").get("type"));
	}

	@Test
	public void manyToOneAndOneToManyRelations() throws Throwable {
		// The many-to-one relation becomes a foreign-key field department_id that reads
		// department/id and is not part of the primary key.
		Map<String, Map<String, Object>> employee = derive("Employee", null);
		assertFalse(employee.containsKey("department"));
		Map<String, Object> fk = employee.get("department_id");
		assertEquals("Department_JPA.id", fk.get("foreignKey"));
		assertEquals("department/id", fk.get("valueXPath"));
		assertFalse(fk.containsKey("primaryKey"));

		// The one-to-many side keeps mappedBy and is marked multiple with the string "true", typed
		// as the Employee datasource.
		Map<String, Object> employees = derive("Department", null).get("employees");
		assertEquals("department", employees.get("mappedBy"));
		assertEquals("true", employees.get("multiple"));
		assertEquals("Employee_JPA", employees.get("type"));
		assertTrue(employees.get("javaClass").toString().endsWith(".Employee"));
	}
}
