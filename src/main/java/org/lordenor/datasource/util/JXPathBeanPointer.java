/*
 * Extends JXPath's bean pointer so that property checks can be made strict per thread.
 * isValidProperty first asks the superclass. If the superclass accepts the name and the calling
 * thread has turned the flag on with enableAdditionalValidation, a name with no property
 * descriptor in the bean info throws JXPathNotFoundException instead of passing. The flag is held
 * in a ThreadLocal, so each thread turns it on or off only for itself, and a thread that never
 * sets it runs without the extra check. equals adds a bean info comparison to the superclass
 * equality.
 */
package org.lordenor.datasource.util;

import java.beans.PropertyDescriptor;
import java.util.Locale;

import org.apache.commons.jxpath.JXPathBeanInfo;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPointer;

public final class JXPathBeanPointer extends BeanPointer
{

    private static final long serialVersionUID = 1L;
    private final JXPathBeanInfo beanInfo;
    /**
     * Unset (null) counts as off, and a value set on one thread is not seen by other threads.
     */
    private static final ThreadLocal<Boolean> additionalValidationEnabled = new ThreadLocal<>();


    public JXPathBeanPointer(final NodePointer parent, final QName name, final Object bean, final JXPathBeanInfo beanInfo)
    {
        super(parent, name, bean, beanInfo);
        this.beanInfo = beanInfo;
    }


    public JXPathBeanPointer(final QName name, final Object bean, final JXPathBeanInfo beanInfo, final Locale locale)
    {
        super(name, bean, beanInfo, locale);
        this.beanInfo = beanInfo;
    }


    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(!super.equals(obj))
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final JXPathBeanPointer other = (JXPathBeanPointer)obj;
        // Two null bean infos compare equal, and a null one never equals a non-null one.
        if(beanInfo == null)
        {
            if(other.beanInfo != null)
            {
                return false;
            }
        }
        else if(!beanInfo.equals(other.beanInfo))
        {
            return false;
        }
        return true;
    }


    @Override
    public boolean isValidProperty(final QName name)
    {
        if(!super.isValidProperty(name))
        {
            return false;
        }
        if(Boolean.TRUE.equals(additionalValidationEnabled.get()))
        {
            final PropertyDescriptor propertyDescriptor = beanInfo.getPropertyDescriptor(name.getName());
            if(propertyDescriptor == null)
            {
                throw new JXPathNotFoundException("No pointer for xpath: " + this.toString() + "/" + name);
            }
        }
        return true;
    }


    public static void enableAdditionalValidation()
    {
        additionalValidationEnabled.set(Boolean.TRUE);
    }


    public static void disableAdditionalValidation()
    {
        additionalValidationEnabled.set(Boolean.FALSE);
    }
}
