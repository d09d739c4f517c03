/*
 * Built-in criterion operators, each a static anonymous OperatorBase subclass with a string ID and
 * a condition method that takes a record map, a criterion and an evaluator. A condition first
 * casts the criterion to the kind it expects, such as SimpleCriterion, RangeCriterion,
 * SetCriterion or OtherFieldCriterion, then reads one or two record values and returns true or
 * false. Negated operators call their positive counterpart and invert the result, and the and, or
 * and not operators pass subcriteria back through the evaluator. Shared static helpers handle
 * equality with type conversion, one- and two-sided range checks, and wildcard patterns.
 * getDefaultOperatorMap finds the operators by reflection and caches them in one map keyed by ID.
 */
package org.lordenor.datasource.criteria;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.criteria.criterion.AndCriterion;
import org.lordenor.datasource.criteria.criterion.IsNullCriterion;
import org.lordenor.datasource.criteria.criterion.LogicalCriterion;
import org.lordenor.datasource.criteria.criterion.NotCriterion;
import org.lordenor.datasource.criteria.criterion.NotNullCriterion;
import org.lordenor.datasource.criteria.criterion.OrCriterion;
import org.lordenor.datasource.criteria.criterion.OtherFieldCriterion;
import org.lordenor.datasource.criteria.criterion.RangeCriterion;
import org.lordenor.datasource.criteria.criterion.SetCriterion;
import org.lordenor.datasource.criteria.criterion.SimpleCriterion;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;

/**
 * 
 * Default Operators
 * 
 *
 */

public class DefaultOperators {
	/**
	 * Shared by every operator and helper here; all trace output, including the per-subcriterion
	 * lines from and and or, goes through this one logger.
	 */
	private static Util.Logger log = Util.getLogger();

	public DefaultOperators() {
	}

