package org.lordenor.datasource.util.js;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface implemented by an object that can give itself as expressed in the JavaScript language.
 *
 */
public interface IToJavaScript {
    /** write the notation for invocation of in the JavaScript language
     * @param out the writer to receive the JavaScript text
     * @throws UnconvertableException
     * @throws IOException the IO problem
     */
    void toJavaScript(Writer out) throws UnconvertableException, IOException;
}
