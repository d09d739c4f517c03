/*
 * Resolves an include-from declaration into live data source and field objects, then copies that
 * field's properties onto the local field. An include-from declaration is a path such as
 * "DS1.DS2.field" that names a field on a related data source. A definition comes either from
 * parsing a text path in a constructor or from an IncludeFromInfo through create. Both paths look
 * names up in a per-request data source cache and fall back to the request's data source manager.
 * prepareField runs after resolution: it prepares any nested targetIncludeFrom first and builds a
 * valueXPath from the Relation chain. The forField family picks one definition out of a list by
 * local or included field name.
 */
package org.lordenor.datasource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;

public class IncludeFromDefinition {
	public static Util.Logger log = Util.getLogger();

	/**
	 * A regex, not a literal, because String.split takes a regex; use it only with regex-taking
	 * methods. It separates the local name from the path in 'localName!DataSource.field'.
	 */
	public static final String DYNAMIC_NAME_TOKEN = "\\!";

	/*
	 * Refers to the source side DataSource object & field that will hold the
	 * target value - may be inferred, for example when deriving from criteria
	 * on a field
	 */
	private IDataSource thisDataSource;
	/**
	 * Name of the local field that receives the value; for a text path it is the part before '!'
	 * or else the last path segment.
	 */
	private String thisFieldName;
	/**
	 * Last segment of the path: the field read from the final data source.
	 */
	private String includedFieldName;
	private DSField thisField;
	private DSField includedField;
	/**
	 * The path without its last segment, e.g. "A.B" for "A.B.name".
	 */
	private String includePath;
	// in case select through foreign-key-to-foreign-key links
	private IDataSource[] dataSources;
	/**
	 * Parallel to dataSources: index i names the data source at dataSources[i], and the last entry
	 * is the one holding includedField.
	 */
	private String[] dataSourceNames;
	/**
	 * Next link when the included side is itself an include-from; prepareField and getAlias follow
	 * it recursively.
	 */
	private IncludeFromDefinition targetIncludeFrom;
	private boolean isCriteria;
	private boolean isSortBy;
	private boolean isDynamic;
	private Relation relation;
	private DSRequest dsRequest;
	/**
	 * Set at the end of a full prepareField run, so later calls skip the property copying.
	 */
	private boolean prepared = false;
	private boolean targetInspected = false;
	private String includeVia;
	private boolean inError;

	/**
	 * Create an IncludeFromDefinition (if necessary) from an IncludeFromInfo.
	 */
	public static IncludeFromDefinition create(IDataSourceManager dsMan, IncludeFromInfo info,
		DSRequest dsRequest) {
		// A null info also ends the recursion through getTargetIncludeFrom at the bottom of this
		// method.
		if (info == null) {
			return null;
		}

		// The request's shared map of data source instances; new lookups are put back into it so
		// later definitions in the same request reuse them.
		Map dsObjectsMap = dsRequest.getCachedDataSourceInstances();

		IncludeFromDefinition def = new IncludeFromDefinition();
		try {
			def.thisDataSource = dsRequest.getDataSource();

		} catch (Exception e) {
			// leave thisDataSource unset
		}
		def.thisFieldName = info.getThisFieldName();

		def.includedFieldName = info.getIncludedFieldName();
		def.includePath = info.getIncludePath();
		def.includeVia = info.getIncludeVia();
		def.dataSourceNames = info.getDataSourceNames();
		// These role flags start false whatever the info holds; they can be set afterwards through
		// the setters.
		def.isCriteria = false;
		def.isSortBy = false;
		def.isDynamic = false;

		def.relation = Relation.create(dsMan, info.getRelation(), dsObjectsMap, dsRequest);
		def.prepared = info.isPrepared();
		def.targetInspected = info.isTargetInspected();

		// The array has one slot per name, and a blank name or a failed lookup leaves a null in
		// that slot rather than shifting later entries.
		def.dataSources = new IDataSource[def.dataSourceNames.length];
		for (int i = 0; i < def.dataSourceNames.length; i++) {
			String dsName = def.dataSourceNames[i];
			if (dsName == null || "".equals(dsName.trim())) {
				continue;
			}

			// This is the related datasource from which we pull values.
			IDataSource ds = (IDataSource) dsObjectsMap.get(dsName);
			if (ds == null) {
				try {
					// On a map miss the manager builds the instance and it is cached for the rest
					// of the request; a failure is logged and the slot stays null.
					ds = dsMan.get(dsName, dsRequest);
					dsObjectsMap.put(dsName, ds);
				} catch (Exception ex) {
					log.log(
						2,
						2,
						"Failed to create data source '" +
							dsName +
							"'.",
						ex
					);
				}
			}
			def.dataSources[i] = ds;
		}

		def.thisField = def.thisDataSource.getField(def.thisFieldName);
		// Resolved on the last data source in the chain; it stays null when the chain is empty or
		// its last slot is null.
		def.includedField = def.getDataSource() == null ? null : def.getDataSource().getField(
			def.includedFieldName);
		// This recursion builds the whole nested chain and stops where the info has no target.
		def.targetIncludeFrom = IncludeFromDefinition.create(dsMan, info.getTargetIncludeFrom(),
			dsRequest);
		return def;
	}

