/*
 * Each test sends a handleRequest line to the shared launcher and checks the JSON it answers for
 * the example's server-object datasources (DmiNew, DmiOsgi, View, DmiFile, DmiMissing). Host.op
 * builds a one-operation queue for builtinApplication. assertFailsWith covers requests that answer
 * nothing by searching the OSGi log for the exception text. All tests use one launcher started by
 * Host, so rows and log entries from earlier tests stay visible.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Server-object calls (DMI), datasources loaded by name from ds.xml files, getService and loadClass. */
public class DmiTest {

	/** The request gives no response, and the OSGi log holds the error it failed with. */
	private static void assertFailsWith(String ds, String type, String config, String rest, String error) throws Throwable {
		// The request is built here rather than by Host.op so that config can add operationConfig
		// members (it must be empty or start with a comma), and so the raw answer can be compared
		// with "[]", which shows that no response came back. The rest argument must not be empty,
		// because a comma always comes before it.
		assertEquals("[]", Host.get().call("handleRequest {\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\""
				+ type + "\",\"operationConfig\":{\"dataSource\":\"" + ds + "\",\"operationType\":\"" + type + "\"" + config + "}," + rest + "}]}"));
		// The whole log is searched, so a matching exception logged earlier in the same JVM also
		// satisfies the check. Entries without an exception are skipped.
		Enumeration<?> log = (Enumeration<?>) Launcher.call(Host.get().service("org.osgi.service.log.LogReaderService"), "getLog");
		while (log.hasMoreElements()) {
			Object exception = Launcher.call(log.nextElement(), "getException");
			if (exception != null && exception.toString().contains(error)) return;
		}
		throw new AssertionError("not logged: " + error);
	}

	@Test
	public void serverClassAndOsgiServiceAnswer() throws Throwable {
		JsonNode fetched = Host.op("DmiNew", "fetch", "\"criteria\":{\"name\":\"dmi-fetch\"}");
		assertEquals("[{\"note\":\"fetched by fetch\",\"name\":\"dmi-fetch\"}]", fetched.get("data").toString());
		assertEquals("added", Host.op("DmiNew", "add", "\"values\":{\"name\":\"dmi-add\"}").get("data").get("note").asText());
		JsonNode service = Host.op("DmiOsgi", "fetch", "\"criteria\":{\"name\":\"dmi-osgi\"}");
		assertEquals("Hello dmi-osgi from the service", service.get("data").get("greeting").asText());
	}

	@Test
	public void methodArgumentsAreVelocityExpressions() throws Throwable {
		JsonNode greeted = Host.op("DmiNew", "custom", "\"criteria\":{\"name\":\"dmi-velocity\"}");
		assertEquals("Hello dmi-velocity", greeted.get("data").get("note").asText());
	}

	@Test
	public void factoryCreatesTheServerObject() throws Throwable {
		// The operationId byFactory picks a binding whose server object comes from a factory; the
		// answer matches that of a plain fetch.
		JsonNode made = Host.call("handleRequest {\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"fetch\","
				+ "\"operationConfig\":{\"dataSource\":\"DmiNew\",\"operationType\":\"fetch\",\"operationId\":\"byFactory\"},\"criteria\":{\"name\":\"dmi-factory\"}}]}").get(0);
		assertEquals("[{\"note\":\"fetched by fetch\",\"name\":\"dmi-factory\"}]", made.get("data").toString());
		// The noFactory binding names a factory class that cannot be found, so the request answers
		// nothing and the class lookup error is logged.
		assertFailsWith("DmiNew", "fetch", ",\"operationId\":\"noFactory\"", "\"criteria\":{\"name\":\"dmi-x\"}",
				"Failed to lookup class by name: org.lordenor.example.NoSuchFactory");
	}

	@Test
	public void viewDataSourceAnswersItsServerObject() throws Throwable {
		assertEquals("[{\"note\":\"fetched by fetch\",\"name\":\"dmi-view\"}]", Host.op("View", "fetch", "\"criteria\":{\"name\":\"dmi-view\"}").get("data").toString());
		// View datasources report serverType "view" in their metadata; field 1 is the note the
		// server object adds.
		JsonNode meta = Host.call("getDSMetaData View");
		assertEquals("view", meta.get("serverType").asText());
		assertEquals("note", meta.get("fields").get(1).get("name").asText());
	}

	@Test
	public void datasourceByNameComesFromItsFileAndAgain() throws Throwable {
		assertEquals("dmi-file1", Host.op("DmiFile", "fetch", "\"criteria\":{\"name\":\"dmi-file1\"}").get("data").get(0).get("name").asText());
		// The second fetch finds the same datasource by name again after the first one has loaded
		// it from its file.
		assertEquals("dmi-file2", Host.op("DmiFile", "fetch", "\"criteria\":{\"name\":\"dmi-file2\"}").get("data").get(0).get("name").asText());
	}

	@Test
	public void getServiceAndLoadClass() throws Throwable {
		// Only the prefix before "@" is checked, because the rest of the service's toString varies
		// from run to run.
		assertTrue(Host.get().call("getService org.lordenor.example.DmiGreeter").startsWith("org.lordenor.example.DmiGreeterImpl@"));
		assertEquals("class org.lordenor.example.DmiServer", Host.get().call("loadClass org.lordenor.example.DmiServer"));
	}

	@Test
	public void mistakesAreReported() throws Throwable {
		assertFailsWith("DmiNew", "update", "", "\"values\":{\"name\":\"dmi-x\"}", "methodName=\"noSuchMethod\", but no such public method");
		assertFailsWith("DmiNew", "remove", "", "\"values\":{\"name\":\"dmi-x\"}", "multiple methods named: twice");
		// An unknown datasource is answered as a normal response with status 0 and a message, not
		// as an ERROR line, so Host.call does not throw.
		JsonNode missing = Host.op("DmiMissing", "fetch", "\"criteria\":{\"name\":\"dmi-x\"}");
		assertEquals(0, missing.get("status").asInt());
		assertEquals("Datasource DmiMissing not found.", missing.get("data").asText());
	}

	/** Without methodArguments each parameter gets the object of its type. */
	@Test
	public void argumentsByParameterType() throws Throwable {
		JsonNode args = Host.call("handleRequest {\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"fetch\","
				+ "\"operationConfig\":{\"dataSource\":\"DmiNew\",\"operationType\":\"fetch\",\"operationId\":\"dmiArgs\"},\"criteria\":{\"name\":\"dmi-args\"}}]}").get(0);
		// criteria map, connection null, logger, datasource, request, request context
		assertEquals("{\"note\":\"true true DmiNew dmiArgs true\",\"name\":\"dmi-args\"}", args.get("data").toString());
	}

	@Test
	public void bindingsThatFallBackToTheBuiltinPath() throws Throwable {
		// no binding and no serverObject; a datasource-level serverObject serves CRUD types only
		assertTrue(Host.op("DmiNew", "validate", "\"values\":{\"name\":\"dmi-v\"}").get("data").isNull());
		// validate on DmiOsgi takes the same builtin path as on DmiNew and answers null data.
		assertTrue(Host.op("DmiOsgi", "validate", "\"values\":{\"greeting\":\"dmi-v\"}").get("data").isNull());
		// a datasource-level serverObject needs a binding for the type
		assertFailsWith("DmiOsgi", "update", "", "\"values\":{\"greeting\":\"dmi-u\"}", "Attempt to call unknown operationType: update");
	}
}
