/*
 * Filters a bean down to a chosen set of properties. Map beans are used as they are, and other
 * beans are first turned into a property map by DataUtils.
 */
package org.lordenor.datasource;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.js.IBeanFilter;

/**
 * A simple bean filter that can be used to return a subset of a
 * bean's properties
 */
public class KeepPropertiesBeanFilter implements IBeanFilter {

	Collection propsToKeep;

	public KeepPropertiesBeanFilter(Collection propsToKeep) {
		this.propsToKeep = propsToKeep;
	}
	
	public Collection getPropsToKeep() {
		return propsToKeep;
	}
	
	@Override
	public Map filter(Object bean) throws Exception {
		if (bean == null) return null;
		
		Map m = (bean instanceof Map) ? (Map)bean : DataUtils.getProperties(bean);
		
		// LinkedHashMap keeps the kept properties in the source map's iteration order.
		LinkedHashMap result = new LinkedHashMap();
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            // A null propsToKeep keeps every property; otherwise keys not in the collection are
            // skipped, so {a:1, b:2} filtered with [a] gives {a:1}.
            if (propsToKeep != null) { if (!propsToKeep.contains(key)) continue; } 
            result.put(key, m.get(key));
        }
        return result;
	}

	public Map filter(Object bean, ValidationContext ctx) throws Exception {
		return filter(bean);
	}
	
}