	/**
	 * Used only by create, which fills the fields itself.
	 */
	private IncludeFromDefinition() {
	}

	/**
	 * Returns true if inclusion field was defined as including a target value otherwise false
	 */
	public static boolean isDynamicInclusion(String config) {
		// Returns true when the text splits into exactly two pieces on '!', or failing that on
		// '.'. "owner!Customer.name" gives two pieces on '!' and "Customer.name" gives two on '.',
		// so both are true. "A.B.name" gives three pieces on '.', so it is false.
		String[] parsedDynamic = config.split(DYNAMIC_NAME_TOKEN);
		if (parsedDynamic.length == 2) {
			return true;
		}

		parsedDynamic = config.split("\\.");
		if (parsedDynamic.length == 2) {
			return true;
		}
		return false;
	}

	public static IncludeFromDefinition forSortByField(List list, String fieldName,
		boolean isRelated) {
		// In sortBy mode an entry flagged isSortBy wins; otherwise the first name match is
		// returned.
		return forField(list, fieldName, null, isRelated, false, true);
	}

	/**
	 * Criteria lookups always parse fieldName as a related path and prefer entries flagged as
	 * criteria.
	 */
	public static IncludeFromDefinition forCriteriaField(List list, String fieldName) {
		return forField(list, fieldName, null, true, true, false);
	}

	/**
	 * Matches on each entry's local field name; ds goes unused because relatedField is false.
	 */
	public static IncludeFromDefinition forThisField(List list, String fieldName, DataSource ds) {
		return forField(list, fieldName, ds, false, false, false);
	}

	/**
	 * Matches the included field name and the last data source name; ds supplies that data source
	 * name when fieldName has no dot.
	 */
	public static IncludeFromDefinition forRelatedField(List list, String fieldName, DataSource ds) {
		return forField(list, fieldName, ds, true, false, false);
	}

