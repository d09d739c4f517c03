/*
 * Checks record maps against per-field validator definitions and collects failures into
 * ErrorReport objects keyed by field name. An instance holds a map from field name to validator
 * definitions; validateRecords and validateRecord walk that map and pass each field to the static
 * validateField chain, which filters on 'applyWhen', fills the template context and calls
 * processValidator for each definition in order. processValidator first tries the built-in
 * ValidatorFunc registered under the type name, then a static Method registered through
 * addValidator or found from 'serverValidationFunction'. A ValidationContext is shared across one
 * field's validators: it carries the template variables that error messages and Velocity
 * conditions read, and a resulting value that type-checking validators set to the converted form
 * of the input.
 */
package org.lordenor.datasource.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Compiler;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.Validator;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.xml.XML;
import org.lordenor.datasource.velocity.Velocity;

/**
 * Instances only hold the field-to-validators map; all dispatch state lives in the static
 * registries below, so any number of instances can share them.
 */
public class DefaultValidators {
  
  /**
   * Shared by every validator class below; the first two arguments of each log call are passed
   * through as given.
   */
  private static Util.Logger log =
    Util.getLogger();

  // ---------------------------------------------------------------------------------------
  // Attributes
  // ---------------------------------------------------------------------------------------
  
  private Map validators;
  
  /**
   * Maps a validator type name to a static Method called reflectively as (Validator, value,
   * record) and expected to return an ErrorMessage or null. It is static and synchronized because
   * entries are added lazily from processValidator while other threads may be validating.
   */
  private static final Map validatorFunctions =
    Collections.synchronizedMap(new HashMap());
  
  // Some things have "fake" validators - for example, "requiredIf", where there's some validation
  // along the server side, but the actual check-code is intended to be run on the client.
  private static final List clientOnlyValidators =
    DataUtils.makeList("requiredIf");
  
  // ---------------------------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------------------------
  
  public DefaultValidators(Map theValidators) {
    // Keys are field names; each value is either a single validator definition (a type-name String
    // or a Map) or a list of them. The map is stored as given and read on every validateRecord
    // call.
    validators = theValidators;
  }
  
  // ---------------------------------------------------------------------------------------
  // Validation methods
  // ---------------------------------------------------------------------------------------
  
  public static void addValidator(String type, Method method) {
    // A later registration under the same type replaces the earlier Method. Registered Methods are
    // consulted only when no built-in validator has that name, because processValidator checks the
    // built-in table first.
    validatorFunctions.put(type, method);
  }
  
  /**
   * Reports are kept only for records that fail, so positions in the result do not line up with
   * positions in the input: if records 0 and 2 of three fail, the result holds two reports.
   * Returns null rather than an empty list when every record passes or the input is empty.
   */
  public List validateRecords(Map props, List records) throws ValidatorException {
    List results = new ArrayList();
    Iterator e = records.iterator();
    while (e.hasNext()) {
      // Each element must be a Map; any other element type throws ClassCastException out of this
      // loop.
      ErrorReport errors = validateRecord(props, (Map)e.next());
      if (errors != null) {
        results.add(errors);
      }
    }
    return ((results.isEmpty())? null : results);
  }
  
  /**
   * Runs every field's validators against one record, passing a single report through all fields
   * so that every field's errors end up together. Fields mapped to null are skipped. The context
   * argument is null, so each field gets a new ValidationContext built from props.
   */
  public ErrorReport validateRecord(Map props, Map record) throws ValidatorException {
    ErrorReport report = new ErrorReport();
    Iterator e = validators.keySet().iterator();
    while (e.hasNext()) {
      String fieldName = (String) e.next();
      Object rawFieldValidators = validators.get(fieldName);
      if (rawFieldValidators != null) {
        // The raw entry is normalised to a list before validateField iterates it, so a field may
        // be configured with one definition or several.
        List fieldValidators = DataUtils.makeListIfSingle(rawFieldValidators);
        validateField(props, record, fieldName, fieldValidators, null, report);
      }
    }
    // An empty report is turned into null, so callers test for null rather than for emptiness.
    return (report.isEmpty() ? null : report);
  }
  
  /**
   * Each shorter overload supplies one more default and delegates: no context, then no report,
   * then the value read from the record.
   */
  public static ErrorReport validateField(Map props, Map record, String fieldName,
                                     List fieldValidators)
                                     throws ValidatorException {
  
    return validateField(props, record, fieldName, fieldValidators, null);
  }
  
  public static ErrorReport validateField(Map props, Map record, String fieldName,
                                     List fieldValidators, ValidationContext context)
                                     throws ValidatorException {
  
    // With a null report, the final overload creates one only when a validator fails, so a fully
    // passing field returns null.
    return validateField(props, record, fieldName, fieldValidators, context, null);
  }
  
  
  public static ErrorReport validateField(Map props, Map record, String fieldName,
                                     List fieldValidators, ValidationContext context, ErrorReport report)
                                     throws ValidatorException {
  
    // The value comes from the record here; the longest overload lets a caller validate a value
    // that differs from, or is not yet stored in, the record.
    Object value = record.get(fieldName);
    return validateField(props, record, fieldName, fieldValidators, context, report, value);
  }
  
  
  /**
   * Validators run in list order. A String entry is a bare type name with empty parameters; any
   * other entry is cast to Map and wrapped in a Validator whose type and stopIfFalse flag are read
   * from it. The return value is the report passed in (possibly empty) or a newly created one, and
   * it is null only when none was passed and nothing failed.
   */
  public static ErrorReport validateField(Map props, Map record, String fieldName,
                                     List fieldValidators, ValidationContext context, ErrorReport report,
                                     Object value)
                                     throws ValidatorException {
    
    // A context is created when absent, so every later step can rely on a non-null context.
    if (context == null) context = new ValidationContext(props);
    // The resulting value is per field; clearing it first means a converted value left by an
    // earlier field cannot be mistaken for one produced by this field's validators.
    context.clearResultingValue();
    
    // Read once and handed to the templates for every validator of this field.
    DataSource dataSource = context.getCurrentDataSource();

    Iterator f = fieldValidators.iterator();
    while (f.hasNext()) {
      Object fieldValidator = f.next();
      Validator valParams = null;
      boolean stopIfFalse = false;
      String type;
      if (fieldValidator instanceof String) {
        type = (String)fieldValidator;
        valParams = new Validator();
      } else {
        // Any entry that is neither a String nor a Map throws ClassCastException here.
        Map valParamsMap = (Map)fieldValidator;
        valParams = new Validator(valParamsMap);
        type = valParams.getType();
        stopIfFalse = valParams.isStopIfFalse();
      }

      // The manager is used only to pretty-print the condition and the record in the log messages
      // below.
      IDataSourceManager dsMan =
        (IDataSourceManager) props.get("datasource.manager");

      // 'applyWhen' makes a validator conditional on the record matching the given criteria; a
      // validator without it always runs.
      Object rawCondition = valParams.get("applyWhen");
      if (rawCondition != null) {
        if (rawCondition instanceof Map) {
          Map condition = (Map)rawCondition;
          log.log(4, 4, "on field: '" + fieldName + "' for validator type '" + type + "', " +
                    "'applyWhen' is:\n" + DataUtils.prettyPrint(dsMan, condition) +
                    "\nrecord is:\n" + DataUtils.prettyPrint(dsMan, record));
          // Starts as false so that an exception from matchesCriteria leaves the validator
          // inactive and skipped rather than failing the record.
          boolean result = false;
          try {
            // The criteria are matched against the whole record, not just this field's value, so a
            // validator can depend on other fields.
            result = context.getCurrentDataSource().matchesCriteria(record, condition);
          } catch (Exception e) {
              log.log(2, 2, "on field: '" + fieldName + "' for validate type '" + type +
                    "' evaluation of 'applyWhen' threw exception, ignoring validator.\n" +
                    DataUtils.getStackTrace(e));
          }
          log.log(3, 3, "on field: '" + fieldName + "' conditional validator of type '" + type +
                    "' is: " + (result ? "active" : "inactive"));
          // An inactive validator is skipped without adding any error.
          if (!result) continue;
        } else {
          // An 'applyWhen' that is not a Map is logged and the validator is skipped entirely, not
          // treated as a failure.
          log.log(2, 2, "on field: '" + fieldName +
                    "' for validator type '" + type + "', bad 'applyWhen' ignored: " + 
                    DataUtils.prettyPrint(dsMan, rawCondition));
          continue;
        }
      }

      // arguments for the velocity templates
      if (context != null) {
        // These keys are overwritten for every validator, so templates always see the current
        // validator, record, value and dataSource. The "field" key is not set here; isUnique and
        // hasRelatedRecord read it, so the caller must put it into the template context
        // beforehand.
        context.addToTemplateContext("validator", new Validator(valParams));
        context.addToTemplateContext("record", record);
        context.addToTemplateContext("value", value);
        context.addToTemplateContext("dataSource", dataSource);
      }


      // The Validator object is passed as the parameter map, so built-ins read their settings
      // (min, max, list and so on) from it.
      ErrorMessage error = processValidator(type, value, fieldName, record, valParams, context);
      if (error != null) {
        if (report == null) report = new ErrorReport();
        report.addError(fieldName, error);

        // stopIfFalse only takes effect on failure: a passing validator never stops the loop, and
        // a failing one with the flag prevents every later validator for this field from running.
        if (stopIfFalse == true) break;
      }
    }

    return report;
  }

