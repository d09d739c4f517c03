/*
 * Rewrites a formula string into a different function syntax by passing it through a set of
 * registered transformers, each keyed by the token it looks for. Every transformer locates its
 * token with the shared find helper, which skips quoted text and, unless told otherwise, anything
 * inside brackets opened after the search start. It then splices in a replacement and recurses on
 * the result. AbstractFormulaTransformer keeps the spliced text in the instance field newFormula
 * during one transform call and clears it afterwards. The static transform entry point runs each
 * registered transformer once over the output of the previous one.
 */
package org.lordenor.datasource.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;

public class ExcelFormulaParser {

	private static Util.Logger log = Util.getLogger();
	
	/**
	 * Keyed by transformer name, so registering a second transformer with the same name replaces
	 * the first; HashMap iteration fixes no order in which transform applies them.
	 */
	private static final Map<String, FormulaTransformer> formulaTransformers = new HashMap<String, FormulaTransformer>();

	public interface FormulaTransformer {
		String getName();
		String transform(String formula) throws Exception;
	}
	
	static abstract class AbstractFormulaTransformer implements FormulaTransformer {

		/**
		 * Output of the latest splice; it stays null when transformRecursive finds nothing, which
		 * transform reads as returning the input unchanged.
		 */
		String newFormula = null;

		String name = null;

		public AbstractFormulaTransformer() {
		}
		
		public AbstractFormulaTransformer(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		/**
		 * Method used for recursive formula parsing. The transformed formula
		 * is stored in newFormula.
		 * 
		 * @param formula
		 *            formula to transform
		 * @param startIndex
		 *            index from which search for a function should start.
		 */
		public abstract void transformRecursive(String formula, int startIndex) throws Exception;

		/**
		 * The finally block clears newFormula even when transformRecursive throws, so each call on
		 * the same shared instance starts without the previous result.
		 */
		public String transform(String formula) throws Exception {
			try {
				transformRecursive(formula, 0);
				return newFormula != null ? newFormula : formula;
			} finally {
				newFormula = null;
			}
		}
	}

	/**
	 * Renames pow to power; because the new name starts with the old one, Rename skips text that
	 * already reads power instead of turning it into powerer.
	 */
	static class Power extends Rename {
		public Power() {
			super("pow", "power");
		}

	}
	
	static class Random extends Rename {
		public Random() {
			super("random", "rand");
		}

	}
	
	/**
	 * Replaces each ++ outside quotes with +1, for example i++ becomes i+1.
	 */
	static class Increment extends Rename {
		public Increment() {
			super("++", "+1");
		}

	}
	
	static class Decrement extends Rename {
		public Decrement() {
			super("--", "-1");
		}

	}

	/**
	 * Named after the "%" operator, which its find call searches for.
	 */
	static class Mod extends AbstractFormulaTransformer {
		public Mod() {
			super("%");
		}

		/**
		 * Turns a binary % into mod(left,right): the left operand runs back to the nearest %, +,
		 * -, *, comma or unmatched '(' and the right one runs forward to the next such operator or
		 * unmatched ')'. For example a+b%c gives start 1 and no end match, so end becomes 5 and
		 * the result is a+mod(b,c).
		 */
		public void transformRecursive(String formula, int startIndex) throws Exception {
			String lowerCaseFormula = formula.toLowerCase();
			int formulaIndex = find(lowerCaseFormula, this.name, startIndex, true);
			// Returns when % is absent or is the first character, which has no left operand.
			if (formulaIndex <= 0) {
				return;
			}
			int start = find(formula, new String[] { "%", "+", "-", "*", ",", "(" }, formulaIndex - 1, false, true);
			int end = find(formula, new String[] { "%", "+", "-", "*", ",", ")" }, formulaIndex + 1, false, false);

			if (end == -1) {
				end = formula.length();
			}

			String param1 = formula.substring(start + 1, formulaIndex);
			String param2 = formula.substring(formulaIndex + 1, end);

			newFormula = formula.substring(0, start + 1) + "mod(" + param1 + "," + param2 + ")" + formula.substring(end);

			// Rescans from index 0: the handled % is gone, so the next one, if any, is found.
			transformRecursive(newFormula, 0);
		}
	}

	/**
	 * Named after the "log" function, which its find call searches for.
	 */
	static class Log extends AbstractFormulaTransformer {
		public Log() {
			super("log");
		}