	public static IncludeFromDefinition forField(List list, String fieldName, DataSource ds,
		boolean relatedField, boolean criteria, boolean sortBy) {
		// Returns null for a null list, a null fieldName, or no acceptable match.
		if (list == null) {
			return null;
		}

		String dsName = null;
		// A related name is split into data source and field. "owner!Customer.name" gives dsName
		// "Customer" and fieldName "name". "A.B.name" gives "B" and "name", the last data source
		// in the chain, which is what each entry's getDataSourceName returns.
		if (relatedField) {
			String[] parsed = fieldName.split(DYNAMIC_NAME_TOKEN);
			if (parsed.length == 2) {
				parsed = parsed[1].split("\\.");
			} else {
				parsed = fieldName.split("\\.");
			}

			if (parsed.length > 1) {
				dsName = parsed[parsed.length - 2];
				fieldName = parsed[parsed.length - 1];
			} else {
				// A bare field name takes its data source name from ds, or an empty name when ds
				// is null.
				dsName = (ds == null ? "" : ds.getName());
			}
		}

		IncludeFromDefinition bestSoFar = null;
		Iterator i = list.iterator();
		while (i.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
			// Unrelated lookups compare thisFieldName; related lookups compare includedFieldName
			// and the last data source name.
			if (fieldName != null &&
				((!relatedField && fieldName.equals(incFrom.getThisFieldName())) || (relatedField &&
					fieldName.equals(incFrom.getIncludedFieldName()) && dsName.equals(incFrom
					.getDataSourceName())))) {
				// In criteria and sortBy mode, the first entry carrying the matching flag is
				// returned at once, and the first name match is kept as a fallback. In plain mode
				// criteria entries are skipped and no fallback is kept, so only a non-criteria
				// entry can be returned.
				if (criteria) {
					if (incFrom.isCriteria()) {
						return incFrom;
					}
					if (bestSoFar == null) {
						bestSoFar = incFrom;
					}
				} else if (sortBy) {
					if (incFrom.isSortBy()) {
						return incFrom;
					}
					if (bestSoFar == null) {
						bestSoFar = incFrom;
					}
				} else {
					if (!incFrom.isCriteria()) {
						return incFrom;
					}
				}
			}
		}
		return bestSoFar;
	}

	public IncludeFromDefinition(String text, DSRequest dsRequest) {
		this(null, text, dsRequest);
	}

