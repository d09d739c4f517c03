/*
 * Builds SmartClient data source configurations as nested maps and lists by reading JPA
 * annotations on a bean class through reflection. getDataSourceConfigFromAnnotatedClass is the
 * entry point. It fills class-level keys and recurses into the superclass to collect inherited
 * fields first. It then decides whether fields or getter methods carry the mapping and turns each
 * property into a field map through getDSField. Embedded and embedded-id properties recurse again
 * into their own type, and their sub-fields are renamed and added flat to the parent list.
 * getDSField starts from dsTypeForJavaType and lets later annotations overwrite earlier choices,
 * while hasAnnotation and the two getAnnotationParameterValues methods are the shared reflection
 * helpers; no state is kept between calls apart from the static logger.
 */
package org.lordenor.datasource.annotations;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;

/**
 * Isomorphic SmartClient data source generator for Java Persistence API (JPA)
 * Java annotated beans.
 * <br/>
 * Use this class to generate data sources for all persistent annotated classes
 * in a project. The produced field configuration is based on the standard
 * annotations as well as some non-standard ones specific to this project.
 * <br/>
 * The following properties are hard coded by this class:
 * <br/><ul>
 *   <li><i>dropExtraFields</i>: true - Drop extra fields not declared in the 
 *   data source XML file on update and insert operations;</li>
 *   <li><i>allowAdvancedCriteria</i>: true - Allow ISC to generate JPQL</li>
 * </ul>
 */
public class DataSourceAnnotations {

    /**
     * The class name
     */
    private static final String CLASS_NAME = DataSourceAnnotations.class.getName();
   
    /**
     * The local logger
     */
    private static final Util.Logger log = Util.getLogger();

    /**
     * Non-standard entity name annotation parameter
     */
    public static final String ENTITY_NAME= "extEntityName";
    /**
     * Non-standard embedded id annotation parameter
     */
    public static final String IS_EMBEDDED_ID= "extIsEmbeddedId";
    /**
     * Non-standard static property annotation parameter
     */
    public static final String IS_STATIC = "extIsStatic";
    /**
     * Non-standard final property annotation parameter
     */
    public static final String IS_FINAL = "extIsFinal";
    /**
     * Non-standard transient annotation parameter
     */
    public static final String IS_TRANSIENT = "extIsTransient";
    /**
     * Non-standard lazy fetch annotation parameter
     */
    public static final String IS_LAZY = "extIsLazy";
    /**
     * Non-standard precision annotation parameter
     */
    public static final String PRECISION = "extPrecision";
    /**
     * Non-standard scale annotation parameter
     */
    public static final String SCALE = "extScale";
    /**
     * Non-standard unique annotation parameter
     */
    public static final String IS_UNIQUE = "extIsUnique";
    /**
     * Non-standard version annotation parameter
     */
    public static final String IS_VERSION = "extIsVersion";

