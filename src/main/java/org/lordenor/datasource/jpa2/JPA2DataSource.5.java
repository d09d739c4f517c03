package org.lordenor.datasource.jpa2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.amdatu.jta.Transactional;
import org.apache.commons.lang.ObjectUtils;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.IncludeFromDefinition;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.util.DataUtils;

/**
 * REQUIRES_NEW makes every call on this data source run in its own new transaction, suspending any
 * transaction the caller already has open.
 */
@Transactional(value=org.amdatu.jta.Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource implements IJPADataSource, IFreeResourcesHandler, IDataSourceRequestManagerCompletionCallback {

	/**
	 * Every generated "like" clause declares this character with "escape", so filter values must
	 * be escaped with this same character before they are bound.
	 */
	public static final Character ESCAPE_CHARACTER = '~';

	/**
	 * When true, the generated predicates follow plain SQL null logic. When false, positive
	 * operators also add "is not null" and negated operators also add "or ... is null", so null
	 * rows are left out of matches and kept in non-matches.
	 */
	protected boolean strictSQLFiltering;

	/**
	 * The entity class used to look up property types and to build typed parameter values when
	 * filtering through a relation.
	 */
	protected Class beanClass;

	/**
	 * Used as the range variable of the "exists (select ...)" subqueries built when another data
	 * source filters on a to-many relation to this one.
	 */
	protected String beanName;

	/**
	 * Translates one advanced criterion (and its sub-criteria) into a JPQL where part with named parameters.
	 */
	private CriteriaPart parseAdvancedCriteria(Map<String, Object> criteria, int nextParameterNumber, DSRequest request) throws Exception {

		// Contract: a null return means "skip this criterion", and the enclosing and/or/not drops
		// it. A non-null part carries a JPQL fragment plus its named parameters p<n>, numbered
		// from nextParameterNumber upward.
		Object operator = criteria.get("operator");

		if (operator == null) {
			getLogger().log(2, 2, "Found criterion with a null operator. Skipping.");
			return null;
		}

		// The counter is threaded through every recursive call and handed back in the result, so
		// placeholder names stay unique across the whole where clause. For example, a first
		// sub-criterion that takes p0 and p1 leaves 2 for the next.
		CriteriaPart criteriaPart = new CriteriaPart();
		criteriaPart.nextParameterNumber = nextParameterNumber;

		String op = operator.toString();

		String fieldName = null;
		try {
			// A missing "fieldName" makes toString throw on null; the catch leaves fieldName null,
			// which logical operators never need and field operators reject below.
			fieldName = criteria.get("fieldName").toString();
		} catch (Exception e) {
			//fieldName stays null when it is not given
		}

		Object subCriteria = criteria.get("criteria");

		// "not" is built as the "or" of its sub-criteria, negated: not (a or b).
		if ("not".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			if (subCriteria instanceof Iterable) {
				Map newCriteria = new HashMap(criteria);
				newCriteria.put("operator", "or");

				// A null result means every sub-criterion was skipped, so the "not" is skipped as
				// a whole.
				criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

				if (criteriaPart != null)
					criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				// A malformed "not" still produces a predicate; it is not skipped, so the
				// enclosing query matches nothing.
				criteriaPart.wherePart = "1=2";
			}

			return criteriaPart;
		}

		if ("or".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			if (subCriteria instanceof Iterable) {

				// Skipped (null) sub-criteria are left out, and the counter advances only past the
				// parts that are kept.
				List<CriteriaPart> restrictions = new ArrayList<>();
				Iterator i = ((Iterable) subCriteria).iterator();
				while (i.hasNext()) {
					Object criterion = i.next();

					if (criterion instanceof Map) {
						// The child starts numbering where the previous sibling stopped, so two
						// siblings never both use the same p<n>.
						CriteriaPart restriction = parseAdvancedCriteria((Map<String, Object>) criterion, criteriaPart.nextParameterNumber, request);

						if (restriction != null) {
							restrictions.add(restriction);
							criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
						}
					} else
						getLogger().log(2, 2, "Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
				}

				// Joins the kept parts and merges their parameter lists in the same order as the
				// text. Example: parts "a is null" and "b = :p0" give "(a is null or b = :p0)"
				// with names [p0].
				if (restrictions.size() > 0) {
					for (CriteriaPart restriction: restrictions) {
						if (!"".equals(criteriaPart.wherePart))
							criteriaPart.wherePart += " or ";

						criteriaPart.wherePart += restriction.wherePart;
						criteriaPart.parameterNames.addAll(restriction.parameterNames);
						criteriaPart.parameters.addAll(restriction.parameters);
						criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
					}
					criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
					return criteriaPart;
				} else {
					// An "or" whose sub-criteria were all skipped is skipped too, rather than
					// becoming an always-false predicate.
					return null;
				}
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}
		}

		// Same structure as "or", joined with " and "; an "and" with no usable sub-criteria is
		// skipped rather than forced true.
		if ("and".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			if (subCriteria instanceof Iterable) {

				List<CriteriaPart> restrictions = new ArrayList<>();
				Iterator i = ((Iterable) subCriteria).iterator();
				while (i.hasNext()) {
					Object criterion = i.next();

					if (criterion instanceof Map) {
						CriteriaPart restriction = parseAdvancedCriteria((Map<String, Object>) criterion, criteriaPart.nextParameterNumber, request);

						if (restriction != null) {
							restrictions.add(restriction);
							criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
						}
					} else
						getLogger().log(2, 2, "Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
				}

				if (restrictions.size() > 0) {
					for (CriteriaPart restriction: restrictions) {
						if (!"".equals(criteriaPart.wherePart))
							criteriaPart.wherePart += " and ";

						criteriaPart.wherePart += restriction.wherePart;
						criteriaPart.parameterNames.addAll(restriction.parameterNames);
						criteriaPart.parameters.addAll(restriction.parameters);
						criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
					}
					criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
					return criteriaPart;
				} else {
					return null;
				}
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}
		}

		//ignore 'regexp' criteria
		if (("regexp".equalsIgnoreCase(op) || "iregexp".equalsIgnoreCase(op))) {
			// Regular-expression operators have no JPQL form here and are dropped like an unknown
			// criterion.
			return null;
		}

		// Every operator below refers to a field, so a criterion without one is skipped.
		if (fieldName == null) {
			getLogger().log(2, 2, "Found criterion '" + op + "' with no field specified. Skipping.");
			return null;
		}

		DSField field = getField(fieldName);

		if (field == null) {
			getLogger().log(2, 2, "Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
			return null;
		}

		// Non-persistent fields have no column to filter on, so the criterion is skipped rather
		// than failing the query.
		if (!isFieldPersistent(field.getName())) {
			getLogger().log(2, 2, "Field name: '" + field.getName() + "' specified in criteria is non-persistent. Skipping.");
			return null;
		}

		RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);

		JPA2DataSource relatedDS = null;
		DSField relatedField = null;
		String relatedpropertyName = null;
		Class relatedPropertyType = null;

		// For a relation field, the comparison values are typed by the related data source's bean
		// property, not by this field.
		if (relationFieldInfo != null) {
			relatedDS = (JPA2DataSource)dataSourceManager.getDataSource(relationFieldInfo.getRelatedDSName(), null);
			relatedField = relatedDS.getField(relationFieldInfo.getRelatedFieldName());
			relatedpropertyName = relatedField.getBeanPropertyName();
			relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
		}

		String aliasedPropertyName = getAliasedPropertyName(fieldName);
		String propertyName = field.getBeanPropertyName();

		Class propertyType = null;
		Exception propertyTypeException = null;
		try {
			propertyType = DataUtils.getPropertyType(beanClass, propertyName);
		} catch (Exception ex) {
			propertyTypeException = ex;
		}

		//try to get property type for field that is included from related data source
		if (propertyType == null && includeFromFields.containsKey(fieldName)) {
			// An included field may itself be included from another data source; the chain is
			// followed to its last link so the type comes from the bean that actually declares the
			// property.
			IncludeFromDefinition includeFrom = IncludeFromDefinition.create(dataSourceManager, includeFromFields.get(fieldName), request);
			while (includeFrom.getTargetIncludeFrom() != null) {
				includeFrom = includeFrom.getTargetIncludeFrom();
			}
			JPA2DataSource includeFromDS = (JPA2DataSource)includeFrom.getDataSource();
			try {
				propertyType = DataUtils.getPropertyType(includeFromDS.beanClass, includeFrom.getIncludedFieldName());
			} catch (Exception ex) {
				propertyTypeException = ex;
			}
		}

		// Without a property type no value can be cast, so the criterion is skipped. Any lookup
		// exception is passed on to the log.
		if (propertyType == null) {
			getLogger().log(2, 2, "Failed to detect type for field: '" + fieldName + "' specified in criteria. Skipping.", propertyTypeException);
			return null;
		}

		//collection property without relation: the related data source is taken from the field 'type'
		if (Collection.class.isAssignableFrom(propertyType) && relationFieldInfo == null) {
			// A collection property without a declared relation is treated as a to-many relation
			// to the data source named by the field's "type", matched on that data source's
			// primary key.
			IDataSource typeDS = dataSourceManager.getDataSource(field.getType(), null);
			if (typeDS == null) {
				getLogger().log(2, 2,
						"In order to filter against '" + field.getName() + "' field 'type' attribute must be declared pointing to related data source. Skipping.");
				return null;
			}
			if (!(typeDS instanceof JPA2DataSource)) {
				getLogger().log(2, 2,
						"Related data source '" + field.getType() + "' for field '" + field.getName() + "' used " +
								"in criteria is not compatible with '" + getName() + "' data source. Skipping.");
				return null;
			}
			relatedDS = (JPA2DataSource)typeDS;
			relatedpropertyName = relatedDS.getPrimaryKey();
			relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
			// From here on the synthetic relation info sends this field down the relation
			// branches, for example the "inSet" rewrite for "equals".
			relationFieldInfo = new RelationFieldInfo(fieldName, field.getType(), relatedDS.getName(), relatedpropertyName, false, true);
		}

		Object value = criteria.get("value");
		Object start = criteria.get("start");
		Object end = criteria.get("end");

		if ("equals".equalsIgnoreCase(op)) {

			// Refuses to compare a Date property with a non-Date value, or the reverse. A null
			// value skips this check and is handled as "no value" further down.
			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no results
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			if (relationFieldInfo != null) {

				if (relationFieldInfo.isMultiple()) {

					// Equality on a to-many relation is answered as set membership, which builds
					// the "exists" subquery. The counter is passed on so numbering continues.
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "inSet");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

					return criteriaPart;

				} else {

					// For an object-encapsulated relation the value is a map of the related bean's
					// properties. It is copied into a new related bean, and that entity is bound
					// as the parameter.
					if (relationFieldInfo.isObjectEncapsulated() && value != null) {

						Object typedParameterValue = relatedDS.beanClass.newInstance();
						DataUtils.setProperties(dataSourceManager, (Map)value, typedParameterValue);
						value = typedParameterValue;

					} else {

						try {
							value = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

							if (strictSQLFiltering)
								//this will produce a query that returns no results
								criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
							else {
								//this will produce a query that returns no records
								criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
							}

							return criteriaPart;
						}
					}
				}

			} else {

				try {
					value = DataUtils.castValue(value, propertyType, this);
				} catch (Exception ex) {
					getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

					if (strictSQLFiltering)
						//this will produce a query that returns no results
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}
			}

			// A null value after casting means "compare to nothing".
			if (value == null) {

				if (strictSQLFiltering) {
					// Binding null to "=" never matches in SQL, so strict mode returns no rows
					// here. Non-strict mode asks for null rows instead.
					criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}

			} else {

				// Example: counter 3, non-strict mode gives "x = :p3 and x is not null", adds name
				// p3, and leaves the counter at 4.
				criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(value);
				criteriaPart.beanParameterTypes.add(propertyType);

				if (!strictSQLFiltering) {
					//this will produce a query that returns no null values
					criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("notEqual".equalsIgnoreCase(op)) {

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns all non-null records
						criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
					else {
						//this will produce a query that returns all records
						criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			if (relationFieldInfo != null) {

				if (relationFieldInfo.isMultiple()) {

					Map newCriteria = new HashMap(criteria);
					// Inequality on a to-many relation becomes the negated set membership, "not
					// (...)".
					newCriteria.put("operator", "notInSet");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

					return criteriaPart;

				} else {

					if (relationFieldInfo.isObjectEncapsulated() && value != null) {

						Object typedParameterValue = relatedDS.beanClass.newInstance();
						DataUtils.setProperties(dataSourceManager, (Map)value, typedParameterValue);
						value = typedParameterValue;

					} else {

						try {
							value = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

							if (strictSQLFiltering)
								//this will produce a query that returns all non-null records
								criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
							else {
								//this will produce a query that returns all records
								criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
							}

							return criteriaPart;
						}
					}
				}

			} else {

				try {
					value = DataUtils.castValue(value, propertyType, this);
				} catch (Exception ex) {
					getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

					if (strictSQLFiltering)
						//this will produce a query that returns all non-null records
						criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
					else {
						//this will produce a query that returns all records
						criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// With no value, "not equal" matches every row that has a value.
					criteriaPart.wherePart += aliasedPropertyName + " is not null";
				}

			} else {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Non-strict inequality keeps null rows. Example: "(x <> :p0 or x is null)",
					// because a plain "<>" drops nulls in SQL.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}
			}

			return criteriaPart;

		} else if ("greaterThan".equalsIgnoreCase(op)) {

			// Ordering operators cannot apply to a multi-valued field, so the criterion matches
			// nothing.
			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
				return criteriaPart;
			}

			// No bound means no restriction in non-strict mode ("1=1"). Strict mode binds null,
			// which matches nothing.
			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// The explicit "is not null" makes it clear that null rows never count as
					// greater than a bound.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("lessThan".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns only null values
						criteriaPart.wherePart += aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// In non-strict mode null rows count as lower than any bound, so "lessThan"
					// and "lessOrEqual" include them, while "greaterThan" and "greaterOrEqual"
					// exclude them.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
			}

			return criteriaPart;

		} else if ("greaterOrEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("lessOrEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns only null values
						criteriaPart.wherePart += aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
			}

			return criteriaPart;

		} else if ("between".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// Both bounds go through the Date check of the single-value operators. A null bound
			// passes the check and is treated below as "open".
			if ((
					Date.class.isAssignableFrom(propertyType) &&
							((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
					(!Date.class.isAssignableFrom(propertyType) &&
							((start != null && Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && Date.class.isAssignableFrom(end.getClass()))))) {
				getLogger().log(2, 2, "Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
						"' within range from " + (start == null ? "null" : Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName()) + " type value to " + (end == null ? "null" : Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName()) + " type value in criterion '" + op + "'");

				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (Comparable.class.isInstance(start)) {

					if (end != null)
						if (Comparable.class.isInstance(end)) {

							// "between" is exclusive at both ends. Example: start 5, end 10,
							// counter 0, non-strict mode give "(x > :p0 and x < :p1 and x is not
							// null)", with p0=5 and p1=10.
							criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
									aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1);
							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}
							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start);
							criteriaPart.beanParameterTypes.add(propertyType);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end);
							criteriaPart.beanParameterTypes.add(propertyType);

							return criteriaPart;

						} else {
							getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
									"Returning predicate '1=2' (always false).");
							criteriaPart.wherePart = "1=2";

							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
								aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// Only a start bound: open above, and null rows are excluded because they
						// count as lower.
						criteriaPart.wherePart += "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with start value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
								aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// Only an end bound: null rows count as lower than the end, so they are
						// kept.
						criteriaPart.wherePart += "(" + aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
						aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("betweenInclusive".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if ((
					Date.class.isAssignableFrom(propertyType) &&
							((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
					(!Date.class.isAssignableFrom(propertyType) &&
							((start != null && Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && Date.class.isAssignableFrom(end.getClass()))))) {
				getLogger().log(2, 2, "Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
						"' within range from " + (start == null ? "null" : Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName()) + " type value to " + (end == null ? "null" : Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName()) + " type value in criterion '" + op + "'");

				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (Comparable.class.isInstance(start)) {

					if (end != null)
						if (Comparable.class.isInstance(end)) {

							// The inclusive form uses JPQL "between", which includes both bounds.
							// Example: "(x between :p0 and :p1 and x is not null)".
							criteriaPart.wherePart = "(" + aliasedPropertyName + " between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";

							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start);
							criteriaPart.beanParameterTypes.add(propertyType);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end);
							criteriaPart.beanParameterTypes.add(propertyType);

							return criteriaPart;

						} else {
							getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
									"Returning predicate '1=2' (always false).");
							criteriaPart.wherePart = "1=2";
							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);
					} else {
						criteriaPart.wherePart += "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
					}

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with start value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// Only an end bound, inclusive; as in "between", null rows are kept.
						criteriaPart.wherePart += "(" + aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iBetween".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			// Case-insensitive ranges apply only to text or number bounds. Other bound types fall
			// back to the case-sensitive "between".
			if (start != null)
				if (DataUtils.isTextType(start.getClass()) || DataUtils.isNumberType(start.getClass())) {

					if (end != null)
						if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

							// concat(x,'') turns a number column into text so that lower() and
							// string comparison can be applied. The bounds are bound as their
							// toString text with type String.
							criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
									"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start.toString());
							criteriaPart.beanParameterTypes.add(String.class);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end.toString());
							criteriaPart.beanParameterTypes.add(String.class);

							return criteriaPart;

						} else {
							// An end bound that is neither text nor number makes the whole
							// criterion fall back to case-sensitive "between", start included.
							Map newCriteria = new HashMap(criteria);
							newCriteria.put("operator", "between");

							criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString());
						criteriaPart.beanParameterTypes.add(String.class);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString());
						criteriaPart.beanParameterTypes.add(String.class);
						return criteriaPart;
					}

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "between");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString());
						criteriaPart.beanParameterTypes.add(String.class);

						return criteriaPart;
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString());
						criteriaPart.beanParameterTypes.add(String.class);

						return criteriaPart;
					}

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "between");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
						"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iBetweenInclusive".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (DataUtils.isTextType(start.getClass()) || DataUtils.isNumberType(start.getClass())) {

					if (end != null)
						if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

							criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start.toString());
							criteriaPart.beanParameterTypes.add(String.class);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end.toString());
							criteriaPart.beanParameterTypes.add(String.class);

							return criteriaPart;

						} else {
							Map newCriteria = new HashMap(criteria);
							newCriteria.put("operator", "betweenInclusive");

							criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString());
						criteriaPart.beanParameterTypes.add(String.class);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString());
						criteriaPart.beanParameterTypes.add(String.class);
					}

					return criteriaPart;

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "betweenInclusive");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString());
						criteriaPart.beanParameterTypes.add(String.class);
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString());
						criteriaPart.beanParameterTypes.add(String.class);
					}

					return criteriaPart;

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "betweenInclusive");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
						"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iEquals".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// A failed cast makes this positive match false for every row.
			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// A null value is matched as the empty string after text conversion.
					// Non-strict mode adds "is not null", so null columns never count as empty.
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) = ''";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// Text or number fields compare through lower(concat(x,'')) against the
					// value's toString, bound as String.
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) = :p" + criteriaPart.nextParameterNumber;

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value.toString());
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}
			}

		} else if ("iNotEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				// Negated operators fail the other way: a value that cannot be cast filters out
				// nothing (1=1).
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) <> ''";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) <> :p" + criteriaPart.nextParameterNumber;

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value.toString());
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("contains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			// The escaped value is wrapped in "%" on both sides. The last argument is true for the
			// case-sensitive operators and false for the "i" ones.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", true);

		} else if ("startsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", true);

		} else if ("endsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER), true);

		} else if ("iContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				// Only String values are lowercased before escaping; other cast results go through
				// unchanged.
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", false);

		} else if ("iStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", false);

		} else if ("iEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER), false);

		} else if ("notContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// "not like '%'" is false for every non-null string, so with no value this
					// matches no rows in strict mode and only null rows in non-strict mode.
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					// The column is compared directly with "not like" and the same escape
					// character used to escape the value. Non-strict mode keeps null rows as "not
					// containing".
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					// Number columns are turned into text with concat(x,''), so the pattern
					// parameter is typed String rather than the number type.
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("notStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("notEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(String.class);

					if (!strictSQLFiltering) {
						criteriaPart.wherePart = "(" + "(" + criteriaPart.wherePart + ") or " + aliasedPropertyName + " is null" + ")";
					}

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(propertyType);

					if (!strictSQLFiltering) {
						criteriaPart.wherePart = "(" + "(" + criteriaPart.wherePart + ") or " + aliasedPropertyName + " is null" + ")";
					}

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("isNull".equalsIgnoreCase(op)) {

			// On a to-many relation "null" means an empty collection, tested with "is empty".
			if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
				criteriaPart.wherePart = aliasedPropertyName + " is empty";
			} else {
				criteriaPart.wherePart = aliasedPropertyName + " is null";
			}

			return criteriaPart;

		} else if ("notNull".equalsIgnoreCase(op)) {

			if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
				criteriaPart.wherePart = aliasedPropertyName + " is not empty";
			} else {
				criteriaPart.wherePart = aliasedPropertyName + " is not null";
			}

			return criteriaPart;

		} else if ("inSet".equalsIgnoreCase(op)) {

			// A missing value list matches only empty collections on to-many relations, and
			// nothing on other fields.
			if (value == null) {

				if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
					criteriaPart.wherePart = aliasedPropertyName + " is empty";
				} else {
					getLogger().log(2, 2, "Value list is not provided for field '" + fieldName + "' in criterion '" + op + "'" + "\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			// A single value is wrapped into a one-element list so that one code path handles
			// both.
			if (!(value instanceof Iterable))
				value = DataUtils.buildList(value);

			Iterable valueList = ((Iterable)value);

			if (valueList.iterator().hasNext()) {

				// Nulls cannot be bound in "=" or "in", so they are counted separately and added
				// back later as "is null" or "is empty". realValueListSize counts only the values
				// actually bound.
				boolean hasNulls = false;
				int realValueListSize = 0;

				Iterator i = valueList.iterator();
				while (i.hasNext()) {
					Object singleValue = i.next();
					Object typedParameterValue = null;

					if (relationFieldInfo != null) {

						if (singleValue == null) {
							hasNulls = true;
							continue;
						}

						if (relationFieldInfo.isObjectEncapsulated()) {

							typedParameterValue = relatedDS.beanClass.newInstance();
							DataUtils.setProperties(dataSourceManager, (Map)singleValue, typedParameterValue);

							criteriaPart.beanParameterTypes.add(relatedDS.beanClass);

							//multiple field needs 'select-from-where' like "exists(select rec from field rec where rec in (:p1, :p2))"
							if (relationFieldInfo.isMultiple()) {
								// For to-many relations the placeholders are collected as a comma
								// list, for example ":p0, :p1", which later goes inside "in
								// (...)".
								if (!"".equals(criteriaPart.wherePart))
									criteriaPart.wherePart += ", ";

								criteriaPart.wherePart += ":p" + criteriaPart.nextParameterNumber;
								criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
								criteriaPart.parameters.add(typedParameterValue);
							} else {
								// For single-valued relations each value becomes its own "x =
								// :pN", joined with " or ".
								if (!"".equals(criteriaPart.wherePart))
									criteriaPart.wherePart += " or ";

								criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

								criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
								criteriaPart.parameters.add(typedParameterValue);
							}

							realValueListSize++;

						} else {

							try {
								if (Map.class.isAssignableFrom(singleValue.getClass())) {
									// A map value is matched by its first key, taken as the
									// related property name; both the property and its type are
									// resolved again from that key.
									Map singleValueMap = (Map)singleValue;
									//get name and type of one existing property
									relatedpropertyName = (String)singleValueMap.keySet().iterator().next();
									relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
									typedParameterValue = DataUtils.castValue(singleValueMap.get(relatedpropertyName), relatedPropertyType, this);
								} else {
									typedParameterValue = DataUtils.castValue(singleValue, relatedPropertyType, this);
								}
								criteriaPart.beanParameterTypes.add(relatedPropertyType);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\n" +
										"Skipping.");
								continue;
							}
						}
					} else {
						try {
							// Non-relation fields cast each element to the field type. A value
							// that casts to null is treated as a null entry, and one that fails to
							// cast is dropped with a log line.
							typedParameterValue = DataUtils.castValue(singleValue, propertyType, this);
							if (typedParameterValue == null) {
								hasNulls = true;
								continue;
							}

							if (!"".equals(criteriaPart.wherePart))
								criteriaPart.wherePart += " or ";

							criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(typedParameterValue);
							criteriaPart.beanParameterTypes.add(propertyType);

							realValueListSize++;
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
									"Skipping value: '" + singleValue.toString() + "'");
						}
					}
				}

				// Example for a plain field with values [1, null, 2]: "(x = :p0 or x = :p1 or x is
				// null)". Without the null: "((x = :p0 or x = :p1) and x is not null)".
				if (realValueListSize > 0) {

					if (hasNulls) {
						if (relationFieldInfo != null) {
							if (relationFieldInfo.isMultiple()) {
								if (relationFieldInfo.isObjectEncapsulated()) {
									// On a to-many relation the members are matched in a
									// correlated subquery. Example: "(exists (select b from x b
									// where b in (:p0, :p1)) or x is empty)", where b is the
									// related data source's beanName.
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in (" + criteriaPart.wherePart + "))" + " or " + aliasedPropertyName + " is empty)";
								} else {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "." + relatedpropertyName + " in (" + criteriaPart.wherePart + "))" + " or " + aliasedPropertyName + " is empty)";
								}
							} else {
								criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + aliasedPropertyName + " is null)";
							}
						} else {
							criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + aliasedPropertyName + " is null)";
						}
						return criteriaPart;
					} else {
						if (relationFieldInfo != null) {
							if (relationFieldInfo.isMultiple()) {
								if (relationFieldInfo.isObjectEncapsulated()) {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in (" + criteriaPart.wherePart + "))" + " and " + aliasedPropertyName + " is not empty)";
								} else {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "." + relatedpropertyName + " in (" + criteriaPart.wherePart + "))" + " and " + aliasedPropertyName + " is not empty)";
								}
							} else {
								criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + aliasedPropertyName + " is not null)";
							}
						} else {
							criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + aliasedPropertyName + " is not null)";
						}
						return criteriaPart;
					}
				} else if (hasNulls) {
					// Only nulls were given, so only rows with no value match.
					if (relationFieldInfo != null) {
						criteriaPart.wherePart = aliasedPropertyName + " is empty";
					} else {
						criteriaPart.wherePart = aliasedPropertyName + " is null";
					}
					return criteriaPart;
				} else {
					// Every value was dropped: an empty to-many relation still matches, anything
					// else matches nothing.
					if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
						criteriaPart.wherePart = aliasedPropertyName + " is empty";
					} else {
						criteriaPart.wherePart = "1=2";
					}
					return criteriaPart;
				}

			} else {
				if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
					criteriaPart.wherePart = aliasedPropertyName + " is empty";
				} else {
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

		} else if ("notInSet".equalsIgnoreCase(op)) {

			// Built as the negation of "inSet", reusing the same counter, so its parameters are
			// those of the inner predicate.
			Map newCriteria = new HashMap(criteria);
			newCriteria.put("operator", "inSet");

			criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

			if (criteriaPart != null) {
				criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
				return criteriaPart;
			} else {
				criteriaPart.wherePart = "1=2";

				return criteriaPart;
			}

		} else if ("matchesPattern".equalsIgnoreCase(op) || "iMatchesPattern".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// A null value gives an empty pattern. Characters listed as multi-character wildcards
			// become "%", those listed as single-character wildcards become "_", and all others
			// are copied.
			String valueAsString = ObjectUtils.toString(value);
			List multiCharacterWildcard = getPatternMultiWildcards();
			List singleCharacterWildcard = getPatternSingleWildcards();

			boolean foundEscapeCharacter = false;
			String newValue = "";
			for (int i = 0; i < valueAsString.length(); i++) {
				String character = String.valueOf(valueAsString.charAt(i));
				// the escape character is dropped and marks the next character as escaped
				if (ESCAPE_CHARACTER.equals(character)) {
					foundEscapeCharacter = true;
					continue;
				}
				if (multiCharacterWildcard.contains(character)) {
					newValue = newValue + "%";
				} else if (singleCharacterWildcard.contains(character)) {
					newValue = newValue + "_";
				} else {
					if (foundEscapeCharacter) {
						newValue = newValue + "\\" + character;
					} else {
						newValue = newValue + character;
					}
				}
				foundEscapeCharacter = false;
			}

			// Operators with the "i" prefix match case-insensitively; the others match
			// case-sensitively.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, newValue, !op.startsWith("i"));

		} else if ("containsPattern".equalsIgnoreCase(op) || "iContainsPattern".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			String valueAsString = ObjectUtils.toString(value);
			List multiCharacterWildcard = getPatternMultiWildcards();
			List singleCharacterWildcard = getPatternSingleWildcards();

			boolean foundEscapeCharacter = false;
			String newValue = "";
			for (int i = 0; i < valueAsString.length(); i++) {
				String character = String.valueOf(valueAsString.charAt(i));
				// the escape character is dropped and marks the next character as escaped
				if (ESCAPE_CHARACTER.equals(character)) {
					foundEscapeCharacter = true;
					continue;
				}
				if (multiCharacterWildcard.contains(character)) {
					newValue = newValue + "%";
				} else if (singleCharacterWildcard.contains(character)) {
					newValue = newValue + "_";
				} else {
					if (foundEscapeCharacter) {
						newValue = newValue + "\\" + character;
					} else {
						newValue = newValue + character;
					}
				}
				foundEscapeCharacter = false;
			}

			// The pattern is wrapped in "%" so that it may occur anywhere in the value.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + newValue + "%", !op.startsWith("i"));

		} else {

			// All remaining operators compare this field with another field of the same data
			// source; "value" holds that other field's name. A missing value makes toString throw,
			// and the criterion then becomes always true.
			String otherFieldName = null;
			try {
				otherFieldName = value.toString();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no 'other' field specified.\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			DSField otherField = getField(otherFieldName);

			if (otherField == null) {
				getLogger().log(2, 2, "'Other' field name: '" + otherFieldName + "' specified in criteria is not defined in data source.\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			String aliasedOtherPropertyName = getAliasedPropertyName(otherField.getName());
			String otherPropertyName = otherField.getBeanPropertyName();
			// The other field's type is looked up on this bean class only, so the other field must
			// be a property of this data source's bean.
			Class otherPropertyType = DataUtils.getPropertyType(beanClass, otherPropertyName);

			if ("equalsField".equalsIgnoreCase(op) || "notEqualField".equalsIgnoreCase(op) || "greaterThanField".equalsIgnoreCase(op) ||
					"greaterOrEqualField".equalsIgnoreCase(op) || "lessThanField".equalsIgnoreCase(op) || "lessOrEqualField".equalsIgnoreCase(op)) {

				// The keys are the exact operator names, so the lookup below relies on the
				// operator being spelled exactly this way.
				Map operatorToSql = new HashMap() {{
					put("equalsField", "=");
					put("notEqualField", "<>");
					put("greaterThanField", ">");
					put("greaterOrEqualField", ">=");
					put("lessThanField", "<");
					put("lessOrEqualField", "<=");
				}};

				// The two fields must be related by assignability in at least one direction;
				// unrelated types make the criterion match nothing.
				if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
					getLogger().log(2, 2, "Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

				StringBuffer ql = new StringBuffer();
				String propertyString = aliasedPropertyName;
				String otherString = aliasedOtherPropertyName;

				// Null handling treats null as the lowest value. Both null counts as equal;
				// exactly one null counts as not equal. A null left side is less than a non-null
				// right side, and a null right side is below any left side.
				if (operator.equals("equalsField")) {
					ql.append("(" + propertyString + " is null and " + otherString + " is null)");
				} else if (operator.equals("notEqualField")) {
					ql.append("((" + propertyString + " is null and " + otherString + " is not null) OR ");
					ql.append("(" + propertyString + " is not null and " + otherString + " is null))");
				} else if (operator.equals("lessThanField")) {
					ql.append("(" + propertyString + " is null and " + otherString + " is not null)");
				} else if (operator.equals("lessOrEqualField")) {
					ql.append("(" + propertyString + " is null)");
				} else if (operator.equals("greaterThanField")) {
					ql.append("(" + propertyString + " is not null and " + otherString + " is null)");
				} else {
					ql.append("(" + otherString + " is null)");
				}

				// Example for "lessThanField" on a and b: "(a is null and b is not null) or (a < b
				// and a is not null and b is not null)".
				ql.append(" or (" + propertyString + " " + operatorToSql.get(operator) + " ");
				ql.append(otherString + " and ");
				ql.append(propertyString + " is not null and " + otherString + " is not null)");

				criteriaPart.wherePart = ql.toString();

				return criteriaPart;

			} else {

				if ("iEqualsField".equalsIgnoreCase(op) || "iNotEqualField".equalsIgnoreCase(op) || "containsField".equalsIgnoreCase(op) ||
						"notContainsField".equalsIgnoreCase(op) || "iContainsField".equalsIgnoreCase(op) || "iNotContainsField".equalsIgnoreCase(op) ||
						"startsWithField".equalsIgnoreCase(op) || "notStartsWithField".equalsIgnoreCase(op) ||
						"iStartsWithField".equalsIgnoreCase(op) || "iNotStartsWithField".equalsIgnoreCase(op) ||
						"endsWithField".equalsIgnoreCase(op) || "notEndsWithField".equalsIgnoreCase(op) ||
						"iEndsWithField".equalsIgnoreCase(op) || "iNotEndsWithField".equalsIgnoreCase(op)) {

					// Operators that start with "i" (including "iNot...") compare lowercased
					// values.
					boolean matchCase = !op.toLowerCase().startsWith("i".toLowerCase());
					// Negation is decided by the "not" or "iNot" prefix; the whole predicate is
					// later wrapped in NOT(...).
					boolean negate = op.toLowerCase().startsWith("not".toLowerCase()) || op.toLowerCase().startsWith("iNot".toLowerCase());

					// Like-based field comparisons need both sides to be text or number; number
					// sides are turned into text with concat(x,'').
					if ((DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) &&
							(DataUtils.isTextType(otherPropertyType) || DataUtils.isNumberType(otherPropertyType))) {

						StringBuffer ql = new StringBuffer();

						String propertyString;
						if (DataUtils.isTextType(propertyType)) {
							propertyString = aliasedPropertyName;
						} else {
							propertyString = "concat(" + aliasedPropertyName + ",'')";
						}

						String otherString;
						if (DataUtils.isTextType(otherPropertyType)) {
							otherString = aliasedOtherPropertyName;
						} else {
							otherString = "concat(" + aliasedOtherPropertyName + ",'')";
						}

						// In non-strict mode a null other field matches by itself. For the "Equal"
						// variants both sides must be null. Example for "containsField": "b is
						// null or (a like concat('%', concat(b, '%')) and a is not null  and b is
						// not null)".
						if (!strictSQLFiltering) {
							ql.append(aliasedOtherPropertyName + " is null");

							if (op.toLowerCase().contains("Equal".toLowerCase())) {
								ql.append(" and " + aliasedPropertyName + " is null)");
								ql.insert(0, "(");
							}

							ql.append(" or (");
						}

						if (matchCase)
							ql.append(propertyString);
						else
							ql.append("lower(" + propertyString + ")");

						ql.append(" like ");

						if (!matchCase) {
							ql.append("lower(");
						}

						// "endsWith" and "contains" put "%" before the other field, and
						// "startsWith" and "contains" put it after. The "Equals" variants use
						// "like" with no added wildcard.
						if (op.toLowerCase().contains("endsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append("concat('%', ");
						}

						if (op.toLowerCase().contains("startsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append("concat(" + otherString + ", '%')");
						} else {
							ql.append(otherString);
						}

						if (op.toLowerCase().contains("endsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append(")");
						}

						if (!matchCase) {
							ql.append(")");
						}

						if (!strictSQLFiltering) {
							ql.append(" and " + aliasedPropertyName + " is not null ");
							ql.append(" and " + aliasedOtherPropertyName + " is not null)");
						}

						// NOT wraps the whole predicate, including the null-handling part added in
						// non-strict mode.
						if (negate) {
							ql.insert(0, "NOT(");
							ql.append(")");
						}

						criteriaPart.wherePart = ql.toString();

						return criteriaPart;

					} else {
						getLogger().log(2, 2, "Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible.\n" +
								"Returning predicate '1=2' (always false).");
						// Incompatible types make the positive forms match nothing and the negated
						// forms match everything.
						criteriaPart.wherePart = negate ? "1=1" : "1=2";
						return criteriaPart;
					}

				} else {
					// An unknown operator is skipped, so the enclosing and/or/not ignores it.
					getLogger().log(2, 2, "Not supported criterion '" + op + "'. Skipping.");
					return null;
				}

			}
		}
	}
	/**
	 * One translated piece of the where clause. A branch that emits a placeholder :pN appends
	 * "pN", its value and its type to the three lists in one step, so the same index in each list
	 * refers to the same placeholder.
	 */
	private class CriteriaPart {
		/**
		 * The JPQL text. Several branches append to it with "+=", so it must start empty; logical
		 * operators also test it against "" to decide whether to insert a separator.
		 */
		String wherePart = "";
		/**
		 * The first placeholder number not yet used; callers continue numbering from it after this
		 * part.
		 */
		int nextParameterNumber = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParameterTypes = new ArrayList<Class>();
	}
}
