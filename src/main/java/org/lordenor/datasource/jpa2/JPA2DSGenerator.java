/*
 * Builds data source configuration maps from the JPA 2 metamodel. The entry points resolve an
 * EntityType or EmbeddableType and pass it to a per-type builder. The builder fills the fixed keys
 * (ID, serverType, beanClassName, id class info) and then calls getDSFields to turn metamodel
 * attributes into field maps. getDSFields recurses into embedded types and referenced entities and
 * flattens their fields under a prefixed name and a valueXPath. A map of visited attribute keys,
 * shared across the recursion for one root type, stops cycles. Each data source ID is a type name
 * plus "_JPA", and the same string forms foreign keys and the element types of plural fields.
 */
package org.lordenor.datasource.jpa2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.IdClass;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.BasicType;
import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.lordenor.datasource.annotations.DataSourceAnnotations;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.jpa.JPAUtils;
import org.osgi.framework.Bundle;

public class JPA2DSGenerator {
	
	private static final String CLASS_NAME = JPA2DSGenerator.class.getName();
	private static final Util.Logger log = Util.getLogger();
	
	/**
	 * Returns one config per entity in the unit, keyed by the same "<entity name>_JPA" string as
	 * the config's ID, with relations generated and extended mode off. The factory is created from
	 * the unit name, so Persistence must be able to resolve that unit.
	 */
	public static Map<String,Map<String,Object>> generateFromPersistenceUnit( String persistenceUnitName ) throws Exception {
		Map dsList = new HashMap();
		
		Util.getLogger().log(4, 4, "Generating data sources for entities mapped in persistence unit '"+persistenceUnitName+"'");
		
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(persistenceUnitName);
		
		Metamodel metamodel = emf.getMetamodel();
		
		//process the metamodel, looking for entities declared in the application
		Set<EntityType<?>> entities = metamodel.getEntities();
		for( EntityType entity : entities ){
			dsList.put( entity.getName()+"_JPA", getDataSourceConfigFromEntityType( entity, true, false ) );
		}
		
		Util.getLogger().log(4, 4, "Generation complete.");
		
		return dsList;
	}
	
	public static Map<String,Object> getDataSourceConfigFromMetamodel( String className, EntityManager em ) throws Exception{
		return getDataSourceConfigFromMetamodel( className, em, null, true, false );
	}
	
	/**
	 * Loads the class through Reflection first, and through the given bundle only if that fails.
	 * The metamodel of em is then asked for the class as an entity and, if that throws, as an
	 * embeddable. When both lookups fail, the entity exception is rethrown rather than the
	 * embeddable one, so the caller sees why the class is not an entity.
	 */
	public static Map<String,Object> getDataSourceConfigFromMetamodel( String className, EntityManager em, Bundle bundle, boolean generateRelations, boolean extended ) throws Exception{
		Util.getLogger().log(4, 4, "Instantiating class "+className);
		
		Class c = null;
		try{
			c = Reflection.classForName(className);
		}catch(Exception e){
			c = bundle.loadClass(className);
		}
		
		Metamodel metamodel = null;
		
		try{
			metamodel = em.getMetamodel();
			EntityType entity = metamodel.entity(c);
			return getDataSourceConfigFromEntityType(entity, generateRelations, extended);
		}catch(Exception exEntity){
			try{
				EmbeddableType embeddable = metamodel.embeddable(c);
				return getDataSourceConfigFromEmbeddableType(embeddable, generateRelations, extended);
			}catch(Exception e){
				throw exEntity;
			}
		}
	}
	
