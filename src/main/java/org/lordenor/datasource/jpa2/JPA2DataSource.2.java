package org.lordenor.datasource.jpa2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.IdClass;
import javax.persistence.Query;

import org.amdatu.jta.Transactional;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.annotations.DataSourceAnnotations;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.velocity.Velocity;

/**
 * Under REQUIRES_NEW each transactional call runs in its own new transaction, with any caller's
 * transaction suspended.
 */
@Transactional(Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource
		implements
			IJPADataSource,
			IFreeResourcesHandler,
			IDataSourceRequestManagerCompletionCallback {

	// Whether to use fully qualified entity class names in generated JPQL
	// expressions
	protected Boolean useQualifiedClassName;

	// The bean class for this JPADataSource
	protected Class beanClass;

	/**
	 * Holds the clauses of the last generated fetch query, keyed by JPQLClauseType name, plus the
	 * bound parameter list under "Parameters". An empty map means no fetch has been recorded.
	 */
	private Map<String, Object> createQueryClauses;

	// Additional fields defined by the JPADataSource configuration that are not
	// part of the
	// underlying JPA bean.
	private Map additionalFields;

	// The bean class of the JPADataSource primary key, if any.
	private Class idClass;

	// The configuration name of the JPADataSource
	private String configName;

	// The EntityManager used to create queries for this JPADataSource instance.
	private volatile EntityManager m_entityManager;

	// The name of the module this JPADataSource serves.
	private String m_moduleName;

	/**
	 * Creates the primary key for use with this JPADataSource. For simple primary
	 * fields, this involves casting the request value to the property type. For
	 * composite keys, it involves creating a new instance of the primary key
	 * class and setting its properties.
	 * 
	 * @param req
	 *          The DSRequest to use to retrieve the primary key
	 * @return The primary key
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Serializable createPrimaryKey(DSRequest req) throws Exception {

		// Without a primary key field there is no id to build, and null is returned.
		String primaryKeyFieldName = getPrimaryKey();
		if (primaryKeyFieldName != null) {

			// Initialize the id as null. If the primaryKeyFieldName is not null, but
			// no primary key is found in the DSRequest, the id will remain null, and
			// it is okay to just return it as such.
			Serializable id = null;

			// IdClass allows to define composite keys without @EmbeddedId
			if (idClass != null) {

				// A fresh id-class instance is built on every call and filled below. The id class
				// must be instantiable by name.
				id = (Serializable) Reflection.instantiateClass(idClass.getName());

				Map values = req.getCriteria();

				// Determine if primary key is mapped as a IdClass
				boolean isIdClass = (DataSourceAnnotations.hasAnnotation(beanClass,
						new Class[]{IdClass.class})) || (!config.getBoolean("extIsEmbeddedId", true));

				// Build the id from the individual primary key parts in the criteria
				if (!isIdClass) {

					Map idValues = new HashMap();

					Iterator i = getPrimaryKeys().iterator();
					while (i.hasNext()) {

						Object primaryKeyPart = i.next();
						DSField primaryKeyPartField = getField(primaryKeyPart.toString());
						String beanPropertyName = primaryKeyPartField.getBeanPropertyName();

						// Simple properties only
						if (beanPropertyName.contains(".")) {
							// Only the text up to the first dot is dropped, so "id.orderNo"
							// becomes "orderNo" and "a.b.c" becomes "b.c". The result must name a
							// property of the id class.
							beanPropertyName = beanPropertyName.substring(beanPropertyName
									.indexOf('.') + 1);
						}

						// Set the "real" primary key values to the id class from passed in
						// criteria
						Object valuePart = values.get(primaryKeyPart);
						// Each key part is cast to the type of the matching id-class property
						// before it is set, so criteria sent as strings still fill typed fields.
						valuePart = DataUtils.castValue(valuePart,
								DataUtils.getPropertyType(idClass, beanPropertyName));
						idValues.put(beanPropertyName, valuePart);

					}

					DataUtils.setProperties(getDataSourceManager(), idValues, id);

				} else {

					// Primary key mapped as an IdClass: set all properties from the
					// request values.
					DataUtils.setProperties(getDataSourceManager(), req.getValues(), id);
				}

			} else {

				String primaryKeyPropertyName = getField(primaryKeyFieldName)
						.getBeanPropertyName();

				// A single-field key is read from the request and cast to the bean property's
				// type. A missing value stays null.
				id = (Serializable) DataUtils.castValue(req
						.getFieldValue(primaryKeyFieldName),
						DataUtils.getPropertyType(beanClass, primaryKeyPropertyName));

			}

			return id;

		} else {
			return null;
		}
	}

	/**
	 * Creates the lookup key for use with this JPADataSource. A lookup key is seen
	 * as a non-composite ID field which is not a true primary key for this
	 * JPADataSource.
	 * 
	 * @param req
	 *          The DSRequest to use to retrieve the lookup key
	 * @return The lookup key
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Serializable createLookupKey(DSRequest req) throws Exception {

		// A lookup key is a simple ID field which is not a primary key.

		String lookupKeyFieldName = getLookupKey();
		String lookupKeyPropertyName = getField(lookupKeyFieldName)
				.getBeanPropertyName();

		Serializable id = (Serializable) DataUtils.castValue(req
				.getFieldValue(lookupKeyFieldName),
				DataUtils.getPropertyType(beanClass, lookupKeyPropertyName));

		return id;
	}

	/**
	 * Executes a custom query according to the customSQL or customJQL parameters
	 * set for the operation binding. If neither is set, nothing is executed and
	 * an empty successful response is returned. 'fetch' operations and 'custom'
	 * operations without an 'update' sqlType return results; other operations
	 * are executed as updates.
	 * 
	 * @param request
	 *          The DSRequest to use when executing the custom query
	 * @return The DSResponse to use to send the returned data back
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	@Override
	public DSResponse executeCustom(DSRequest request) throws Exception {

		log.log(1, 1, "Executing custom.");

		// A resulting DSResponse is always returned
		DSResponse dsResponse = new DSResponse(this);
		dsResponse.setSuccess();

		// May have operation bindings, which will contain info used in the query
		// below
		Map operationBinding = request.getDataSource().getOperationBinding(
				request.getOperationType(), request.getOperationId());

		// If operation binding is specified, then we may have custom SQL
		String customJQL = null;
		String customSQL = null;
		if (operationBinding != null) {
			customJQL = (String) operationBinding.get("customJQL");
			customSQL = (String) operationBinding.get("customSQL");
		}

		// Fail if the operation is of type custom and has specified neither
		// 'customSQL' nor 'customJQL'
		if (isCustom(request.getOperationType()) && customJQL == null
				&& customSQL == null) {
			log.log(2,
					2,
					"Operation '"
							+ operationBinding.get("operationId")
							+ "' on "
							+ "DataSource '"
							+ request.getDataSource().getName()
							+ "' is of type 'custom', but does not specify a 'customSQL' or 'customJQL' property. This is not "
							+ "valid - 'custom' operations have no built-in behavior");
			// The response stays marked successful with no data, so the caller sees no failure
			// beyond the log entry.
			return dsResponse;
		}

		// Execute a query only if custom JQL or custom SQL is defined
		if (customJQL != null || customSQL != null) {

			// Operations that are not 'fetch', and either not 'custom' or 'custom'
			// with an 'update' sqlType, are executed as updates
			if (!isFetch(request.getOperationType())
					&& (!isCustom(request.getOperationType()) || "update"
							.equals(operationBinding.get("sqlType")))) {

				// Build a context map
				HashMap context = new HashMap();

				// Replace criteria values with variable names and add
				Map criteria = replaceCriteriaValuesWithVariableNames(request
						.getCriteria());
				// Criteria are exposed under both "criteria" and "where", so templates can use
				// either name.
				context.put("criteria", criteria);
				context.put("where", criteria);

				// Replace values with variable names and add
				Map values = replaceCriteriaValuesWithVariableNames(request.getValues());
				context.put("values", values);

				// Create a query based on either the customJQL or customSQL using a
				// velocity context.
				Query query;
				if (customJQL != null) {
					String queryString = Velocity.evaluateAsString(customJQL, context,
							request.getOperationType(), this, true);
					// The template is rendered to a string before the query is created. JPQL takes
					// precedence when both customJQL and customSQL are set.
					query = m_entityManager.createQuery(queryString);
				} else {
					String queryString = Velocity.evaluateAsString(customSQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createNativeQuery(queryString);
				}

				// Apply criteria and values to the query
				attachNamedParameters(query, request.getCriteria());
				attachNamedParameters(query, request.getValues());

				// Update execution
				int affectedRows = query.executeUpdate();
				dsResponse.setAffectedRows(affectedRows);
				// The cache is flagged for invalidation only when at least one row changed.
				if (affectedRows > 0) {
					dsResponse.setInvalidateCache(true);
				} else {
					log.log(2, 2, request
							.getOperationType()
							+ " operation affected no rows");
				}

				// Set result data: criteria for remove, values for non-custom
				// operations
				if (isRemove(request.getOperationType())) {
					// A remove echoes its criteria and other non-custom updates echo their values.
					// A custom update returns no data.
					dsResponse.setData(request.getCriteria());
				} else if (!isCustom(request.getOperationType())) {
					dsResponse.setData(request.getValues());
				}

			} else {

				/*
				 * The operation type is 'fetch' or 'custom' without an 'update'
				 * sqlType. We will assume that we need to return potentially more than
				 * one record and build a context map based on the request.
				 */
				// Build a context map
				Map context = Velocity.getStandardContextMap(request);

				// Replace criteria values with variable names and add
				Map criteria = replaceCriteriaValuesWithVariableNames(request
						.getCriteria());
				context.put("criteria", criteria);
				context.put("where", criteria);

				// Replace values with variable names and add
				Map values = replaceCriteriaValuesWithVariableNames(request.getValues());
				context.put("values", values);

				// Create a query based on either the customJQL or customSQL using a
				// velocity context.
				Query query;
				if (customJQL != null) {
					String queryString = Velocity.evaluateAsString(customJQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createQuery(queryString);
				} else {
					String queryString = Velocity.evaluateAsString(customSQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createNativeQuery(queryString);
				}

				// Apply criteria and values to the query
				attachNamedParameters(query, request.getCriteria());
				attachNamedParameters(query, request.getValues());

				// Fetch, execute, and return results
				int totalRows = -1;
				// A paged request whose window is wider than the batch size widens the batch to
				// fit. startRow 20, endRow 120 and batchSize 50 give a batchSize of 100.
				if (request.isPaged() && request.getEndRow() != -1
						&& (request.getEndRow() - request.getStartRow()) > request
								.getBatchSize()) {
					request.setBatchSize(request.getEndRow() - request.getStartRow());
				}

				List results = query.getResultList();
				// totalRows is taken before paging, so it counts every row the query returned, not
				// just the page sent back.
				totalRows = results.size();

				if (results != null && !results.isEmpty()) {

					// Unwrap native SQL objects if needed
					if (results.get(0).getClass().isArray()) {
						List resultObjects = new ArrayList();
						Iterator i = results.iterator();
						while (i.hasNext()) {
							Object singleResult = i.next();
							resultObjects.add(((Object[]) singleResult)[0]);
						}
						results = resultObjects;
					}

					// Apply pagination requirements.
					if (request.isPaged()) {
						// Paging is applied in memory after the full result list is loaded. With
						// 45 rows, startRow 20 and batchSize 50, end = min(45, 20 + 50) - 1 = 44.
						int start = (int) request.getStartRow();
						int end = Math.min(results.size(), ((int) request.getStartRow())
								+ (int) request.getBatchSize()) - 1;
						results = DataUtils.arrayToList(results.toArray(), start, end);
					}
				}

				dsResponse.setTotalRows(totalRows);

				long startRow = 0;
				long endRow = 0;
				// With no rows, start and end stay 0. Otherwise endRow = startRow + page size, so
				// startRow 20 with a 25-row page gives 45.
				if (dsResponse.getTotalRows() != 0L) {
					startRow = request.getStartRow();
					endRow = startRow + results.size();
				}

				dsResponse.setStartRow(startRow);
				dsResponse.setEndRow(endRow);
				dsResponse.setData(results);
			}

		}

		return dsResponse;

	}

	@Override
	public String getTransactionObjectKey() {
		// Transactions are keyed by module name, so data sources serving the same module share a
		// key.
		return m_moduleName;
	}

	@Override
	public String getConfigName() {
		return configName;
	}

	@Override
	public List getFieldNames(boolean dropIgnored) {

		// The inherited names are copied into a new list before the configured additional fields
		// are appended after them.
		List fieldNames = new ArrayList(super.getFieldNames(dropIgnored));

		if (additionalFields != null) {
			fieldNames.addAll(additionalFields.keySet());
		}

		return fieldNames;

	}

	/**
	 * <p>
	 * Retrieves a specific clause of a generated JPQL query. If the query has not
	 * been executed before, an exception will be raised. For JPQL clause types,
	 * see the {@link JPQLClauseType} enumeration.
	 * </p>
	 * 
	 * @param clauseType
	 *          The clause type to retrieve
	 * @param req
	 *          The DSRequest used to retrieve the query clause
	 * @return The query clause specified, or null if it was not recorded
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	public String getJPQLClause(JPQLClauseType clauseType, DSRequest req)
			throws Exception {

		if (!DataSource.isFetch(req.getOperationType())) {
			throw new Exception(
					"getJPQLClause() currently supports 'fetch' queries only");
		}

		// The clause map is only filled by executing a fetch. An empty map therefore means
		// execute() has not run yet.
		if (createQueryClauses.size() == 0) {
			throw new Exception(
					"No clauses recorded - you must execute() the DSRequest first");
		}

		// A clause type that was not recorded gives null rather than an error.
		if (!createQueryClauses.containsKey(clauseType.toString())) {
			return null;
		}

		return createQueryClauses.get(clauseType.toString()).toString();

	}

	/**
	 * <p>
	 * Retrieves the parameter list of the last executed JPQL query. If the query
	 * has not been executed before, an exception will be raised.
	 * </p>
	 * 
	 * @param req
	 *          The DSRequest used to retrieve the list of parameters
	 * @return The List of parameters
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	public List getJPQLParameters(DSRequest req) throws Exception {

		if (!DataSource.isFetch(req.getOperationType())) {
			throw new Exception(
					"getJPQLParameters() currently supports 'fetch' queries only");
		}

		if (createQueryClauses.size() == 0) {
			throw new Exception(
					"No execution traces recorded - you must execute() the DSRequest first");
		}

		// The cast assumes the "Parameters" entry, when present, is a List. Null is returned if it
		// was never recorded.
		return (List) createQueryClauses.get("Parameters");

	}

	/**
	 * Creates a query that looks up the related record whose related field
	 * equals the given relation value.
	 * 
	 * @param singleValue
	 *          The relation value to look up
	 * @param relationFieldInfo
	 *          The relationship
	 * @param relatedDS
	 *          The DataSource in the relationship
	 * @return A JPA Query instance
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Query getQueryForRelatedId(Object singleValue,
			RelationFieldInfo relationFieldInfo, IJPADataSource relatedDS)
			throws Exception {

		Object relatedId = singleValue;
		// For object-encapsulated relations the incoming value is a whole record. The related
		// field is read from it, whether it arrives as a Map or as a bean.
		if (relationFieldInfo.isObjectEncapsulated()) {
			if (singleValue instanceof Map) {
				relatedId = ((Map) singleValue).get(relationFieldInfo
						.getRelatedFieldName());
			} else {
				relatedId = DataUtils.getProperties(singleValue,
						DataUtils.buildList(relationFieldInfo.getRelatedFieldName())).get(
						relationFieldInfo.getRelatedFieldName());
			}
		}

		// The related bean name serves as the JPQL alias. For a bean "order" on class Order with
		// related field "customerId", this builds "select order from Order order where
		// order.customerId = :p0".
		Query query = m_entityManager
				.createQuery("select "
						+ relatedDS.getBeanName()
						+ " from "
						+ ((useQualifiedClassName) ? relatedDS.getBeanClass().getName()
								: relatedDS.getBeanClass().getSimpleName()) + " "
						+ relatedDS.getBeanName() + " where " + relatedDS.getBeanName()
						+ "." + relationFieldInfo.getRelatedFieldName() + " = :p0");

		// The value is cast to the related property's type so the bound parameter matches the
		// compared field.
		Object castValue = DataUtils.castValue(relatedId, DataUtils
				.getPropertyType(relatedDS.getBeanClass(), relationFieldInfo
						.getRelatedFieldName()));

		query.setParameter("p0", castValue);

		return query;

	}

	/**
	 * Retrieves the value of a given relation field in a JPADataSource.
	 * 
	 * @param relationFieldInfo
	 *          The relationship to use to retrieve the value
	 * @param obj
	 *          The object containing the relationship field
	 * @param recurseList
	 *          The path taken in recursing through the field, used for detection
	 *          of circular references
	 * @param vc
	 *          The ValidationContext within which to check the field value
	 * @return The value of the specified relation field
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	@Override
	protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo,
			Object obj, List recurseList, ValidationContext vc) throws Exception {

		if (obj == null) {
			return null;
		}

		ensureCompleteRelationsInitialization();

		// Only instances of this data source's bean class are read. Anything else falls through to
		// the exception at the end.
		if (beanClass.isInstance(obj)) {

			// Retrieve the specified property of the object.
			Object value = DataUtils.getProperties(obj,
					DataUtils.buildList(relationFieldInfo.getFieldName())).get(
					relationFieldInfo.getFieldName());

			// Return early with a null value if no value specified
			if (value == null) {
				return null;
			}

			// Get the related DataSource according to the relation in the field
			IDataSource relatedDS = getDataSourceManager().getDataSource(
					relationFieldInfo.getRelatedDSName(), null);
			// dropExtraFields defaults to true when the related data source's config does not set
			// it.
			boolean dropExtraFields = DataUtils.getBoolean(
					relatedDS.getConfig(), "dropExtraFields", true);

			if (relationFieldInfo.isMultiple()) {

				// Multiple related values
				if (value instanceof Map) {

					// Map of related values
					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object(s). Get all of them and return a Map with equal
						// keys, mapping to the encapsulated objects
						HashMap pkMap = new HashMap();

						Iterator it = ((Map) value).keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object singleValue = ((Map) value).get(key);
							// Cycles are detected by reference, not by equals(). A looping entry
							// is logged and its key is left out of the returned map.
							if (!DataUtils.containsByReference(recurseList, singleValue)) {
								pkMap.put(key, relatedDS.getProperties(singleValue, null,
										dropExtraFields, true, vc, recurseList));
							} else {
								Util
										.getLogger()
										.log(2, 2,
												singleValue.getClass().getName()
														+ " contains a (potentially indirect) looping"
														+ " reference to itself.  Returning null for recursed value.");
							}
						}
						return pkMap;

					} else {

						// Object(s) referenced by specified property. Get all of them and
						// return a Map with equal keys, mapping to the component field of the
						// related field in that object
						HashMap pkMap = new HashMap();

						Iterator it = ((Map) value).keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object singleValue = ((Map) value).get(key);
							// Non-encapsulated entries keep their keys and map to just the related
							// field of each object.
							pkMap.put(key, DataUtils.getProperties(singleValue,
									DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
									.get(relationFieldInfo.getRelatedFieldName()));
						}

						return pkMap;

					}

				} else if (value instanceof Collection) {

					// Collection of related values
					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object(s). Get all of them and return a List of the
						// encapsulated objects
						ArrayList pkList = new ArrayList();

						Iterator it = ((Collection) value).iterator();
						while (it.hasNext()) {
							Object singleValue = it.next();
							// Looping elements are logged and skipped, so the returned list can be
							// shorter than the source collection.
							if (!DataUtils.containsByReference(recurseList, singleValue)) {
								pkList.add(relatedDS.getProperties(singleValue, null,
										dropExtraFields, true, vc, recurseList));
							} else {
								Util
										.getLogger()
										.log(2, 2,
												singleValue.getClass().getName()
														+ " contains a (potentially indirect) looping"
														+ " reference to itself.  Returning null for recursed value.");
							}
						}
						return pkList;

					} else {

						// Object(s) referenced by specified property. Get all of them and
						// return a List of the component
						ArrayList pkList = new ArrayList();

						Iterator it = ((Collection) value).iterator();
						while (it.hasNext()) {
							Object singleValue = it.next();
							pkList.add(DataUtils.getProperties(singleValue,
									DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
									.get(relationFieldInfo.getRelatedFieldName()));
						}

						return pkList;

					}

				} else {

					// Not a Collection or a Map. Just one entity. Get the
					// appropriate value according to the definition of
					// objectEncapsulated.

					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object. Return its properties wrapped in a list

						if (!DataUtils.containsByReference(recurseList, value)) {
							// A single entity on a multiple relation is still returned as a
							// one-element list, keeping the result shape consistent.
							return DataUtils.buildList(relatedDS.getProperties(value, null,
									dropExtraFields, true, vc, recurseList));
						} else {
							Util
									.getLogger()
									.log(2, 2,
											value.getClass().getName()
													+ " contains a (potentially indirect) looping"
													+ " reference to itself.  Returning null for recursed value.");
							return null;
						}

					} else {

						// Referenced by specified property. Return the correct component.
						return DataUtils.getProperties(value,
								DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
								.get(relationFieldInfo.getRelatedFieldName());

					}

				}

			} else {

				/*
				 * The field we are retrieving is a single value. Get the
				 * corresponding value according to the definition of objectEncapsulated
				 */

				if (relationFieldInfo.isObjectEncapsulated()) {

					// Encapsulated object. Return its properties.

					if (!DataUtils.containsByReference(recurseList, value)) {
						// A single encapsulated value is converted through the related data
						// source, passing recurseList so nested cycles are caught.
						return relatedDS.getProperties(value, null, dropExtraFields, true,
								vc, recurseList);
					} else {
						Util
								.getLogger()
								.log(2, 2,
										value.getClass().getName()
												+ " contains a (potentially indirect) looping"
												+ " reference to itself.  Returning null for recursed value.");
						return null;
					}

				} else {

					// Referenced by specified property. Return the correct component.
					return DataUtils.getProperties(value,
							DataUtils.buildList(relationFieldInfo.getRelatedFieldName())).get(
							relationFieldInfo.getRelatedFieldName());
				}

			}

		}

		throw new Exception("Specified object is not instance of "
				+ beanClass.getName());

	}

}