		/**
		 * Swaps the two arguments of each log call, so log(1,2) becomes log(2,1); brackets are
		 * ignored when locating the name but counted when finding the call's closing ')'.
		 */
		public void transformRecursive(String formula, int startIndex) throws Exception {
			String lowerCaseFormula = formula.toLowerCase();
			int formulaIndex = find(lowerCaseFormula, this.name, startIndex, true);
			if (formulaIndex == -1) {
				return;
			}
			// Searching for '(' from the name start matches before the bracket counter rises, and
			// the ')' search from start+1 stops at the bracket that closes it.
			int start = find(formula, "(", formulaIndex);
			int end = find(formula, ")", start + 1);

			List<String> params = getParams(formula, start, end);
			if (params.size() != 2) {
				throw new Exception("\"log\" function should have 2 parameters, but instead " + params.size()
						+ " parameter(s) detected. Skipping conversion to Excel formula format.");
			}

			String replacement = "(" + params.get(1) + "," + params.get(0) + ")";

			newFormula = formula.substring(0, start) + replacement + formula.substring(end + 1);

			// Resumes just past this occurrence's name so the same call is not swapped back.
			transformRecursive(newFormula, formulaIndex + this.name.length());
		}
	}

	static class Floor extends AddParameter {
		public Floor() {
			// Passes "floor" as name with "1" as the added value and a count of 2.
			super("floor", "1", 2);
		}
	}

	static class Ceil extends AddParameter {
		public Ceil() {
			super("ceil", "1", 2);

		}
	}

	static class Round extends AddParameter {
		public Round() {
			super("round", "0", 2);
		}
	}
	
	static abstract class Rename extends AbstractFormulaTransformer {
		String newName;
		
		Rename(){
		}

		Rename(String name){
			super(name);
		}
		
		Rename(String name, String newName) {
			super(name);
			this.newName = newName;
		}

		/**
		 * Replaces each occurrence of name outside quotes with newName, scanning left to right and
		 * resuming after the replaced spot.
		 */
		public void transformRecursive(String formula, int startIndex) throws Exception {
			String lowerCaseFormula = formula.toLowerCase();
			int formulaIndex = find(lowerCaseFormula, this.name, startIndex, true);
			if (formulaIndex == -1) {
				return;
			}
			
			// When newName extends name, text already spelled as newName is skipped; this
			// comparison uses the original case.
			if(newName.startsWith(name)) {
				if(newName.equals(formula.substring(formulaIndex, formulaIndex + newName.length()))){
					transformRecursive(formula, formulaIndex + this.name.length());	
					return;
				}
			}
			
			newFormula = formula.substring(0, formulaIndex) +  newName + formula.substring(formulaIndex + this.name.length());

			
			transformRecursive(newFormula, formulaIndex + this.name.length());
		}
	}

	/**
	 * Appends addParamValue as an extra argument when a call has fewer than paramCount arguments,
	 * for example round(2) becomes round(2,0) and ceil(x) becomes ceil(x,1); calls that already
	 * have enough arguments are left as they are.
	 */
	static abstract class AddParameter extends AbstractFormulaTransformer {

		String addParamValue = null;

		int paramCount;

		AddParameter(String name, int paramCount) {
			super(name);
			this.paramCount = paramCount;
		}

		AddParameter(String name, String addParamValue, int paramCount) {
			super(name);
			this.addParamValue = addParamValue;
			this.paramCount = paramCount;
		}

		public void transformRecursive(String formula, int startIndex) throws Exception {
			String lowerCaseFormula = formula.toLowerCase();
			int formulaIndex = find(lowerCaseFormula, this.name, startIndex, true);
			if (formulaIndex == -1) {
				return;
			}
			int start = find(formula, "(", formulaIndex);
			int end = find(formula, ")", start + 1);

			List<String> params = getParams(formula, start, end);
			if (params.size() < paramCount) {
				String replacement = null;
				for (String param : params) {
					if (replacement == null) {
						replacement = "(" + param;
						continue;
					}
					replacement += "," + param;
				}
				replacement += "," + addParamValue + ")";
				newFormula = formula.substring(0, start) + replacement + formula.substring(end + 1);
			} else {
				newFormula = formula;
			}
			
			transformRecursive(newFormula, formulaIndex + this.name.length());
		}
	}

	static {
		addFormulaTransformer(new Round());
		addFormulaTransformer(new Ceil());
		addFormulaTransformer(new Floor());
		addFormulaTransformer(new Log());
		addFormulaTransformer(new Mod());
		addFormulaTransformer(new Random());
		addFormulaTransformer(new Power());
		addFormulaTransformer(new Increment());
		addFormulaTransformer(new Decrement());
	}

