/*
 * Checks the in-memory criteria operators against one fixed row. Each case builds a raw criterion
 * map, parses it with Evaluator.parseAdvancedCriteria and asserts whether
 * Evaluator.valuesMatchCriteria accepts ROW. The helpers c, range and logical build the three
 * shapes of map: a field criterion with a value, a field criterion with start and end, and an
 * operator over a list of sub-criteria. The ROW values are picked so that each expectation follows
 * from them, such as age 30 sitting on the lower bound of 30..40.
 */
package org.lordenor.datasource.criteria;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The in-memory criteria operators (DefaultOperators) through Evaluator, grouped by family. */
public class EvaluatorOperatorsTest {

	/**
	 * The name and nick differ only by case, so case-sensitive and case-insensitive operators
	 * split on them. The note is present with a null value for isNull.
	 */
	private static final Map<String, Object> ROW = new HashMap<>();
	static {
		ROW.put("name", "Alice Smith");
		ROW.put("nick", "alice smith");
		ROW.put("age", 30);
		ROW.put("limit", 40);
		ROW.put("price", new BigDecimal("1.0"));
		ROW.put("note", null);
	}

	private static Map<String, Object> c(String field, String op, Object value) {
		Map<String, Object> m = new HashMap<>();
		m.put("fieldName", field);
		m.put("operator", op);
		// The value key is left out when it is null, so isNull and notNull criteria carry only a
		// field and an operator.
		if (value != null) m.put("value", value);
		return m;
	}

	private static Map<String, Object> range(String field, String op, Object start, Object end) {
		Map<String, Object> m = c(field, op, null);
		m.put("start", start);
		m.put("end", end);
		return m;
	}

	private static Map<String, Object> logical(String op, Map<?, ?>... criteria) {
		Map<String, Object> m = new HashMap<>();
		m.put("operator", op);
		m.put("criteria", Arrays.asList(criteria));
		return m;
	}

	private static boolean matches(Map<String, Object> raw) throws Exception {
		return new Evaluator().valuesMatchCriteria(ROW, Evaluator.parseAdvancedCriteria(raw));
	}

	/**
	 * The raw map's text is the assertion message, so a failing case names its own criterion.
	 */
	private static void check(boolean expected, Map<String, Object> raw) throws Exception {
		assertEquals(raw.toString(), expected, matches(raw));
	}

	@Test
	public void equalityOperators() throws Exception {
		check(true, c("name", "equals", "Alice Smith"));
		check(false, c("name", "equals", "alice smith"));
		check(true, c("name", "notEqual", "Bob"));
		// BigDecimal.equals finds 1.0 and 1.00 unequal because their scales differ, so this
		// passing case shows that equals compares them by numeric value.
		check(true, c("price", "equals", new BigDecimal("1.00")));
		check(true, c("name", "iEquals", "ALICE SMITH"));
		check(false, c("name", "iNotEqual", "alice SMITH"));
	}

	@Test
	public void comparisonAndRangeOperators() throws Exception {
		check(true, c("age", "greaterThan", 29));
		check(false, c("age", "lessThan", 30));
		check(true, c("age", "greaterOrEqual", 30));
		check(true, c("age", "lessOrEqual", 30));
		check(true, range("age", "between", 20, 40));
		// With age 30, the range 30..40 fails for between and passes for betweenInclusive, so
		// between excludes its ends.
		check(false, range("age", "between", 30, 40));
		check(true, range("age", "betweenInclusive", 30, 40));
	}

	@Test
	public void textOperators() throws Exception {
		check(true, c("name", "contains", "ce Sm"));
		check(false, c("name", "contains", "ce sm"));
		check(true, c("name", "iContains", "CE SM"));
		check(true, c("name", "startsWith", "Ali"));
		check(true, c("name", "iEndsWith", "SMITH"));
		check(false, c("name", "notEndsWith", "Smith"));
		check(true, c("name", "iNotContains", "bob"));
		check(true, c("name", "regexp", "^A.*h$"));
		check(true, c("name", "iregexp", "^a.*H$"));
	}

	@Test
	public void nullAndSetOperators() throws Exception {
		check(true, c("note", "isNull", null));
		check(false, c("name", "isNull", null));
		check(true, c("name", "notNull", null));
		List<String> set = Arrays.asList("Bob", "Alice Smith");
		check(true, c("name", "inSet", set));
		check(false, c("name", "notInSet", set));
	}

	@Test
	public void fieldToFieldOperators() throws Exception {
		// For the Field operators the value names another ROW field. Alice Smith against alice
		// smith fails exactly and passes when case is ignored, and age 30 lies below limit 40.
		check(false, c("name", "equalsField", "nick"));
		check(true, c("name", "iEqualsField", "nick"));
		check(true, c("age", "lessThanField", "limit"));
		check(false, c("age", "greaterOrEqualField", "limit"));
		check(true, c("name", "iStartsWithField", "nick"));
	}

	@Test
	public void logicalOperators() throws Exception {
		Map<String, Object> yes = c("age", "equals", 30), no = c("age", "equals", 31);
		check(true, logical("and", yes, c("name", "startsWith", "A")));
		check(false, logical("and", yes, no));
		check(true, logical("or", no, yes));
		check(false, logical("or", no, no));
		// not takes one sub-criterion and inverts it: age equals 31 is false, so not gives true.
		check(true, logical("not", no));
		check(false, logical("not", yes));
	}
}