	/**
	 * Parses text in one of three forms: 'local!DS.field', 'DS.field' or 'DS1.DS2.field'. On any
	 * parse or lookup failure it returns early, leaving the later fields unset and includedField
	 * null.
	 */
	public IncludeFromDefinition(DSField field, String text, DSRequest dsRequest) {
		this.dsRequest = dsRequest;

		// This is the datasource that owns this field and which we set values
		// on.
		try {
			this.thisDataSource = dsRequest.getDataSource();
		} catch (Exception e) {
			// leave thisDataSource unset
		}

		if (text != null) {
			if (field == null) {
				// Allow for the name of the field to be specified separately in
				// the path.
				// In this case the separator is a '!' character
				String[] parsedDynamic = text.split(DYNAMIC_NAME_TOKEN);
				if (parsedDynamic.length == 2) {
					// 'owner!Customer.name' gives thisFieldName "owner" and leaves "Customer.name"
					// to be parsed as the path.
					this.thisFieldName = parsedDynamic[0];
					text = parsedDynamic[1];
				} else {
					parsedDynamic = text.split("\\.");
					if (parsedDynamic.length > 1) {
						// Without '!', the local name defaults to the last segment, e.g. "name"
						// for "Customer.name".
						this.thisFieldName = parsedDynamic[parsedDynamic.length - 1];
					} else {
						log.log(
							2,
							2,
							"Found invalid dynamic field definition '" +
								text +
								"'.  Should be of the form 'localName!dataSourceName.fieldName', " +
								"or simply 'dataSourceName.fieldName' for criteria values or " +
								"output fields where the desired localName is the same as the" +
								"field name on the related DataSource. You can also define multiple " +
								"data sources to request certain path to connect indirectly related " +
								"data source: 'dataSourceName1.dataSourceName2.fieldName'."
						);
						return;
					}
				}
			}

			// Text must contain at least one '.' here; 'local!DS', with no field after the data
			// source, also fails this check.
			String[] parsed = text.split("\\.");
			if (parsed.length < 2) {
				if (field != null) {
					log.log(
						2,
						2,
						"Field " +
							field.getName() +
							" has invalid IncludeFromDefinition definition: '" +
							text +
							"'.  Should be of the form 'dataSourceName.fieldName'. " +
							"You can also define multiple data sources to request certain " +
							" path to connect indirectly related data sources: " +
							"'dataSourceName1.dataSourceName2.fieldName'."
					);
				} else {
					log.log(
						2,
						2,
						"Found invalid dynamic field definition '" +
							text +
							"'.  Should be of the form 'localName!dataSourceName.fieldName', " +
							"or simply 'dataSourceName.fieldName' for criteria values or " +
							"output fields where the desired localName is the same as the " +
							"field name on the related DataSource. You can also define multiple " +
							"data sources to request certain path to connect indirectly related " +
							"data source: 'dataSourceName1.dataSourceName2.fieldName'."
					);
				}
				return;
			}

			// Splits at the last dot: "A.B.name" gives includePath "A.B" and includedFieldName
			// "name".
			this.includePath = text.substring(0, text.lastIndexOf("."));
			this.includedFieldName = text.substring(text.lastIndexOf(".") + 1);

			// A given field overrides any name parsed from the text and supplies includeVia from
			// its own property.
			if (field != null) {
				thisField = field;
				this.thisFieldName = field.getName();
				this.includeVia = field.getProperty("includeVia");
			}

			// One slot per segment before the field, e.g. two for "A.B.name".
			this.dataSources = new IDataSource[parsed.length - 1];
			this.dataSourceNames = new String[parsed.length - 1];

			try {
				for (int i = 0; i < parsed.length - 1; i++) {
					String dsName = parsed[i];

					// Get the related datasources (which can be chained if the
					// relationship is between two
					// data sources which are not directly related, but through
					// one or more intermediate
					// data sources.

					IDataSource ds = dsRequest.getCachedDataSourceInstance(dsName);
					// On a cache miss, ask the manager and store the result for the rest of the
					// request.
					if (ds == null) {
						ds = dsRequest.getDataSourceManager().get(dsName, dsRequest);
						dsRequest.cacheDataSourceInstance(dsName, ds);
					}
					// An unresolvable name stops construction with dataSources partly filled and
					// includedField null; a lookup exception below has the same effect.
					if (ds == null) {
						return;
					}

					this.dataSources[i] = ds;
					this.dataSourceNames[i] = dsName;
				}
			} catch (Exception e) {
				return;
			}

			// The included field always comes from the last data source in the chain.
			includedField = dataSources[dataSources.length - 1].getField(includedFieldName);
		}
	}