	private static Map<String,Object> getDataSourceConfigFromEntityType( EntityType entity, boolean generateRelations, boolean extended ) throws Exception{
		Map config = new HashMap();
		
		String id = entity.getName()+"_JPA";
		Util.getLogger().log(4, 4, "Generating data source '"+id+"' for class "+entity.getJavaType().getName());
		
		config.put( "ID", id );
		config.put( "serverType", "jpa" );
		config.put( "beanClassName", entity.getJavaType().getName() );
		config.put( "dropExtraFields", true );
		config.put( "allowAdvancedCriteria", true );
		
		Config iscConfig = Config.getGlobal();
		
		if ( iscConfig != null ){
			String version = "" + iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
			config.put( "generatedBy", version );
		}

		if ( entity.hasSingleIdAttribute() ){
			Type idType = entity.getIdType();
			
			if ( Type.PersistenceType.EMBEDDABLE.equals( idType.getPersistenceType() ) ){
				config.put( "idClassName", idType.getJavaType().getName() );
				config.put("extIsEmbeddedId", Boolean.TRUE);
			}
		}
		else{
			//look for annotation 'IdClass', indicate which is the class that contains id attributes.
			Map idClassAnnotation = DataSourceAnnotations.getAnnotationParameterValues( entity.getJavaType(), IdClass.class );
			if ( idClassAnnotation != null ){
				Class idClass = (Class)idClassAnnotation.get("value");
				config.put( "idClassName", idClass.getName() );
				config.put("extIsEmbeddedId", Boolean.FALSE);
			}
		}
					
		// The root type starts with an empty visited set. The id class attributes get a fresh one
		// below, so attributes already expanded in the first pass are expanded again for the id
		// class.
		Map<String,Set<String>> entity2attributes = new HashMap<String,Set<String>>();
		entity2attributes.put( entity.getJavaType().getName(), new HashSet<String>() );
		List dsFields = getDSFields( entity.getJavaType().getName(), entity2attributes, entity.getAttributes(), generateRelations, extended );
		// getIdClassAttributes throws IllegalArgumentException when the entity has no id class, as
		// in the single-id case. That exception is ignored and only the regular fields are kept.
		try{
			entity2attributes = new HashMap<String,Set<String>>();
			entity2attributes.put( entity.getJavaType().getName(), new HashSet<String>() );
			List idFields = getDSFields( entity.getJavaType().getName(), entity2attributes, entity.getIdClassAttributes(), generateRelations, extended );
			dsFields.addAll(idFields);
		}catch(Exception e){
			
		}
		config.put( "fields", dsFields );
		return config;
	}

	/**
	 * Same layout as the entity config, but the ID uses the class's simple name, e.g. class
	 * a.b.Address gives "Address_JPA", and no id class keys are set.
	 */
	private static Map<String,Object> getDataSourceConfigFromEmbeddableType( EmbeddableType embeddable, boolean generateRelations, boolean extended ) throws Exception{
		Map config = new HashMap();

		String id = embeddable.getJavaType().getSimpleName()+"_JPA";
		Util.getLogger().log(4, 4, "Generating data source '"+id+"' for class "+embeddable.getJavaType().getName());

		config.put( "ID", id );
		config.put( "serverType", "jpa" );
		config.put( "beanClassName", embeddable.getJavaType().getName() );
		config.put( "dropExtraFields", true );
		config.put( "allowAdvancedCriteria", true );
		
		Config iscConfig = Config.getGlobal();
		
		if ( iscConfig != null ){
			String version = "" + iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
			config.put( "generatedBy", version );
		}

		Map<String,Set<String>> entity2attributes = new HashMap<String,Set<String>>();
		entity2attributes.put( embeddable.getJavaType().getName(), new HashSet<String>() );
		List dsFields = getDSFields( embeddable.getJavaType().getName(), entity2attributes, embeddable.getAttributes(), generateRelations, extended );
		config.put( "fields", dsFields );
		return config;
	}
	
