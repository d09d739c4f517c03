/*
 * A Department "I10 Dept" and an Employee in it are added once before the tests; the tests then
 * check per-field validation errors, values from the related Department, and which definition
 * details metadata leaves out. values builds the values member of an Employee request. error reads
 * the JSON text of one field's entry in the first errors element.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Validation, related records (includeFrom) and metadata on the example's Employee and Department. */
public class ValidationRelationsMetadataTest {

	/**
	 * Set once in the BeforeClass from the fetched row and used as the departmentId of valid
	 * employees.
	 */
	private static long deptId;

	@BeforeClass
	public static void employeeInDepartment() throws Throwable {
		Host.op("Department", "add", "\"values\":{\"name\":\"I10 Dept\"}");
		deptId = Host.op("Department", "fetch", "\"criteria\":{\"name\":\"I10 Dept\"}").get("data").get(0).get("id").asLong();
		JsonNode added = Host.op("Employee", "add", values("I10 Ann", "i10-ann@x.org", 500, deptId));
		// The response is the assertion message, so any errors are shown when the add fails.
		assertEquals(added.toString(), 1, added.get("status").asInt());
	}

	private static String values(String name, String email, int salary, long departmentId) {
		return "\"values\":{\"name\":\"" + name + "\",\"email\":\"" + email + "\",\"salary\":" + salary
				+ ",\"departmentId\":" + departmentId + "}";
	}

	private static String error(JsonNode response, String field) {
		JsonNode e = response.get("errors").get(0).get(field);
		// toString gives JSON text, so a string error comes with quotes, which contains still
		// matches; null means the field has no error.
		return e == null ? null : e.toString();
	}

	@Test
	public void validationAnswersPerFieldAndValidateDoesNotWrite() throws Throwable {
		JsonNode bad = Host.op("Employee", "add", "\"values\":{\"email\":\"bad\",\"salary\":-5}");
		assertEquals(-11, bad.get("status").asInt());
		assertTrue(error(bad, "name"), error(bad, "name").contains("Field is required"));
		assertTrue(error(bad, "salary"), error(bad, "salary").contains("Must be greater than 0"));
		assertTrue(error(bad, "email"), error(bad, "email").contains("bad is no e-mail address"));

		// unique e-mail taken, no such department, a name with a blank around it (serverCustom)
		JsonNode clash = Host.op("Employee", "add", values(" I10 Bob", "i10-ann@x.org", 250, 987654));
		assertEquals(-11, clash.get("status").asInt());
		assertTrue(error(clash, "email"), error(clash, "email").contains("Value must be unique"));
		assertTrue(error(clash, "departmentId"), error(clash, "departmentId").contains("Related record does not exist"));
		assertTrue(error(clash, "name"), error(clash, "name").contains("no blanks around the name"));
		// Salary 250 passes, so errors on other fields add no entry for salary.
		assertNull(error(clash, "salary"));

		JsonNode checked = Host.op("Employee", "validate", values("I10 Val", "i10-val@x.org", 200, deptId));
		assertEquals(checked.toString(), 1, checked.get("status").asInt());
		// The validate answered status 1, yet a fetch by its e-mail finds no row, so nothing was
		// written.
		assertEquals(0, Host.op("Employee", "fetch", "\"criteria\":{\"email\":\"i10-val@x.org\"}").get("data").size());
	}

	@Test
	public void fetchIncludesAndFiltersOnRelatedValues() throws Throwable {
		// The alias deptName comes from additionalOutputs; departmentName comes back without being
		// asked for.
		JsonNode own = Host.op("Employee", "fetch", "\"criteria\":{\"email\":\"i10-ann@x.org\"},"
				+ "\"additionalOutputs\":\"deptName!Department.name\"").get("data").get(0);
		assertEquals("I10 Dept", own.get("departmentName").asText());
		assertEquals("I10 Dept", own.get("deptName").asText());

		// Filtering on the related departmentName finds Ann alone, as long as no other employee is
		// in I10 Dept.
		JsonNode byDept = Host.op("Employee", "fetch", "\"criteria\":{\"departmentName\":\"I10 Dept\"}").get("data");
		assertEquals(1, byDept.size());
		assertEquals("i10-ann@x.org", byDept.get(0).get("email").asText());
	}

	@Test
	public void metadataOfOneAllAndLoadSchema() throws Throwable {
		JsonNode employee = Host.call("getDSMetaData Employee");
		assertEquals("Employee", employee.get("ID").asText());
		assertNull(employee.get("beanClassName"));
		Set<String> validators = new HashSet<>();
		for (JsonNode field : employee.get("fields")) {
			assertNull(field.get("includeFrom"));
			if (field.get("validators") != null) for (JsonNode v : field.get("validators")) {
				assertNull(v.get("serverCondition"));
				validators.add(v.get("type").asText());
			}
		}
		assertTrue(validators.toString(), validators.contains("serverCustom") && validators.contains("isUnique"));
		for (JsonNode binding : employee.get("operationBindings")) assertNull(binding.get("customJQL"));

		JsonNode all = Host.call("getAllDSMetaData");
		Set<String> ids = new HashSet<>();
		for (JsonNode ds : all) ids.add(ds.get("ID").asText());
		assertTrue(ids.toString(), ids.contains("Department") && ids.contains("Employee"));
		// The count must equal the manager's registered datasources, so getAllDSMetaData answers
		// one entry for each.
		assertEquals(Launcher.call(Host.get().service(Launcher.MANAGER), "countRegisteredDataSources"), all.size());

		// With rest null, Host.op adds nothing after operationConfig; dsData holds the definition
		// text, which also leaves out beanClassName.
		JsonNode schema = Host.op("Employee", "loadSchema", null).get("data").get(0);
		assertEquals("Employee", schema.get("dsName").asText());
		assertFalse(schema.get("dsData").asText().contains("beanClassName"));

		// Read through Host.get().call, because Host.call would throw on the ERROR answer; the
		// next line shows the launcher still answers afterwards.
		assertTrue(Host.get().call("getDSMetaData NoSuchI10DS").startsWith("ERROR"));
		assertEquals("Department", Host.call("getDSMetaData Department").get("ID").asText());
	}
}
