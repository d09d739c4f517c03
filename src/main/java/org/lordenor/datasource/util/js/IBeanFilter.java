package org.lordenor.datasource.util.js;

import java.util.Map;

/**
 * Implementations turn a bean into a Map; JSONFilter applies one to each element it yields.
 */
public interface IBeanFilter {
    
    /**
     * Filters a java bean or collection of java beans into a Map or Collection of Maps.
     * @param bean the object to convert
     * @return a Map containing the same data as the bean
     * @throws Exception
     */
    Map filter(Object bean) throws Exception;
}
