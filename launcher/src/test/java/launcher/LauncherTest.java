/*
 * Checks that every bundle of the launched example is ACTIVE, then adds a Department named Launch
 * and fetches it back by name with status 1.
 */
package launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osgi.framework.Bundle;

import com.fasterxml.jackson.databind.JsonNode;

public class LauncherTest {

	@Test
	public void startsEveryBundleAndAnswersAFetch() throws Throwable {
		for (Bundle b : Host.get().getContext().getBundles()) {
			assertEquals(b.getSymbolicName(), Bundle.ACTIVE, b.getState());
		}
		Host.op("Department", "add", "\"values\":{\"name\":\"Launch\"}");
		JsonNode fetched = Host.op("Department", "fetch", "\"criteria\":{\"name\":\"Launch\"}");
		assertEquals(1, fetched.get("status").asInt());
		assertEquals("Launch", fetched.get("data").get(0).get("name").asText());
	}
}