	/**
	 * Copies field properties from the included field (which is the field
	 * referred to in the relation path) and copies these into the this field
	 * (which is the field on the datasource we want to include the values
	 * into).
	 */
	public void prepareField() {
		// Nothing can be copied until both ends are resolved; prepared stays false.
		if (thisField == null || includedField == null) {
			return;
		}

		// Nested links are prepared first, even when this definition is already prepared.
		if (this.targetIncludeFrom != null) {
			targetIncludeFrom.prepareField();
		}

		if (isPrepared()) {
			return;
		}

		// Every change made to thisField is mirrored into the raw config entry for this field, so
		// both views stay in step.
		Map configField = null;
		Map configFieldsList = (Map) thisDataSource.getConfig().get("fields");
		if (configFieldsList != null) {
			configField = (Map) configFieldsList.get(thisField.getName());
		}

		// Only an explicit true survives; anything else becomes an explicit "false" on both the
		// field and its config.
		if (!thisField.getBoolean("canEdit")) {
			thisField.put("canEdit", "false");
			if (configField != null) {
				configField.put("canEdit", "false");
			}
		}

		// If lenientXPath is not set, explicitly set it to "false"
		if (!thisField.getBoolean("lenientXPath")) {
			thisField.put("lenientXPath", "false");
			if (configField != null) {
				configField.put("lenientXPath", "false");
			}
		}

		// Copy properties from the included field
		for (Iterator i = includedField.keySet().iterator(); i.hasNext();) {
			Object propertyName = i.next();
			if (propertyName == null) {
				continue;
			}

			// We skip certain properties:
			// primary key, foreign key, required, validators,
			// editRequires, initRequires, updateRequires
			if ("primaryKey".equals(propertyName) || "foreignKey".equals(propertyName) ||
				"required".equals(propertyName) || "validators".equals(propertyName) ||
				propertyName.toString().startsWith("editRequires") ||
				propertyName.toString().startsWith("updateRequires") ||
				propertyName.toString().startsWith("initRequires")) {
				continue;
			}

			// type is always copied over
			if ("type".equals(propertyName)) {
				thisField.put(propertyName, includedField.get(propertyName));

				if (configField != null) {
					configField.put(propertyName, includedField.get(propertyName));
				}
				continue;
			}

			// Otherwise, don't overwrite any of the field properties configured
			// on
			// this field
			if (!thisField.containsKey(propertyName)) {
				thisField.put(propertyName, includedField.get(propertyName));
				if (configField != null) {
					configField.put(propertyName, includedField.get(propertyName));
				}
			}
		}

		// Build valueXPath from the names of the "from" fields along the
		// relation chain, separated by '/'.
		if (thisDataSource.handlesRelations()) {
			Relation r = getRelation();
			String propertyName = null;
			// Example: relations whose first from-fields are "orderId" and then "customerId", with
			// included field "name", give "orderId/customerId/name". Only the first from-field of
			// each relation is used.
			for (; r != null; r = r.getNextRelation()) {
				if (propertyName == null) {
					propertyName = r.getFromFields().get(0).getName();
				} else {
					propertyName = propertyName + "/" + r.getFromFields().get(0)
						.getName();
				}
			}

			// We've reached the end of the chain of relations so now add the
			// field name that we're a foreign-key
			// to. This can either be an indirect foreign-key definition in which
			// case we use its valueXPath, or
			// if it's a direct foreign-key definition then we simply use the
			// name of the field.
			if (getTargetIncludeFrom() != null) {
				// For an indirect link, the included field's own valueXPath is appended instead of
				// its name, extending the path through the nested chain.
				propertyName = propertyName + "/" + includedField.getValueXPath();
			} else {
				propertyName = propertyName + "/" + includedFieldName;
			}

			thisField.put("valueXPath", propertyName);
			if (configField != null) {
				configField.put("valueXPath", propertyName);
			}
		}

		// Set only after a complete run; the early returns above leave it unchanged.
		prepared = true;
	}

	/**
	 * Gets the "to" alias of the final relation in the relationship chain
	 * defined for this IncludeFrom definition
	 */
	public String getAlias() {
		return getAlias(true);
	}

