/*
 * Checks how the jpa2 datasource filters, sorts and pages Employee rows by sending fetch requests
 * through DataRequestsTest.call. Four rows are added once before all tests, and each criterion is
 * ANDed with the e-mail domain filter, so rows added by other tests never show up. Expected names
 * are joined in the order the datasource returns them; with sortBy name, bob follows the
 * capitalised names.
 */
package launcher;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The criteria-to-JPQL translation of the jpa2 datasource, over four Employee rows of this class (e-mail domain @i8r.x). */
public class CriteriaToJpqlTest {

	@BeforeClass
	public static void rows() throws Throwable {
		// Dee has no salary, which the null checks and range tests rely on.
		DataRequestsTest.call("add", "", "'values':[{'name':'Ann','email':'ann@i8r.x','salary':100},{'name':'bob','email':'bob@i8r.x','salary':200},"
				+ "{'name':'Cy_1%','email':'cy@i8r.x','salary':300},{'name':'Dee','email':'dee@i8r.x'}]");
	}

	/** Names, sorted by name, of this class's rows that match the criterion; quotes written '. */
	static String names(String criterion) throws Throwable {
		// Wraps the criterion in an AdvancedCriteria "and" together with the domain filter and
		// sorts by name.
		return names(fetch("", "'criteria':{'_constructor':'AdvancedCriteria','operator':'and','criteria':[" + criterion
				+ ",{'fieldName':'email','operator':'endsWith','value':'@i8r.x'}]},'sortBy':['name']"));
	}

	static JsonNode fetch(String config, String rest) throws Throwable {
		return DataRequestsTest.call("fetch", config, rest);
	}

	static String names(JsonNode response) {
		StringBuilder b = new StringBuilder();
		// Gives "" when no row matches.
		for (JsonNode r : response.get("data")) b.append(b.length() == 0 ? "" : ",").append(r.get("name").asText());
		return b.toString();
	}

	static String c(String field, String operator, String value) {
		// The value is inserted as written, so callers quote strings, bracket lists or pass null.
		return "{'fieldName':'" + field + "','operator':'" + operator + "','value':" + value + "}";
	}

	@Test
	public void equality() throws Throwable {
		assertEquals("Ann", names(c("name", "equals", "'Ann'")));
		// equals is case-sensitive: 'ann' finds nothing.
		assertEquals("", names(c("name", "equals", "'ann'")));
		assertEquals("Cy_1%,Dee,bob", names(c("name", "notEqual", "'Ann'")));
		assertEquals("Ann", names(c("name", "iEquals", "'ANN'")));
		assertEquals("Cy_1%,Dee,bob", names(c("name", "iNotEqual", "'ANN'")));
	}

	@Test
	public void ranges() throws Throwable {
		// The salaries are 100, 200, 300 and null: greaterThan 100 gives 200 and 300.
		assertEquals("Cy_1%,bob", names(c("salary", "greaterThan", "100")));
		assertEquals("Cy_1%,bob", names(c("salary", "greaterOrEqual", "200")));
		// without strictSQLFiltering a null counts as lower than any bound
		assertEquals("Ann,Dee", names(c("salary", "lessThan", "200")));
		// lessOrEqual 200 gives 100, 200 and Dee's null.
		assertEquals("Ann,Dee,bob", names(c("salary", "lessOrEqual", "200")));
		// between excludes both ends, so only 200 is left; betweenInclusive takes 100 through 300
		// but not the null.
		assertEquals("bob", names("{'fieldName':'salary','operator':'between','start':100,'end':300}"));
		assertEquals("Ann,Cy_1%,bob", names("{'fieldName':'salary','operator':'betweenInclusive','start':100,'end':300}"));
		// Compared without case, ann and bob lie between "a" and "bob", while cy_1% and dee sort
		// after bob.
		assertEquals("Ann,bob", names("{'fieldName':'name','operator':'iBetweenInclusive','start':'a','end':'BOB'}"));
	}

