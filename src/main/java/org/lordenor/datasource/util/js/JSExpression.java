package org.lordenor.datasource.util.js;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents a string that contains JavaScript expressed as a bit of text.
 * The purpose of this class is to allow such a chunk of text to inserted into a Java structure
 * and written out as-is when that structure is converted to JavaScript.
 *
 */
public class JSExpression implements IToJSON {
    private String expression = null;
    
    public JSExpression(String expression) {
        this.expression = expression;
    }
    
    /**
     * Writes the text verbatim with no quoting or escaping, so it must already be valid
     * JavaScript; the translater is not used.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws IOException {
        out.write(this.expression);
    }
    
    
}
