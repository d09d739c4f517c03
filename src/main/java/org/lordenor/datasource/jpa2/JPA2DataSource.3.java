package org.lordenor.datasource.jpa2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.Query;

import org.amdatu.jta.Transactional;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.util.DataUtils;

@Transactional(Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource implements IJPADataSource,
		IFreeResourcesHandler, IDataSourceRequestManagerCompletionCallback {

	protected Class beanClass;

	private Map additionalFields;

	/**
	 * setRelationFieldValue only appends here and needs it non-null whenever an entity manager is
	 * set.
	 */
	private List<DSResponse> relatedUpdates;

	private Map<String, Object> extendedConfig;

	private volatile EntityManager m_entityManager;

	@Override
	public void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
		// The related data source must implement IJPADataSource or the cast throws.
		IJPADataSource relatedDS = (IJPADataSource)getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName(), null);

		// Check if obj is instance of this.beanClass
		if(beanClass.isInstance(obj)) {
			// Read before any change so that a replaced or cleared object can still be reported as
			// removed.
			Object oldValue = DataUtils.getProperties(obj, DataUtils.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());

			// Without an entity manager nothing is looked up or persisted. An encapsulated value
			// becomes a new detached instance, and any other relation is set to null.
			if(m_entityManager == null) {
				Object newValue = null;
				
				if(relationFieldInfo.isObjectEncapsulated()) {
					newValue = relatedDS.getBeanClass().newInstance();
					if(value instanceof Map) {
						DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
					} else {
						DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
					}
				}
				
				DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
			
			} else {
				if(relationFieldInfo.isMultiple()) {
					
					if(oldValue == null) {
						// create new collection object
						Class propertyType = DataUtils.getPropertyType(beanClass, relationFieldInfo.getFieldName());
						// If the declared type is neither Collection nor Map, oldValue stays null
						// and the final else throws.
						if(Collection.class.isAssignableFrom(propertyType)) {
							oldValue = new ArrayList<>();
						} else if(Map.class.isAssignableFrom(propertyType)) {
							oldValue = new HashMap<>();
						}

						if(oldValue != null) {
							DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), oldValue), obj);
							// Re-read after setting so that later edits go to the instance the
							// bean actually holds, not the local one.
							oldValue = (Object) DataUtils.getProperties(obj, DataUtils.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
						}
					}

					if(oldValue instanceof Map) {
						// Map

						if(value == null)
							value = (Object)new HashMap<>();

						if(!(value instanceof Map)) {
							throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
						} else {
							// Keys are collected first and removed afterwards, because removing
							// through keySet() while iterating it would throw
							// ConcurrentModificationException.
							ArrayList keysToRemove = new ArrayList<>();
							Iterator it = ((Map)oldValue).keySet().iterator();
							while(it.hasNext()) {
								Object key = it.next();
								if(!((Map)value).containsKey(key)) {
									keysToRemove.add(key);
								}
							}
							it = keysToRemove.iterator();
							while(it.hasNext()) {
								Object key = it.next();
								Object valueToRemove = ((Map)oldValue).remove(key);
								DSResponse relatedUpdate = new DSResponse(relatedDS, valueToRemove, 1);
								relatedUpdate.setOperationType("remove");
								relatedUpdates.add(relatedUpdate);
							}
							
							it = ((Map)value).keySet().iterator();
							while(it.hasNext()) {
								Object key = it.next();
								Object singleValue = ((Map)value).get(key);
								if(!((Map)oldValue).containsKey(key)) {
									Query queryForRelatedId = getQueryForRelatedId(singleValue, relationFieldInfo, relatedDS);
									List resultList = queryForRelatedId.getResultList();
									Object newValue = null;
									String relatedOperationType;
									if((resultList != null) && (!resultList.isEmpty())) {
										newValue = resultList.get(0);

										if(relationFieldInfo.isObjectEncapsulated()) {
											if(singleValue instanceof Map) {
												DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
											} else {
												DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
											}
										}
										relatedOperationType = "update";
									} else {
										newValue = relatedDS.getBeanClass().newInstance();
										
										if(relationFieldInfo.isObjectEncapsulated()) {
											if(singleValue instanceof Map) {
												DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
											} else {
												DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
											}
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
										}
										
										m_entityManager.persist(newValue);
										
										relatedOperationType = "add";
									}

									((Map)oldValue).put(key, newValue);

									DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
									relatedUpdate.setOperationType(relatedOperationType);
									relatedUpdates.add(relatedUpdate);
								} else {
									Object currentValue = ((Map)oldValue).get(key);
									if(relationFieldInfo.isObjectEncapsulated()) {
										if(singleValue instanceof Map) {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, currentValue);
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), currentValue);
										}
									}
									DSResponse relatedUpdate = new DSResponse(relatedDS, currentValue, 1);
									relatedUpdate.setOperationType("update");
									relatedUpdates.add(relatedUpdate);
								}
							}
						}
					} else if(oldValue instanceof Collection) {
						// Collection

						if(value == null) {
							value = (Object)(new ArrayList<>());
						}

						// A single non-collection value is treated as a one-element list.
						if(!(value instanceof Collection)) {
							value = (Object)(DataUtils.buildList(value));
						}

						ArrayList newValues = new ArrayList<>();
						ArrayList addedValues = new ArrayList<>();
						Object newValue = null;
						Iterator it = ((Collection)value).iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();

							Query queryForRelatedId = getQueryForRelatedId(singleValue, relationFieldInfo, relatedDS);
							List resultList = queryForRelatedId.getResultList();

							// Reset on each element so that a lookup miss is not hidden by the
							// previous element's result.
							newValue = null;
							if((resultList != null) && (!resultList.isEmpty())) {
								newValue = resultList.get(0);

								if(relationFieldInfo.isObjectEncapsulated()) {
									if(singleValue instanceof Map) {
										DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
									} else {
										DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
									}
								}
								
								DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
								relatedUpdate.setOperationType("update");
								relatedUpdates.add(relatedUpdate);
							}

							
							if(newValue == null) {
								newValue = relatedDS.getBeanClass().newInstance();

								if(relationFieldInfo.isObjectEncapsulated()) {
									if(singleValue instanceof Map) {
										if((relationFieldInfo.getRelatedFieldName() != null) && (relationFieldInfo.getRelatedDSName() != null)) {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue, getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName()));
										} else {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
										}
									} else {
										if((relationFieldInfo.getRelatedFieldName() != null) && (relationFieldInfo.getRelatedDSName() != null)) {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue, getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName()));
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
										}
									}
								} else {
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
								}


							// Requires extendedConfig to hold a "fields" list whose entries all
							// have a non-null "name"; otherwise this throws before persisting. A
							// "mappedBy" entry makes the new related entity point back to obj, so
							// the owning side carries the link.
							List<Map> relFieldInfo = (List<Map>)extendedConfig.get("fields");

								Optional<Map> fieldProps = relFieldInfo.stream().filter(m -> (m.get("name")).equals(relationFieldInfo.getFieldName())).findFirst();
								if(fieldProps.isPresent() && fieldProps.get().containsKey("mappedBy")) {
									String mappedByFieldName = (String)fieldProps.get().get("mappedBy");
									Map<String, Object> mappedBySideEntityProps = new HashMap<>();
									mappedBySideEntityProps.put(mappedByFieldName, obj);
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(mappedByFieldName, obj), newValue);
								}

								m_entityManager.persist(newValue);

								addedValues.add(newValue);
							}

							newValues.add(newValue);
						}

						// Diff by equals(): old entries missing from newValues become "remove",
						// and resolved values not yet present are appended. Example: old [A,B],
						// value resolving to [B,C] with C newly created gives remove A, update B,
						// add C.
						ArrayList valuesToRemove = new ArrayList<>();
						ArrayList valuesToAdd = new ArrayList<>();

						it = ((Collection)oldValue).iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();
							if(!newValues.contains(singleValue)) {
								valuesToRemove.add(singleValue);
							}
						}

						it = newValues.iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();
							if(!((Collection)oldValue).contains(singleValue)) {
								valuesToAdd.add(singleValue);
							}
						}

						((Collection)oldValue).removeAll(valuesToRemove);

						it = valuesToRemove.iterator();
						while(it.hasNext()) {
							Object valueToRemove = it.next();
							DSResponse relatedUpdate = new DSResponse(relatedDS, valueToRemove, 1);
							relatedUpdate.setOperationType("remove");
							relatedUpdates.add(relatedUpdate);
						}

						((Collection)oldValue).addAll(valuesToAdd);

						// "add" is reported only for newly persisted objects. An existing object
						// that is newly linked was already reported as "update" by the lookup
						// above.
						it = addedValues.iterator();
						while(it.hasNext()) {
							Object addedValue = it.next();
							DSResponse relatedUpdate = new DSResponse(relatedDS, addedValue, 1);
							relatedUpdate.setOperationType("add");
							relatedUpdates.add(relatedUpdate);
						}
					} else throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is neither Map nor Collection");

				} else {
					// One value
					boolean relatedRemove = false;
					Object newValue = null;

					Object relatedId = null;
					if(value == null) {
						if(oldValue != null) {
							relatedRemove = true;
						}
						
						DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), null), obj, this);
					} else {
						// check if object that needs to be added to relation already exists
						if(relationFieldInfo.getRelatedFieldName() != null) {
							Query queryForRelatedId = getQueryForRelatedId(value, relationFieldInfo, relatedDS);
							List resultList = queryForRelatedId.getResultList();
							if((resultList != null) && (!resultList.isEmpty())) {
								newValue = resultList.get(0);
								
								if(relationFieldInfo.isObjectEncapsulated()) {
									if(value instanceof Map) {
										DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
									} else {
										DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
									}
								}
								
								// A remove for the old object is recorded only when the resolved
								// object differs by equals().
								if((oldValue != null) && (!oldValue.equals(newValue))) {
									relatedRemove = true;
								}
								
								DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
								DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
								relatedUpdate.setOperationType("update");
								relatedUpdates.add(relatedUpdate);
							}

							// Not found: an encapsulated value is created and persisted, and a
							// plain id clears the field.
							if(newValue == null) {
								if(relationFieldInfo.isObjectEncapsulated()) {
									
									newValue = relatedDS.getBeanClass().newInstance();
									if(relationFieldInfo.isObjectEncapsulated()) {
										if(value instanceof Map) {
											DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
										}
									}
									
									m_entityManager.persist(newValue);
									
									if(oldValue != null) {
										relatedRemove = true;
									}
									
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
									
									DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
									relatedUpdate.setOperationType("add");
									relatedUpdates.add(relatedUpdate);
								} else {
									if(relatedId!=null) {
										Util.getLogger().log(2, 2, "Can not find related object with id=" + relatedId.toString() + ". Setting to NULL.");
									}
									
									if(oldValue != null) {
										relatedRemove = true;
									}
									
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), null), obj, this);
								}
							}
						} else {
							// With no related field name there is no lookup, and a
							// non-encapsulated value clears the field.
							if(relationFieldInfo.isObjectEncapsulated()) {
								newValue = relatedDS.getBeanClass().newInstance();
								if(value instanceof Map) {
									DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
								} else {
									DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
								}
							}
							
							DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
						}
					}

					// The remove for the old object is queued after the add or update of the new
					// one.
					if(relatedRemove) {
						DSResponse relatedUpdate = new DSResponse(relatedDS, oldValue, 1);
						relatedUpdate.setOperationType("remove");
						relatedUpdates.add(relatedUpdate);
					}
				}
			}
		} else {
			throw new Exception("Can not set related value to specified object. Not instance of " + beanClass.getName());
		}
	}

	
	@Override
	public DSField getField(String fieldName) {
		// A null name yields null. additionalFields is consulted only when the base class has no
		// such field.
		if (fieldName == null) {
			return null;
		}
		DSField field = super.getField(fieldName);
		if (field == null && additionalFields != null) {
			field = (DSField) additionalFields.get(fieldName);
		}
		return field;
	}

	
	@Override
	public Class getFieldJavaType(String fieldName) {
		return getFieldJavaType(getField(fieldName));
	}

	
	@Override
	public Class getFieldJavaType(DSField field) {
		// Returns null, after logging, for a null field or a failed type lookup.
		if (field == null) {
			Util.getLogger().log(2, 2, "null field passed.");
			return null;
		}

		String propertyName = field.getBeanPropertyName();

		// try to get java type directly from descriptors
		try {
			return DataUtils.getPropertyType(beanClass, propertyName);
		} catch (Exception ex) {
			Util.getLogger().log(2, 2, "Failed to get java type for field \"" + field.getName() + "\": " + ex.getMessage());
		}

		return null;
	}

	// Binds only those criteria entries whose key matches a named parameter of the query
	private static void attachNamedParameters(Query query, Map criteria) {
		Set<Parameter<?>> parameters = query.getParameters();
		if (criteria != null && criteria.size() > 0) {
			boolean parameterUpdated = false;

			Set keys = criteria.keySet();
			String key = null;
			for (Iterator i = keys.iterator(); i.hasNext();) {
				key = (String) i.next();
				parameterUpdated = false;
				for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
					Parameter parameter = (Parameter) iterator.next();
					if (parameter.getName().equals(key)) {
						parameterUpdated = true;
						break;
					}
				}
				if (parameterUpdated) {
					// JPA's setParameter throws IllegalArgumentException for a name the query does
					// not declare, hence the match check above. Keys must be Strings or the cast
					// fails.
					query.setParameter(key, criteria.get(key));
				}
			}
		}
	}

	// Maps every criteria key to its ":key" named-parameter placeholder
	private static Map replaceCriteriaValuesWithVariableNames(Map criteria) {
		// Example: {"status": "A"} gives {"status": ":status"}. criteria must not be null.
		Map map = new HashMap();
		Set keys = criteria.keySet();
		Iterator i = keys.iterator();
		String key = null;
		while (i.hasNext()) {
			key = (String) i.next();
			map.put(key, new StringBuilder().append(":").append(key).toString());
		}
		return map;
	}

	
	@Override
	public DSResponse executeFetch(DSRequest req) throws Exception {
		getLogger().log(4, 4, "Executing fetch.");
		DSResponse dsResponse = new DSResponse(this);
		dsResponse.setSuccess();

		Query[] queries = createQuery(req);

		Query q = queries[0];
		Query qCount = queries[1];

		long totalRows = -1;
		if (req.isPaged()) {
			// Widens the batch to the requested window. Example: start 20, end 70, batch 25 gives
			// batch 50.
			if (req.getEndRow() != -1 && ((req.getEndRow() - req.getStartRow()) > req.getBatchSize())) {
				req.setBatchSize(req.getEndRow() - req.getStartRow());
			}

			if (qCount != null) {
				List rowCountResult = qCount.getResultList();
				Long rowCount = null;

				// The count query should yield one numeric row. Otherwise the number of returned
				// rows serves as the count, e.g. a grouped count with one row per group.
				if (rowCountResult.size() == 1) {
					try {
						rowCount = Long.parseLong(rowCountResult.get(0).toString());
					} catch (NumberFormatException e) {}
				}
				if (rowCount == null) {
					rowCount = new Long(rowCountResult.size());
				}

				totalRows = rowCount.longValue();

				// Rows are cast to int, so offsets beyond Integer.MAX_VALUE wrap.
				q.setFirstResult((int) req.getStartRow());
				q.setMaxResults((int) req.getBatchSize());
			}
		}

		List<Object[]> results = null;
		// A zero count skips the main query.
		if (totalRows == 0) {
			results = new ArrayList<Object[]>();
		} else {
			results = q.getResultList();
			if (results != null && !results.isEmpty()) {

				List outputs = null;
				if (req.isSummary()) {
					outputs = req.getSummaryFields();
				} else {
					outputs = computeOutputColumns(req);
				}

				if (outputs != null) {
					results = transformQueryResult(results, outputs);
				} else if (results.get(0) instanceof Object[]) {
					if (req.getSummaryFunctionFields() == null) {
						List resultObjects = new ArrayList();
						for (Iterator i = results.iterator(); i.hasNext();) {
							Object singleResult = i.next();
							resultObjects.add(((Object[]) singleResult)[0]);
						}
						results = resultObjects;
					} else {
						List resultObjects = new ArrayList();
						List beanList = new ArrayList();
						for (Object[] singleResult : results) {
							beanList.add(singleResult[0]);
							Map record = getProperties(singleResult[0], null, true, true, null, null, req.getSummaryFunctionFields());
							int counter = 1;
							for (int i = req.getSummaryFunctionFields().size() - 1; i >= 0 ; i--) {
								record.put(req.getSummaryFunctionFields().get(i), singleResult[singleResult.length - counter]);
								counter++;
							}
							resultObjects.add(record);
						}
						results = resultObjects;
						dsResponse.setBeanList(beanList);
					}
				}

				// With no count query, paging happens in memory over the full result. Example: 45
				// rows, start 40, batch 20 keeps rows 40 to 44 and total 45.
				if (qCount == null && req.isPaged()) {
					totalRows = results.size();

					int start = (int) req.getStartRow();
					int end = Math.min(results.size(), ((int) req.getStartRow()) + (int) req.getBatchSize());
					results = DataUtils.arrayToList(results.toArray(), start, end);
				}
			}
		}
		// Unpaged fetches report the returned row count as the total.
		if (totalRows == -1) {
			totalRows = results.size();
		}

		dsResponse.setTotalRows(totalRows);

		long startRow = 0, endRow = 0;
		// endRow is exclusive, startRow plus the rows returned. Both stay 0 when there are no
		// rows.
		if (totalRows != 0) {
			startRow = req.getStartRow();
			endRow = startRow + results.size();
		}

		dsResponse.setStartRow(startRow);
		dsResponse.setEndRow(endRow);

		dsResponse.setData(results);

		return dsResponse;
	}
}