	/**
	 * The visited set for entityName records embedded and relation attributes by declaring type and name, so a cycle
	 * through the same attribute is expanded once only. Any exception for one attribute is printed
	 * and that attribute is dropped, while the loop goes on.
	 */
	private static List<Map<String,Object>> getDSFields( String entityName, Map<String,Set<String>> entity2attributes, Set attributes, boolean generateRelations, boolean extended ) throws Exception{
		List dsFields = new ArrayList();
		
		for( Object attribute : attributes ){
			try{
			Util.getLogger().log(4, 4, "Generating field '"+((Attribute) attribute).getName()+"' of type "+((Attribute) attribute).getJavaType().getName());
			Map dsField = DataSourceAnnotations.getDSField( ((Attribute) attribute).getJavaMember(), extended );
			
			// When annotations yield nothing for the member, an empty map is used so name and type
			// can still be filled from the metamodel.
			if ( dsField == null ){
				Util.getLogger().log(2, 2, "Property not found for mapped attribute.");
				dsField = new HashMap();
			}
			// The metamodel attribute name overrides any name read from annotations.
			dsField.put( "name", ((Attribute) attribute).getName() );
			
			if ( attribute instanceof SingularAttribute ){
				SingularAttribute sa = (SingularAttribute) attribute;
				Type type = sa.getType();
				
				if ( type instanceof BasicType ){
					
					if ( sa.isId() ){
						dsField.put( "primaryKey", true );
					}
					
					//required unless the attribute is optional, a sequence or autogenerated
					if ( sa.isOptional() ){
						dsField.put( "required", false );
					}else{
						if ( !"sequence".equals(dsField.get("type")) && !DataUtils.getBoolean(dsField, "autoGenerated") ){
							dsField.put( "required", true );
						}else{
							//sequence and autogenerated fields are not required in the datasource
							dsField.put( "required", false );
						}
					}
					
					// Type is derived from the Java type only when annotations did not set one.
					// For an enum, valueMap is filled from Reflection.getEnumValues.
					if ( dsField.get("type") == null ){
						Class javaType = sa.getJavaType();
						dsField.put( "type", DataSourceAnnotations.dsTypeForJavaType(javaType) );
						
						if ( "enum".equals(dsField.get("type")) ){
							Map values = Reflection.getEnumValues(javaType, false);
							dsField.put( "valueMap", values );
						}
					}
					
					Util.getLogger().log(4, 4, "Singular field configuration generated: "+dsField);
					
					dsFields.add(dsField);
				}
				else if ( type instanceof EmbeddableType ){
					//complex property, with subproperties
					//in this case, subproperties are stored in the table where this entity is mapped, where there are as many columns as fields on the complex property 
					
					Util.getLogger().log(4, 4, "Property with embedded fields. Generating subproperties for type "+((EmbeddableType)type).getJavaType().getName());
					// The visited key is checked under the root entityName, which every recursive
					// call passes on unchanged, so one set spans the whole tree under a root. E.g.
					// attribute address declared in shop.Order has key "shop.Order.address".
					boolean attrPAlreadyProcd = entity2attributes.containsKey(entityName) && entity2attributes.get(entityName).contains( visitedKey((Attribute) attribute) );

					if ( !attrPAlreadyProcd ){
						entity2attributes.get(entityName).add( visitedKey((Attribute) attribute) );

						// Each returned subfield gets the parent name as a prefix. E.g. attribute
						// address with embedded field city yields name address_city and valueXPath
						// address/city.
						List<Map<String,Object>> embeddedFields = getDSFields( entityName, entity2attributes, ((EmbeddableType)type).getAttributes(), generateRelations, extended );
						
						for( Map embeddedField: embeddedFields ){
							//generate new DS property for each embedded field, setting the name including the parent property, setting the valueXPath
							String propertyName = sa.getName();
							String embeddedPropertyName = (String) embeddedField.get("name");
							
							//set new name, value xpath, mark as primary key if parent property was primary key too
							embeddedField.put( "name", propertyName+"_"+embeddedPropertyName );
							embeddedField.put( "valueXPath", propertyName+"/"+embeddedPropertyName );
							embeddedField.put( "useJoin", false );
							
							// Fields of an embedded id inherit primaryKey from the parent
							// attribute.
							if (sa.isId()){
								embeddedField.put("primaryKey", true);
							}
							
							Util.getLogger().log(4, 4, "Updated subproperty field configuration: "+embeddedField);
							dsFields.add(embeddedField);
						}
						Util.getLogger().log(4, 4, "Subproperties generated.");
					}
					
				}
				else if ( type instanceof EntityType ){
					
					// With generateRelations off, a to-one reference produces no field at all.
					if ( generateRelations ){
						//reference to another entity, only its primary key fields are kept
						boolean attrPAlreadyProcd = entity2attributes.containsKey(entityName) && entity2attributes.get(entityName).contains( visitedKey((Attribute) attribute) );

						if ( !attrPAlreadyProcd ){
							entity2attributes.get(entityName).add( visitedKey((Attribute) attribute) );

							Util.getLogger().log(2, 2, "Property with reference to another entity. Generating reference to type "+((EntityType)type).getJavaType().getName());
							List<Map<String,Object>> entityFields;

							try{
								// A failure while expanding the referenced entity leaves the
								// reference with no fields instead of dropping the whole
								// attribute.
								entityFields = getDSFields( entityName, entity2attributes, ((EntityType)type).getAttributes(), generateRelations, extended );
							}catch( Exception ex ){
								entityFields = new ArrayList();
							}

							for( Map entityField : entityFields ){
								//generate new DS property for each entity field, setting the name including the parent property, setting the valueXPath
								boolean isPk = DataUtils.getBoolean(entityField, "primaryKey");

								if ( isPk ){
									entityField.remove("primaryKey");

									String propertyName = sa.getName();
									String entityPropertyName = (String) entityField.get("name");

									//set new name, value xpath and foreign key to the referenced datasource
									entityField.put( "name", propertyName+"_"+entityPropertyName );
									entityField.put( "valueXPath", propertyName+"/"+entityPropertyName );
									entityField.put( "foreignKey", ((EntityType)type).getName()+"_JPA"+"."+entityPropertyName );

									Util.getLogger().log(4, 4, "Updated reference field configuration: "+entityField);
									dsFields.add(entityField);
								}
							}
							Util.getLogger().log(4, 4, "Reference generated.");
						}else{
							Util.getLogger().log(2, 2, "Property with reference to another entity skipped: "+dsField);
						}
					}
				}
				else{
					//other property types
					Util.getLogger().log(4, 4, "Unknown property type.");
					// Other singular types get the same type and enum derivation as basic ones,
					// but no primaryKey or required flags.
					if ( dsField.get("type") == null ){
						Class javaType = sa.getJavaType();
						dsField.put( "type", DataSourceAnnotations.dsTypeForJavaType(javaType) );
						
						if ( "enum".equals(dsField.get("type")) ){
							Map values = Reflection.getEnumValues(javaType, false);
							dsField.put( "valueMap", values );
						}
					}
					dsFields.add(dsField);
				}
			}
			else if ( attribute instanceof PluralAttribute ){
				//list, map, etc
				if ( generateRelations ){
					// Plural fields are emitted only when relations are generated. mappedBy is set
					// only for a non-empty value from JPAUtils.
					String mbAttr = JPAUtils.getMappedBy((Attribute)(PluralAttribute) attribute);
					if ( mbAttr != null && !mbAttr.isEmpty() ){
						dsField.put( "mappedBy", mbAttr );
					}

					// multiple is stored as the string "true", not as a Boolean.
					dsField.put( "multiple", "true" );

					Type elementType = ((PluralAttribute) attribute).getElementType();
					dsField.put( "javaClass", elementType.getJavaType().getName() );

					// An entity element type points the field type at that entity's data source
					// ID, e.g. List<Item> gives type Item_JPA. Other element types are mapped
					// through dsTypeForJavaType.
					if ( elementType instanceof EntityType ){
						dsField.put( "type", ((EntityType) elementType).getName()+"_JPA");
					}
					else{
						//non-entity element types
						dsField.put( "type", DataSourceAnnotations.dsTypeForJavaType( elementType.getJavaType() ) );
					}

					// Map attributes also record the key class, e.g. Map<String,Item> adds
					// javaKeyClass java.lang.String.
					if ( attribute instanceof MapAttribute ){
						dsField.put( "javaKeyClass", ((MapAttribute) attribute).getKeyJavaType().getName() );
					}
					Util.getLogger().log(4, 4, "Plural field configuration generated: "+dsField);
					dsFields.add(dsField);
				}else{
					Util.getLogger().log(4, 4, "Plural field skipped: "+dsField);
				}
			}
			}catch(Exception e){e.printStackTrace();}
		}
		
		return dsFields;
	}

	/**
	 * The key is the declaring class name plus the attribute name. The same attribute reached by
	 * different paths gets one key, while equal names on different classes stay distinct.
	 */
	private static String visitedKey( Attribute attribute ){
		return attribute.getDeclaringType().getJavaType().getName()+"."+attribute.getName();
	}

	
}