  /**
   * Resolution order: a clientOnly definition passes at once, a missing type fails, a known
   * client-only name passes, then a built-in is used, then a registered Method, then a Method
   * looked up by 'serverValidationFunction'. A validator name that resolves to nothing produces an
   * error message rather than an exception.
   */
  private static ErrorMessage processValidator(String validatorName, Object value, String fieldName,
                                                Map record, Validator validator, ValidationContext context)
                                                throws ValidatorException {

    // clientOnly - if it's true, skip this validator
    if (validator != null && validator.isClientOnly()) {
      return null;
    }
  
    if (validatorName == null) {
      // A definition with no type is reported as a validation error on the field, so a
      // misconfigured custom validator shows up in the report.
      return new ErrorMessage("Validator missing type property: " + validator +
                              "\nIf this is a custom validator, set the clientOnly property to true.");
    }
  
    // Names in clientOnlyValidators pass on the server without running any check.
    if (clientOnlyValidators.contains(validatorName)) return null;
  
    // Error messages are templates over the same context as the velocity conditions.
    validator.getErrorMessageVariables().putAll(context.getTemplateContext());
    // Built-ins take precedence, so addValidator cannot override a name already in the built-in
    // table.
    ValidatorFunc vfunc = getBuiltinValidator(validatorName);
    if (vfunc != null) {
      // A built-in receives the same Validator whose error-message variables were just filled from
      // the template context, so its message can refer to those variables.
      ErrorMessage error = vfunc.validate(validator, value, fieldName, record, context);
      if (error != null) {
        try {
  				// The message template is rendered only for a failure; if rendering throws, the
  				// error is turned into a ValidatorException carrying only the original message
  				// text.
  				validator.evaluateErrorMessage(error);
        } catch (Exception e) {
          throw new ValidatorException(e.getMessage());
        }
      }
      return error;
    }
  
    // A lookup miss here is not final: the definition may still name a static method through
    // 'serverValidationFunction'.
    Method valFunc = (Method)validatorFunctions.get(validatorName);
    if (valFunc == null) {
      String valFuncName = (String)validator.get("serverValidationFunction");
      if (valFuncName != null) {
        try {
          // A found Method is registered under the validator's type, so later calls skip the
          // reflective lookup. A failed lookup is not cached and is retried on every call, and any
          // Throwable, not just a missing method, becomes an error message.
          valFunc = Reflection.findMethod(valFuncName);
          addValidator(validatorName, valFunc);
        } catch (Throwable t) {
          log.log(1, 1, "No implementer for validator: " + validatorName, t);
          return new ErrorMessage("No implementer found for validator named '" +
                                  validatorName + "'\n" + "If you want a validator to be client-side only, set its clientOnly property to true.");
        }
      } else {
        return new ErrorMessage("No built-in validator named '" + validatorName + "' was found." +
                                " Set the clientOnly property to true if this is a custom validator.");
      }
    }
    
    ErrorMessage error = null;
    try {
      Object[] args = {validator, value, record};
      // The Method is invoked statically (null target) with arguments in the order validator,
      // value, record. A return value that is not an ErrorMessage throws ClassCastException, which
      // the catch below also turns into an error.
      error = (ErrorMessage)valFunc.invoke(null, args);
      if (error != null) {
        validator.evaluateErrorMessage(error);
      }
    } catch (Throwable e) {
      // Any failure on this path, including message rendering, is reported as an ErrorMessage
      // holding a stack trace instead of propagating; the built-in path above throws instead.
      // InvocationTargetException is unwrapped so the trace shows the method's own exception.
      Throwable t = e;
      if (t instanceof InvocationTargetException) {
        t = Reflection.getRealTargetException(t);
      }
      return new ErrorMessage(DataUtils.getStackTrace(t));
    }
    return error;
  }

  /**
   * Package-visible so the composite validators below (inValueMap, integerOrIdentifier,
   * integerOrAuto, isMeasure) can delegate to another built-in by name.
   */
  static ValidatorFunc getBuiltinValidator(String validatorName) {
    return (ValidatorFunc)defaultValidators.get(validatorName);
  }


// ================== Helper methods =====================

  public static LocaleMessage processI18nString(String input,
                                              ValidationContext context)
                                              throws Exception {
    // Only input beginning with "<fmt:message" is treated as a localized reference; it is wrapped
    // in an element declaring the fmt prefix so the XML parser accepts it, and the key and bundle
    // attributes are read. For '<fmt:message key="greeting"/>' the result is a LocaleMessage with
    // key "greeting" and the context's bundle name. Any other input yields null, and null input
    // throws NullPointerException.
    if (input.startsWith("<fmt:message")) {
      input = "<elem xmlns:fmt=\"dummy\">" + input + "</elem>";
      Map xml = XML.parseXMLToMap(input);
      Map msgProps = (Map)xml.get("fmt:message");
      String key = (String)msgProps.get("key");
      String bundleName = (String)msgProps.get("bundle");
      // A message without a bundle attribute falls back to the bundle configured on the context.
      if (bundleName == null) bundleName = context.getBundleName();
      return new LocaleMessage(key, bundleName);
    } else {
      return null;
    }
  }

  /**
   * Returns null for a missing key or an unparseable value. A trailing decimal part made only of
   * zeros is dropped first: "5.00" becomes "5" and parses to 5, while "5.5" stays as is and fails
   * to parse, giving null. "5." also gives null, because parsing the empty decimal part throws
   * NumberFormatException.
   */
  private static Long getParamAsLong(Map params, Object key) {
    Long param = null;

    if (!params.containsKey(key)) return null;

    try {
      // todo: make this take locale into account
      String stringParam = params.get(key).toString();
      stringParam = stringParam.trim();

      // strip trailing decimal places with 0s - obviously copes poorly with localization
      // real solution is to store the original field type info - then we'd know if this
      // is a float or an Int.
      int decimalIndex = stringParam.indexOf(".");
      // Only an all-zero decimal part passes this test, so a whole number written as a decimal is
      // still accepted as a Long.
      if (decimalIndex != -1 &&
         Integer.parseInt(stringParam.substring(decimalIndex + 1)) == 0) {
         stringParam = stringParam.substring(0, decimalIndex);
      }

      // Surrounding whitespace has already been trimmed, so " 7 " parses to 7.
      param = new Long(stringParam);
    } catch (NumberFormatException e) {
      // unparseable params are treated as null.
      param = null;
    }
    return param;
  }

