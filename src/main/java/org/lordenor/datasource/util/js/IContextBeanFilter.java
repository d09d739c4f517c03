package org.lordenor.datasource.util.js;

import java.util.Map;

import org.lordenor.datasource.ValidationContext;

/**
 * An extension to IBeanFilter adding a version of the {@link #filter(Object)} method that is aware of
 * the {@link ValidationContext}.
 *
 */
public interface IContextBeanFilter extends IBeanFilter {
    /**
     * Variant of filter(Object) that also receives a ValidationContext.
     */
    Map filter(Object bean, ValidationContext vc) throws Exception;
}