    /**
     * A bean class is passed and the respective data source configuration is
     * inferenced using annotations. In essence, JPA annotations of the class
     * and its fields are analyzed. All significative annotations are 
     * transformed into matching configuration properties.
     * <p/>
     * The <b>extended</b> set of properties facilitates using non-sticky 
     * custom properties to persist information which is independent from the
     * field type.
     * <p/>
     * Note the <b>assumeAnnotations</b> flag. When this flag is set to true, it 
     * is assumed the user passes a class which is annotated as Entity 
     * (javax.persistence.Entity) and an exception is thrown otherwise. When
     * false, the method returns null if the class is not an Entity.
     * 
     * @param c the JPA annotated bean class
     * @param extended if true, the generated configuration will include 
     * non-standard properties
     * @param assumeAnnotations if true, an exception is thrown when the class
     * is not annotated as Entity; otherwise null is returned
     * @param serverType the server bean type
     * @param constructor the server constructor 
     * @return the data source configuration, represented as a Java hierarchy
     * @throws exception if any
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataSourceConfigFromAnnotatedClass
    (Class c, boolean extended, boolean assumeAnnotations, 
            String serverType, String constructor
    ) throws Exception {
        log.log(4, 
                4, new StringBuilder("Generating data ").
                append("source '").append(c.getSimpleName()).
                    append("' for class ").append(c.getName()).toString());
        // A raw map lets strings, booleans and the field list share one container. ID is the
        // simple class name, so two classes with the same simple name in different packages get
        // the same ID.
        Map config = new HashMap<String, Object>();
        config.put("ID", c.getSimpleName());
        // serverType and serverConstructor are written only when given; a null argument leaves the
        // key absent rather than mapped to null.
        if (serverType != null)
            config.put("serverType", serverType);
        if (constructor != null)
            config.put("serverConstructor", constructor);
        config.put("beanClassName", c.getName());
        config.put("dropExtraFields", Boolean.TRUE);
        config.put("allowAdvancedCriteria", Boolean.TRUE);
        /*
         * Retrieve version info, if any
         */
        Config iscConfig = Config.getGlobal();
        // The version stamp depends on a global Config, and when none is available the generatedBy
        // key is left out. A null from either getString call shows up as the text null in the
        // stamp, because String.valueOf and StringBuilder render null that way.
        if (iscConfig != null) {
            String version = new StringBuilder(String.valueOf(
                iscConfig.getString("iscVersion"))).
                append(" ").append(iscConfig.getString("iscPackageDate")).
                toString();
            config.put("generatedBy", version);
        }
        /*
         * Determine whether the class is annotated as entity
         */
        boolean isEntity = hasAnnotation(c, new Class[] {
            Entity.class, MappedSuperclass.class, Embeddable.class
        });
        // Entity, MappedSuperclass and Embeddable all count here, so mapped superclasses and
        // embeddable types reached by the recursive calls below pass this check. With
        // assumeAnnotations false a plain class returns null, which ends the superclass recursion
        // through the catch below.
        if (!isEntity) {
            if (assumeAnnotations) {
                throw (
                    new Exception(
                        "Class not is not annotated as entity: " + c.getName()
                    )
                );
            } else {
                return null;
            }
        }
        /*
         * No control over generic String value parameter type
         */
        Map entityAnnotation = 
            getAnnotationParameterValues(c, Entity.class);
        // The entity name is copied only in extended mode and only when the class itself carries
        // @Entity. Mapped superclasses and embeddables have no such annotation, so the lookup
        // returns null for them.
        if (extended && entityAnnotation != null) {
            Object value = entityAnnotation.get("name");
            if (value != null)
                config.put(ENTITY_NAME, value.toString());
        }
        Map idClassAnnotation = 
            getAnnotationParameterValues(c, IdClass.class);
        // @IdClass names a separate key class, so the id is marked as not embedded. An @EmbeddedId
        // property found later overwrites both keys with its own type and TRUE.
        if (idClassAnnotation != null) {
            Class idClass = (Class) idClassAnnotation.get("value");
            config.put("idClassName", idClass.getName());
            config.put(IS_EMBEDDED_ID, Boolean.FALSE);
        }
        List<Map> dsFields = null;
        // Inherited fields come first: the superclass is converted with the same flags and its
        // field list becomes the start of this list. The rest of the superclass config, such as
        // its ID or idClassName, is dropped.
        try {
            /*
             * Get the super class fields
             */
            Map superClassDS = 
                getDataSourceConfigFromAnnotatedClass(
                    c.getSuperclass(),
                    extended,
                    assumeAnnotations,
                    serverType,
                    constructor
                );
            // When the superclass is not an annotated type, the call throws (assumeAnnotations
            // true) or returns null, and get on null throws. For Object, getSuperclass returns
            // null and the logging call inside the recursion throws. Every such case lands in the
            // catch and starts from an empty list.
            dsFields = (List<Map>) superClassDS.get("fields");
        } catch (Exception ex) {
            // We go on regardless, super class might be java.lang.Object
            dsFields = new ArrayList<Map>();
        }
        /*
         * Depending on where the annotations are, find out if we are to 
         * traverse fields or methods
         */
        Field[] fields = c.getDeclaredFields();
        // getMethods returns public methods including inherited ones; the method loop below
        // filters them back to those declared by c.
        Method[] methods = c.getMethods();
        // Access type follows where @Id or @EmbeddedId sits: fields are checked first, then public
        // methods, and if neither has one the fields are used. A class whose id is only inherited,
        // such as an embeddable or a subclass of a mapped superclass, therefore falls back to
        // fields.
        boolean annotatedFields = false;
        for (Field field : fields) {
            if (hasAnnotation(field, new Class[] {
                    Id.class, EmbeddedId.class})) {
                log.log(
                        4, 
                        4, "Fields are annotated.");
                annotatedFields = true;
                break;
            }
        }
        if (!annotatedFields) {
            boolean annotatedMethods = false;
            for (Method method : methods) {
                if (hasAnnotation(method, new Class[] {
                    Id.class, EmbeddedId.class})) {
                    log.log(
                            4, 
                            4, "Methods are annotated.");
                    annotatedMethods = true;
                    break;
                }
            }
            if (!annotatedMethods) {
                log.log(
                        4, 
                        4, 
                        "Neither fields nor methods are " +
                                "annotated. Using fields.");
                annotatedFields = true;
            }
        }
        // In the field path, each declared field becomes a map through getDSField. A null result
        // means skipped, an empty map marks an embedded or embedded-id property, and any other map
        // is appended as is.
        if (annotatedFields) {
            for (Field field : fields) {
                log.log(
                        4, 
                        4, 
                        new StringBuilder("Generating field '").
                        append(getPropertyName(field)).
                        append("' of type ").
                        append(field.getType().getName()).toString());
                Map dsField = getDSField(field, extended);
                if (dsField == null)
                    log.log(
                            4, 
                            4, "Skipping.");
                else {
                    // Emptiness is the only signal used here. In extended mode getDSField records
                    // static, final or transient flags before its embedded check, so such an
                    // embedded property arrives non-empty and is added directly instead of
                    // expanded.
                    if (dsField.isEmpty()) {
                        String propertyName = getPropertyName(field);
                        Map annotationValues = 
                            getAnnotationParameterValues(
                                    field, Embedded.class);
                        // For @Embedded, the field's type is converted on its own with
                        // assumeAnnotations true, so a type not annotated as entity, mapped
                        // superclass or embeddable throws inside the call. The exception is
                        // swallowed, leaving embeddedClassDS as the empty map created just above.
                        if (annotationValues != null) {
                            log.log(
                                    4, 
                                    4, 
                                    new StringBuilder(
                                            "Property with embedded fields. Generating subproperties for type ").
                                    append(field.getType().getName()).toString());
                            Map embeddedClassDS = new HashMap();
                            try {
                                embeddedClassDS =
                                        getDataSourceConfigFromAnnotatedClass(
                                            field.getType(),
                                            extended,
                                            true,
                                            serverType,
                                            constructor
                                        );
                            } catch (Exception ex) {
                            }
                            List<Map> embeddedFields = 
                                (List<Map>) embeddedClassDS.get("fields");
                            // The sub-field maps come from the fresh config built by the recursive
                            // call, so renaming them in place affects nothing outside this list.
                            for (Map embeddedField : embeddedFields) {
                                String embeddedPropertyName = 
                                        (String) embeddedField.get("name");
                                // Each sub-field is renamed into the parent's namespace and
                                // pointed back at its nested path. For example, field address with
                                // sub-field city becomes name address_city with valueXPath
                                // address.city, and useJoin is set FALSE.
                                embeddedField.put("name", 
                                        new StringBuilder(
                                                propertyName).append("_").
                                            append(embeddedPropertyName).toString());
                                embeddedField.put("valueXPath", 
                                        new StringBuilder(
                                                field.getName()).append(".").
                                                append(embeddedPropertyName).
                                                    toString());
                                embeddedField.put("useJoin", Boolean.FALSE);
                                // Sub-fields go into the same list as the class's own fields, at
                                // the position where the embedded property was declared.
                                dsFields.add(embeddedField);
                                log.log(
                                        4, 
                                        4, 
                                        new StringBuilder(
                                                "Updated subproperty field configuration: ").
                                        append(embeddedField).toString());
                            }
                            log.log(
                                    4, 
                                    4, "Subproperties generated.");
                        } else {
                            annotationValues = 
                                getAnnotationParameterValues(
                                    field, EmbeddedId.class
                                );
                            // For @EmbeddedId, the field's type becomes idClassName and
                            // IS_EMBEDDED_ID becomes TRUE, overwriting anything set from @IdClass.
                            // Its sub-fields are expanded like @Embedded ones, and each is also
                            // marked primaryKey, so the composite key is spread across them.
                            if (annotationValues != null) {
                                config.put(
                                    "idClassName", field.getType().getName()
                                );
                                config.put(IS_EMBEDDED_ID, Boolean.TRUE);
                                log.log(
                                        4, 
                                        4, 
                                        new StringBuilder(
                                                "Property with embedded fields. Generating subproperties for type ").
                                        append(field.getType().getName()).toString());
                                Map embeddedClassDS = new HashMap();
                                try {
                                    embeddedClassDS =
                                            getDataSourceConfigFromAnnotatedClass(
                                                field.getType(),
                                                extended,
                                                true,
                                                serverType,
                                                constructor
                                            );
                                } catch (Exception ex) {
                                }
                                List<Map> embeddedFields = 
                                    (List<Map>) embeddedClassDS.get("fields");
                                for (Map embeddedField : embeddedFields) {
                                    String embeddedPropertyName = 
                                            (String) embeddedField.get("name");
                                    embeddedField.put("name", 
                                            new StringBuilder(
                                                    propertyName).append("_").
                                                append(embeddedPropertyName).
                                                    toString());
                                    // Here valueXPath is built from the already renamed name. For
                                    // field id with sub-field code, name becomes id_code and
                                    // valueXPath becomes id.id_code.
                                    embeddedField.put("valueXPath", 
                                            new StringBuilder(
                                                    field.getName()).append(".").
                                                    append(embeddedField.get("name")).
                                                        toString());
                                    embeddedField.put("useJoin", Boolean.FALSE);
                                    embeddedField.put("primaryKey", Boolean.TRUE);
                                    dsFields.add(embeddedField);
                                    log.log(
                                            4, 
                                            4, 
                                            new StringBuilder(
                                                    "Updated subproperty field configuration: ").
                                            append(embeddedField).toString());
                                }
                                log.log(
                                        4, 
                                        4, 
                                        "Subproperties generated.");
                            } else
                                dsFields.add(dsField);
                        }
                    } else {
                        log.log(
                            4, 
                            4, 
                            new StringBuilder(
                                "Field configuration generated: ").
                                    append(dsField).toString());
                        dsFields.add(dsField);
                    }
                }
            }
        } else {
            // The method path mirrors the field path, but the property name is the bean name from
            // getPropertyName and the Java type is the return type.
            for (Method method : methods) {
                // getMethods also lists public methods inherited from superclasses and Object.
                // Skipping them keeps inherited properties from being added twice, since the
                // superclass recursion already supplied them.
                if (!method.getDeclaringClass().equals(c))
                    continue;
                log.log(
                        4, 
                        4, 
                        new StringBuilder(
                                "Generating field '").append(getPropertyName(method)).
                        append("' of type ").
                        append(method.getReturnType().getName()).toString());
                // Setters and any other method not starting with get or is have no bean name, so
                // getDSField returns null and they are logged as skipped.
                Map dsField = getDSField(method, extended);
                if (dsField == null)
                    log.log(
                            4, 
                            4, "Skipping.");
                else {
                    if (dsField.isEmpty()) {
                        String methodName = getPropertyName(method);
                        Map annotationValues = getAnnotationParameterValues(
                            method, Embedded.class);
                        if (annotationValues != null) {
                            log.log(
                                    4, 
                                    4, 
                                    new StringBuilder(
                                            "Property with embedded fields. Generating subproperties for type ").
                                    append(method.getReturnType().getName()).toString());
                            Map embeddedClassDS = new HashMap();
                            try {
                                embeddedClassDS =
                                        getDataSourceConfigFromAnnotatedClass(
                                                method.getReturnType(),
                                                extended,
                                                true,
                                                serverType,
                                                constructor
                                        );
                            } catch (Exception ex) {
                            }
                            List<Map> embeddedFields = 
                                (List<Map>) embeddedClassDS.get("fields");
                            for (Map embeddedField : embeddedFields) {
                                String embeddedPropertyName = (String) embeddedField.get("name");
                                embeddedField.put("name", 
                                        new StringBuilder(methodName).append("_").
                                            append(embeddedPropertyName).toString()
                                );
                                // Both the name and valueXPath start from the bean name, not the
                                // method name, and valueXPath appends the renamed name. getAddress
                                // with sub-field city gives name address_city and valueXPath
                                // address.address_city.
                                embeddedField.put("valueXPath", 
                                        new StringBuilder(methodName).append(".").
                                            append(embeddedField.get("name")).toString()
                                );
                                embeddedField.put("useJoin", Boolean.FALSE);
                                dsFields.add(embeddedField);
                                log.log(
                                        4, 
                                        4, 
                                        new StringBuilder("Updated subproperty field configuration: ").
                                        append(embeddedField).toString());
                            }
                            log.log(
                                    4, 
                                    4, "Subproperties generated.");
                        } else {
                            annotationValues = getAnnotationParameterValues(
                                method, EmbeddedId.class
                            );
                            if (annotationValues != null) {
                                // As in the field path, the embedded id type replaces any @IdClass
                                // value, and every expanded sub-field is marked primaryKey.
                                config.put("idClassName", method.getReturnType().getName());
                                config.put(IS_EMBEDDED_ID, Boolean.TRUE);
                                log.log(
                                        4, 
                                        4, 
                                        new StringBuilder(
                                                "Property with embedded fields. Generating subproperties for type ").
                                        append(method.getReturnType().getName()).toString());
                                Map embeddedClassDS = new HashMap();
                                try {
                                    embeddedClassDS =
                                        getDataSourceConfigFromAnnotatedClass(
                                            method.getReturnType(),
                                            extended,
                                            true,
                                            serverType,
                                            constructor
                                        );
                                } catch (Exception ex) {
                                }
                                List<Map> embeddedFields = 
                                    (List<Map>) embeddedClassDS.get("fields");
                                for (Map embeddedField : embeddedFields) {
                                    String embeddedPropertyName = (String) embeddedField.get("name");
                                    embeddedField.put("name", 
                                            new StringBuilder(methodName).
                                                append("_").append(embeddedPropertyName).
                                                    toString());
                                    embeddedField.put("valueXPath", 
                                            new StringBuilder(methodName).append(".").
                                                        append(embeddedField.get("name")).
                                                            toString());
                                    embeddedField.put("useJoin", Boolean.FALSE);
                                    embeddedField.put("primaryKey", Boolean.TRUE);
                                    dsFields.add(embeddedField);
                                    log.log(
                                            4, 
                                            4, 
                                            new StringBuilder(
                                                    "Updated subproperty field configuration: ").
                                                    append(embeddedField).toString());
                                }
                                log.log(
                                        4, 
                                        4, 
                                        "Subproperties generated.");
                            } else
                                dsFields.add(dsField);
                        }
                    } else {
                        log.log(
                            4, 
                            4, 
                            new StringBuilder(
                                "Field configuration generated: ").
                                    append(dsField).toString());
                        dsFields.add(dsField);
                    }
                }
            }
        }
        // The fields key is set whenever this point is reached, possibly to an empty list, which
        // is what the superclass step reads from the returned map.
        config.put("fields", dsFields);
        return config;
    }

    /**
     * Generates the data source 'field' configuration that corresponds to
     * the given JPA property. Note that this field configuration applies to 
     * an actual java field or method. So, there exists no option of 
     * generalizing the generated data source to cover all possible entities.
     * Therefore, this particular field configuration might seem odd, sometimes.
     * <p/>
     * Note that if the given property is to be excluded from the generated
     * data source, a null value will be returned. Static, final and transient
     * properties are only included in extended mode, flagged accordingly.
     * Embedded properties yield an empty configuration.
     * 
     * @param property the JPA property, either field or methods
     * @param extended if true, the field will contain non-standard properties
     * @return the field to include in the resulting data source, represented
     * as a Java hierarchy
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDSField(
    Object property, boolean extended
    ) throws Exception {
        // The map is filled in a fixed order and later steps overwrite earlier keys, so type,
        // required and canEdit end up decided by the last annotation that touches them.
        Map dsField = new HashMap<String, Object>();
        Class propertyType = null;
        // getPropertyName yields null for methods that are not getters and for objects that are
        // neither Field nor Method, which excludes them here.
        String propertyName = getPropertyName(property);
        if (propertyName == null)
            return null;
        // propertyType and modifiers are set in one of the two branches below; any other kind of
        // object has already returned null above.
        int modifiers = 0;
        if (property instanceof Field) {
            propertyType = ((Field) property).getType();
            modifiers = ((Field) property).getModifiers();
        } else if (property instanceof Method) {
            propertyType = ((Method) property).getReturnType();
            modifiers = ((Method) property).getModifiers();
        }
        // The bean name class, which comes from a getClass method, is always dropped.
        if ("class".equals(propertyName))
            return null;
        // Extended mode keeps static, final and transient properties and flags them, while
        // standard mode drops them. Both the transient modifier and @Transient set the same flag.
        if (extended) {
            if (Modifier.isStatic(modifiers))
                dsField.put(IS_STATIC, Boolean.TRUE);
            if (Modifier.isFinal(modifiers))
                dsField.put(IS_FINAL, Boolean.TRUE);
            if (Modifier.isTransient(modifiers))
                dsField.put(IS_TRANSIENT, Boolean.TRUE);
            if (hasAnnotation(property, new Class[] {Transient.class}))
                dsField.put(IS_TRANSIENT, Boolean.TRUE);
        } else {
            if (Modifier.isStatic(modifiers))
                return null;
            if (Modifier.isFinal(modifiers))
                return null;
            if (Modifier.isTransient(modifiers))
                return null;
            if (hasAnnotation(property, new Class[] {Transient.class}))
                return null;
        }
        // Embedded properties return here with no name or type. In standard mode the map is
        // therefore empty, which is how the caller recognises them and expands their type.
        if (hasAnnotation(property, new Class[] {
                Embedded.class, EmbeddedId.class})
        ) {
            return dsField;
        }
        dsField.put("name", propertyName);
        // The Java type gives the starting type, which @Enumerated, @Temporal, @GeneratedValue and
        // @Lob below may replace, with @Lob last so it wins. Example: a Long id with
        // @GeneratedValue starts as integer and becomes sequence.
        dsField.put("type", dsTypeForJavaType(propertyType));
        /*
         * Place all JPA annotation generated information on the fields 
         */
        Map annotationValues = getAnnotationParameterValues(property, Enumerated.class);
        // Any @Enumerated value other than STRING, including the default ORDINAL, produces
        // intEnum. Reflection.getEnumValues is called with false for STRING and true otherwise,
        // and its result becomes valueMap.
        if (annotationValues != null) {
            Object value = annotationValues.get("value");
            if (value != null && EnumType.STRING.equals(value)) {
                Map values = Reflection.getEnumValues(propertyType, false);
                dsField.put("type", "enum");
                dsField.put("valueMap", values);
            } else {
                Map values = Reflection.getEnumValues(propertyType, true);
                dsField.put("type", "intEnum");
                dsField.put("valueMap", values);
            }
        }
        annotationValues = getAnnotationParameterValues(property, Temporal.class);
        // DATE and TIME map directly; TIMESTAMP and any other value fall through to datetime.
        if (annotationValues != null) {
            Object value = annotationValues.get("value");
            if (TemporalType.DATE.equals(value)) {
                dsField.put("type", "date");
            } else if (TemporalType.TIME.equals(value)) {
                dsField.put("type", "time");
            } else {
                dsField.put("type", "datetime");
            }
        }
        annotationValues = getAnnotationParameterValues(property, Basic.class);
        // optional true becomes required false. An annotation element returns its default when
        // omitted, so value is null only when the reflective read failed, and then required is set
        // FALSE.
        if (annotationValues != null) {
            Object value = annotationValues.get("optional");
            if (value != null) {
                if (value instanceof Boolean)
                    dsField.put("required", !((Boolean) value).booleanValue());
            } else
                dsField.put("required", Boolean.FALSE);
            if (extended) {
                value = annotationValues.get("fetch");
                if (value != null) {
                    if (FetchType.LAZY.equals(value))
                        dsField.put(IS_LAZY, Boolean.TRUE);
                    else
                        dsField.put(IS_LAZY, Boolean.FALSE);
                } else
                    dsField.put(IS_LAZY, Boolean.FALSE);
            }
        }
        annotationValues = getAnnotationParameterValues(property, Column.class);
        // @Column is read after @Basic, so nullable overwrites the required value set from
        // optional. @Basic(optional=true) together with @Column(nullable=false) ends as required
        // true.
        if (annotationValues != null) {
            Object value = annotationValues.get("nullable");
            if (value != null) {
                if (value instanceof Boolean)
                    dsField.put("required", !((Boolean) value).booleanValue());
            } else
                dsField.put("required", Boolean.FALSE);
            // canEdit starts TRUE and then takes insertable; updatable is copied only when canEdit
            // is already FALSE. Traced: insertable true with updatable false leaves TRUE;
            // insertable false with updatable true gives TRUE; both false gives FALSE.
            value = annotationValues.get("insertable");
            dsField.put("canEdit", Boolean.TRUE);
            if (value != null && value instanceof Boolean)
                dsField.put("canEdit", value);
            value = annotationValues.get("updatable");
            if (value != null) {
                if (value instanceof Boolean && Boolean.FALSE.equals(dsField.get("canEdit")))
                    dsField.put("canEdit", value);
            } else
                dsField.put("canEdit", Boolean.TRUE);
            // length is copied whenever it is present as an Integer, which includes the @Column
            // default when the element is not written out.
            value = annotationValues.get("length");
            if (value != null && value instanceof Integer)
                dsField.put("length", value);
            // Precision, scale and unique appear only in extended mode. IS_UNIQUE is set FALSE
            // first, so the key exists even if the element could not be read.
            if (extended) {
                value = annotationValues.get("precision");
                if (value != null && value instanceof Integer)
                    dsField.put(PRECISION, value);
                value = annotationValues.get("scale");
                if (value != null && value instanceof Integer)
                    dsField.put(SCALE, value);
                value = annotationValues.get("unique");
                dsField.put(IS_UNIQUE, Boolean.FALSE);
                if (value != null && value instanceof Boolean)
                    dsField.put(IS_UNIQUE, value);
            }
        }
        annotationValues = getAnnotationParameterValues(property, Id.class);
        // @Id has no elements, so its map is empty but not null; the annotation's presence, not
        // its content, marks the primary key.
        if (annotationValues != null) {
            dsField.put("primaryKey", Boolean.TRUE);
        }
        annotationValues = getAnnotationParameterValues(property, GeneratedValue.class);
        if (annotationValues != null) {
            if ("integer".equals(dsField.get("type")))
                dsField.put("type", "sequence");
            else
                dsField.put("autoGenerated", Boolean.TRUE);
            dsField.put("hidden", Boolean.TRUE);
            dsField.put("canEdit", Boolean.FALSE);
            dsField.put("required", Boolean.FALSE);
        }
        annotationValues = getAnnotationParameterValues(property, Lob.class);
        // @Lob is applied after every other type change, so a @Lob String ends as binary rather
        // than text.
        if (annotationValues != null) {
            dsField.put("type", "binary");
        }
        if (extended) {
            // The version flag appears only in extended mode; standard output ignores @Version.
            annotationValues = getAnnotationParameterValues(property, Version.class);
            if (annotationValues != null) {
                dsField.put(IS_VERSION, Boolean.TRUE);
            }
        }
        return dsField;
    }
    
    /**
     * Return the property name, as derived out of the property java construct.
     * <br/>
     * For fields, this is the real name. For, methods, this is the 'bean' name.
     * <br/>
     * For other 'property' structures, this method returns null.
     * 
     * @param property the JPA property
     * @return the property name
     */
    public static String getPropertyName(Object property) {
        // Fields keep their declared name unchanged.
        if (property instanceof Field)
            return ((Field) property).getName();
        else if (property instanceof Method) {
            String propertyName = ((Method) property).getName();
            // get is tested before is, and any other prefix gives null. The first remaining letter
            // is lower-cased: getFirstName gives firstName, isActive gives active, setName gives
            // null.
            if (propertyName.startsWith("get"))
                propertyName = propertyName.substring(3);
            else if (propertyName.startsWith("is"))
                propertyName = propertyName.substring(2);
            else
                return null;
            propertyName = new StringBuilder(String.valueOf(
                propertyName.substring(0, 1).toLowerCase())).
                    append(propertyName.substring(1)).toString();
            return propertyName;
            } else
                return null;
    }
        
    /**
     * Returns the data source 'type' attribute for the given java type.
     * 
     * @param type the Java type
     * @return the data source type
     */
    public static String dsTypeForJavaType(Class type) {
		// One if-else chain maps a class to a SmartClient type string, and the first match wins.
		// isAssignableFrom also accepts subclasses, so a subclass of Date still gives datetime.
		String dsType = null;
		// This array check stands apart from the chain below, which runs afterwards anyway. Arrays
		// match none of its tests and also end as any through the final else, so byte[] gives any.
		if (type.isArray())
			dsType = "any";
		// Primitives
		if (boolean.class.equals(type))
			dsType = "boolean";
		else if (byte.class.equals(type))
			dsType = "integer";
		else if (short.class.equals(type))
			dsType = "integer";
		else if (int.class.equals(type))
			dsType = "integer";
		else if (long.class.equals(type))
			dsType = "integer";
		else if (float.class.equals(type))
			dsType = "float";
		else if (double.class.equals(type))
			dsType = "float";
		else if (char.class.equals(type))
			dsType = "text";

		// Wrappers
		else if (String.class.isAssignableFrom(type))
			dsType = "text";
		else if (Character.class.isAssignableFrom(type))
			dsType = "text";
		else if (Reader.class.isAssignableFrom(type))
			dsType = "text";
		else if (Boolean.class.isAssignableFrom(type))
			dsType = "boolean";
		else if (Byte.class.isAssignableFrom(type))
			dsType = "integer";
		else if (Short.class.isAssignableFrom(type))
			dsType = "integer";
		else if (Integer.class.isAssignableFrom(type))
			dsType = "integer";
		else if (Long.class.isAssignableFrom(type))
			dsType = "integer";
		else if (Float.class.isAssignableFrom(type))
			dsType = "float";
		else if (Double.class.isAssignableFrom(type))
			dsType = "float";
		else if (BigInteger.class.isAssignableFrom(type))
			dsType = "integer";
		else if (BigDecimal.class.isAssignableFrom(type))
			dsType = "float";

		// Java SQL time (checked first, these extend java.util.Date)
		else if (java.sql.Date.class.isAssignableFrom(type))
			dsType = "date";
		else if (Time.class.isAssignableFrom(type))
			dsType = "time";
		else if (Timestamp.class.isAssignableFrom(type))
			dsType = "datetime";

		// Java time
		else if (Date.class.isAssignableFrom(type))
			dsType = "datetime";
		else if (Calendar.class.isAssignableFrom(type))
			dsType = "datetime";

		else if (type.isEnum()) {
			// Enum types get enum here without a valueMap; getDSField adds one only when
			// @Enumerated is present.
			dsType = "enum";
		}

		// Binary
		else if (InputStream.class.isAssignableFrom(type))
			dsType = "binary";
		else if (File.class.isAssignableFrom(type))
			dsType = "binary";
		else
			dsType = "any";

		// The result is never null, because every branch of the chain, including the final else,
		// assigns a value.
		return dsType;
	}

    /**
     * Checks out if the given JPA construct (field, method or class) have any 
     * of the given annotations
     * 
     * @param target the entity construct
     * @param annotationClasses the annotation classes that are being looked for
     * @return true if the construct has any of the given annotations
     */
    public static boolean hasAnnotation(
    Object target, Class[] annotationClasses
    ) {
        // Targets other than a Class, Field or Method keep the empty array and so return false.
        Annotation[] annotations = new Annotation[0];
        if (target instanceof Class) {
            Class c = (Class) target;
            annotations = c.getAnnotations();
        } else if (target instanceof Field) {
            Field f = (Field) target;
            annotations = f.getAnnotations();
        } else if (target instanceof Method) {
            Method m = (Method) target;
            annotations = m.getAnnotations();
        }
        // isInstance matches each annotation against every requested type, so one match among any
        // of them is enough. An empty annotationClasses array always gives false.
        for (Annotation annotation : annotations) {
            for (Class annotationClass : annotationClasses) {
                if (annotationClass.isInstance(annotation))
                    return true;
            }
        }
        return false;
    }

    /**
     * Return a matched annotations parameter values
     * 
     * @param target the JPA object
     * @param annotationClass the annotation class we want
     * @return the annotation property values
     */
    public static Map<String, Object> getAnnotationParameterValues(
    Object target,
    Class<? extends Annotation> annotationClass
    ) {
        // Unsupported targets keep the empty array and return null, the same result as an absent
        // annotation.
        Annotation[] annotations = new Annotation[0];
        if (target instanceof Class) {
            Class c = (Class) target;
            annotations = c.getAnnotations();
        } else if (target instanceof Field) {
            Field f = (Field) target;
            annotations = f.getAnnotations();
        } else if (target instanceof Method) {
            Method m = (Method) target;
            annotations = m.getAnnotations();
        }
        // Returns the first matching annotation's values. Callers test the result for null, not
        // for emptiness, because a present marker annotation such as @Id or @Embedded gives an
        // empty map while an absent one gives null.
        for (Annotation annotation : annotations) {
            if (annotationClass.isInstance(annotation))
                return getAnnotationParameterValues(annotation);
        }
        return null;
    }

    /**
     * Return the props/values pair of the given annotation instance.
     * 
     * @param annotation the annotation instance
     * @return the annotation parameter values, empty if the annotation is
     * null or does not have any parameters
     */
    public static Map<String, Object> getAnnotationParameterValues(
    Annotation annotation
    ) {
        // Reads every element of the annotation by calling its accessor methods, so omitted
        // elements appear with their declared defaults.
        Map<String, Object> values = new HashMap<String, Object>();
        if (annotation != null) {
            Class annotationType = annotation.annotationType();
            for (Method method : annotationType.getMethods()) {
                String name = method.getName();
                // Dropping annotationType and the Object method names leaves only the element
                // accessors. Each of them takes no arguments, so invoke is called without any.
                if (!"annotationType".equals(name) && !"equals".equals(name) &&
                    !"getClass".equals(name) && !"hashCode".equals(name) &&
                    !"notify".equals(name) && !"notifyAll".equals(name) &&
                    !"toString".equals(name) && !"wait".equals(name)) {
                    Object value = null;
                    try {
                        // A failed call is swallowed and the element is still stored with value
                        // null, which callers treat as unreadable. Example: @Column(length=40)
                        // yields length 40 alongside every other Column element at its default,
                        // such as nullable true.
                        value = method.invoke(annotation);
                    } catch (
                        IllegalAccessException ex
                    ) {} catch (
                        IllegalArgumentException ex
                    ) {} catch (
                        InvocationTargetException ex
                    ) {}
                    values.put(method.getName(), value);
                }
            }
            return values;
        } else
            return values;
    }
}