  /**
   * Parsed with the locale-independent Double syntax: "1.5" works, "1,5" gives null. A missing key
   * or an unparseable value gives null.
   */
  private static Double getParamAsDouble(Map params, Object key) {
    Double value = null;

    if (!params.containsKey(key)) return null;

    try {
      // todo: make this take locale into account
      value = new Double(params.get(key).toString());
    } catch (NumberFormatException e) {
      // unparseable params are treated as null.
      value = null;
    }
    return value;
  }

  /**
   * A missing key gives null; a present value goes through the same conversion as field values.
   */
  private static Date getParamAsDate(Map params, Object key) {

    if (!params.containsKey(key)) return null;
    return getValueAsDate(params.get(key));
  }


  /**
   * Date objects are returned as they are. A 19-character string is read as "yyyy-MM-dd HH:mm:ss"
   * or, with a 'T' at position 10, as "yyyy-MM-ddTHH:mm:ss", and is treated as UTC. Every other
   * length is parsed as a plain "yyyy-MM-dd" date; SimpleDateFormat.parse stops after the date and
   * ignores any trailing text. A parse failure is logged and returns null.
   */
  private static Date getValueAsDate(Object param) {
    Date date = null;

    if (param == null) return null;
    if (param instanceof Date) return (Date)param;

    SimpleDateFormat dateFormat;
    String dateString = param.toString();

    if (dateString.length() == 19) {
      if (dateString.charAt(10) == 'T') {
         dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
      } else {
         dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      }
      // The pattern ends with a zone field, so a zero offset is appended to make a zone-less
      // timestamp parse as UTC.
      dateString += " -0000"; 
    } else {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    try {
      date = dateFormat.parse(dateString);
    } catch (ParseException e) {
      log.log(2, 2, "Parse Exception: \n\n" + e.getStackTrace());
      date = null;
    }
    return date;
  }

  /**
   * Uses the generic "Validation failed" text when the definition has no errorMessage.
   */
  private static String getErrorString(Map params, ValidationContext context) {
    return getErrorString(params, "Validation failed", context);
  }

  /**
   * An errorMessage parameter overrides the built-in default text. A LocaleMessage is resolved
   * through getMessage, any other object is used through toString, and a missing one falls back to
   * defaultMessage.
   */
  private static String getErrorString(Map params, String defaultMessage,
                                       ValidationContext context) {

    Object errMsgObj = params.get("errorMessage");
    String errorMessage;
    if (errMsgObj instanceof LocaleMessage) {
      Locale locale = null;
      if (context == null || context.getDSRequest() == null) {
        locale = null;
      }
      errorMessage = ((LocaleMessage)errMsgObj).getMessage(locale);
    } else if (errMsgObj == null) {
      errorMessage = defaultMessage;
    } else {
      errorMessage = errMsgObj.toString();
    }
    return errorMessage;
  }

// ============== Validators ================
  static final Map defaultValidators = new HashMap();
  static {
    // The built-in table is filled once when the class loads and is only read afterwards through
    // getBuiltinValidator. The validator classes have no fields, so a single instance of each
    // serves every call.
    defaultValidators.put("required", new required());
    defaultValidators.put("isBoolean", new isBoolean());
    defaultValidators.put("isInteger", new isInteger());
    defaultValidators.put("isDate", new isDate());
    defaultValidators.put("dateRange", new dateRange());
    defaultValidators.put("isTime", new isTime());
    defaultValidators.put("timeRange", new timeRange());
    defaultValidators.put("integerRange", new integerRange());
    defaultValidators.put("regexp", new regexp());
    // "regex" is an alias: both names map to the same regexp behaviour.
    defaultValidators.put("regex", new regexp());
    defaultValidators.put("lengthRange", new lengthRange());
    defaultValidators.put("matchesField", new matchesField());
    defaultValidators.put("isOneOf", new isOneOf());
    defaultValidators.put("contains", new contains());
    defaultValidators.put("doesntContain", new doesntContain());
    defaultValidators.put("substringCount", new substringCount());
    defaultValidators.put("mask", new mask());
    defaultValidators.put("floatLimit", new floatLimit());
    defaultValidators.put("floatPrecision", new floatPrecision());
    defaultValidators.put("floatRange", new floatRange());
    defaultValidators.put("isFloat", new isFloat());
    defaultValidators.put("isIdentifier", new isIdentifier());
    defaultValidators.put("isURL", new isURL());
    defaultValidators.put("isString", new isString());
    defaultValidators.put("inValueMap", new inValueMap());
    defaultValidators.put("isRegexp", new isRegexp());
    defaultValidators.put("integerOrAuto", new integerOrAuto());
    defaultValidators.put("integerOrIdentifier", new integerOrIdentifier());
    defaultValidators.put("isMeasure", new isMeasure());
    defaultValidators.put("serverCustom", new serverCustom());
    defaultValidators.put("isUnique", new isUnique());
    defaultValidators.put("hasRelatedRecord", new hasRelatedRecord());

  }

  //
  // ********* Validators **********
  //

  interface ValidatorFunc {
    /**
     * Returns null when the value passes. An implementation may store a converted value with
     * context.setResultingValue and throws ValidatorException when its own parameters are
     * unusable, which aborts validation instead of reporting a field error.
     */
    ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
      throws ValidatorException;
  }
  
  
  // Confirms that the field has a value - must have something be entered into it.
  static class required implements ValidatorFunc {
      /**
       * Only null and the empty string fail, so a value made only of spaces passes. The message is
       * fixed and does not read the errorMessage parameter.
       */
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
      if (value == null || value.equals("")) {
        errorMessage = new ErrorMessage("Field is required");
      }
      return errorMessage;
    }
  }
  
  // Confirms that the field is a boolean - true or false
  static class isBoolean implements ValidatorFunc {
      /**
       * Boolean values pass unchanged, and null or "" pass without setting a resulting value.
       * Numbers and Strings are converted and always pass; only other object types fail.
       */
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("") && !(value instanceof Boolean)) {
  
        // values that are Numbers: true if non-zero
        if (value instanceof Number) {
           // Any non-zero number maps to true: 2 gives true, 0.0 gives false.
           double number = ((Number)value).doubleValue();
           context.setResultingValue(new Boolean(number != 0));
  
        // parse Strings as booleanValue() would
        } else if (value instanceof String) {
          // The String is converted case-insensitively: "TRUE" gives true, while "yes" or "1" give
          // false rather than failing.
          context.setResultingValue(new Boolean((String)value));

        // other objects not recognized
        } else {
          errorMessage = new ErrorMessage(
            getErrorString(validatorParams, "Must be a true/false value", context));

        }
      }
  
