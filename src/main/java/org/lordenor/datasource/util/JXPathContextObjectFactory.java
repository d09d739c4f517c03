/*
 * Supplies JXPath with missing objects along a path: createObject looks up the named property's
 * descriptor on the parent bean and fills the property according to its type. Object arrays are
 * created or grown by copying, and a fresh element is put at the index. Collections are created if
 * null, with a default implementation chosen for interfaces, then padded with nulls or updated so
 * the new element sits at the index. Map properties are rejected, and any other type gets a new
 * instance through its setter. Every exception inside createObject is logged and turned into a
 * false result.
 */
package org.lordenor.datasource.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.lang.reflect.FieldUtils;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;

/**
 * This factory will allow for getting/creating objects as childrens/list elements in given object.
 */
public class JXPathContextObjectFactory extends AbstractFactory
{
	// For log messages.
	protected Util.Logger log = Util.getLogger();

	/**
	 * Shared instance, built by getInstance on its first call.
	 */
	private static JXPathContextObjectFactory instance = null;
	
	public static JXPathContextObjectFactory getInstance()
	{
		if (instance == null)
		{
			instance = new JXPathContextObjectFactory();
		}
		
		return instance;
	}
			
	public JXPathContextObjectFactory()
	{
		this.log = log;
	}
		
	/**
	 * index is zero-based: per the messages below, JXPath's one-based position arrives minus one,
	 * so xpath position 0 arrives as -1 and is rejected for arrays and collections.
	 */
	public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index)
	{
		try
		{
			Map propertyDescriptors = DataUtils.getPropertyDescriptors(parent.getClass());
			PropertyDescriptor pd = (PropertyDescriptor) propertyDescriptors.get(name);
			
			if (pd == null)
				throw new Exception("Property not found.");
		
			Class cl = pd.getPropertyType();

			// If we are dealing with simple array.
			if (cl.isArray())
			{
				// Only arrays of reference types pass this cast; a primitive array ends in the
				// catch block.
				Object[] array = (Object[]) pd.getReadMethod().invoke(parent);
                
                if (index < 0)
                {
                    throw new IndexOutOfBoundsException("Provided index is negative. Notice, that jXPath starts counting from '1', not " +
                            "from '0'. So if you use '0' in xpath, '-1' will be provided to object factory.");
                }
                
				if (array == null)
				{
					array = (Object[]) Array.newInstance(cl.getComponentType(), index + 1);
					
					pd.getWriteMethod().invoke(parent, new Object[]{array});
				}

				// Grows by copying, e.g. length 2 and index 4 give a new array of length 5 with
				// slots 2 and 3 left null, which is then written back through the setter.
				if (array.length <= index)
				{
					Object[] arrayCopy = (Object[]) Array.newInstance(cl.getComponentType(), index + 1);
					
					System.arraycopy(array, 0, arrayCopy, 0, array.length);
					array = arrayCopy;
					
					pd.getWriteMethod().invoke(parent, new Object[]{array});
				}
				
				// Only the slot at index is filled, replacing any previous element; the array is
				// the same object already handed to the setter, so the bean sees the change.
				array[index] = cl.getComponentType().newInstance();
				
				return true;
			}				
            // Collection
			else if (Collection.class.isAssignableFrom(cl)) 
			{
				Collection collection = (Collection) pd.getReadMethod().invoke(parent);
				
				if (index < 0)
				{
					throw new IndexOutOfBoundsException("Provided index is negative. Notice, that jXPath starts counting from '1', not " +
							"from '0'. So if you use '0' in xpath, '-1' will be provided to object factory.");
				}	
				
				Class elementType = null;
								
				// Try to get element type from the field, declared in the bean's class or a superclass.
				Field field = FieldUtils.getField(parent.getClass(), name, true);
				Type type = field.getGenericType();
				
				if (type instanceof ParameterizedType) 
				{
				    ParameterizedType pt = (ParameterizedType) type;
				    Type t = pt.getActualTypeArguments()[0];
				    // Keeps the text after the first space of the type argument, e.g. "class
				    // com.example.Item" becomes "com.example.Item", and loads that class by name.
				    String tcl = t.toString().substring(t.toString().indexOf(" ") + 1);
				    elementType = Reflection.classForName(tcl);
				    
					// A null collection is created and set before elements are added: concrete
					// types through their no-argument constructor, interfaces and abstract types
					// through a default implementation matched to List, Set or Queue.
					if (collection == null)
					{
						// If it is not an interface, and it is not abstract.
						if (!cl.isInterface() && !Modifier.isAbstract(cl.getModifiers()))
						{
							collection = (Collection) cl.newInstance();
							pd.getWriteMethod().invoke(parent, new Object[]{collection});
						}
						else
						{
							if (List.class.isAssignableFrom(cl)) 
							{
								collection = new ArrayList();
							} 						
							else if (Set.class.isAssignableFrom(cl))
							{
								collection = new HashSet();
							}							
							else if (Queue.class.isAssignableFrom(cl))
							{
								collection = new LinkedList();
							}
							else if (Collection.class.isAssignableFrom(cl))
							{
								collection = new ArrayList();
							}
							else
							{
								throw new Exception("Trying to pick up implementation for interface which is not supported: " + 
										cl.getName() + ".");
							}
							
							pd.getWriteMethod().invoke(parent, new Object[]{collection});
						}
					}

					// Create element.
					Object element = elementType.newInstance();
					
					// Pads with nulls up to index: size 1 and index 3 give an array of 3 with the
					// element last, so the collection ends at size 4 with the element at position
					// 3.
					if (collection.size() <= index)
					{
						Object[] additionalElements = new Object[index - collection.size() + 1];
						
						additionalElements[additionalElements.length - 1] = element;
						
						Collections.addAll(collection, additionalElements);
						
						return true;
					}
					else if (List.class.isAssignableFrom(cl)) 
					{
						((List) collection).set(index, element);
						return true;
					}
					else if (Collection.class.isAssignableFrom(cl)) 
					{
                        // Other collections are rebuilt from their iteration order with the slot
                        // at index replaced; the order after re-adding depends on the
                        // implementation.
                        Object[] collectionArray = collection.toArray();
                        
                        collectionArray[index] = element;
                        
                        collection.clear();
                        Collections.addAll(collection, collectionArray);
                        
						return true;
					}
					else
					{
						throw new Exception("Class is not supported: " + cl.getName()+".");
					}
				}
				else
				{
				    throw new Exception("Creation of unparameterized collections is not supported.");
				}
			}
			else if (Map.class.isAssignableFrom(cl))
			{				
				throw new UnsupportedOperationException("Map is not supported.");
			}
			else 
			{			
				if (cl.isInterface() || Modifier.isAbstract(cl.getModifiers()))
				{
					throw new Exception("Cannot instantiate interface.");
				}
				else
				{
					pd.getWriteMethod().invoke(parent, new Object[]{cl.newInstance()});
					return true;
				}
			}
		} 
		catch (Exception e) 
		{
			// All failures end here, including unknown properties and rejected types, so the
			// caller only sees false.
			log.log(3, 3,
					"Provided XPath has one or more null objects, attempt to create missing object failed. " + 
					"JXPathContext bean: " + context.getContextBean() + ", parent object: " + parent + ", " +
					"property that creation failed: " + name + ", property index (in case of collection or array): " + index, e);
			return false;
		}
	}
}
