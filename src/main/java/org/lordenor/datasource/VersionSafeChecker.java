package org.lordenor.datasource;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** This class provides a way to execute JVM 1.4 and 1.5-specific code that
 * exists in our code in a version-safe way so that the code will run
 * in either runtime.
 *
 *  <P>For Java 1.5 (JVM 49.0), we'll then grab additional information
 * not available in 1.4.
 */
public class VersionSafeChecker {

	private static final float JVM_15_VERSION = 49f;
    private static final float JVM_16_VERSION = 50f;
	/**
	 * Fixed at 50, so every version check in this class returns the 1.5-or-later branch and the
	 * 1.4 branches never run.
	 */
	private static float jvmVersion = 50f;

    public static boolean is5(){
        if (jvmVersion >= JVM_15_VERSION){ 
            return true;
        } else {
            return false;
        }
    }

	/** determine whether the given object is an enum */
	public static boolean isEnum(Object object) {
        
        // Throws NullPointerException for a null object, as does isAnnotation(Object).
        return isEnum(object.getClass());
    }

	public static boolean isEnum(Class theClass) {
        
        if (jvmVersion >= JVM_15_VERSION) {
            //in a 1.5 runtime
			return theClass.isEnum();
		} else {
			//1.4 runtime
			return false;
		}
	}

	/** determine whether the given object is an annotation */
	public static boolean isAnnotation(Object object) {
        
        return isAnnotation(object.getClass());
    }

	public static boolean isAnnotation(Class theClass) {
        
        if (jvmVersion >= JVM_15_VERSION){ 
            //in a 1.5 runtime
            return theClass.isAnnotation();
        } else {
            //1.4 runtime
            return false;
        }
    }

	/** Gets the Java Class which is the return Type of this method
	 * For 1.5, this includes full generic parameterized class information
     *A return of 'null' means that no method was given.
	 */
	public static GenericParameterNode getGenericReturnType(Method method) {
        if ( method == null ){ 
            return null;
        }
        // Returns one node per method; for a non-generic return the node holds just the class.
        GenericParameterNode gpn = new GenericParameterNode();
		
		if (!genericsRecognized()) {
			//Running in a version prior to Java 1.5, so
			//return the basic return value class
			gpn.addClass(method.getReturnType());
		} else {
			//Running in a 1.5 or later environment, so can use Java 5's generic return type reflection
			Type gRtnType = method.getGenericReturnType();
			
			//check if this is a parameterized type or a simple one
			if (gRtnType instanceof ParameterizedType) {
				// Replaces the empty node made above.
				gpn = buildGenericParameterTree((ParameterizedType)gRtnType);
            } else {
                //Types that are not a Class fall back to the erased return class
                gpn.addClass(gRtnType instanceof Class ? (Class)gRtnType : method.getReturnType());
            }
		}
		
		return gpn;

	}

    private static GenericParameterNode buildGenericParameterTree(ParameterizedType type) {
        GenericParameterNode gpn = new GenericParameterNode();

        //figure out the types this is parameterized with
        Type[] paramTypes = type.getActualTypeArguments();
        
        //return early with just the argument class if there is a single class argument (e.g. List<String>)
        if (paramTypes.length == 1 && paramTypes[0] instanceof Class) {
            gpn.addClass((Class)paramTypes[0]);
            return gpn;
        }
        
        //in this case, base level is raw and the "child node" holds the arguments.
        //Class arguments are collected into the childNode's classes list,
        //creating the childNode if it's null
        gpn.addClass((Class)type.getRawType());
        
        for (int j = 0; j < paramTypes.length; j++) {
            if (paramTypes[j] instanceof Class) {
                if ( gpn.getChildNode() == null ){
                     gpn.setChildNode( new GenericParameterNode( (Class)paramTypes[j] ) );                                                       
                } else {
                    gpn.getChildNode().addClass((Class)paramTypes[j]);
                }
            } else if (paramTypes[j] instanceof ParameterizedType) {
                //it's another parameterized type, so our list is the child
                gpn.setChildNode(buildGenericParameterTree((ParameterizedType)paramTypes[j]));
            }
        }
        return gpn;
    }
    /** Help class to build tree of collection/array classes.
     * In the case where there are multiple classes on the left-hand side of '<>'
     * they're built into a list.  Values from this list can be retrieved by using
     * getClassByIndex(int), where 0 will get the first in the left-hand list.
     */
    public static class GenericParameterNode {

        private List classes = new java.util.ArrayList();
        private GenericParameterNode childNode;
        
        public GenericParameterNode() {
            this(null);
        }
        public GenericParameterNode(Class c) {
            if (c != null) classes.add(c);
            childNode = null;
        }

        public Class getClassByIndex(int i) {
            // Out-of-range indexes give null; negative ones throw.
            if (i < classes.size()) {
                return (Class)classes.get(i);
            }
            return null;
        }

        public void addClass(Class c) {
            classes.add(c);
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }

        public void setChildNode(GenericParameterNode childNode) {
            this.childNode = childNode;
        }
        
    }

    /** Method to use reflection to determine the Class parameters of a method using Java 5 introspection.
	 * Gets the Java Classes which are the arguments of this method, in order.
	 * Includes dimension arrays and parameterized types such as collections.
	 * @return a list of GenericParameterNode, one per method parameter
	 */
	public static List getGenericParameterTypes(Method method){

		java.util.ArrayList list = new java.util.ArrayList();
		
        // A null method gives an empty list rather than null, unlike getGenericReturnType.
        if ( method == null ) return list;
		
		Class[] ordinaryParameterTypes = method.getParameterTypes();	
		
		if (!genericsRecognized() ) {
			//Running in a version prior to Java 1.5, so
			//use the basic parameter classes
			for (int i = 0; i < ordinaryParameterTypes.length; i++) {
				GenericParameterNode gpn = new GenericParameterNode(ordinaryParameterTypes[i]);
				list.add(gpn);
			}
			return list;
		} else {
			//Running in a 1.5 or later environment, so use Java 5's generic parameter type reflection			
			
			Type[] gParams = method.getGenericParameterTypes();
			
			for (int i = 0; i < gParams.length; i++) {
				GenericParameterNode gpn;
				if ( gParams[i] instanceof ParameterizedType ) {
					gpn = buildGenericParameterTree((ParameterizedType)gParams[i]);
				}else{ 
					// Type variables or generic arrays fall back to the erased parameter class
					gpn = new GenericParameterNode( gParams[i] instanceof Class ? (Class)gParams[i] : ordinaryParameterTypes[i] );
				}
				list.add(gpn);
			}
			
		}
		
		return list;
	}
	
	/** Tests whether this JVM recognizes Java 5 "generics" and thus can do
	 * more in-depth reflection to understand collections and arrays.
	 */
	public static boolean genericsRecognized(){
		
		if (jvmVersion >= JVM_15_VERSION){
			//Running in a 1.5 or later environment, so can use Java 5's generic return type reflection
			return true;
		}else{
			//Running in a version prior to Java 1.5
			return false;
		}		
	}
	

}