      return errorMessage;
    }
  }
  
  // Confirms that the provided value is a whole number. Integer values pass unchanged;
  // other values are converted to a BigInteger (when the field is declared as one) or a Long.
  static class isInteger implements ValidatorFunc {
      /**
       * An Integer passes as is. Otherwise a BigInteger is attempted when the request's DataSource
       * declares the field as BigInteger, and then a long: " 42 " becomes 42L, while "4.0" or a
       * number beyond the long range fails.
       */
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
      
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("") && !(value instanceof Integer)) {

        // work out if we should bother trying to parse as a BigInteger
        boolean smellsLikeBigInteger = false;
        BasicDataSource ds;
        // Any failure while finding the field type (no request, a DataSource that is not a
        // BasicDataSource, an unknown field) is swallowed and simply leaves the BigInteger path
        // off.
        try {
          ds = (BasicDataSource)context.getDSRequest().getDataSource();
          Class clazz = ds.getFieldJavaType(fieldName);
          if (BigInteger.class.equals(clazz)) smellsLikeBigInteger = true;
        } catch (Exception e) {
        }
  
        if (smellsLikeBigInteger == true) {
        // first off - try as a BigInteger. Otherwise, convert to a long.
          try {
              // The BigInteger path parses the untrimmed text; if that fails, the trimmed long
              // parse below is still tried.
              context.setResultingValue(new BigInteger(value.toString()));
              return null;
          } catch (NumberFormatException e) {
          }
        }

        long longValue;
        try {
          longValue = Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, "Must be a whole number.", context));
          return errorMessage;
        }
        
        context.setResultingValue(new Long(longValue));
      }
  
      return errorMessage;
    }
  }
  
  /**
   * A Date passes unchanged and "" sets the resulting value to null. Any other value is cast to
   * String, so a non-String, non-Date value throws ClassCastException. A parsed value becomes the
   * resulting Date.
   */
  static class isDate implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator

      // if it's already a date, we're done here.
      if (value != null && !(value instanceof Date)) {
        if (!value.equals("")) {

          SimpleDateFormat dateFormat;
          String dateString = ((String)value).toString();
  
          // date-times without a zone offset are treated as UTC.
          if (dateString.length() == 19 || dateString.length() == 23) dateString += "-0000";
          // After the offset is appended, 24 characters means a timestamp with seconds and 28
          // means one with milliseconds; for example "yyyy-MM-dd HH:mm:ss" (19 characters) becomes
          // 24 and is parsed with "yyyy-MM-dd HH:mm:ssZ".
          if (dateString.length() == 24 || dateString.length() == 28) {
             // the date and time may be separated by the letter T instead of ' '
            String t = (dateString.charAt(10) == 'T') ? "'T'" : " ";
  
            String dfString = "yyyy-MM-dd" + t + "HH:mm:ss";
             // handle millisecond precision incase we have it
            if (dateString.length() == 28) dfString += ".SSS";
            dfString += "Z";
            dateFormat = new SimpleDateFormat(dfString);
          } else {
            // Any other length is parsed as a plain date; trailing text after the date is ignored
            // by the parser.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
          }
  
          Date date = null;
          try {
            date = dateFormat.parse(dateString);
            context.setResultingValue(date);
          } catch (ParseException e) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be a date.", context));
          }
        } else {
          // An empty string is turned into an explicit null value.
          context.setResultingValue(null);
        }
      } 
      
      return errorMessage;
  
    }
  }
  
  
  /**
   * Both the value and the bounds are converted by getValueAsDate. The max bound is checked before
   * min, so at most one error is reported, and it carries the bound's text. An unparseable value,
   * or neither bound being present, throws ValidatorException instead of reporting a field error.
   */
  static class dateRange implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
  
        Date val = getValueAsDate(value);
        if (val == null) {
          // Reached when the value is neither a Date nor a string getValueAsDate can parse.
          throw new ValidatorException(
                                       "dateRange validator called without a valid date-value");
        }
  
        String min = validatorParams.get("min") != null ? 
                     validatorParams.get("min").toString()
                     : null;
        String max = validatorParams.get("max") != null ?
                     validatorParams.get("max").toString()
                     : null;
        // A bound given as "" counts as absent; at least one non-empty bound is required.
        if ((min != null && !min.equals(""))
            || (max != null && !max.equals(""))) {
          // A bound that is present but fails to parse comes back as null and is then ignored in
          // the comparisons.
          Date minDate = getParamAsDate(validatorParams, "min");
          Date maxDate = getParamAsDate(validatorParams, "max");
          
          // By default, and with inclusive set to true, the bounds themselves are allowed. With
          // inclusive set to false, a value equal to max or min also fails.
          Boolean inclusive = true;
          Object testVal = validatorParams.get("inclusive");
          // Only an actual Boolean parameter changes the default; a String such as "false" leaves
          // the bounds inclusive.
          if (testVal instanceof Boolean) {
          	inclusive = (Boolean)testVal;
          }
        
          // Comparison is in epoch milliseconds. With inclusive true, a value equal to max passes;
          // with inclusive false the same value fails.
          if (maxDate != null && ((inclusive && val.getTime() > maxDate.getTime()) ||
              (!inclusive && val.getTime() >= maxDate.getTime()))) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be earlier than " + max, context), max);
          } else if (minDate != null && ((inclusive && val.getTime() < minDate.getTime()) ||
                      (!inclusive && val.getTime() <= minDate.getTime()))) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be later than " + min, context), min);
          }
  
        } else {
          throw new ValidatorException(
                                       "dateRange validator called without valid min or max");
        }
  
      }
      return errorMessage;
    }
  }
  
  /**
   * Accepts only "HH:mm:ss" text: "10:30:00" parses, while "10:30" fails because the seconds are
   * missing. The parsed Date holds only the time of day on the formatter's base day and becomes
   * the resulting value. A Date passes unchanged and "" becomes null.
   */
  static class isTime implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      // if it's already a date, we're done here.
      if (value != null && !(value instanceof Date)) {
        if (!value.equals("")) {

          SimpleDateFormat timeFormat;
          timeFormat = new SimpleDateFormat("HH:mm:ss");
  
          Date time;
          try {
            time = timeFormat.parse(value.toString());
            context.setResultingValue(time);
          } catch (ParseException e) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be a time.", context));
          }
        } else {
          context.setResultingValue(null);
        }
      }
  
      return errorMessage;
    }
  }

  /**
   * The value goes through getValueAsDate, so it must be a Date or a date or date-time string; a
   * bare time string such as "10:30:00" is 8 characters long, is tried as "yyyy-MM-dd", fails, and
   * throws ValidatorException. Only hours and minutes of the value and of the bounds are compared.
   */
  static class timeRange implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
  
        Date val = getValueAsDate(value);
        if (val == null) {
          throw new ValidatorException(
                                       "timeRange validator called without a valid date-value");
        }
  
        // min and max are read through toString(); either one may be absent.
        String minParam = validatorParams.get("min") != null ?
                          validatorParams.get("min").toString() : null;
        String maxParam = validatorParams.get("max") != null ?
                          validatorParams.get("max").toString() : null;
        if ((minParam != null && !minParam.equals(""))
            || (maxParam != null && !maxParam.equals(""))) {
  
          // re-parse only the time of day, so that just the time gets compared.
          SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
          // The time string is built without zero padding and parsed with "HH:mm", so seconds are
          // dropped: 9:05:30 becomes "9:5:30", which parses to 09:05.
          Date parsedDate = null, minTime = null, maxTime = null;
  
          // build a String that specifies only the time
          String timeString =
          val.getHours() + ":" + val.getMinutes() + ":" + val.getSeconds();
          try {
            parsedDate = timeFormat.parse(timeString);
          } catch (ParseException e) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Invalid time value", context));
            return errorMessage;
          }
  
          // parse the limits for comparison.
          try {
            // Bounds are parsed with the same "HH:mm" pattern, so "10:30:00" as a bound also means
            // 10:30; an unparseable bound is reported as a field error rather than thrown.
            minTime = minParam != null ? timeFormat.parse(minParam) : null;
          } catch (ParseException e) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "min must be a time-string.", context));
            return errorMessage;
          }
          try {
            maxTime = maxParam != null ? timeFormat.parse(maxParam) : null;
          } catch (ParseException e) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "max must be a time-string.", context));
            return errorMessage;
          }
  
          // The value and both bounds now sit on the same base day, so comparing milliseconds
          // compares time of day only. Bounds are inclusive, max is checked first, and the error
          // carries the raw bound parameter.
          if (maxTime != null && parsedDate.getTime() > maxTime.getTime()) {
            errorMessage = new ErrorMessage(getErrorString(validatorParams,
                                                           "Must be less than " +
                                                           timeFormat.format(maxTime) +
                                                           " - time is " +
                                                           timeFormat.format(parsedDate),
                                                           context),
                                            maxParam);
          } else if (minTime != null &&
                     parsedDate.getTime() < minTime.getTime()) {
            errorMessage = new ErrorMessage(getErrorString(validatorParams,
                                                           "Must be greater than " +
                                                           timeFormat.format(minTime) +
                                                           " - time is " +
                                                           timeFormat.format(parsedDate),
                                                           context),
                                            minParam);
          }
  
        } else {
          throw new ValidatorException(
                                       "timeRange validator called without valid min or max");
        }
  
      }
      return errorMessage;
    }
  }
  
  /**
   * The value must parse as a long after trimming. Bounds are read with getParamAsLong, so "10.0"
   * counts as 10, and they are inclusive: with max 10, 10 passes and 11 fails. If neither bound is
   * usable, whether absent or unparseable, ValidatorException is thrown.
   */
  static class integerRange implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        long num;
        try {
          num = Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, "Must be a whole number", context));
          return errorMessage;
        }
  
        Long min = getParamAsLong(validatorParams, "min");
        Long max = getParamAsLong(validatorParams, "max");
  
        if (min != null || max != null) {
          // max is checked before min, so only one error is reported; the failed bound is attached
          // to the message.
          if (max != null && num > max) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be less than " + max, context), max);
          } else if (min != null && num < min) {
            errorMessage = new ErrorMessage(getErrorString(validatorParams, "Must be greater than " + min, context),
                                            min);
          }
        } else {
          throw new ValidatorException(
                                       "integerRange validator called without valid min or max");
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * The expression is wrapped in slashes and matched with Perl5Util, which succeeds if the pattern
   * matches anywhere in the value unless it is anchored: "[0-9]+" accepts "abc1". Without an
   * errorMessage the generic "Validation failed" text is used. A missing expression throws
   * ValidatorException.
   */
  static class regexp implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        String expression = (String)validatorParams.get("expression");
  
        if (expression != null) {
          Perl5Util util = new Perl5Util();
          expression = "/" + expression + "/";
          if (!util.match(expression, value.toString())) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, context));
          }
        } else {
          throw new ValidatorException(
                                       "regexp validator called without expression");
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * Checks the length of the value's toString with inclusive bounds: with min 2 and max 5, "ab"
   * and "abcde" pass, while "a" and "abcdef" fail. At least one bound must parse as a Long, or
   * ValidatorException is thrown.
   */
  static class lengthRange implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        Long min = getParamAsLong(validatorParams, "min");
        Long max = getParamAsLong(validatorParams, "max");
  
        if (min != null || max != null) {
          String s = value.toString();
          if ((max != null && s.length() > max) ||
              (min != null && s.length() < min)) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, 
                "Must be between " + min + "-" + max + " characters long", context));
          }
        } else {
          throw new ValidatorException(
                                       "lengthRange validator called without valid min or max");
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * Unlike most validators this one also runs for null and "" values. It uses equals, so "1" and
   * the Integer 1 do not match, while null matches a null or missing other field. A missing
   * otherField parameter throws ValidatorException.
   */
  static class matchesField implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // two null values match; anything else must be equal.
      Object otherField = validatorParams.get("otherField");
  
      Object otherFieldValue;
  
      if (otherField != null) {
        otherFieldValue = record.get(otherField);
      } else {
        throw new ValidatorException(
                                     "matchesField validator called without valid otherField");
      }
  
      if ((value == null && otherFieldValue == null) ||
           (value != null && value.equals(otherFieldValue))) {
        errorMessage = null;
      } else {
        errorMessage = new ErrorMessage(
          getErrorString(validatorParams, 
                           "Does not match value in field '" + otherField + "'", context));
      }
  
      return errorMessage;
    }
  
  }
  
  /**
   * Compares toString forms, so the value 3 matches a list entry "3". The list parameter must be a
   * Collection (another type throws ClassCastException); when it is missing, ValidatorException is
   * thrown.
   */
  static class isOneOf implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        Collection list = (Collection)validatorParams.get("list");
  
        if (list != null) {
          Iterator e = list.iterator();
          boolean matchedOne = false;
          while (e.hasNext()) {
            if (value.toString().equals(e.next().toString())) {
              matchedOne = true;
              break;
            }
          }
          if (matchedOne == false)
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must be one of " + list.toString() + ".", context));
        } else {
          throw new ValidatorException(
                                       "isOneOf validator called without valid list for field: " +
                                       fieldName);
        }
      }
      return errorMessage;
    }
  }
  /**
   * Puts a 'list' parameter into the validator's own parameter map and then delegates to isOneOf,
   * so the definition keeps that 'list' entry after the call.
   */
  static class inValueMap implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // turns the valueMap (or its keys) into the "list" param and delegates to isOneOf.
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
  
        Object valueMap = validatorParams.get("valueMap");
  
        if (valueMap != null) {
          if (valueMap instanceof Collection) {
            // A Collection valueMap is copied as is; for a Map, only its keys are allowed values.
            validatorParams.put("list", new ArrayList((Collection)valueMap));
          } else if (valueMap instanceof Map) {
            validatorParams.put("list", DataUtils.enumToList(((Map)valueMap).keySet().iterator()));
          } else {
            throw new ValidatorException(
                          "The value map must be either a collection or a map");
          }
        } else {
          throw new ValidatorException(
                                       "inValueMap validator called without a valueMap");
        }
        errorMessage = getBuiltinValidator("isOneOf").validate(validatorParams, value, fieldName, record, context);
      }
      return errorMessage;
    }
  }
  
  
  /**
   * The substring search is case-sensitive and uses the value's toString. A missing substring
   * throws ValidatorException.
   */
  static class doesntContain implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        String substring = (String)validatorParams.get("substring");
  
        if (substring != null) {
          if (value.toString().indexOf(substring) > -1) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must not contain '" + substring + "'", context));
          }
        } else {
          throw new ValidatorException(
                                       "doesntContain validator called without valid substring");
        }
      }
      return errorMessage;
    }
  }
  /**
   * Same search as doesntContain with the result inverted: the value must include the substring at
   * least once.
   */
  static class contains implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        String substring = (String)validatorParams.get("substring");
  
        if (substring != null) {
          if (value.toString().indexOf(substring) == -1) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Must contain '" + substring + "'", context));
          }
        } else {
          throw new ValidatorException(
                                       "contains validator called without valid substring");
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * Counts occurrences of 'substring' and compares the count with 'count' using 'operator'.
   * Matches may overlap, because after a match at i the loop resumes at i + 1: "aaa" contains "aa"
   * twice. A missing substring throws ValidatorException.
   */
  static class substringCount implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        String substring = (String)validatorParams.get("substring");
        String val = value.toString();
  
        if (substring != null) {
          long matchCount = 0;
          for (int i = 0; i < val.length(); i++) {
            // i is set to the match position and then incremented by the loop; a search that finds
            // nothing ends the loop early.
            i = val.indexOf(substring, i);
            if (i > -1) {
              matchCount++;
            } else {
              break;
            }
          }
          // The operator defaults to "==" and the count to 0 when absent or unparseable, so a bare
          // definition requires the substring not to appear at all.
          String operator = (String)validatorParams.get("operator");
          Long countObj = getParamAsLong(validatorParams, "count");
          if (operator == null) operator = "==";
          long count;
          if (countObj == null) {
            count = 0;
          } else {
            count = countObj.longValue();
          }
          // Each branch fails when the relation does not hold: for ">" with count 2, a match count
          // of 2 fails and 3 passes.
          if (operator.equals("==")) {
            if (matchCount != count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else if (operator.equals("!=")) {
            if (matchCount == count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else if (operator.equals(">")) {
            if (matchCount <= count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else if (operator.equals("<")) {
            if (matchCount >= count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else if (operator.equals(">=")) {
            if (matchCount < count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else if (operator.equals("<=")) {
            if (matchCount > count)
              errorMessage = new ErrorMessage(getErrorString(validatorParams,
              "Must contain " + operator + " " +
                count + " instances of '" + substring + "'", context));
          } else {
            // Any operator text outside the six supported ones is a configuration error, not a
            // field error.
            throw new ValidatorException(
              "in substringCount validator, operator was " + operator + ", must be one of ==, !=, >, <, >= or <=");
          }
        } else {
          throw new ValidatorException(
                                       "substringCount validator called without valid substring");
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * Same matching as regexp, but the pattern comes from the 'mask' parameter; it is also
   * unanchored unless the mask itself anchors it.
   */
  static class mask implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
        String mask = (String)validatorParams.get("mask");
  
        if (mask != null) {
          Perl5Util util = new Perl5Util();
          mask =  "/" + mask + "/";
          if (!util.match(mask, value.toString())) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, context));
          }
        } else {
          throw new ValidatorException("mask validator called without valid mask");
        }
      }
      return errorMessage;
    }
  }
  
  
  /**
   * When the request's DataSource declares the field as BigDecimal, the exact BigDecimal parse is
   * tried first. Otherwise DataUtils.asDouble converts the value, a NaN result is taken as
   * unparseable, and the resulting value is a Double even for integral input such as "3".
   */
  static class isFloat implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {

        // work out if we should bother trying to parse as a BigDecimal
        boolean smellsLikeBigDecimal = false;
        BasicDataSource ds;
        // Any failure finding the field type is swallowed and just leaves the BigDecimal path off.
        try {
          ds = (BasicDataSource)context.getDSRequest().getDataSource();
          Class clazz = ds.getFieldJavaType(fieldName);
          if (BigDecimal.class.equals(clazz)) smellsLikeBigDecimal = true;
        } catch (Exception e) {
        }
  
        if (smellsLikeBigDecimal == true) {
        // first off - try and catch this one as a BigDecimal
          try {
              // Returns immediately on success; if BigDecimal parsing fails, the double conversion
              // below is still tried.
              context.setResultingValue(new BigDecimal(value.toString()));
              return null;
          } catch (NumberFormatException e) {
          }
        }
  
        double num = DataUtils.asDouble(value);
        if (Double.isNaN(num)) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, "Must be a valid decimal.", context));
          return errorMessage;
        }
        
        context.setResultingValue(new Double(num));
      }
  
      return errorMessage;
    }
  }

  /**
   * The value is parsed with Double.valueOf on its toString. Bounds are inclusive and max is
   * checked first. Unlike integerRange, no usable bounds simply means the value passes. Failures
   * use the errorMessage parameter or the generic text, and carry the failed bound.
   */
  static class floatRange implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // allow null and "" - if you want to require the field, there's always the required validator.
      if (value != null && !value.equals("")) {
        double num;
        try {
          num = Double.valueOf(value.toString()).doubleValue();
        } catch (NumberFormatException e) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, "Must be a valid decimal.", context));
          return errorMessage;
        }
  
        Double min = getParamAsDouble(validatorParams, "min");
        Double max = getParamAsDouble(validatorParams, "max");

        if (max != null && num > max) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, context), max);
        } else if (min != null && num < min) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, context), min);
        }
  
      }
      return errorMessage;
    }
  }
  
  
  /**
   * The value is rounded to 'precision' decimal places and fails if rounding changes it; the
   * suggested rounded value goes with the error. With precision 2, 3.14159 scales to 314.159,
   * rounds to 314 and becomes 3.14, so it fails with suggestion 3.14, while 2.5 passes unchanged.
   * A missing precision means the value passes.
   */
  static class floatPrecision implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // allow null and "" - if you want to require the field, there's always the required validator.
      if (value != null && !value.equals("")) {
        double num;
        try {
          num = Double.valueOf(value.toString()).doubleValue();
        } catch (NumberFormatException e) {
          errorMessage = new ErrorMessage(
            getErrorString(validatorParams, "Must be a valid decimal.", context));
          return errorMessage;
        }
  
        Double precision = getParamAsDouble(validatorParams, "precision");
  
        if (precision != null) {
          // The multiplier is 10 raised to precision, so precision 0 rounds to whole numbers.
          double multiplier = Math.pow(10, precision);
          double suggestedValue = 1.0 * (new Long(Math.round((num) * multiplier)).doubleValue())
                                  / multiplier;
          if (suggestedValue != num) {
            String message = "No more than " + precision.intValue() + " digits after the decimal point.";
            errorMessage = new ErrorMessage(getErrorString(validatorParams, message, context),
                                            new Double(suggestedValue));
          }
        }
  
      }
      return errorMessage;

    }
  }
  
  
  /**
   * Combines floatRange and floatPrecision: the range is checked first (max, then min), and
   * precision is checked only when the value lies within range, so at most one error is returned.
   */
  static class floatLimit implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // allow null and "" - if you want to require the field, there's always the required validator.
      if (value != null && !value.equals("")) {
        double num;
        try {
          num = Double.valueOf(value.toString()).doubleValue();
        } catch (NumberFormatException e) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, "Must be a valid decimal.", context));
          return errorMessage;
        }
  
        Double min = getParamAsDouble(validatorParams, "min");
        Double max = getParamAsDouble(validatorParams, "max");
  
        if (max != null && num > max) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, context), max);
        } else if (min != null && num < min) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, context), min);
        } else {
          Double precision = getParamAsDouble(validatorParams, "precision");
  
          if (precision != null) {
            double multiplier = Math.pow(10, precision);
            double suggestedValue =
            1.0 * (new Long(Math.round((num) * multiplier)).doubleValue()) /
            multiplier;
            if (suggestedValue != num) {
              String message =
              "No more than " + precision.intValue() + " digits after the decimal point.";
              errorMessage = new ErrorMessage(
              getErrorString(validatorParams, message, context), new Double(suggestedValue));
            }
          }
        }
      }
      return errorMessage;
    }
  }
  
  
  /**
   * The value is cast to String, so a non-String value throws ClassCastException; the identifier
   * rule itself comes from DataUtils.isIdentifier.
   */
  static class isIdentifier implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      if (value != null && !value.equals("")) {
   
        if(!DataUtils.isIdentifier((String)value)) {
          errorMessage = new ErrorMessage(
          getErrorString(validatorParams, "Not a valid identifier", context));
        }
      }
      return errorMessage;
    }
  }
  
  
  /**
   * Only the URL syntax is checked: java.net.URL rejects unknown protocols and malformed text
   * without opening any connection. The exception's message becomes the default error text.
   */
  static class isURL implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      if (value != null && !value.equals("")) {
        URL url;
        try {
          url = new URL(value.toString());
        } catch (MalformedURLException e) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, e.getMessage(), context));
        }
      }
      return errorMessage;
   }
  }
  
  /**
   * Never fails. The resulting value becomes either a LocaleMessage, for '<fmt:message ...>' text,
   * or the value's toString, so the Integer 5 becomes "5". If parsing the message markup throws,
   * the failure is logged and the value is kept as a plain string.
   */
  static class isString implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
      if (value != null && !value.equals("")) {
  
        String valueString = value.toString();
  
        // see if it's an <fmt:message> intl string - if so, then populate a 
        // LocaleMessage instance with its attributes.
        try {
          LocaleMessage lm = processI18nString(valueString, context);
          if (lm != null) {
            context.setResultingValue(lm);
            return null;
          }
        } catch (Exception e) {
          log.log(2, 2, "Unable to parse value: " + value, e);
        }
        // otherwise, just set it as a normal string below.
        context.setResultingValue(value.toString());
      }
      return errorMessage;
    }
  }
  
  /**
   * A value accepted by DataUtils.isIdentifier passes without setting a resulting value; anything
   * else must pass isInteger. A default errorMessage is written into the parameter map first, so
   * isInteger reports the combined rule, and that entry stays on the definition.
   */
  static class integerOrIdentifier implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
  
        if(!DataUtils.isIdentifier(value.toString())) {
          if (validatorParams.get("errorMessage") == null)
            validatorParams.put("errorMessage", "Must be a whole number or an identifier");
          errorMessage = getBuiltinValidator("isInteger").validate(validatorParams, value, fieldName, record, context);
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * "auto" in any letter case passes unchanged; any other value must pass isInteger, which then
   * sets the resulting value to the converted number.
   */
  static class integerOrAuto implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("")) {
  
        if(!"auto".equalsIgnoreCase(value.toString())) {
          if (validatorParams.get("errorMessage") == null)
            validatorParams.put("errorMessage", "Must be a whole number or \"auto\"");
          errorMessage = getBuiltinValidator("isInteger").validate(validatorParams, value, fieldName, record, context);
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * Checks that the value compiles as a Perl5 regular expression; the compiler's error text
   * becomes the default message.
   */
  static class isRegexp implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      if (value != null && !value.equals("")) {
        Perl5Compiler compiler = new Perl5Compiler();
        try {
          compiler.compile(value.toString());
        } catch (MalformedPatternException e) {
          errorMessage = new ErrorMessage(getErrorString(validatorParams, e.getMessage(), context));
        }
      }
      return errorMessage;
    }
  }
  
  // Not registered as a built-in validator.
  static class isColor implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;
  
      if (value != null && !value.equals("")) {
        String str = value.toString();
        int length = str.length();
  
        // the first character (normally '#') is skipped; the rest must be hex digits
        for (int index = 1; index < length; index++) {
          char ch = str.charAt(index);
          if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'F')) {
            errorMessage = new ErrorMessage(
              getErrorString(validatorParams, "Not a valid color", context));
            return errorMessage;
          }
        }
      }
      return errorMessage;
    }
  }
  
  /**
   * "*" passes, text ending in "%" must have a long before the sign ("50%" passes, "%" alone
   * fails), and everything else goes to integerOrAuto, which accepts "auto" or whole numbers.
   */
  static class isMeasure implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
  
      ErrorMessage errorMessage = null;
      // null/empty validate to true - if field must have val, add required validator
      if (value != null && !value.equals("") && !value.equals("*")) {
          String str = value.toString();
  
          // The combined default message is written into the parameter map before delegating, so
          // the delegated validators report it instead of their own defaults.
          if (validatorParams.get("errorMessage") == null)
            validatorParams.put("errorMessage", "Must be a whole number, percentage, \"*\" or \"auto\"");
  
          if (str.endsWith("%")) {
            try {
              Long.parseLong(str.substring(0, str.length() - 1));
            } catch (NumberFormatException e) {
              errorMessage = new ErrorMessage(
                getErrorString(validatorParams, "Not a valid percentage", context));
            }
          } else {
            errorMessage = getBuiltinValidator("integerOrAuto").
              validate(validatorParams, value, fieldName, record, context);
          }
        }
      
      return errorMessage;
    }
  }
  
  /**
   * Passes only when the custom check returns true. 'serverCondition' takes priority and is
   * evaluated as Velocity or as a server script, chosen by 'language'; without it, a
   * 'serverObject' map must be present. Exceptions from evaluation are rethrown as
   * ValidatorException with the message only.
   */
  static class serverCustom implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
  
      // if it's a regular hash, turn into a validator object. Custom validators may not be.
      Validator validator;
      // A Validator is used directly; a plain map is wrapped so the typed getters below work.
      if (validatorParams instanceof Validator) {
        validator = (Validator)validatorParams;
      } else {
      	validator = new Validator(validatorParams);
      }
  
      // Custom validator will come in as an object with a serverCondition or serverObject property.
      // Check for the serverCondition property first.
      Object rawResult;
      String expression = validator.getServerCondition();
      if (expression != null) {
        try {
					String language = validator.getLanguage();
          // A blank language falls back to the configured 'script.validator.defaultLanguage'
          // property; only the exact value "velocity" selects the Velocity path.
          if (language == null || "".equals(language.trim())) {
            language = 
              (String)Config.getProperty("script.validator.defaultLanguage");
          }
          if ("velocity".equals(language)) {
        	  rawResult = evaluateVelocityExpression(validator, value, fieldName, record, context);
	        } else {
	          rawResult = evaluateServerScript(validator, value, fieldName, record, context);
	        }
        } catch (Exception e) {
          throw new ValidatorException(e.getMessage());
        }
      } else {
        // look for serverObject property
        Map serverObjectConfig = (Map)validator.get("serverObject");
        // With neither serverCondition nor serverObject, the definition is unusable and validation
        // aborts with ValidatorException.
        if (serverObjectConfig == null) {
          throw new ValidatorException("'serverCustom' validator has neither " +
            "serverCondition nor serverObject declaration");
        } else {
        	rawResult = callServerObject(validator, value, fieldName, record, context);
        }
      }
  
      // The result should be a Boolean, or the string "true" or "false";
      // anything else counts as a failed validation.
      Boolean rtnValue = null;
      // Strings are trimmed and compared case-insensitively, so " True " counts as true; any other
      // result leaves rtnValue null.
      if (rawResult instanceof Boolean) {
        rtnValue = (Boolean)rawResult;
      } else if (rawResult != null) {
        if (rawResult.toString().toLowerCase().trim().equals("true")) {
          rtnValue = new Boolean(true);
        }
        if (rawResult.toString().toLowerCase().trim().equals("false")) {
          rtnValue = new Boolean(false);
        }
      }

      // A null or unrecognised result is logged and then treated as a failure by the check below.
      if (rtnValue == null) {
        log.log(2, 2, "Field " + fieldName + " - 'serverCustom' validation " +
          "returned null or non boolean value instead of boolean value. " + 
          "Assuming false (validation not passed)");
      }

      // only a true result passes; validate() returns null on success.
	    if (Boolean.TRUE.equals(rtnValue)) {
	      // Only TRUE passes; false, null and unrecognised results all produce the failure
	      // message.
	      return null;
	    } else {
	      return new ErrorMessage(getErrorString(validator, "Failed custom validation", context));
	    }
    }

	  public Object callServerObject(Validator validator, Object value, String fieldName, Map record, 
	  	ValidationContext context) throws ValidatorException {
      // serverObject validators are not supported; always yields null.
      return null;
    }
	  
    public Object evaluateServerScript(Validator validator, Object value, String fieldName, Map record,
                                       ValidationContext context) {
      // server-side script evaluation is not supported; always yields null.
      return null;
    }
   
    /**
     * Reads the raw 'serverCondition' again and evaluates it as a boolean Velocity expression over
     * the template context, which by this point holds validator, record, value and dataSource plus
     * anything the caller added.
     */
    public Object evaluateVelocityExpression(Map validatorParams, Object value, String fieldName, Map record,
                                       ValidationContext context) throws Exception{

  	  String expression = (String)validatorParams.get("serverCondition");

      // the template context has already been populated in validateField.
      Map params = context.getTemplateContext();

      return Velocity.evaluateBooleanExpression(expression, params, "CustomValidator", context.getCurrentDataSource()); 
    }
   
  }
  
  
  /**
   * Fetches an existing record whose field equals the value, plus any 'criteriaFields' from the
   * record. No match passes; on an add, any match fails. On an update, the match passes only if
   * every primary key equals the record's own and the stored unique value is unchanged. The
   * "field" and "dataSource" template entries are required; when either is missing, the validator
   * fails.
   */
  static class isUnique implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {
      ErrorMessage errorMessage = null;

      Map params = context.getTemplateContext();
      
      boolean isAdd = false;
      DSRequest req = context.getDSRequest();
      if (req != null) {
        // A 'validate' operation counts as an add when the request's pending-add flag is set, so a
        // pre-save check of a new record is judged like the add itself.
        isAdd = DataSource.isAdd(req.getOperationType()) ||
               (DataSource.isValidate(req.getOperationType()) &&
                 req.getPendingAddFlag());
      }

      DataSource ds = (DataSource)params.get("dataSource");
      DSField field = (DSField)params.get("field");

      if (field == null) {
        log.log(2, 2,
          "Field " + fieldName + " - 'isUnique' validation encountered a " +
          "template context where the field was not set.  Unable to  " +
          "proceed, assuming false");
        return new ErrorMessage(
          getErrorString(validatorParams, "Value must be unique", context));
      }
      // The DSField's name is used for the fetch and the comparisons instead of the fieldName
      // argument.
      String realFieldName = field.getName();

      if (ds == null) {
        log.log(2, 2,
          "Field " + fieldName + " - 'isUnique' validation encountered a " +
          "template context where the dataSource was not set.  Unable to  " +
          "proceed, assuming false");
        return new ErrorMessage(
          getErrorString(validatorParams, "Value must be unique", context));

      }

      try {
        // A new fetch request on the same DataSource is built from its manager and name.
        DSRequest request = new DSRequest(ds.getDataSourceManager(), ds.getName(), "fetch");
        Map criteria = new HashMap();
        criteria.put(realFieldName, value);
        // 'criteriaFields' is a comma-separated list of record fields that narrow the uniqueness
        // check: "tenantId, region" adds both fields' current record values (null if absent) to
        // the criteria, after trimming the names.
        String addCrit = (String)validatorParams.get("criteriaFields");
        if (addCrit != null) {
          String[] critNames = addCrit.split(",");
          for (int i=0; i<critNames.length; i++) {
            String key = critNames[i].trim();
            criteria.put(key, record.get(key));
          }
        }
        request.setCriteria(criteria);

        // A Set is used so the unique field is not listed twice when it is also a primary key.
        Set outputs = new HashSet(ds.getPrimaryKeys());
        outputs.add(realFieldName);

        request.setOutputs(new ArrayList(outputs));

        // Only the record returned by getRecord is examined, even if the fetch matches several.
        Map oldRecord = request.execute().getRecord();
        if (oldRecord == null) {
          return null;
        } else if (isAdd) {
          return new ErrorMessage(
            getErrorString(validatorParams, "Value must be unique", context));
        }
          
        Object newRecordFieldValue = record.get(realFieldName);

        // on update, the existing match passes only if it is the record being edited
        // and its unique value is unchanged.
        boolean keyMatches = true;
        Iterator i = ds.getPrimaryKeys().iterator();
        while (i.hasNext()) {
          String pkField = (String)i.next();
          Object newRecordPKValue = record.get(pkField);
          log.log(4, 4, "unique check: pkField: " + pkField +
                  ", old PK: " + oldRecord.get(pkField) + 
                  ", new PK: " + record.get(pkField));
          // Keys are compared by toString, so an Integer 7 in the record matches a Long 7 from the
          // fetch; a missing key in the submitted record counts as a mismatch.
          if (newRecordPKValue == null ||
              !newRecordPKValue.toString().equals(
                oldRecord.get(pkField).toString())) {
            keyMatches = false;
            break;
          }
        }
        if (!keyMatches) {
          log.log(4, 4, "unique check: key fields do not match, fails unique check");
          errorMessage = new ErrorMessage(
            getErrorString(validatorParams, "Value must be unique", context));
        } else {
          log.log(4, 4, "unique check: unique field: " + realFieldName +
                  ", old unique value: " + oldRecord.get(realFieldName) +
                  ", new unique value: " + record.get(realFieldName));
          // The stored unique value is compared with the record's own field value by toString; a
          // null record value fails.
          if ((newRecordFieldValue == null ||
               !newRecordFieldValue.toString().equals(
                oldRecord.get(realFieldName).toString()))) {
             return new ErrorMessage(
               getErrorString(validatorParams, "Value must be unique", context));
          } else {
            log.log(4, 4, "unique check: key fields and unique field match, passes unique check");
            return null;
          }
        }

      } catch (Exception e) {
        log.log(1, 1, "Field " + fieldName + " - 'isUnique' validation " +
          "encountered unexpected exception.", e);
        // Any exception during the fetch or the comparison is reported as a field error with its
        // message rather than aborting validation.
        return new ErrorMessage(e.getMessage());
      }
      return errorMessage;
    }
  }


  /**
   * Requires at least one row in the related DataSource whose relatedField equals the value. The
   * DataSource manager comes from a 'dataSourceManager' parameter or else from the template's
   * dataSource. A relation that cannot be determined, an unknown related DataSource, or any
   * exception during the fetch becomes a field error.
   */
  static class hasRelatedRecord implements ValidatorFunc {
      public ErrorMessage validate(Map validatorParams, Object value, String fieldName, Map record, ValidationContext context)
        throws ValidatorException {

      // The relation comes from the 'relatedDataSource' / 'relatedField' params, or else
      // from the field's foreignKey ([dsName.]fieldName).

      Map params = context.getTemplateContext();

      IDataSourceManager dsMan =
        validatorParams.get("dataSourceManager") != null ? 
        (IDataSourceManager)validatorParams.get("dataSourceManager")
        : ((DataSource)params.get("dataSource")).getDataSourceManager();
      // The parameter is removed once read, so a manager placed there serves this one call and
      // does not stay on the definition.
      validatorParams.remove("dataSourceManager");

      String relatedDS =
        (String)validatorParams.get("relatedDataSource");
      String relatedField =
        (String)validatorParams.get("relatedField");

      // Find out from foreignKey if possible
      if (relatedDS == null || relatedField == null) {
        // Reached only when a relation part is missing; the "field" template entry must then be
        // present, since a missing one throws NullPointerException outside the try block.
        DSField thisField = (DSField)params.get("field");
        String fk = thisField.getForeignKey();
        if (fk != null) {
          // "orders.id" gives DataSource "orders" and field "id"; a bare "parentId" points at this
          // field's own DataSource. Explicitly set parameters are never overwritten, and only the
          // first two tokens are used.
          String[] tokens = fk.split("[.]");
          if (tokens.length == 1) {
            // only a field name - the relation is within this DataSource
            if (relatedDS == null)
              relatedDS = ((DataSource)params.get("dataSource")).getName();
            if (relatedField == null) relatedField = tokens[0];

          } else {
            if (relatedDS == null) relatedDS = tokens[0];
            if (relatedField == null) relatedField = tokens[1];
          }//...else
        }//...if (fk != null)
      }//...if (relatedDS == null || relatedField == null)
  
      if (relatedDS == null || relatedField == null) {
        String error = 
          "Field " + fieldName + " - 'hasRelatedRecord' validation could not derive " +
          "a relation to test - specify 'relatedDataSource' and 'relatedField' on " +
          "the validator, or a foreignKey property in this field's DataSource " +
          "definition.  Cannot proceed, assuming false.";
        log.log(2, 2, error);
        return new ErrorMessage(error);
      }

      // have something to go on, run the test!
      try {
        // The related DataSource is looked up only to check that it exists; the fetch below is
        // built from the manager and the name.
        IDataSource ds = dsMan.get(relatedDS, context.getDSRequest());
        if (ds == null) {
          String error =
            "Field " + fieldName + " - 'hasRelatedRecord' validation encountered a " +
            "'relatedDataSource' that was not a real DataSource.  Please check " +
            "your validator code.  Unable to proceed, assuming false.";
          log.log(2, 2, error);
          return new ErrorMessage(error);
        }

        DSRequest req = new DSRequest(dsMan, relatedDS, "fetch");
        // The criteria hold just this one field, so several matching rows still count as one
        // related record found.
        req.setCriteria(relatedField, value);

        if (req.execute().getRowCount() == 0) {
          return new ErrorMessage(getErrorString(
          	validatorParams, "Related record does not exist", context));
        }
      } catch (Exception e) {
        log.log(2, 2, "Field " + fieldName + " - 'hasRelatedRecord' validation " +
          "encountered unexpected exception.", e);
        return new ErrorMessage(e.getMessage());
      }
      return null;
    }

  }

}
