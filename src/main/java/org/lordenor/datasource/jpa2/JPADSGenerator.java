/*
 * Offers two routes to a data source config. One reads annotations on a class through
 * DataSourceAnnotations in "jpa1" mode. The other is metamodel-based generation, which every other
 * method here hands unchanged to JPA2DSGenerator, so both classes return the same maps for the
 * same input.
 */
package org.lordenor.datasource.jpa2;

import java.util.Map;

import javax.persistence.EntityManager;

import org.lordenor.datasource.annotations.DataSourceAnnotations;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.osgi.framework.Bundle;

public class JPADSGenerator {
	
	private static final String CLASS_NAME = JPADSGenerator.class.getName();
	
	/**
	 * Extended mode defaults to false.
	 */
	public static Map<String,Object> getDataSourceConfigFromJPAClass( String className ) throws Exception{
		return getDataSourceConfigFromJPAClass( className, false );
	}

	public static Map<String,Object> getDataSourceConfigFromJPAClass( String className, boolean extended ) throws Exception{
		Util.getLogger().log(4, 4, "Instantiating class "+className);
		// The class is resolved only through Reflection, with no bundle fallback as in the
		// metamodel route.
		Class c = Reflection.classForName(className);
		return DataSourceAnnotations.getDataSourceConfigFromAnnotatedClass(c, extended, true, "jpa1",null);
	}
	
	public static Map<String,Map<String,Object>> generateFromPersistenceUnit( String persistenceUnitName ) throws Exception {
		return JPA2DSGenerator.generateFromPersistenceUnit(persistenceUnitName);
	}
	
	public static Map<String,Object> getDataSourceConfigFromMetamodel( String className, EntityManager em ) throws Exception{
		return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em);
	}
	
	public static Map<String,Object> getDataSourceConfigFromMetamodel( String className, EntityManager em, Bundle bundle, boolean generateRelations, boolean extended ) throws Exception{
		return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em, bundle, generateRelations, extended );
	}

}
