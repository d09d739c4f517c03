package org.lordenor.datasource.util.js;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.lordenor.datasource.DataSourceBeanFilter;
import org.lordenor.datasource.KeepPropertiesBeanFilter;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.osgi.service.log.LogService;

/**
 * <p>
 * Filter for objects.
 * This class binds together object data and a bean filter so that the data
 * can be filtered repeatedly.
 * <p>
 * The wrapped object may be an Iterator, a Collection, an array or a single object.
 * This class implements {@link Iterator}, returning each element passed through the
 * bean filter. The {@link #iterator()} method gives access to the source iterator.
 *
 */
public class JSONFilter implements Iterator {
    Object obj;
    IBeanFilter beanFilter;
    
    /**
     * Built from obj on the first call to hasNext, next or remove, then reused and never reset.
     */
    private Iterator iterator;
    
    private LogService log;

    /**
     * Create an JSONFilter.
     * @param dataSourceManager manager that provides the named DataSource
     * @param obj object to wrap
     * @param dataSource name of the DataSource to project
     * @param dropExtraFields if true then remove extra fields
     */
    public JSONFilter(IDataSourceManager dataSourceManager, Object obj, String dataSource, boolean dropExtraFields) {
        init(obj, new DataSourceBeanFilter(dataSourceManager, dataSource, dropExtraFields));
    }
    
    /**
     * Create an JSONFilter.
     * @param obj object to wrap
     * @param dataSource the DataSource to project
     * @param dropExtraFields if true then remove extra fields
     */
    public JSONFilter(Object obj, IDataSource dataSource, boolean dropExtraFields) {
        init(obj, new DataSourceBeanFilter(dataSource, dropExtraFields));
    }
    /**
     * Create an JSONFilter.
     * @param obj object to wrap
     * @param propsToKeep set of properties to keep
     */
    public JSONFilter(Object obj, Collection propsToKeep) {
        init(obj, propsToKeep);
    }
    
    /**
     * Create an JSONFilter.
     * @param obj object to wrap
     * @param propsToKeep set of properties to keep
     */
    public JSONFilter(Object obj, Object[] propsToKeep) {
        // The array becomes a list of property names for a KeepPropertiesBeanFilter.
        init(obj, DataUtils.arrayToList(propsToKeep));
    }
    
    public JSONFilter(Object obj, IBeanFilter beanFilter) {
        init(obj, beanFilter);
    }
    
    private void init(Object obj, Collection propsToKeep) {
        init(obj, new KeepPropertiesBeanFilter(propsToKeep));
    }

    private void init(Object obj, IBeanFilter beanFilter) {
        this.obj = obj;
        this.beanFilter = beanFilter;
    }

    /**
     * Get the bean filter.
     * @return the bean filter applied to each element
     */
    public IBeanFilter getBeanFilter(){
        return beanFilter;
    }

    /**
     * Get object to wrap.
     * @return Object to wrap
     */
    public Object getObj(){
        return obj;
    }
    
    //
    //  Translate source into object iterator
    //
    public boolean hasNext() {
        if(iterator == null)
            iterator = iterator();
            
        // A null obj gives no iterator, which reads as an empty sequence.
        return iterator == null ? false : iterator.hasNext();
    }

    public Object next() {
        if(iterator == null)
            iterator = iterator();
        
        // If the filter throws, the failure is logged when a log is set and null is returned for
        // that element; the element is still consumed.
        try {
            return iterator == null ? null : getBeanFilter().filter(iterator.next());
        }
        catch(Exception x) {
            if(log != null)
                log.log(LogService.LOG_WARNING, "Exception filtering JSONFilter entry", x);
        }

        return null;
    }

    public void remove() {
        if(iterator == null)
            iterator = iterator();

        if(iterator != null)
            iterator.remove();
    }

    /**
     * Order matters: an Iterator is used directly and so is consumed, then a Collection, then an
     * Object[]. Anything else, including a primitive array such as int[], is yielded as one
     * element.
     */
    protected Iterator iterator(){
        if(obj == null)
            return null;
        
        if(obj instanceof Iterator)
            return (Iterator)obj;
        
        if(obj instanceof Collection)
            return ((Collection)obj).iterator();
        
        if(obj instanceof Object[])
            return Arrays.asList((Object[])obj).iterator();
        
        return new SingleObjectIterator(obj);
    }

    /**
     * Yields its one object a single time, even when that object is null; remove does nothing.
     */
    protected static class SingleObjectIterator implements Iterator {
        private Object data;
        private boolean iterated = false;
        
        public SingleObjectIterator(Object data) {
            this.data = data;
        }

        public boolean hasNext() {
            return !iterated;
        }

        public Object next() {
            iterated = true;
            return data;
        }

        public void remove() {
        }
        
    }
}
