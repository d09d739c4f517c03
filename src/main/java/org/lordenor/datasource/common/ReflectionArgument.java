package org.lordenor.datasource.common;

/**
 * Pairs a target type with a raw value; the two flags say which conversions may be applied when
 * the value does not already match the type.
 */
public class ReflectionArgument {
  Class type;
  Object value;

  // Allow a parameter to be created from a raw value by conversion to a bean
  // or to another type. Both are allowed by default.
  boolean allowBeanConversion = true;
  boolean allowTypeConversion = true;

  public ReflectionArgument(Class type, Object value) {
    this.type = type;
    this.value = value;
  }

  public ReflectionArgument(Class type, Object value, boolean allowBeanConversion, boolean allowTypeConversion) {
    this(type, value);
    this.allowBeanConversion = allowBeanConversion;
    this.allowTypeConversion = allowTypeConversion;
  }

  public boolean allowBeanConversion() {
    return allowBeanConversion;
  }

  public void allowBeanConversion(boolean val) {
    allowBeanConversion = val;
  }

  public boolean allowTypeConversion() {
    return allowTypeConversion;
  }

  public void allowTypeConversion(boolean val) {
    allowTypeConversion = val;
  }

  public Class getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

}
