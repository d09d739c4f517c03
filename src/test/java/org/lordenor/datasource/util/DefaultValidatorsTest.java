/*
 * Checks DefaultValidators.validateField with one validator at a time on field "f", asserting null
 * for a pass and the exact message for a fail.
 */
package org.lordenor.datasource.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.lordenor.datasource.ValidationContext;

/** The built-in validators, family by family, on their pass and fail branch. */
public class DefaultValidatorsTest {

	/** Runs one validator on field "f" of the record; gives its message, or null when it passes. */
	private static String run(Map<String, Object> record, String type, Object... params) throws Exception {
		// The validator map holds its type and the parameter pairs given after it, such as "min",
		// 1.
		Map<String, Object> validator = new HashMap<>();
		validator.put("type", type);
		for (int i = 0; i < params.length; i += 2) validator.put((String) params[i], params[i + 1]);
		ValidationContext context = new ValidationContext(new HashMap());
		// The context gets an empty template map and the record under test before validation runs.
		context.addToTemplateContext(new HashMap());
		context.setCurrentRecord(record);
		// validateField returns null when every validator passes; otherwise the report maps the
		// field name to an ErrorMessage.
		ErrorReport report = DefaultValidators.validateField(new HashMap(), record, "f",
				Collections.singletonList(validator), context);
		return report == null ? null : ((ErrorMessage) report.get("f")).getErrorString();
	}

	/**
	 * Wraps a single value as field "f" of a one-field record.
	 */
	private static String run(Object value, String type, Object... params) throws Exception {
		Map<String, Object> record = new HashMap<>();
		record.put("f", value);
		return run(record, type, params);
	}

	@Test
	public void typeChecks() throws Exception {
		assertNull(run("42", "isInteger"));
		assertEquals("Must be a whole number.", run("4.2x", "isInteger"));
		assertNull(run(42, "integerOrIdentifier"));
		assertNull(run("true", "isBoolean"));
		assertEquals("Must be a true/false value", run(Arrays.asList(1), "isBoolean"));
		assertNull(run("2.5", "isFloat"));
		assertEquals("Must be a valid decimal.", run("two", "isFloat"));
	}

	@Test
	public void ranges() throws Exception {
		assertNull(run(5, "integerRange", "min", 1, "max", 9));
		// 10 exceeds max 9, so the message names the upper bound.
		assertEquals("Must be less than 9", run(10, "integerRange", "min", 1, "max", 9));
		assertNull(run("abc", "lengthRange", "min", 2, "max", 4));
		assertEquals("Must be between 2-4 characters long", run("a", "lengthRange", "min", 2, "max", 4));
		assertNull(run(1.5, "floatRange", "min", 1, "max", 2));
		// floatRange fails here with only the generic text.
		assertEquals("Validation failed", run(0.5, "floatRange", "min", 1, "max", 2));
		assertNull(run("2020-01-31", "dateRange", "max", "2020-01-31", "inclusive", true));
		// With inclusive false, a date equal to max is rejected; with true, as above, it passes.
		assertEquals("Must be earlier than 2020-01-31", run("2020-01-31", "dateRange", "max", "2020-01-31", "inclusive", false));
	}

	@Test
	public void textAndPatterns() throws Exception {
		assertNull(run("a-12", "regexp", "expression", "^[a-z]-[0-9]+$"));
		// $value in the custom errorMessage is replaced by the checked value, "ab".
		assertEquals("ab is no code", run("ab", "regexp", "expression", "^[a-z]-[0-9]+$",
				"errorMessage", "$value is no code"));
		assertNull(run("abcdef", "contains", "substring", "cd"));
		assertEquals("Must contain 'x'", run("abcdef", "contains", "substring", "x"));
		assertNull(run("abcdef", "doesntContain", "substring", "x"));
	}

	@Test
	public void sets() throws Exception {
		assertNull(run("b", "isOneOf", "list", Arrays.asList("a", "b")));
		assertEquals("Must be one of [a, b].", run("c", "isOneOf", "list", Arrays.asList("a", "b")));
	}

	@Test
	public void crossField() throws Exception {
		Map<String, Object> record = new HashMap<>();
		record.put("f", "secret");
		record.put("g", "secret");
		assertNull(run(record, "matchesField", "otherField", "g"));
		record.put("g", "other");
		// matchesField compares "f" with the field named by otherField; once "g" differs, the
		// message names "g".
		assertEquals("Does not match value in field 'g'", run(record, "matchesField", "otherField", "g"));
	}
}
