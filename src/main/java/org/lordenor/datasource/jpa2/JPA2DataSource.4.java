package org.lordenor.datasource.jpa2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.amdatu.jta.Transactional;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.IncludeFromDefinition;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.SummaryFunctionType;
import org.lordenor.datasource.TextMatchStyle;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.util.DataUtils;

/**
 * REQUIRES_NEW runs each transactional call in a fresh transaction and suspends any transaction
 * the caller already has, so the caller's rollback does not undo work committed here.
 */
@Transactional(Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource implements IJPADataSource, IFreeResourcesHandler,
		IDataSourceRequestManagerCompletionCallback {

	/**
	 * This is passed both to escapeValueForFilter and to the JPQL "escape" clause of every LIKE
	 * this class builds, so the two must stay the same character.
	 */
	public static final Character ESCAPE_CHARACTER = '~';

	protected Boolean useQualifiedClassName;
	
	protected boolean strictSQLFiltering;

	protected Class beanClass;
	protected String beanName;
	protected List<Map<String, Object>> extendedConfigFields;
	protected Map<String, String> fromBeans;

	private Map<String, Object> createQueryClauses;

	private volatile EntityManager m_entityManager;

	private static final List supportedSummaryFunctions = new ArrayList() {};

	/**
	 * A where fragment with its parameters, where parameterNames, parameters and
	 * beanParameterTypes are kept at equal length so one index gives the name, value and type of
	 * one parameter.
	 */
	private class CriteriaPart {
		String wherePart = "";
		int nextParameterNumber = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParameterTypes = new ArrayList<Class>();
	}

	// Builds the data query and its row count query (null when the count is skipped) for the request.
	private Query[] createQuery(DSRequest req)  throws Exception{
		String selectPart = "";
		String fromPart = "";
		String wherePart = "";
		String groupByPart = "";
		String orderByPart = "";
		String countQuerySelectPart = "";
		int groupByFieldCounter = 0;
		if (req.isSummary()) {
			int beanNameCounter = 1;
			Iterator i = req.getSummaryFields().iterator();
			while (i.hasNext()) {
				String beanPropertyName;
				String fromBean;
				String fromBeanFull;
				String fieldName = (String) i.next();
				DSField field = getField(fieldName);
				if (field == null) {
					getLogger().log(2, 2,
							"Field name: '" + fieldName
									+ "' specified in group-by or field-functions is not defined in data source. Skipping.");
					continue;
				}
				if (isFieldPersistent(field.getName())) {
					beanPropertyName = field.getBeanPropertyName();
					fromBean = beanName;
					fromBeanFull = beanName;
					// Each dotted segment becomes a left outer join whose alias is the segment
					// plus a counter. With root "e", "customer.address.city" and counter 1, this
					// gives "e.customer customer1", then "customer1.address address2", and the
					// column is address2.city.
					if (beanPropertyName.indexOf('.') > 0) {
						while (beanPropertyName.indexOf('.') > 0) {
							String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
							fromBeanFull += "." + pathPart;
							fromBean += "." + pathPart;
							// Aliases are stored under the full path, so a second field on the
							// same path reuses the join instead of adding another one.
							if (!fromBeans.containsKey(fromBeanFull)) {
								pathPart += beanNameCounter++;
								fromBeans.put(fromBeanFull, pathPart);
								fromPart += " left outer join " + fromBean + " " + pathPart;
								fromBean = pathPart;
							} else
								fromBean = fromBeans.get(fromBeanFull);
							beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
						}
					}
					Map<String, SummaryFunctionType> summaryFunctionsMap = req.getSummaryFunctions();
					if (summaryFunctionsMap != null && summaryFunctionsMap.containsKey(fieldName)) {
						String functionName = summaryFunctionsMap.get(fieldName).getFunctionName();
						String function = functionName + "(" + fromBean + "." + beanPropertyName + ") as "
								+ fieldName;
						selectPart += "".equals(selectPart) ? function : ", " + function;
						// A field with a summary function is aggregated, so it must stay out of
						// group-by and out of the count query.
						continue;
					}
					String s = fromBean + "." + beanPropertyName;
					groupByPart += "".equals(groupByPart) ? s : ", " + s;
					// The count query needs the bare paths without the "as" aliases, because
					// count(distinct ...) and a group-by select cannot take them.
					countQuerySelectPart += "".equals(countQuerySelectPart) ? s : ", " + s;
					++groupByFieldCounter;
					s += " as " + fieldName;
					selectPart += "".equals(selectPart) ? s : ", " + s;
				}
			}
		} else {
			String selectFullBeans = beanName;
			List outputs = computeOutputColumns(req);
			Map<String, Object> subSelects = null;
			int beanNameCounter = 1;
			Iterator i = getFields().iterator();
			while (i.hasNext()) {
				String beanPropertyName;
				String s;
				String fromBean;
				String fromBeanFull;
				Object fieldObject = i.next();
				DSField field = (DSField) fieldObject;
				// A null outputs list means every field is wanted.
				boolean fieldRequested = (outputs != null && outputs.contains(field.getName()));
				beanPropertyName = field.getBeanPropertyName();
				fromBeanFull = beanName;
				fromBean = beanName;
				// The else-if below belongs to the inner dotted-path test. Dotted fields only add
				// joins and aliases to selectFullBeans, and only plain fields are selected one by
				// one.
				if (fieldRequested || outputs == null)
					if (beanPropertyName.indexOf('.') > 0) {
						if (field.getProperty("summaryFunction") != null) {
							String functionName = field.getProperty("summaryFunction");
							// JPQL has no FIRST aggregate, so MIN is used in its place, here and
							// in sort-by.
							if ("FIRST".equals(functionName.toUpperCase()))
								functionName = "MIN";
							if (supportsSummaryFunction(functionName)) {
								String subFromBean = null;
								String subFromPart = null;
								// The subselect gets its own aliases and never touches fromBeans.
								// The shared counter still advances, so its aliases cannot clash
								// with the main query's joins.
								while (beanPropertyName.indexOf('.') > 0) {
									String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
									if (subFromBean == null) {
										subFromBean = beanName + "." + pathPart;
									} else {
										subFromBean += "." + pathPart;
									}
									pathPart += beanNameCounter++;
									if (subFromPart == null) {
										subFromPart = subFromBean + " " + pathPart;
									} else {
										subFromPart += " left outer join " + subFromBean + " " + pathPart;
									}
									subFromBean = pathPart;
		
									beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
								}
								if (subSelects == null) {
									subSelects = new HashMap<String, Object>();
								}
								subSelects.put(field.getName(),
										"(select " + functionName + "(" + subFromBean + "." + beanPropertyName + ") from "
												+ subFromPart + ") as " + field.getName());
							} else {
								getLogger().log(2, 2, "Function name: '" + functionName
										+ "' specified in summaryFunction attribute for field '" + getName() + "."
										+ field.getName() + "' is not supported by this type of data source. Skipping.");
							}
						}
						if (subSelects == null || !subSelects.containsKey(field.getName())) {
							if (field.get("useJoin") == null || field.getBoolean("useJoin")) {
								if (isFieldPersistent(field.getName())) {
									while (beanPropertyName.indexOf('.') > 0) {
										String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
										fromBeanFull += "." + pathPart;
										fromBean += "." + pathPart;
										if (!fromBeans.containsKey(fromBeanFull)) {
											pathPart += beanNameCounter++;
											fromBeans.put(fromBeanFull, pathPart);
											selectFullBeans += ", " + pathPart;
											fromPart += " left outer join " + fromBean + " " + pathPart;
											fromBean = pathPart;
										} else {
											fromBean = fromBeans.get(fromBeanFull);
										}
		
										beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
									}
								}
							}
						}
					} else if (fieldRequested) {
						s = null;
						if (subSelects != null && subSelects.containsKey(field.getName())) {
							s = (String) subSelects.get(field.getName());
						} else {
							s = fromBean + "." + beanPropertyName + " as " + field.getName();
						}
						selectPart += "".equals(selectPart) ? s : ", " + s;
					}
			}
			// When no single column was chosen, the root bean and every joined alias are selected
			// whole. Subselect columns are appended and their names recorded on the request so
			// results can be matched to them.
			if ("".equals(selectPart)) {
				selectPart += selectFullBeans;
				if (subSelects != null) {
					for (String fieldName : subSelects.keySet()) {
						selectPart += ", " + subSelects.get(fieldName);
					}
					req.setSummaryFunctionFields(new ArrayList<String>(subSelects.keySet()));
				}
			}
		}
		// Parameters are named p0, p1, and so on in the order they are added. The three lists
		// below stay parallel and are bound together once the query is created.
		int parameterCounter = 0;
		List parameterNames = new ArrayList();
		List parameters = new ArrayList();
		List beanParametersTypes = new ArrayList();
		Map<String, Object> criteria = req.getCriteria();
		if (criteria != null) {
			// Simple criteria: each key is a field name, and the conditions are joined with "and".
			if (!isAdvancedCriteria(criteria)) {
				for (String fieldName : criteria.keySet()) {
					DSField field = getField(fieldName);
					if (field == null) {
						getLogger().log(2, 2,
								"Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
						continue;
					} else if (!isFieldPersistent(field.getName())) {
						getLogger().log(2, 2,
								"Field name: '" + field.getName() + "' specified in criteria is non-persistent. Skipping.");
						continue;
					}
					RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
					String aliasedPropertyName = getAliasedPropertyName(fieldName);
					String propertyName = field.getBeanPropertyName();
					Object value = criteria.get(fieldName);
					Class propertyType = null;
					Exception propertyTypeException = null;
					try {
						propertyType = DataUtils.getPropertyType(beanClass, propertyName);
					} catch (Exception ex) {
						propertyTypeException = ex;
					}
					// An included field has no property on this bean, so the include chain is
					// followed to its last link and the type is read from that data source.
					if (propertyType == null && includeFromFields.containsKey(fieldName)) {
						IncludeFromDefinition includeFrom = IncludeFromDefinition.create(dataSourceManager, includeFromFields.get(fieldName), req);
						while (includeFrom.getTargetIncludeFrom() != null) {
							includeFrom = includeFrom.getTargetIncludeFrom();
						}
						JPA2DataSource includeFromDS = (JPA2DataSource)includeFrom.getDataSource();
						try {
							propertyType = DataUtils.getPropertyType(includeFromDS.beanClass,
									includeFrom.getIncludedFieldName());
						} catch (Exception ex) {
							propertyTypeException = ex;
						}
					}
					// For a multiple relation field, the type comes from the related field and
					// replaces any type found above.
					if (field.isMultiple() && relationFieldInfo != null) {
						JPA2DataSource relatedDS = (JPA2DataSource)dataSourceManager
								.getDataSource(relationFieldInfo.getRelatedDSName(), null);
						propertyType = DataUtils.getPropertyType(relatedDS.beanClass,
								relationFieldInfo.getRelatedFieldName());
					}
					if (propertyType == null) {
						getLogger().log(2, 2,
								"Failed to detect type for field: '" + fieldName + "' specified in criteria. Skipping.",
								propertyTypeException);
						// Unlike the other skips, a field whose type cannot be detected stops the
						// whole build, and null is returned instead of the query pair.
						return null;
					} else if (value == null) {
						// A null criterion matches a missing value: "is empty" for a multiple
						// relation and "is null" otherwise.
						wherePart += ("".equals(wherePart) ? "" : " and ");
						if (relationFieldInfo != null && relationFieldInfo.isMultiple())
							wherePart += aliasedPropertyName + " is empty";
						else
							wherePart += aliasedPropertyName + " is null";
					} else if (value instanceof Iterable) {
						Iterable valueList = (Iterable) value;
						// Null entries in the list are not bound as parameters. They only set this
						// flag, which adds an "is null" or "is empty" alternative.
						boolean hasNulls = false;
						JPA2DataSource relatedDS = null;
						DSField relatedField = null;
						String relatedpropertyName = null;
						Class relatedPropertyType = null;
						if (relationFieldInfo != null) {
							relatedDS = (JPA2DataSource)dataSourceManager.getDataSource(relationFieldInfo.getRelatedDSName(), null);
							relatedField = relatedDS.getField(relationFieldInfo.getRelatedFieldName());
							relatedpropertyName = relatedField.getBeanPropertyName();
							relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
						}
						String wherePartList = "";
						Iterator i = valueList.iterator();
						while (i.hasNext()) {
							Object typedParameterValue;
							Object singleValue = i.next();
							typedParameterValue = null;
							if (relationFieldInfo != null) {
								if (singleValue == null) {
									hasNulls = true;
									continue;
								} else if (relationFieldInfo.isObjectEncapsulated()) {
									typedParameterValue = relatedDS.beanClass
											.newInstance();
									DataUtils.setProperties(dataSourceManager, (Map) singleValue,
											typedParameterValue);
									beanParametersTypes.add(relatedDS.beanClass);
									// Related values are joined with commas for an IN list, while
									// plain values below become equalities joined with "or".
									wherePartList += ("".equals(wherePartList) ? "" : ", ") + ":p" + parameterCounter;
									parameterNames.add("p" + parameterCounter++);
									parameters.add(typedParameterValue);
									continue;
								} else {
									try {
										typedParameterValue = DataUtils.castValue(singleValue, relatedPropertyType, this);
										beanParametersTypes.add(relatedPropertyType);
										wherePartList += ("".equals(wherePartList) ? "" : ", ") + ":p" + parameterCounter;
										parameterNames.add("p" + parameterCounter++);
										parameters.add(typedParameterValue);
									} catch (Exception ex) {
										getLogger().log(2, 2,
												"Failed to cast value for field '" + fieldName
														+ "'.\n" + ex.getMessage() + "\nSkipping.");
										continue;
									}
								}
							} else {
								try {
									typedParameterValue = DataUtils.castValue(singleValue, propertyType, this);
									if (typedParameterValue == null) {
										hasNulls = true;
										continue;
									}
									wherePartList += ("".equals(wherePartList) ? "" : " or ")
											+ (aliasedPropertyName + " = :p" + parameterCounter);
									parameterNames.add("p" + parameterCounter++);
									parameters.add(typedParameterValue);
									beanParametersTypes.add(propertyType);
								} catch (Exception ex) {
									getLogger().log(2, 2, "Failed to cast value for field '"
											+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
								}
							}
						}
						wherePart += "".equals(wherePart) ? "" : " and ";
						// An empty list with no nulls matches nothing for plain fields ("1=2") and
						// matches only empty collections for relation fields. For values a and b
						// with no nulls the plain result is "((e.x = :p0 or e.x = :p1) and e.x is
						// not null)".
						if (!"".equals(wherePartList)) {
							if (hasNulls) {
								if (relationFieldInfo != null)
									if (relationFieldInfo.isObjectEncapsulated())
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in ("
												+ wherePartList + ")) or " + aliasedPropertyName + " is empty)";
									else
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "."
												+ relatedpropertyName + " in (" + wherePartList + ")) or "
												+ aliasedPropertyName + " is empty)";
								else
									wherePart += "(" + wherePartList + " or " + aliasedPropertyName + " is null)";
							} else {
								if (relationFieldInfo != null)
									if (relationFieldInfo.isObjectEncapsulated())
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in ("
												+ wherePartList + ")) and " + aliasedPropertyName + " is not empty)";
									else
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "."
												+ relatedpropertyName + " in (" + wherePartList + ")) and "
												+ aliasedPropertyName + " is not empty)";
								else
									wherePart += "((" + wherePartList + ") and " + aliasedPropertyName + " is not null)";
							}
						} else {
							if (hasNulls) {
								if (relationFieldInfo != null)
									wherePart += "(" + aliasedPropertyName + " is empty)";
								else
									wherePart += "(" + aliasedPropertyName + " is null)";
							} else {
								if (relationFieldInfo != null)
									wherePart += "(" + aliasedPropertyName + " is empty)";
								else
									wherePart += "1=2";
							}
						}
					} else if (DataUtils.isTextType(propertyType) && relationFieldInfo == null) {
						// Both SUBSTRING and STARTS_WITH compare the lowered column with LIKE.
						// Wildcards in the value are escaped with ESCAPE_CHARACTER so they match
						// literally.
						if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())
								&& !field.shouldIgnoreTextMatchStyle()) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += ("(lower("
									+ aliasedPropertyName
									+ ") like :p"
									+ (parameterCounter)
									+ " escape '" + ESCAPE_CHARACTER + "')");
							parameterNames.add("p" + parameterCounter++);
							parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							beanParametersTypes.add(propertyType);
						} else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()) && !field.shouldIgnoreTextMatchStyle()) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += ("(lower("
									+ aliasedPropertyName
									+ ") like :p"
									+ (parameterCounter)
									+ " escape '" + ESCAPE_CHARACTER + "')");
							parameterNames.add("p" + parameterCounter++);
							parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							beanParametersTypes.add(propertyType);
						} else {
							Object typedParameterValue = null;
							try {
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(";
							// EXACT_CASE forces a case-sensitive match. A field that ignores the
							// text match style is also case-sensitive when the config key
							// "ignoreTextMatchStyleCaseSensitive" is "true".
							boolean caseSensitive = TextMatchStyle.EXACT_CASE.getValue().equals(req.getTextMatchStyle());
							if (!caseSensitive) {
								caseSensitive = field.shouldIgnoreTextMatchStyle()
										&& "true".equals(getConfig().get("ignoreTextMatchStyleCaseSensitive"));
							}
							// The pieces give "(lower(e.name) = lower(:p0))" when case-insensitive
							// and "(e.name = :p0)" when case-sensitive, so the parentheses must
							// stay balanced across both branches.
							if (!caseSensitive)
								wherePart += "lower(";
							
							wherePart += aliasedPropertyName;
							
							if (!caseSensitive)
								wherePart += ") = lower(";
							else
								wherePart += " = ";
							
							wherePart += ":p" + parameterCounter + ")";
							
							if (!caseSensitive)
								wherePart += ")";
							parameterNames.add("p" + parameterCounter++);
							parameters.add(typedParameterValue);
							beanParametersTypes.add(propertyType);
						}
					} else if (DataUtils.isNumberType(propertyType) && relationFieldInfo == null) {
						// A numeric column is matched as text only when the value is not a Number,
						// or when "jpa.substring.numeric.criteria" is true. concat(x,'') turns the
						// number into a string for LIKE.
						if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())
								&& !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE)
								&& (!(value instanceof Number) ||
										config.getBoolean("jpa.substring.numeric.criteria", false))) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(lower(concat(" + aliasedPropertyName + ",''))" + " like :p" + parameterCounter
									+ " escape '" + ESCAPE_CHARACTER + "')";
							parameterNames.add("p" + parameterCounter++);
							parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							// The parameter type is String, so the pattern stays a string when it
							// is cast again at binding.
							beanParametersTypes.add(String.class);
						} else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()) &&
								!field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE) &&
								(!(value instanceof Number) ||
										config.getBoolean("jpa.substring.numeric.criteria", false))) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(lower(concat(" + aliasedPropertyName + ",''))" + " like :p" + parameterCounter
									+ " escape '" + ESCAPE_CHARACTER + "')";
							parameterNames.add("p" + parameterCounter++);
							parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							beanParametersTypes.add(String.class);
						} else {
							Object typedParameterValue = null;
							try {
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += aliasedPropertyName + " = " + ":p" + parameterCounter;
							parameterNames.add("p" + parameterCounter++);
							parameters.add(typedParameterValue);
							beanParametersTypes.add(propertyType);
						}
					} else if (relationFieldInfo != null && field.isMultiple()) {
						Object typedParameterValue = null;
						try {
							typedParameterValue = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '"
									+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
						}
						Map inSetCriteria = new HashMap();
						inSetCriteria.put("fieldName", field.getName());
						inSetCriteria.put("operator", "inSet");
						inSetCriteria.put("value", typedParameterValue);
						CriteriaPart criteriaPart = parseAdvancedCriteria(inSetCriteria, 0, req);
						if (criteriaPart != null) {
							wherePart = criteriaPart.wherePart;
							parameterNames.addAll(criteriaPart.parameterNames);
							parameters.addAll(criteriaPart.parameters);
							beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
						}
					} else {
						String fieldType = field.getType();
						// For temporal fields a non-Date value adds "1=2", so nothing matches.
						// Setting "jpa.temporal.fields.require.date.criteria" to false removes
						// that guard.
						if ("date".equals(fieldType) || "time".equals(fieldType) || "datetime".equals(fieldType)) {
							if (!(value instanceof Date)
									&& config.getBoolean("jpa.temporal.fields.require.date.criteria", true)) {
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += "1=2";
							}
						} else {
							Object typedParameterValue = null;
							// An encapsulated relation value is a map that is copied into a new
							// related bean and compared as an entity.
							if (relationFieldInfo != null && relationFieldInfo.isObjectEncapsulated()) {
								JPA2DataSource relatedDS = (JPA2DataSource)dataSourceManager
										.getDataSource(relationFieldInfo.getRelatedDSName(), null);
								typedParameterValue = relatedDS.beanClass
										.newInstance();
								DataUtils.setProperties(dataSourceManager, (Map) value, typedParameterValue);
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += aliasedPropertyName + " = :p" + parameterCounter;
								parameterNames.add("p" + parameterCounter++);
								parameters.add(typedParameterValue);
								beanParametersTypes.add(propertyType);
								continue;
							}
							try {
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += aliasedPropertyName + " = :p" + parameterCounter;
								parameterNames.add("p" + parameterCounter++);
								parameters.add(typedParameterValue);
								beanParametersTypes.add(propertyType);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
						}
					}
				}
			} else {
				// The flag is reset for every request. A value in the criteria takes precedence
				// over the data source property.
				strictSQLFiltering = false;
				Object strictMode = criteria.get("strictSQLFiltering");
				if (strictMode == null)
					strictMode = getProperty("strictSQLFiltering");
				if (strictMode != null)
					strictSQLFiltering = (Boolean) DataUtils.castValue(strictMode, Boolean.class);
				CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0, req);
				if (criteriaPart != null) {
					wherePart = criteriaPart.wherePart;
					parameterNames.addAll(criteriaPart.parameterNames);
					parameters.addAll(criteriaPart.parameters);
					beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
				}
			}
		}
		List<String> sortBy = req.getSortByFields();
		for (String fieldName : sortBy) {
			// A leading "-" means descending order and is stripped before the field lookup.
			DSField field = getField(fieldName.startsWith("-") ? fieldName.substring(1) : fieldName);
			if (field == null) {
				getLogger().log(2, 2,
						"Field name: '" + fieldName + "' specified in sort-by is not defined in data source. Skipping.");
				continue;
			}
			String aliasedPropertyName = getAliasedPropertyName(field.getName());
			String summaryFunction = null;
			if (req.getSummaryFunctions() != null) {
				SummaryFunctionType function = req.getSummaryFunctions().get(field.getName());
				if (function != null)
					summaryFunction = function.getFunctionName();
			}
			if (summaryFunction == null)
				summaryFunction = field.getProperty("summaryFunction");
			// A field with a summary function is sorted by its aggregate, for example
			// "min(e.price)".
			if (summaryFunction != null && !"".equals(summaryFunction.trim())) {
				if ("FIRST".equals(summaryFunction.toUpperCase()))
					summaryFunction = "MIN";
				aliasedPropertyName = summaryFunction.toLowerCase() + "(" + aliasedPropertyName + ")";
			}
			orderByPart += "".equals(orderByPart) ? "" : ", ";
			if (fieldName.startsWith("-"))
				orderByPart += aliasedPropertyName + " desc";
			else {
				orderByPart += aliasedPropertyName;
			}
		}
		// useQualifiedClassName is unboxed here and must not be null. It chooses between the fully
		// qualified and the simple entity name.
		String qStr = "select " + selectPart + " from " + (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " "
				+ fromPart;
		boolean skipRowCount = false;
		Map opBinding = getOperationBinding(req);
		if (opBinding != null) {
			skipRowCount = DataUtils.getBoolean(opBinding, "skipRowCount", skipRowCount);
		}
		String qCountStr = null;
		if (!skipRowCount) {
			if (req.isSummary()) {
				// With one group-by field the count is a single count(distinct). With several, the
				// count query returns one row per group and its row count gives the total. With
				// none, no count query is built.
				if (groupByFieldCounter == 1) {
					qCountStr = "select count(distinct " + countQuerySelectPart + ") from ";
					qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart;
				} else if (groupByFieldCounter > 1) {
					qCountStr = "select " + groupByPart + " from ";
					qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart + " group by " + groupByPart;
				}
			} else {
				qCountStr = "select count(" + beanName + ") from ";
				qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart;
			}
		}
		// The count query gets the same where clause, which is why every parameter is bound to
		// both queries.
		if (!"".equals(wherePart)) {
			qStr += " where " + wherePart;
			if (qCountStr != null)
				qCountStr += " where " + wherePart;
		}
		if (!"".equals(groupByPart))
			qStr += " group by " + groupByPart;
		if (!"".equals(orderByPart))
			qStr += " order by " + orderByPart;
		getLogger().log(4, 4, "Query string: " + qStr);
		
		// The parts of the last built query are kept by clause name, and its parameter values are
		// kept under "Parameters".
		createQueryClauses.put(JPQLClauseType.Select.toString(), selectPart);
		createQueryClauses.put(JPQLClauseType.From.toString(), fromPart);
		createQueryClauses.put(JPQLClauseType.Where.toString(), wherePart);
		createQueryClauses.put(JPQLClauseType.Group.toString(), groupByPart);
		createQueryClauses.put(JPQLClauseType.Order.toString(), orderByPart);
		createQueryClauses.put(JPQLClauseType.All.toString(), qStr);
		createQueryClauses.put("Parameters", parameters);

		Query q = m_entityManager.createQuery(qStr);
		Query qCount = qCountStr == null ? null : m_entityManager.createQuery(qCountStr);
		for (int i = 0; i < parameters.size(); i++) {
			String parameterName = (String) parameterNames.get(i);
			Object parameterValue = parameters.get(i);
			Class beanParameterType = (Class) beanParametersTypes.get(i);
			// Each value is cast again to the type recorded for it. For example, LIKE patterns on
			// numeric fields were recorded as String.
			Object typedParameterValue = DataUtils.castValue(parameterValue, beanParameterType, this);
			q.setParameter(parameterName, typedParameterValue);
			if (qCount != null)
				qCount.setParameter(parameterName, typedParameterValue);
			getLogger().log(4, 4,
					"Parameter " + parameterName + ": " + typedParameterValue);
		}
		Query[] ret = { q, qCount };
		return ret;
	}

	@Override
	public boolean supportsSummaryFunction(String functionName) {
		// A null name counts as unsupported. Lookup is by upper case, so "sum" and "SUM" are
		// treated the same.
		if (functionName == null)
			return false;
		return supportedSummaryFunctions.contains(functionName.toUpperCase());
	}

	private List transformQueryResult(List results, List fields) {
		List resultObjects = new ArrayList();
		Iterator i = results.iterator();
		while (i.hasNext()) {
			Object singleResult = i.next();
			Map record = new HashMap();
			// Multi-column rows come back as Object[] and are keyed by position. The fields list
			// must follow the select order, and a single-column row is stored under the first
			// field.
			if (singleResult != null && singleResult.getClass().isArray()) {
				Object[] arrayResult = (Object[]) singleResult;
				for (int y = 0; y < arrayResult.length; y++)
					record.put(fields.get(y), arrayResult[y]);
			} else {
				record.put(fields.get(0), singleResult);
			}
			resultObjects.add(record);
		}
		return resultObjects;
	}

	/**
	 * Returns false for jpa 'tableField' definitions which correspond to java
	 * fields that will not be persisted via the JPA API because they are
	 * declared final, static or transient. Fields not listed there count as
	 * persistent when they are relation fields or have a value XPath.
	 */
	protected boolean isFieldPersistent(String fieldName) {
		if (fieldName == null)
			return false;
		// The first extended config entry with a matching name decides the result, and none of its
		// final, static or transient flags may be true.
		Iterator iterator = extendedConfigFields.iterator();
		while (iterator.hasNext()) {
			Map field = (Map) iterator.next();
			if (fieldName.equals(field.get("name"))) {
				if (!Boolean.TRUE.equals(field.get("extIsFinal")) && !Boolean.TRUE.equals(field.get("extIsStatic"))
						&& !Boolean.TRUE.equals(field.get("extIsTransient")))
					return true;
				return false;
			}
		}
		if (relationFields.get(fieldName) != null)
			return true;
		DSField dsField = getField(fieldName);
		if (dsField != null) {
			String xPath = dsField.getValueXPath();
			if (xPath != null)
				return true;
		}
		return false;
	}
}