	/**
	 * With inspectTarget set, a nested definition answers instead, and its own getAlias recurses
	 * in turn, so the deepest link's alias is returned. Otherwise the last relation's to-alias is
	 * returned, or null when there is no relation.
	 */
	public String getAlias(boolean inspectTarget) {
		String alias = null;
		if (inspectTarget && this.targetIncludeFrom != null) {
			return this.targetIncludeFrom.getAlias();
		}
		for (Relation r = this.relation; r != null; r = r.getNextRelation()) {
			alias = r.getToAlias();
		}
		return alias;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public String getIncludeVia() {
		return includeVia;
	}

	public void setIncludeVia(String includeVia) {
		this.includeVia = includeVia;
	}

	public String getDataSourceName() {
		// Returns the last name in the chain, the data source that holds the included field; null
		// when no names are set.
		if (dataSourceNames == null || dataSourceNames.length == 0) {
			return null;
		}
		return dataSourceNames[dataSourceNames.length - 1];
	}

	public IDataSource getDataSource() {
		// Returns the final slot, which can itself be null if that lookup failed in create.
		if (dataSources == null || dataSources.length == 0) {
			return null;
		}
		return dataSources[dataSources.length - 1];
	}

	public IDataSource[] getDataSources() {
		return dataSources;
	}

	public void setDataSources(DataSource[] dataSources) {
		this.dataSources = dataSources;
	}

	public String[] getDataSourceNames() {
		return dataSourceNames;
	}

	public void setDataSourceNames(String[] dataSourceNames) {
		this.dataSourceNames = dataSourceNames;
	}

	public String getIncludePath() {
		return includePath;
	}

	public void setIncludePath(String includePath) {
		this.includePath = includePath;
	}

	public DSField getIncludedField() {
		return includedField;
	}

	public void setIncludedField(DSField includedField) {
		this.includedField = includedField;
	}

	public String getIncludedFieldName() {
		return includedFieldName;
	}

	public void setIncludedFieldName(String includedFieldName) {
		this.includedFieldName = includedFieldName;
	}

	public DSField getThisField() {
		return thisField;
	}

	public void setThisField(DSField thisField) {
		this.thisField = thisField;
	}

	public String getThisFieldName() {
		return thisFieldName;
	}

	public void setThisFieldName(String thisFieldName) {
		this.thisFieldName = thisFieldName;
	}

	public IncludeFromDefinition getTargetIncludeFrom() {
		return targetIncludeFrom;
	}

	public void setTargetIncludeFrom(IncludeFromDefinition targetIncludeFrom) {
		this.targetIncludeFrom = targetIncludeFrom;
	}

	public boolean isCriteria() {
		return isCriteria;
	}

	public void setCriteria(boolean isCriteria) {
		this.isCriteria = isCriteria;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	public boolean isSortBy() {
		return isSortBy;
	}

	public void setSortBy(boolean isSortBy) {
		this.isSortBy = isSortBy;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public boolean isInError() {
		return inError;
	}

	public void setInError(boolean inError) {
		this.inError = inError;
	}

	public IDataSource getThisDataSource() {
		return thisDataSource;
	}

	public void setThisDataSource(DataSource thisDataSource) {
		this.thisDataSource = thisDataSource;
	}

	public boolean isTargetInspected() {
		return targetInspected;
	}

	public void setTargetInspected(boolean targetInspected) {
		this.targetInspected = targetInspected;
	}

	@Override
	public String toString() {
		// Debug dump with one property per line and nulls printed as "null". Data source names
		// print in brackets with null slots skipped, and the nested target prints through its own
		// toString.
		StringBuffer rtn = new StringBuffer();
		rtn.append(
			"thisField: " +
				(thisField == null ? "null" : DataUtils.prettyPrint(null, thisField))
		);
		rtn.append("\n");
		rtn.append("thisFieldName: " + (thisFieldName == null ? "null" : thisFieldName));
		rtn.append("\n");

		if (this.dataSources != null) {
			String s = "";
			for (IDataSource ds : dataSources) {
				if (ds != null) {
					s += ", " + ds.getName();
				}
			}
			rtn.append("[" + s + "]");
		} else {
			rtn.append("dataSources: null");
		}
		rtn.append("\n");

		rtn.append("includePath: " + (includePath == null ? "null" : includePath));
		rtn.append("\n");
		rtn.append("includeVia: " + (includeVia == null ? "null" : includeVia));
		rtn.append("\n");
		rtn.append(
			"includedField: " +
				(includedField == null ? "null" : DataUtils.prettyPrint(null,
					includedField))
		);
		rtn.append("\n");
		rtn.append(
			"includedFieldName: " +
				(includedFieldName == null ? "null" : includedFieldName)
		);
		rtn.append("\n");
		rtn.append("inError: " + inError);
		rtn.append("\n");
		rtn.append("isSortBy: " + isSortBy);
		rtn.append("\n");
		rtn.append("isDynamic: " + isDynamic);
		rtn.append("\n");
		rtn.append("relation: " + (relation == null ? "null" : relation.toString()));
		rtn.append("\n");
		rtn.append(
			"targetIncludeFrom: " +
				(targetIncludeFrom == null ? "null" : targetIncludeFrom)
		);
		return rtn.toString();
	}
}
