/*
 * Runs each kind of data request on the Employee datasource through Host.call, building a
 * handleRequest line per operation. Single quotes are swapped for double quotes, so no test value
 * may contain an apostrophe. Each test gives its rows its own e-mail domain and filters on it, so
 * rows from other tests in the shared database do not change its counts.
 */
package launcher;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Data requests on the jpa2 datasource Employee: one test per job, rows marked by their e-mail domain. */
public class DataRequestsTest {

	/** handleRequest line for one Employee operation; quotes written ' for brevity. */
	static String line(String type, String config, String rest) {
		return ("handleRequest {'transactionNum':1,'operations':[" + op(type, config, rest) + "]}").replace('\'', '"');
	}

	static String op(String type, String config, String rest) {
		// config is spliced into operationConfig after operationType and rest after
		// operationConfig, so config must be empty or start with a comma, and rest holds request
		// members such as criteria or values.
		return "{'appID':'builtinApplication','operation':'" + type + "','operationConfig':{'dataSource':'Employee','operationType':'"
				+ type + "'" + config + "}," + rest + "}";
	}

	static JsonNode call(String type, String config, String rest) throws Throwable {
		// The answer is an array with one response per operation; its first element is this
		// operation's response.
		return Host.call(line(type, config, rest)).get(0);
	}

	@Test
	public void addsRecordsAndSeesThemBack() throws Throwable {
		JsonNode added = call("add", "", "'values':[{'name':'Ann','email':'ann@i8a.x','salary':10},{'name':'Bo','email':'bo@i8a.x'}]");
		assertEquals(2, added.get("affectedRows").asInt());
		// The id of Bo, the second record added.
		long id = added.get("data").get(1).get("id").asLong();
		JsonNode fetched = call("fetch", "", "'criteria':{'id':" + id + "}");
		assertEquals("Bo", fetched.get("data").get(0).get("name").asText());
		assertEquals("bo@i8a.x", fetched.get("data").get(0).get("email").asText());
	}

	@Test
	public void fetchesBySubstringSortedAndPaged() throws Throwable {
		call("add", "", "'values':[{'name':'F1','email':'f1@i8f.x','salary':1},{'name':'F2','email':'f2@i8f.x','salary':2},{'name':'F3','email':'f3@i8f.x','salary':3}]");
		// The substring match ignores case, so '@I8F.' finds all three rows. Sorted by salary
		// descending they are F3, F2, F1, and rows 1 to 3 give F2 and F1.
		JsonNode page = call("fetch", ",'textMatchStyle':'substring'", "'criteria':{'email':'@I8F.'},'sortBy':['-salary'],'startRow':1,'endRow':3");
		assertEquals(3, page.get("totalRows").asInt());
		assertEquals(1, page.get("startRow").asInt());
		assertEquals(3, page.get("endRow").asInt());
		assertEquals("F2", page.get("data").get(0).get("name").asText());
		assertEquals("F1", page.get("data").get(1).get("name").asText());
	}

	@Test
	public void updatesAndRemovesByPrimaryKey() throws Throwable {
		// values may be a single object; the added record still arrives as the first element of
		// data.
		long id = call("add", "", "'values':{'name':'Up','email':'up@i8u.x','salary':5}").get("data").get(0).get("id").asLong();
		JsonNode updated = call("update", "", "'values':{'id':" + id + ",'salary':6}");
		assertEquals(1, updated.get("affectedRows").asInt());
		// An update's data is the record itself, not a list.
		assertEquals(6, updated.get("data").get("salary").asInt());
		assertEquals(1, call("remove", "", "'criteria':{'id':" + id + "}").get("affectedRows").asInt());
		assertEquals(0, call("fetch", "", "'criteria':{'id':" + id + "}").get("totalRows").asInt());
		// a client's own allowMultiUpdate does not widen a remove past the primary key
		call("add", "", "'values':{'name':'Keep','email':'keep@i8u.x'}");
		// The criterion is not the primary key, so nothing is removed.
		assertEquals(0, call("remove", ",'allowMultiUpdate':true", "'criteria':{'email':'keep@i8u.x'}").get("affectedRows").asInt());
	}