	/**
	 * Exact equality: the criterion value is converted to the record value's runtime type before
	 * comparing, so a record Integer 5 matches a criterion value of "5".
	 */
	public static OperatorBase Equals = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "equals";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				// A criterion of the wrong kind is rethrown as a plain Exception with a fixed
				// message. Most condition methods below begin with this same guard.
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Object recordValue = Evaluator.getPathValue(record,
					simpleCriterion.getFieldName());
			// String.valueOf turns a null criterion value into the four-letter text "null", so the
			// operand here is never null. It only gains a real type inside
			// isEqualToConfiguredValue.
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			return isEqualToConfiguredValue(null, recordValue,
					matchingValue);
		}

		public boolean isRequiresValue() {
			return false;
		}
	};
	/**
	 * Plain inversion of Equals. A null record value tested against a criterion value gives true,
	 * because Equals returns false for one null side. Exceptions from Equals pass through
	 * unchanged.
	 */
	public static OperatorBase NotEqual = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notEqual";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !Equals.condition(record, criterion, evaluator);
		}

		public boolean isRequiresValue() {
			return false;
		}
	};
	/**
	 * Case-insensitive form of Equals. Only String record values are lower-cased, so numbers,
	 * dates and other types compare exactly as they do in Equals.
	 */
	public static OperatorBase IEquals = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iEquals";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Object recordValue = Evaluator.getPathValue(record,
					simpleCriterion.getFieldName());
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			// Lower-casing both sides before the typed comparison makes "ABC" and "abc" equal. A
			// non-String record value is left as it is, and only the operand text is lowered.
			if (recordValue != null && recordValue instanceof String)
				recordValue = ((String) recordValue).toLowerCase();
			if (matchingValue != null)
				matchingValue = matchingValue.toLowerCase();
			return isEqualToConfiguredValue(null, recordValue,
					matchingValue);
		}

		public boolean isRequiresValue() {
			return false;
		}
	};
	public static OperatorBase INotEqual = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotEqual";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			// Inverts IEquals, so a record "ABC" against "abc" gives false.
			return !IEquals.condition(record, criterion, evaluator);
		}

		public boolean isRequiresValue() {
			return false;
		}
	};
	/**
	 * The criterion value is passed as the lower bound and the upper bound is null, so the upper
	 * check always passes and the result is a strict value > operand. Example: record 10 and
	 * criterion "5" give true; record 5 gives false.
	 */
	public static OperatorBase GreaterThan = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "greaterThan";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			// A record value that is not Comparable fails this cast with a ClassCastException.
			// That exception comes out of condition as it is, not as the "invalid Criterion"
			// message.
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, simpleCriterion.getFieldName());
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			return rangeCheckToConfiguredValues(recordValue,
					matchingValue, null, false, false);
		}
	};
	/**
	 * Upper bound only, exclusive. A null record value gives false here, because singleRangeCheck
	 * accepts a null value only against an inclusive upper bound.
	 */
	public static OperatorBase LessThan = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "lessThan";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, simpleCriterion.getFieldName());
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			return rangeCheckToConfiguredValues(recordValue, null,
					matchingValue, false, false);
		}
	};
	/**
	 * Inclusive lower bound, so a value equal to the operand passes. A null record value fails,
	 * because the lower-side check rejects null values.
	 */
	public static OperatorBase GreaterOrEqual = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "greaterOrEqual";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, simpleCriterion.getFieldName());
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			return rangeCheckToConfiguredValues(recordValue,
					matchingValue, null, true, false);
		}
	};
	/**
	 * Inclusive upper bound only. As a consequence, a null record value passes: singleRangeCheck
	 * returns true for a null value when isGreaterThan is false and inclusive is true.
	 */
	public static OperatorBase LessOrEqual = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "lessOrEqual";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, simpleCriterion.getFieldName());
			String matchingValue = String
					.valueOf(simpleCriterion.getValue());
			return rangeCheckToConfiguredValues(recordValue, null,
					matchingValue, true, false);
		}
	};
	/**
	 * Two-sided exclusive range. Either bound may be null, which leaves that side open, so a
	 * RangeCriterion with only a min acts like GreaterThan.
	 */
	public static OperatorBase Between = new RangeOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "between";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			RangeCriterion rangeCriterion;
			try {
				rangeCriterion = (RangeCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, rangeCriterion.getFieldName());
			Object minValueObj = rangeCriterion.getMin();
			Object maxValueObj = rangeCriterion.getMax();
			// The bounds become strings so that rangeCheckToConfiguredValues can convert them back
			// to the record value's own class. A null bound stays null and means that side is not
			// bounded.
			String minValue = minValueObj != null ? minValueObj
					.toString() : null;
			String maxValue = maxValueObj != null ? maxValueObj
					.toString() : null;
			return rangeCheckToConfiguredValues(recordValue, minValue,
					maxValue, false, false);
		}
	};
	/**
	 * Exclusive range with case-insensitive text comparison. Example: record "m" with min "A" and
	 * max "Z" passes, because "m" lies between "a" and "z". Case-sensitively, "m" sorts after "Z"
	 * and would fail.
	 */
	public static OperatorBase IBetween = new RangeOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iBetween";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			RangeCriterion rangeCriterion;
			try {
				rangeCriterion = (RangeCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, rangeCriterion.getFieldName());
			Object minValueObj = rangeCriterion.getMin();
			Object maxValueObj = rangeCriterion.getMax();
			String minValue = minValueObj != null ? minValueObj
					.toString() : null;
			String maxValue = maxValueObj != null ? maxValueObj
					.toString() : null;
			return rangeCheckToConfiguredValues(recordValue, minValue,
					maxValue, false, true);
		}
	};
	/**
	 * Both ends are inclusive, so a record value equal to the min or to the max passes.
	 */
	public static OperatorBase BetweenInclusive = new RangeOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "betweenInclusive";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			RangeCriterion rangeCriterion;
			try {
				rangeCriterion = (RangeCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, rangeCriterion.getFieldName());
			Object minValueObj = rangeCriterion.getMin();
			Object maxValueObj = rangeCriterion.getMax();
			String minValue = minValueObj != null ? minValueObj
					.toString() : null;
			String maxValue = maxValueObj != null ? maxValueObj
					.toString() : null;
			return rangeCheckToConfiguredValues(recordValue, minValue,
					maxValue, true, false);
		}
	};
	/**
	 * Inclusive at both ends and case-insensitive for text. Example: "z" passes with max "Z",
	 * because the lowered strings compare equal.
	 */
	public static OperatorBase IBetweenInclusive = new RangeOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iBetweenInclusive";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			RangeCriterion rangeCriterion;
			try {
				rangeCriterion = (RangeCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			Comparable recordValue = (Comparable) Evaluator.getPathValue(
					record, rangeCriterion.getFieldName());
			Object minValueObj = rangeCriterion.getMin();
			Object maxValueObj = rangeCriterion.getMax();
			String minValue = minValueObj != null ? minValueObj
					.toString() : null;
			String maxValue = maxValueObj != null ? maxValueObj
					.toString() : null;
			return rangeCheckToConfiguredValues(recordValue, minValue,
					maxValue, true, true);
		}
	};
	/**
	 * Substring test that ignores case. Both strings are lowered and indexOf looks for the
	 * criterion text. Example: "Hello World" with "WORLD" gives true. An empty criterion text
	 * matches every record value.
	 */
	public static OperatorBase IContains = new SimpleOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iContains";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());

			if (-1 != s.toLowerCase().indexOf(substr.toLowerCase()))
				return true;
			else
				return false;
		}

	};
	/**
	 * Prefix test after lower-casing both sides. Example: "Report.pdf" with "REP" gives true.
	 */
	public static OperatorBase IStartsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iStartsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());
			return s.toLowerCase().startsWith(substr.toLowerCase());
		}
	};
	/**
	 * Suffix test after lower-casing both sides. Example: "Report.PDF" with ".pdf" gives true.
	 */
	public static OperatorBase IEndsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iEndsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());
			return s.toLowerCase().endsWith(substr.toLowerCase());
		}
	};
	/**
	 * Case-sensitive substring test: "Hello" does not contain "hello".
	 */
	public static OperatorBase Contains = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "contains";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());
			return s.contains(substr);
		}
	};
	/**
	 * Case-sensitive prefix test on the record value's string form.
	 */
	public static OperatorBase StartsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "startsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());
			return s.startsWith(substr);
		}
	};
	/**
	 * Case-sensitive suffix test on the record value's string form.
	 */
	public static OperatorBase EndsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "endsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String substr = String.valueOf(simpleCriterion.getValue());
			return s.endsWith(substr);
		}
	};
	/**
	 * Inverts IContains. Because an empty criterion text is contained in every string, it makes
	 * this operator false for every record.
	 */
	public static OperatorBase INotContains = new SimpleOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotContains";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IContains.condition(record, criterion, evaluator);
		}

	};
	/**
	 * Inverts IStartsWith on the same criterion.
	 */
	public static OperatorBase INotStartsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotStartsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IStartsWith.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Inverts IEndsWith on the same criterion.
	 */
	public static OperatorBase INotEndsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotEndsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IEndsWith.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Inverts Contains, so case differences count: "Hello" against "hello" gives true.
	 */
	public static OperatorBase NotContains = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notContains";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !Contains.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Inverts StartsWith.
	 */
	public static OperatorBase NotStartsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notStartsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !StartsWith.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Inverts EndsWith.
	 */
	public static OperatorBase NotEndsWith = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notEndsWith";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !EndsWith.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Extends OperatorBase directly, so it supplies its own requirement flags, parsing and map
	 * conversion. The condition is true exactly when the value looked up for the field is null.
	 */
	public static OperatorBase IsNull = new OperatorBase() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "isNull";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			IsNullCriterion nullCriterion;
			try {
				nullCriterion = (IsNullCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Object o = Evaluator.getPathValue(record,
					nullCriterion.getFieldName());
			if (o == null)
				return true;
			else
				return false;
		}

		// Only a field name is needed; there is no value and there are no subcriteria.
		// parseCriterion below ignores its value and criteria arguments for that reason.
		public boolean isRequiresFieldName() {
			return true;
		}

		public boolean isRequiresValue() {
			return false;
		}

		public boolean isRequiresCriteria() {
			return false;
		}

		@SuppressWarnings("rawtypes")
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			// Builds an IsNullCriterion from the field name alone. This is the kind the condition
			// method casts to.
			return new IsNullCriterion(fieldName);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Map convertToMap(Criterion criterion) {
			IsNullCriterion c = (IsNullCriterion) criterion;
			Map result = new HashMap();
			result.put("operator", getID());
			result.put("fieldName", c.getFieldName());
			return result;
		}
	};

	/**
	 * Mirror of IsNull built on NotNullCriterion. Its condition is true whenever the field's
	 * looked-up value is non-null.
	 */
	public static OperatorBase NotNull = new OperatorBase() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notNull";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			NotNullCriterion notNullCriterion;
			try {
				notNullCriterion = (NotNullCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Object o = Evaluator.getPathValue(record,
					notNullCriterion.getFieldName());
			if (o != null)
				return true;
			else
				return false;
		}

		public boolean isRequiresFieldName() {
			return true;
		}

		public boolean isRequiresValue() {
			return false;
		}

		public boolean isRequiresCriteria() {
			return false;
		}

		@SuppressWarnings("rawtypes")
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			// Builds a NotNullCriterion; value and criteria are ignored.
			return new NotNullCriterion(fieldName);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Map convertToMap(Criterion criterion) {
			NotNullCriterion c = (NotNullCriterion) criterion;
			Map result = new HashMap();
			result.put("operator", getID());
			result.put("fieldName", c.getFieldName());
			return result;
		}
	};
	/**
	 * Regular-expression test with find, so the pattern may match anywhere in the value. Example:
	 * "b+" matches "abbc". The criterion value must be a String, or the cast throws. Invalid
	 * syntax throws PatternSyntaxException.
	 */
	public static OperatorBase Regexp = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "regexp";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());

			// The pattern is compiled again on every evaluation. Nothing is cached between
			// records.
			Pattern re = Pattern.compile((String) simpleCriterion.getValue());
			return re.matcher(s).find();
		}
	};
	/**
	 * Same as Regexp, but with CASE_INSENSITIVE. Without UNICODE_CASE, that flag folds only
	 * US-ASCII letters.
	 */
	public static OperatorBase Iregexp = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iregexp";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String s = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());

			Pattern re = Pattern.compile((String) simpleCriterion.getValue(),
					Pattern.CASE_INSENSITIVE);
			return re.matcher(s).find();
		}
	};
	/**
	 * Wildcard match over the whole value, using the syntax that isMatchingPattern translates,
	 * such as "*" and "?". Case matters.
	 */
	public static OperatorBase MatchesPattern = new SimpleOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "matchesPattern";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String fieldValue = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String matchesPattern = (String) simpleCriterion.getValue();
			return isMatchingPattern(fieldValue, matchesPattern, false);
		}
	};
	/**
	 * Wildcard match that ignores case. Example: "REP*" matches "report.pdf".
	 */
	public static OperatorBase IMatchesPattern = new SimpleOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iMatchesPattern";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SimpleCriterion simpleCriterion;
			try {
				simpleCriterion = (SimpleCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception("invalid Criterion for operator");
			}
			String fieldValue = Evaluator.getPathValueAsString(record,
					simpleCriterion.getFieldName());
			String matchesPattern = (String) simpleCriterion.getValue();
			return isMatchingPattern(fieldValue, matchesPattern, true);
		}

	};
	/**
	 * Set membership test. It uses the criterion's collection contains method, so there is no type
	 * conversion: a record Integer 1 is not found in a set that holds Long 1.
	 */
	public static OperatorBase InSet = new OperatorBase() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "inSet";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			SetCriterion setCriterion;
			try {
				setCriterion = (SetCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Object o = Evaluator.getPathValue(record,
					setCriterion.getFieldName());
			// A null record value is found only if the collection holds null. Some collection
			// types throw from contains(null) instead of returning false.
			return setCriterion.getValues().contains(o);
		}

		public boolean isRequiresFieldName() {
			return true;
		}

		public boolean isRequiresValue() {
			return true;
		}

		public boolean isRequiresCriteria() {
			return false;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			// A Collection value is used as the set as it is. Any other value goes through
			// DataUtils.buildList, so a single value still yields a SetCriterion.
			if (value instanceof Collection)
				return new SetCriterion(fieldName, getID(),
						(Collection) value);
			else
				return new SetCriterion(fieldName, getID(),
						DataUtils.buildList(value));
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Map convertToMap(Criterion criterion) {
			SetCriterion lc = (SetCriterion) criterion;
			// When the criterion has no values, null is returned instead of a map with an empty
			// "value".
			if (lc.getValues() != null) {
				Map res = new HashMap();
				res.put("operator", lc.getOperatorId());
				res.put("fieldName", lc.getFieldName());
				res.put("value", lc.getValues());
				return res;
			}
			return null;
		}

	};
	/**
	 * Inverts InSet. It parses the same way but stamps its own ID on the SetCriterion, so
	 * convertToMap writes "notInSet" back from getOperatorId.
	 */
	public static OperatorBase NotInSet = new OperatorBase() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notInSet";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !InSet.condition(record, criterion, evaluator);
		}

		public boolean isRequiresFieldName() {
			return true;
		}

		public boolean isRequiresValue() {
			return true;
		}

		public boolean isRequiresCriteria() {
			return false;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			// Same construction as InSet.parseCriterion, apart from the operator ID.
			if (value instanceof Collection)
				return new SetCriterion(fieldName, getID(),
						(Collection) value);
			else
				return new SetCriterion(fieldName, getID(),
						DataUtils.buildList(value));
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Map convertToMap(Criterion criterion) {
			SetCriterion lc = (SetCriterion) criterion;
			if (lc.getValues() != null) {
				Map res = new HashMap();
				res.put("operator", lc.getOperatorId());
				res.put("fieldName", lc.getFieldName());
				res.put("value", lc.getValues());
				return res;
			}
			return null;
		}
	};
	/**
	 * Compares two fields of the same record with equals and no conversion. Integer 1 and Long 1
	 * are therefore unequal. The first field's value must be non-null, because equals is called on
	 * it.
	 */
	public static OperatorBase EqualsField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "equalsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Object value1 = Evaluator.getPathValue(record,
					otherFieldCriterion.getFieldName());
			Object value2 = Evaluator.getPathValue(record,
					otherFieldCriterion.getOtherFieldName());
			return value1.equals(value2);
		}
	};

	/**
	 * Inverts EqualsField.
	 */
	public static OperatorBase NotEqualField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notEqualField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !EqualsField.condition(record, criterion, evaluator);
		}
	};
	/**
	 * IEqualsField is declared further down. It is read when condition runs, after the class is
	 * initialized, not while the fields are being initialized, so it is already set.
	 */
	public static OperatorBase INotEqualField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotEqualField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IEqualsField.condition(record, criterion, evaluator);
		}

	};
	/**
	 * Compares the two fields' string forms ignoring case. Example: "Abc" and "aBC" give true. A
	 * null second string makes equalsIgnoreCase return false.
	 */
	public static OperatorBase IEqualsField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iEqualsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String value1 = Evaluator.getPathValueAsString(record,
					otherFieldCriterion.getFieldName());
			String value2 = Evaluator.getPathValueAsString(record,
					otherFieldCriterion.getOtherFieldName());
			return value1.equalsIgnoreCase(value2);
		}
	};
	/**
	 * Logical AND over the subcriteria, checked in list order. The loop stops at the first false,
	 * so later subcriteria are not evaluated. An empty list gives true.
	 */
	public static OperatorBase And = new LogicalOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "and";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			AndCriterion andCriterion;
			try {
				andCriterion = (AndCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			boolean returnCode;
			int numCriteria = andCriterion.getCriteria().size();
			for (int i = 0; i < numCriteria; i++) {
				Criterion c = andCriterion.getCriteria()
						.get(i);
				// Each subcriterion is dumped to the trace log before it runs. Logical subcriteria
				// log only their label, not their contents.
				logDumpValue(null, "And", "criterion", c);
				// Evaluating through the evaluator, not through an operator directly, lets nested
				// and, or and not trees resolve with the same dispatch rules.
				returnCode = evaluator.evaluateCriterion(record, c);
				log.log(
						4,
						4,
						(new StringBuilder()).append("And ").append(i)
								.append("/")
								.append(numCriteria - 1)
								.append(": ").append(returnCode)
								.toString());
				if (!returnCode)
					return false;
			}

			return true;
		}

		@SuppressWarnings("rawtypes")
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			// The fieldName and value arguments play no part in a logical criterion; only the
			// subcriteria list is kept.
			return new AndCriterion(criteria);
		}
	};

	/**
	 * Logical NOT over exactly one subcriterion, evaluated through the evaluator and then
	 * inverted.
	 */
	public static OperatorBase Not = new LogicalOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "not";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			NotCriterion notCriterion;
			try {
				notCriterion = (NotCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			// Zero subcriteria, or two or more, raise an exception at evaluation time. Building
			// the NotCriterion does not check the count.
			if (notCriterion.getCriteria().size() != 1) {
				throw new Exception(
						"\"not\" criterion requres exactly one subcriterion");
			} else {
				boolean returnCode = !evaluator.evaluateCriterion(
						record, notCriterion.getCriteria()
								.get(0));
				log.log(4, 4, (new StringBuilder()).append("Not:")
						.append(returnCode).toString());
				return returnCode;
			}
		}

		@SuppressWarnings("rawtypes")
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			return new NotCriterion(criteria);
		}
	};
	/**
	 * Logical OR, checked in list order. It stops at the first true, and an empty list gives
	 * false.
	 */
	public static OperatorBase Or = new LogicalOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "or";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OrCriterion orCriterion;
			try {
				orCriterion = (OrCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			boolean returnCode;
			int numCriteria = orCriterion.getCriteria().size();
			for (int i = 0; i < numCriteria; i++) {
				Criterion c = orCriterion.getCriteria()
						.get(i);
				returnCode = evaluator.evaluateCriterion(record, c);
				log.log(
						4,
						4,
						(new StringBuilder()).append("Or ").append(i)
								.append("/")
								.append(numCriteria - 1)
								.append(": ").append(returnCode)
								.toString());
				if (returnCode)
					return true;
			}

			return false;
		}

		@SuppressWarnings("rawtypes")
		public Criterion parseCriterion(String fieldName, Object value,
				List<Criterion> criteria) {
			return new OrCriterion(criteria);
		}
	};
	/**
	 * Unlike the other operators, these field-comparison operators read values with record.get.
	 * Both names are used as plain map keys, not passed through Evaluator.getPathValue.
	 */
	public static OperatorBase GreaterThanField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "greaterThanField";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Comparable v1 = (Comparable) record.get(otherFieldCriterion
					.getFieldName());
			Comparable v2 = (Comparable) record.get(otherFieldCriterion
					.getOtherFieldName());
			// Example: fields 7 and 3 give compareTo > 0, so the result is true. The first value
			// must be non-null, and the two values must be comparable with each other, or
			// compareTo throws.
			return v1.compareTo(v2) > 0;
		}

	};
	/**
	 * Strict less-than between two fields read directly from the record map.
	 */
	public static OperatorBase LessThanField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "lessThanField";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Comparable v1 = (Comparable) record.get(otherFieldCriterion
					.getFieldName());
			Comparable v2 = (Comparable) record.get(otherFieldCriterion
					.getOtherFieldName());
			return v1.compareTo(v2) < 0;
		}

	};
	/**
	 * Greater-or-equal between two record fields: equal values pass.
	 */
	public static OperatorBase GreaterOrEqualField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "greaterOrEqualField";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Comparable v1 = (Comparable) record.get(otherFieldCriterion
					.getFieldName());
			Comparable v2 = (Comparable) record.get(otherFieldCriterion
					.getOtherFieldName());
			return v1.compareTo(v2) >= 0;
		}

	};
	/**
	 * Less-or-equal between two record fields: equal values pass.
	 */
	public static OperatorBase LessOrEqualField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "lessOrEqualField";
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			Comparable v1 = (Comparable) record.get(otherFieldCriterion
					.getFieldName());
			Comparable v2 = (Comparable) record.get(otherFieldCriterion
					.getOtherFieldName());
			return v1.compareTo(v2) <= 0;
		}

	};
	/**
	 * ObjectUtils.toString maps null to "". An absent second field therefore gives "", and
	 * s1.contains("") is true. An absent first field with a non-empty second gives false.
	 */
	public static OperatorBase ContainsField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "containsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getFieldName()));
			String s2 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getOtherFieldName()));
			return s1.contains(s2);
		}

	};
	/**
	 * Both strings are lowered before the substring test. Example: "Hello World" contains "WORLD"
	 * gives true.
	 */
	public static OperatorBase IContainsField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iContainsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(
					record.get(otherFieldCriterion.getFieldName()))
					.toLowerCase();
			String s2 = ObjectUtils.toString(
					record.get(otherFieldCriterion
							.getOtherFieldName())).toLowerCase();
			return s1.contains(s2);
		}
	};
	/**
	 * Inverts ContainsField. It is false whenever the second field is absent, because the empty
	 * string is always contained.
	 */
	public static OperatorBase NotContainsField = new OtherFieldOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notContainsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !ContainsField.condition(record, criterion, evaluator);
		}
	};

	/**
	 * Inverts IContainsField.
	 */
	public static OperatorBase INotContainsField = new OtherFieldOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotContainsField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IContainsField.condition(record, criterion, evaluator);
		}
	};
	/**
	 * Case-sensitive prefix test: the first field's text must begin with the second field's text.
	 */
	public static OperatorBase StartsWithField = new OtherFieldOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "startsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getFieldName()));
			String s2 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getOtherFieldName()));
			return s1.startsWith(s2);
		}

	};
	/**
	 * Case-insensitive prefix test between two fields, with null fields read as "".
	 */
	public static OperatorBase IStartsWithField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iStartsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(
					record.get(otherFieldCriterion.getFieldName()))
					.toLowerCase();
			String s2 = ObjectUtils.toString(
					record.get(otherFieldCriterion
							.getOtherFieldName())).toLowerCase();
			return StringUtils.startsWithIgnoreCase(s1, s2);
		}
	};
	/**
	 * Inverts StartsWithField.
	 */
	public static OperatorBase NotStartsWithField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notStartsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !StartsWithField.condition(record, criterion, evaluator);
		}

	};
	/**
	 * Inverts IStartsWithField.
	 */
	public static OperatorBase INotStartsWithField = new OtherFieldOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotStartsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IStartsWithField.condition(record, criterion, evaluator);
		}
	};

	/**
	 * Case-sensitive suffix test between two fields, with null fields read as "".
	 */
	public static OperatorBase EndsWithField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "endsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getFieldName()));
			String s2 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getOtherFieldName()));
			return s1.endsWith(s2);
		}
	};

	/**
	 * Case is handled by StringUtils.endsWithIgnoreCase, without lower-casing first. Example:
	 * "FILE.TXT" ends with ".txt" gives true.
	 */
	public static OperatorBase IEndsWithField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iEndsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			OtherFieldCriterion otherFieldCriterion;
			try {
				otherFieldCriterion = (OtherFieldCriterion) criterion;
			} catch (ClassCastException e) {
				throw new Exception(
						"invalid Criterion for operator");
			}
			String s1 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getFieldName()));
			String s2 = ObjectUtils.toString(record.get(otherFieldCriterion
					.getOtherFieldName()));
			return StringUtils.endsWithIgnoreCase(s1, s2);
		}

	};

	/**
	 * Inverts EndsWithField.
	 */
	public static OperatorBase NotEndsWithField = new OtherFieldOperator() {

		@SuppressWarnings("rawtypes")
		public String getID() {
			return "notEndsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !EndsWithField.condition(record, criterion, evaluator);
		}
	};

	/**
	 * Inverts IEndsWithField.
	 */
	public static OperatorBase INotEndsWithField = new OtherFieldOperator() {
		@SuppressWarnings("rawtypes")
		public String getID() {
			return "iNotEndsWithField";
		}

		@SuppressWarnings("rawtypes")
		public boolean condition(Map record, Criterion criterion,
				Evaluator evaluator) throws Exception {
			return !IEndsWithField.condition(record, criterion, evaluator);
		}
	};

	/**
	 * Writes a trace line with the label, then the runtime class and DataUtils.prettyPrint of the
	 * value. A LogicalCriterion is logged by label only, so and, not and or trees are not printed
	 * whole at every level.
	 */
	static void logDumpValue(IDataSourceManager dsMan, String fn,
			String name, Object o) {
		StringBuffer sb = new StringBuffer();
		sb.append((new StringBuilder()).append(name).append(" ")
				.toString());
		if (!(o instanceof LogicalCriterion)) {
			if (o == null)
				sb.append("(null)");
			else
				sb.append((new StringBuilder()).append("(")
						.append(o.getClass().toString()).append("): ")
						.append(DataUtils.prettyPrint(dsMan, o))
						.toString());
		}
		log.log(4, 4, sb.toString());
	}

	/**
	 * Equality against a configured string. The operand is converted to the record value's class,
	 * then the two are compared by isEqual. The trace log records the value, the raw operand and
	 * the converted operand.
	 */
	public static boolean isEqualToConfiguredValue(IDataSourceManager dsMan,
			Object value, String operand) throws Exception {
		logDumpValue(dsMan, "isEqualToConfiguredValue", "value", value);
		logDumpValue(dsMan, "isEqualToConfiguredValue", "operand", operand);
		Object passedOp = operand;
		// Conversion happens only when both sides are non-null. Otherwise the raw operand goes to
		// isEqual, where any null side decides the result.
		if (operand != null && value != null)
			try {
				passedOp = DataUtils.convertType(dsMan, value.getClass(),
						operand);
			} catch (NumberFormatException e) {
				// If converting to the record value's class throws NumberFormatException or
				// ArithmeticException, the operand becomes a Double instead. isEqual then compares
				// through doubleCompare, because one side is a Double.
				passedOp = DataUtils.convertType(dsMan, Double.class, operand);
			} catch (ArithmeticException e) {
				passedOp = DataUtils.convertType(dsMan, Double.class, operand);
			}
		logDumpValue(dsMan, "isEqualToConfiguredValue", "passedOp", passedOp);
		boolean ret = isEqual(value, passedOp);
		log.log(4, 4, (new StringBuilder())
				.append("isEqualToConfiguredValue returns").append(ret)
				.toString());
		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isEqual(Object value, Object operand) throws Exception {
		// Two nulls are equal; a single null is never equal to a non-null value.
		if (value == null) {
			if (operand == null)
				return true;
			else
				return false;
		}
		if (operand == null)
			return false;
		// A String value requires a String operand, or the cast throws ClassCastException. The
		// comparison is exact and case-sensitive.
		if (value instanceof String)
			return ((String) value).equals((String) operand);
		// Double takes precedence over Float, and Float over BigDecimal. Example: Integer 2
		// against Double 2.0 goes through doubleCompare, gives 0, and is therefore equal.
		if (value instanceof Number && operand instanceof Number) {
			if (value instanceof Double || operand instanceof Double) {
				if (doubleCompare(value, operand) == 0)
					return true;
				else
					return false;
			} else if (value instanceof Float || operand instanceof Float) {
				if (floatCompare(value, operand) == 0)
					return true;
				else
					return false;
			} else {
				// compareTo ignores scale, so 1.0 and 1.00 are equal here.
				BigDecimal valueBCD = (BigDecimal) DataUtils.convertType(null,
						BigDecimal.class, value);
				BigDecimal opBCD = (BigDecimal) DataUtils.convertType(null,
						BigDecimal.class, operand);
				return valueBCD.compareTo(opBCD) == 0;
			}
		}

		// compareTo is used only when the operand is an instance of the value's class, for example
		// two Dates. Any other pairing falls through to equals.
		if ((value instanceof Comparable)
				&& value.getClass().isInstance(operand)) {
			if (((Comparable) value).compareTo((Comparable) operand) == 0)
				return true;
			else
				return false;
		}
		// for more complicated objects, just use a simple equality check
		return value.equals(operand);

	}

	/**
	 * One-sided bound check. isGreaterThan selects whether value must lie above the operand (lower
	 * bound) or below it (upper bound). inclusive lets equality pass.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static boolean singleRangeCheck(IDataSourceManager dsMan,
			Object value, Object operand, boolean isGreaterThan,
			boolean inclusive, boolean caseInsensitive) throws Exception {
		logDumpValue(dsMan, "singleRangeCheck", "value", value);
		logDumpValue(dsMan, "singleRangeCheck", "operand", operand);
		log.log(4, 4,
				(new StringBuilder())
						.append("singleRangeCheck isGreaterThan:")
						.append(isGreaterThan).append(" inclusive")
						.append(inclusive).toString());
		// A null operand means that side has no bound, so the check passes.
		if (operand == null)
			return true;
		// A null value passes only an inclusive upper bound, and fails any lower bound and any
		// exclusive upper bound.
		if (value == null) {
			if (!isGreaterThan && inclusive)
				return true;
			else
				return false;
		}
		int result;
		// One numeric side is enough to enter this branch; the other side is converted. Double
		// outranks Float, and Float outranks BigDecimal, as in isEqual.
		if (value instanceof Number || operand instanceof Number) {
			if (value instanceof Double || operand instanceof Double) {
				result = doubleCompare(value, operand);
			} else if (value instanceof Float || operand instanceof Float) {
				result = floatCompare(value, operand);
			} else {
				BigDecimal valueBCD = (BigDecimal) DataUtils.convertType(dsMan,
						BigDecimal.class, value);
				BigDecimal operandBCD = (BigDecimal) DataUtils.convertType(
						dsMan, BigDecimal.class, operand);
				result = valueBCD.compareTo(operandBCD);
			}

		} else if (value instanceof String || operand instanceof String) {
			// Reached when neither side is a Number and at least one is a String. Both sides are
			// compared as text, so "10" sorts below "9", because '1' comes before '9'.
			String left = value.toString();
			String right = operand.toString();
			if (caseInsensitive) {
				left = left.toLowerCase();
				right = right.toLowerCase();
			}
			result = left.compareTo(right);
		} else if ((value instanceof Comparable)
				&& value.getClass().isInstance(operand)) {
			// For other types, compareTo is used only when the operand is an instance of the
			// value's class.
			result = ((Comparable) value).compareTo((Comparable) operand);
		} else {
			// Values that fit no branch fail the check, on either bound.
			return false;
		}
		// Example: value 5 against upper bound 5 gives result 0. That passes only if inclusive is
		// true; result < 0 alone would satisfy an upper bound.
		if (result == 0 && inclusive)
			return true;
		if (result > 0 && isGreaterThan)
			return true;
		if (result < 0 && !isGreaterThan)
			return true;
		else
			return false;
	}

	/**
	 * Compares a and b as Floating point numbers. Returns: A negative integer,
	 * zero, or a positive integer as a is numerically less than, equal to, or
	 * greater than b.
	 * 
	 * @param a
	 * @param b
	 * @return The comparison result
	 * @throws Exception
	 */
	static int doubleCompare(Object a, Object b) throws Exception {
		// Both sides are converted to Double. Double.compareTo orders NaN above every other value
		// and -0.0 below 0.0, unlike the == operator.
		Double aDbl = (Double) DataUtils.convertType(null, Double.class, a);
		Double bDbl = (Double) DataUtils.convertType(null, Double.class, b);
		return aDbl.compareTo(bDbl);
	}

	/**
	 * Compares a and b as Floating point numbers. Returns: A negative integer,
	 * zero, or a positive integer as a is numerically less than, equal to, or
	 * greater than b.
	 * 
	 * @param a
	 * @param b
	 * @return The comparison result
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	static int floatCompare(Object a, Object b) throws Exception {
		// Both sides are converted to Float. This is reached only when neither side is a Double;
		// Float.compareTo has the same NaN and signed-zero ordering as Double.
		Float aFloat = (Float) DataUtils.convertType(null, Float.class, a);
		Float bFloat = (Float) DataUtils.convertType(null, Float.class, b);
		return aFloat.compareTo(bFloat);
	}

	/**
	 * Range check against configured string bounds. Each non-null bound is converted to the record
	 * value's class, then rangeCheck runs with the same inclusive and case flags on both sides.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean rangeCheckToConfiguredValues(Object value,
			String lower, String upper, boolean inclusive,
			boolean caseInsensitive) throws Exception {
		logDumpValue(null, "rangeCheckToConfiguredValues", "lower", lower);
		logDumpValue(null, "rangeCheckToConfiguredValues", "value", value);
		logDumpValue(null, "rangeCheckToConfiguredValues", "upper", upper);
		log.log(4, 4,
				(new StringBuilder())
						.append("rangeCheckToConfiguredValues inclusive=")
						.append(inclusive).toString());

		Object passedLower = lower;
		Object passedUpper = upper;

		// With a null value there is no class to convert to, so the bounds stay as strings and
		// singleRangeCheck's null-value rules decide.
		if (value != null) {
			Class cls = value.getClass();
			if (lower != null)
				try {
					passedLower = DataUtils.convertType(null, cls, lower);
				} catch (NumberFormatException e) {
					passedLower = DataUtils.convertType(null, Double.class,
							lower);
				} catch (ArithmeticException e) {
					passedLower = DataUtils.convertType(null, Double.class,
							lower);
				}
			if (upper != null)
				try {
					passedUpper = DataUtils.convertType(null, cls, upper);
				} catch (NumberFormatException e) {
					passedUpper = DataUtils.convertType(null, Double.class,
							upper);
				} catch (ArithmeticException e) {
					passedUpper = DataUtils.convertType(null, Double.class,
							upper);
				}
		}

		logDumpValue(null, "rangeCheckToConfiguredValues", "passedLower",
				passedLower);
		logDumpValue(null, "rangeCheckToConfiguredValues", "passedUpper",
				passedUpper);
		// The bounds that reach rangeCheck are already typed, so singleRangeCheck can choose its
		// numeric or Comparable branch.
		boolean returnCode = rangeCheck(value, passedLower, passedUpper,
				inclusive, caseInsensitive);

		log.log(
				4,
				4,
				(new StringBuilder())
				.append("rangeCheckToConfiguredValues returns ")
				.append(returnCode).toString());
		return returnCode;
	}

	/**
	 * Both sides must pass, and they share one inclusive flag. Example: value 5, lower 1, upper 5,
	 * not inclusive: the lower check passes, the upper check has result 0 and fails, so false.
	 */
	public static boolean rangeCheck(Object value, Object lower, Object upper,
			boolean inclusive, boolean caseInsensitive) throws Exception {
		// The lower side is always evaluated; the upper side is evaluated even when the lower side
		// has already failed.
		boolean lowerResult = singleRangeCheck(null, value, lower, true,
				inclusive, caseInsensitive);
		boolean upperResult = singleRangeCheck(null, value, upper, false,
				inclusive, caseInsensitive);
		if (lowerResult && upperResult)
			return true;
		else
			return false;
	}

	/**
	 * Given a String value and a String matchesPattern, return a <code>Boolean
	 * </code> to indicate whether value matches a pattern defined by
	 * matchesPattern.
	 * <P>
	 * In matchesPattern, * matches anything greedily, ? and % match any single
	 * character, and a character preceded by \ is taken literally. Other
	 * characters keep their regular regexp meaning.
	 * 
	 * @param value
	 * @param matchesPattern
	 * @param ignoreCase
	 * @return
	 * @throws Exception
	 */
	public static boolean isMatchingPattern(String value,
			String matchesPattern, boolean ignoreCase) throws Exception {
		// Translates the wildcard pattern into a regex, one character at a time. The state
		// switches between NORMAL and ESCAPE. Example: "a*b?" becomes "^a.*b.$", which matches
		// "axyzbq" but not "ab".
		String state = "NORMAL";
		String searchExpression = "";
		for (int i = 0; i < matchesPattern.length(); i++) {
			char thisCharacter = matchesPattern.charAt(i);

			// an escape character makes the next character literal
			if (thisCharacter == '\\')
				state = "ESCAPE";
			// *, ? and % are the special pattern-matching characters
			else if ("NORMAL".equals(state))
				// otherwise, if we're currently handling straight text, just
				// copy it to the output
				if (thisCharacter == '*') {
					// "*" becomes ".*", a greedy run of any characters, possibly none.
					searchExpression += ".*";
				} else if (thisCharacter == '?' || thisCharacter == '%')
					searchExpression += ".";
				else {
					// Every other character is copied raw, so regex metacharacters keep their
					// meaning. Example: "a.c" matches "abc", and "a+" matches "aaa".
					searchExpression += thisCharacter;
				}

			else if ("ESCAPE".equals(state)) {
				// escaped characters are quoted so they are treated as
				// simple text
				searchExpression += Pattern.quote(String.valueOf(thisCharacter));
				// The escaped character was emitted inside Pattern.quote, so "\*" matches only a
				// literal star. Scanning then returns to NORMAL for the next character.
				state = "NORMAL";
			}
		}

		// add regex anchors ^ and $ to pattern
		searchExpression = "^" + searchExpression + "$";
		// With the ^ and $ anchors around it, find must cover the whole value, so "rep*" does not
		// match "my report".
		Pattern re = Pattern.compile(searchExpression,
				ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		return re.matcher(value).find();

	}

	/**
	 * Lazily built cache of operators keyed by getID(). It stays null until the first call to
	 * getDefaultOperatorMap.
	 */
	private static Map<String, Operator> defaultOperatorMap;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized Map<String, Operator> getDefaultOperatorMap() {
		if (defaultOperatorMap == null) {
			defaultOperatorMap = new HashMap();
			try {
				// getDeclaredFields returns the fields in no guaranteed order. If two operators
				// share an ID, whichever is put last replaces the other.
				Field[] thisFields = DefaultOperators.class
						.getDeclaredFields();
				Field fields[] = thisFields;

				for (Field field : fields) {
					// Only fields whose declared type is Operator or a subtype are collected.
					// field.get(null) works because each of these fields is static.
					if (Operator.class.isAssignableFrom(field.getType())) {
						Operator o = (Operator) field.get(null);
						defaultOperatorMap.put(o.getID(), o);
					}
				}

			} catch (Exception e) {
				// A reflection failure is logged and not rethrown. The map built so far stays
				// cached, because defaultOperatorMap is no longer null, so later calls do not
				// retry.
				log.log(
						2,
						2,
						(new StringBuilder())
								.append("Exception ")
								.append(e.toString())
								.append(" at DefaultOperators.getDefaultOperatorMap(): ")
								.append(DataUtils.getStackTrace(e))
								.toString());
			}
		}
		return defaultOperatorMap;
	}
}