	/**
	 * Prints a sample formula before and after transform.
	 */
	public static void main(String[] args) throws Exception {
		String formula = "round(\"ceil(A)/2\"+\")\" + (ceil(floor(CAB)) + round(2)) % ceil(1) + 1*round(C-2)) + log(1,2) round(random() + 2 +param3   -    param4)";
		System.out.println("before: " + formula);

		String result = ExcelFormulaParser.transform(formula);

		System.out.println("after: " + result);
	}

	public static String transform(String formula) {
		String result = formula;

		// A transformer that throws is logged and skipped; result keeps the output of the earlier
		// ones, since the failing call never assigned it.
		for (String key : formulaTransformers.keySet()) {
			FormulaTransformer transformer = formulaTransformers.get(key);
			try {
				result = transformer.transform(result);
			} catch (Exception ex) {
				log.log(
						2,
						2,
						"Excel formula transformer '" + transformer.getName() + "' failed.",
						ex);
				// continue
			}
		}

		return result;
	}

	private static int find(String formula, String search) {
		return find(formula, search, 0, false);
	}

	private static int find(String formula, String search, int startIndex) {
		return find(formula, search, startIndex, false);
	}

	private static int find(String formula, String search, int startIndex, boolean ignoreBrackets) {
		return find(formula, search, startIndex, ignoreBrackets, false);
	}

	private static int find(String formula, String search, int startIndex, boolean ignoreBrackets, boolean inverted) {
		return find(formula, new String[] { search }, startIndex, ignoreBrackets, inverted);
	}

	/**
	 * Returns the first index where any search item occurs outside quoted text and, unless
	 * ignoreBrackets is set, at bracket depth zero, or -1 when none does. Forward scans always
	 * begin at index 0 so that quotes before startIndex still toggle inString, but matching and
	 * bracket counting begin at startIndex. Inverted scans walk back from startIndex, where ')'
	 * raises the depth and '(' lowers it.
	 */
	private static int find(String formula, String[] search, int startIndex, boolean ignoreBrackets, boolean inverted) {
		int retValue = -1;
		boolean inString = false;
		int openedBrackets = 0;

		for (int i = inverted ? startIndex : 0; (inverted ? (i >= 0) : (i < formula.length())); i = (inverted ? (i - 1) : (i + 1))) {
			if (!inString && openedBrackets == 0) {
				if (inverted && i >= 0 || !inverted && i >= startIndex) {
					for (String searchItem : search) {
						String word = formula.substring(i, Math.min(formula.length(), i + searchItem.length()));
						if (searchItem.equals(word)) {
							retValue = i;
							return retValue;
						}

					}
				}
			}
			// State is updated after the match test, so a searched '(' or ')' is reported before
			// it changes the depth; in f(a,(b)) a forward search for ')' from 2 skips the inner
			// pair and returns 7.
			String s = formula.substring(i, i + 1);
			if ("\"".equals(s)) {
				inString = !inString;
			} else if (!ignoreBrackets && !inString && "(".equals(s) && (inverted && i >= 0 || !inverted && i >= startIndex)) {
				if (inverted) {
					openedBrackets--;
				} else {
					openedBrackets++;
				}
			} else if (!ignoreBrackets && !inString && ")".equals(s) && (inverted && i >= 0 || !inverted && i >= startIndex)) {
				if (inverted) {
					openedBrackets++;
				} else {
					openedBrackets--;
				}
			}
		}
		return retValue;
	}

	/**
	 * Splits the text between start and end on commas at depth zero, so nested calls and quoted
	 * commas stay within one argument; (a,f(b,c)) with start 0 and end 9 yields a and f(b,c). The
	 * last argument always runs to end, so the list is never empty.
	 */
	private static List<String> getParams(String formula, int start, int end) throws Exception {
		int paramFrom = start + 1;
		int paramTo = find(formula, ",", paramFrom);
		List<String> params = new ArrayList<String>();

		// Commas found beyond end belong to text after the call and end the loop.
		while (paramTo <= end && paramTo != -1) {
			if (paramTo == -1) {
				break;
			}
			String param = formula.substring(paramFrom, paramTo);
			if (param.startsWith(",")) {
				param = param.substring(1);
			}
			params.add(param);
			paramFrom = paramTo + 1;
			paramTo = find(formula, ",", paramFrom);
		}

		String param = formula.substring(paramFrom, end);
		if (param.startsWith(",")) {
			param = param.substring(1);
		}
		params.add(param);

		if (start < 0 || end < 0) {
			throw new Exception("Formula parsing error");
		}

		return params;
	}

	public static void addFormulaTransformer(FormulaTransformer transformer) {
		formulaTransformers.put(transformer.getName(), transformer);
	}
}
