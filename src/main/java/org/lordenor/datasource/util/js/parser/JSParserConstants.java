package org.lordenor.datasource.util.js.parser;

/**
 * Token literal values
 */
public interface JSParserConstants {

  /**
   * End of File.
   */
  int EOF = 0;
  /**
   * RegularExpression Id: NON_PARSEABLE
   */
  int NON_PARSEABLE = 7;
  /**
   * RegularExpression Id: VAR
   */
  int VAR = 9;
  /**
   * RegularExpression Id: SINGLE_LINE_COMMENT
   */
  int SINGLE_LINE_COMMENT = 13;
  /**
   * RegularExpression Id: FORMAL_COMMENT
   */
  int FORMAL_COMMENT = 14;
  /**
   * RegularExpression Id: MULTI_LINE_COMMENT
   */
  int MULTI_LINE_COMMENT = 15;
  /**
   * RegularExpression Id: NULL_LITERAL
   */
  int NULL_LITERAL = 17;
  /**
   * RegularExpression Id: BOOLEAN_LITERAL
   */
  int BOOLEAN_LITERAL = 18;
  /**
   * RegularExpression Id: INTEGER_LITERAL
   */
  int INTEGER_LITERAL = 19;
  /**
   * RegularExpression Id: FLOATING_POINT_LITERAL
   */
  int FLOATING_POINT_LITERAL = 20;
  /**
   * RegularExpression Id: EXPONENT
   */
  int EXPONENT = 21;
  /**
   * RegularExpression Id: DECIMAL_LITERAL
   */
  int DECIMAL_LITERAL = 22;
  /**
   * RegularExpression Id: HEX_CHAR
   */
  int HEX_CHAR = 23;
  /**
   * RegularExpression Id: STRING_LITERAL
   */
  int STRING_LITERAL = 24;
  /**
   * RegularExpression Id: DOUBLE_STRING_LITERAL
   */
  int DOUBLE_STRING_LITERAL = 25;
  /**
   * RegularExpression Id: SINGLE_STRING_LITERAL
   */
  int SINGLE_STRING_LITERAL = 26;
  /**
   * RegularExpression Id: IDENTIFIER
   */
  int IDENTIFIER = 27;
  /**
   * RegularExpression Id: LETTER
   */
  int LETTER = 28;
  /**
   * RegularExpression Id: VALID_OTHER
   */
  int VALID_OTHER = 29;
  /**
   * RegularExpression Id: DIGIT
   */
  int DIGIT = 30;

  /**
   * Lexical state.
   */
  int DEFAULT = 0;
  /**
   * Lexical state.
   */
  int IN_NON_PARSEABLE = 1;
  /**
   * Lexical state.
   */
  int IN_SINGLE_LINE_COMMENT = 2;
  /**
   * Lexical state.
   */
  int IN_FORMAL_COMMENT = 3;
  /**
   * Lexical state.
   */
  int IN_MULTI_LINE_COMMENT = 4;

  /**
   * Literal token values.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"//<STOP PARSING\"",
    "\"//>START PARSING\"",
    "<token of kind 8>",
    "\"var\"",
    "\"//\"",
    "<token of kind 11>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 16>",
    "\"null\"",
    "<BOOLEAN_LITERAL>",
    "<INTEGER_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<DECIMAL_LITERAL>",
    "<HEX_CHAR>",
    "<STRING_LITERAL>",
    "<DOUBLE_STRING_LITERAL>",
    "<SINGLE_STRING_LITERAL>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<VALID_OTHER>",
    "<DIGIT>",
    "\"=\"",
    "\";\"",
    "\"[\"",
    "\",\"",
    "\"]\"",
    "\"{\"",
    "\"}\"",
    "\":\"",
    "\"-\"",
  };

}