	@Test
	public void textMatching() throws Throwable {
		// The underscore is matched literally rather than as a LIKE wildcard, which would match
		// every name.
		assertEquals("Cy_1%", names(c("name", "contains", "'_'")));
		// startsWith is case-sensitive, so lowercase bob does not match.
		assertEquals("", names(c("name", "startsWith", "'B'")));
		assertEquals("bob", names(c("name", "iStartsWith", "'B'")));
		assertEquals("Dee", names(c("name", "iEndsWith", "'EE'")));
		assertEquals("Cy_1%", names(c("name", "iContains", "'Y_1'")));
		assertEquals("Cy_1%,Dee,bob", names(c("name", "iNotContains", "'N'")));
		// iMatchesPattern applies to the whole name, so only names starting with b match;
		// iContainsPattern below matches bob, the only name containing an o.
		assertEquals("bob", names(c("name", "iMatchesPattern", "'B*'")));
		assertEquals("bob", names(c("name", "iContainsPattern", "'O*'")));
		assertEquals("Ann,Cy_1%,bob", names(c("name", "notEndsWith", "'e'")));
		// simple criteria follow the request's textMatchStyle; the default is exact, ignoring case
		assertEquals("Ann", names(fetch("", "'criteria':{'name':'ANN','email':'ann@i8r.x'}")));
		assertEquals("", names(fetch(",'textMatchStyle':'exactCase'", "'criteria':{'name':'ANN','email':'ann@i8r.x'}")));
		// % is also matched literally under substring matching.
		assertEquals("Cy_1%", names(fetch(",'textMatchStyle':'substring'", "'criteria':{'name':'Y_1%'}")));
		assertEquals("Cy_1%", names(fetch(",'textMatchStyle':'startsWith'", "'criteria':{'name':'cY_1'}")));
	}

	@Test
	public void nullChecksAndSets() throws Throwable {
		// isNull and notNull take no value.
		assertEquals("Dee", names("{'fieldName':'salary','operator':'isNull'}"));
		assertEquals("Ann,Cy_1%,bob", names("{'fieldName':'salary','operator':'notNull'}"));
		assertEquals("Ann,Dee", names(c("name", "inSet", "['Ann','Dee']")));
		assertEquals("Cy_1%,bob", names(c("name", "notInSet", "['Ann','Dee']")));
		// In simple criteria a list value acts as a set; the e-mail list limits the result to this
		// class's rows.
		assertEquals("Ann,Dee", names(fetch("", "'criteria':{'name':['Ann','Dee'],'email':['ann@i8r.x','dee@i8r.x']},'sortBy':['name']")));
	}

	@Test
	public void andOrNot() throws Throwable {
		String annOr300 = "[" + c("name", "equals", "'Ann'") + "," + c("salary", "equals", "300") + "]";
		// Ann matches by name and Cy_1% by salary 300.
		assertEquals("Ann,Cy_1%", names("{'operator':'or','criteria':" + annOr300 + "}"));
		// not covers the two rows that match neither, including Dee, whose salary is null.
		assertEquals("Dee,bob", names("{'operator':'not','criteria':" + annOr300 + "}"));
		// lessThan 200 alone gives Ann and Dee; notNull drops Dee.
		assertEquals("Ann", names("{'operator':'and','criteria':[" + c("salary", "lessThan", "200") + "," + c("salary", "notNull", "null") + "]}"));
	}

	@Test
	public void sortAndPage() throws Throwable {
		String mine = "'criteria':{'_constructor':'AdvancedCriteria','operator':'and','criteria':[{'fieldName':'email','operator':'endsWith','value':'@i8r.x'}]}";
		// Salary descending gives 300, 200, 100, and Dee's null comes last.
		assertEquals("Cy_1%,bob,Ann,Dee", names(fetch("", mine + ",'sortBy':['-salary','name']")));
		// Sorted by name the rows are Ann, Cy_1%, Dee, bob; startRow 2 to endRow 4 returns the
		// third and fourth, while totalRows still counts all four.
		JsonNode page = fetch("", mine + ",'sortBy':['name'],'startRow':2,'endRow':4");
		assertEquals("Dee,bob", names(page));
		assertEquals(4, page.get("totalRows").asInt());
		assertEquals(4, page.get("endRow").asInt());
	}
}