	@Test
	public void runsCustomJQLQueryAndUpdate() throws Throwable {
		call("add", "", "'values':[{'name':'C1','email':'c1@i8c.x','salary':100},{'name':'C2','email':'c2@i8c.x','salary':200}]");
		// The LIKE pattern '%@i8c.x' selects both rows, so both are raised.
		JsonNode raised = call("custom", ",'operationId':'raise'", "'values':{'raise':50,'email':'%@i8c.x'}");
		assertEquals(2, raised.get("affectedRows").asInt());
		// After the raise of 50 the salaries are 150 and 250; both count in totalRows, and the
		// page from row 0 to 1 holds only the row at 150.
		JsonNode found = call("custom", ",'operationId':'bySalary'", "'values':{'salary':150,'email':'%@i8c.x'},'startRow':0,'endRow':1");
		assertEquals(2, found.get("totalRows").asInt());
		assertEquals(1, found.get("data").size());
		assertEquals(150, found.get("data").get(0).get("salary").asInt());
	}

	@Test
	public void runsCustomSQLQueryAndUpdate() throws Throwable {
		call("add", "", "'values':[{'name':'S1','email':'s1@i8s.x','salary':5200},{'name':'S2','email':'s2@i8s.x','salary':3000},{'name':'S3','email':'s3@i8s.x','salary':4100}]");
		// Of 5200, 3000 and 4100, only the last two are below 5000. Raising s2 by 2500 puts it at
		// 5500, which leaves 4100.
		assertEquals("[3000, 4100]", salaries(call("custom", ",'operationId':'belowSQL'", "'values':{'limit':5000}")));
		assertEquals(1, call("custom", ",'operationId':'raiseSQL'", "'values':{'raise':2500,'email':'s2@i8s.x'}").get("affectedRows").asInt());
		assertEquals("[4100]", salaries(call("custom", ",'operationId':'belowSQL'", "'values':{'limit':5000}")));
	}

	/** The salaries of the answer's records with an @i8s.x address, in their order. */
	static String salaries(JsonNode answer) {
		List<Integer> salaries = new ArrayList<>();
		// Only this test's rows are kept, because the custom SQL query also returns rows from
		// other tests.
		for (JsonNode record : answer.get("data")) if (record.get("email").asText().endsWith("@i8s.x")) salaries.add(record.get("salary").asInt());
		return salaries.toString();
	}

	@Test
	public void runsAQueueInOrderAndASingleRequest() throws Throwable {
		// One queue of two operations: the fetch sees the row the add just wrote, and its
		// queueStatus is 0.
		JsonNode answers = Host.call(("handleRequest {'transactionNum':2,'operations':[" + op("add", "", "'values':{'name':'Q1','email':'q1@i8q.x'}") + ","
				+ op("fetch", "", "'criteria':{'email':'q1@i8q.x'}") + "]}").replace('\'', '"'));
		assertEquals("add", answers.get(0).get("operationType").asText());
		assertEquals("Q1", answers.get(1).get("data").get(0).get("name").asText());
		assertEquals(0, answers.get(1).get("queueStatus").asInt());
		// handleSingleRequest takes a bare operation rather than a queue.
		JsonNode single = Host.call(("handleSingleRequest " + op("fetch", "", "'criteria':{'email':'q1@i8q.x'}")).replace('\'', '"')).get(0);
		assertEquals(1, single.get("totalRows").asInt());
	}

	@Test
	public void answersHarmlessMistakes() throws Throwable {
		// An update without a primary key reports status 1 but changes no row.
		JsonNode noPK = call("update", "", "'values':{'salary':7}");
		assertEquals(1, noPK.get("status").asInt());
		assertEquals(0, noPK.get("affectedRows").asInt());
		// A missing datasource gives status 0 with the message as data.
		JsonNode noDS = Host.op("NoSuchDS", "fetch", null);
		assertEquals(0, noDS.get("status").asInt());
		assertEquals("Datasource NoSuchDS not found.", noDS.get("data").asText());
		// A custom operation with no query also reports status 1 and 0 affected rows.
		JsonNode noQuery = call("custom", ",'operationId':'noQuery'", "'values':{}");
		assertEquals(1, noQuery.get("status").asInt());
		assertEquals(0, noQuery.get("affectedRows").asInt());
	}
}
