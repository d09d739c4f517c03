package org.lordenor.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.util.DataUtils;
import org.osgi.service.log.LogService;

/**
 * A DataSource contains a List of DSField objects. DSField is a subclass of
 * {@code HashMap} and may be cast to a Map in most circumstances.
 * 
 */
public class DSField extends HashMap {

	/**
	 * Construct ourselves from a Map that describes a field of data, such as
	 * might come from the parsed XML form on disk.
	 * 
	 * @param fieldData
	 *            description of the field from xml definition
	 */
	public DSField(Map fieldData) {
		this(fieldData, null);
	}

	/**
	 * Construct ourselves from a Map that describes a field of data, such as
	 * might come from the parsed XML form on disk.
	 * 
	 * @param fieldData
	 *            description of the field from xml definition
	 * @param ds
	 *            DataSource to which we belong (may be null)
	 */
	@SuppressWarnings("unchecked")
	public DSField(Map fieldData, BasicDataSource ds) {

		// copy from fieldDefinition into our own map - don't take a reference
		// since code changes this Map and we don't want mutations to persist
		// in the original XML object
		DataUtils.mapMerge(fieldData, this);

		//automatically mark the field 'hidden' if ignore=true
		boolean ignore = getBoolean("ignore");
			
		// Only a false or absent hidden gets replaced; an explicit hidden value on an ignored
		// field is kept as true.
		if (ignore) {
			//check if hidden=true explicitly set in schema
			boolean hidden = getBoolean("hidden");
		
			//if the field is being ignored but hidden hasn't been set, assume hidden=true
			if (!hidden) {
				put("hidden", Boolean.TRUE);
			}
		}

		// fields that name a table are not editable unless canEdit is set explicitly
		if (get("tableName") != null && get("canEdit") == null) {
			put("canEdit", Boolean.FALSE);
		}

		// pull explicit type details from ancestor if not specified here on child
		if (get("type") == null && ds != null && ds.getSuper() != null) {

			// pull down base type definition from super
			BasicDataSource superDS = ds.getSuper();
			DSField superField = superDS.getField(this.getName());
			// A super field flagged unknownType does not pass its type down, so the child keeps a
			// null type.
			if (superField != null && superField.getType() != null && !DataUtils.getBoolean(superField, "unknownType")) {
				put("type", superField.getType());
				put("typeInherited", true);
			}
		}

		// This runs after inheritance, so an inherited type also counts as explicitly declared;
		// typeIsDefaulted is true only when neither flag was set.
		if (get("type") != null) {
			put("typeExplicitlyDeclared", true);
		}

		if (ds != null) {
			try {
				// The lookup uses the type from the original fieldData, not the merged map, so a
				// type inherited from the super dataSource above does not select a builtin type
				// here.
				String typeName = (String) fieldData.get("type");
				Map typeDef = ds.getBuiltinType(typeName);
				if (typeDef != null) {

					// Builtin type defaults fill only keys still null, so values from the field
					// definition and the tableName canEdit=false rule above win.
					if (get("hidden") == null && typeDef.get("hidden") != null) {
						put("hidden", typeDef.get("hidden"));
					}
					if (get("canView") == null && typeDef.get("canView") != null) {
						put("canView", typeDef.get("canView"));
					}
					if (get("canSave") == null && typeDef.get("canSave") != null) {
						put("canSave", typeDef.get("canSave"));
					}
					if (get("canEdit") == null && typeDef.get("canEdit") != null) {
						put("canEdit", typeDef.get("canEdit"));
					}
					if (get("sqlStorageStrategy") == null && typeDef.get("sqlStorageStrategy") != null) {
						put("sqlStorageStrategy", typeDef.get("sqlStorageStrategy"));
					}
				}
			} catch (Exception e) {
				// Any failure while applying builtin type defaults is printed and swallowed,
				// leaving the field constructed without those defaults.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when the type of this {@link DSField} was neither declared
	 * explicitly nor inherited from a super dataSource.
	 */
	public boolean typeIsDefaulted() {
		if (!Boolean.TRUE.equals(get("typeExplicitlyDeclared"))
				&& !Boolean.TRUE.equals(get("typeInherited"))) {
			return true;
		}
		return false;
	}

	/**
	 * Helper method to get a boolean value out of the Map.
	 */
	public boolean getBoolean(String key) {
		return DataUtils.getBoolean(this, key);
	}

	/**
	 * The default applies only when the key is absent; any present value is read through
	 * DataUtils.getBoolean.
	 */
	public boolean getBoolean(String key, boolean dft) {
		Object value = get(key);
		if (value == null)
			return dft;
		return getBoolean(key);
	}

	/**
	 * Gets the canonical name of the field.
	 */
	public String getName() {
		return (String) get("name");
	}

	/**
	 * Get whether multiple values are possible.
	 */
	public boolean isMultiple() {
		return getBoolean("multiple");
	}

    /**
     * Get whether the value for this field is derived.
     */
    public boolean isDerived() {
        return getBoolean("derived");
    }

	/**
	 * Get whether a value is required.
	 */
	public boolean isRequired() {
		return getBoolean("required");
	}

	/**
	 * Returns the type of data that this field is.
	 * 
	 * @see Type
	 */
	public String getType() {
		return (String)get("type");
	}

	/**
	 * Returns the maximum length declared for this field, or null if none.
	 */
	public Long getLength() {
		// Null means no length was declared, not a zero length.
		if (get("length") == null)
			return null;
		return new Long(DataUtils.getLong(this, "length"));
	}

	public String getTitle() {
		return get("title") == null ? null : get("title").toString();
	}

	/**
	 * Returns whether this field is (part of) the primary key.
	 */
	public boolean isPrimaryKey() {
		return getBoolean("primaryKey");
	}

	/**
	 * Returns whether this field is a lookup key.
	 */
	public boolean isLookupKey() {
		return getBoolean("lookupKey");
	}
	
	/**
	 * Returns whether this field's value is automatically generated; sequence
	 * fields always are.
	 */
	public boolean isAutoGenerated() {
		if (Type.SEQUENCE.equals(getType())) {
		    return true;
	    }
	    return getBoolean("autoGenerated");
	}

	/**
	 * Return the name of the field that this field is foreign keyed to
	 */
	public String getForeignKey() {
		return (String) get("foreignKey");
	}

	/**
	 * Set the name of the field that this field is foreign keyed to
	 */
	public void setForeignKey(String fk) {
		put("foreignKey", fk);
	}

    /**
     * Returns the native name of the field, falling back to "fieldName" when
     * no "nativeName" is set.
     */
	public String getNativeName() {
		// Returns null when neither nativeName nor fieldName is set.
		return (String) (get("nativeName") != null ? get("nativeName") : get("fieldName"));
	}

	/**
	 * Returns the "uniqueProperty" attribute of this field.
	 */
	public String getUniqueProperty() {
		return (String) get("uniqueProperty");
	}

	/**
	 * Returns whether the "propertiesOnly" flag is set on this field.
	 */
	public boolean isPropertiesOnly() {
		return getBoolean("propertiesOnly");
	}

	/**
	 * Get the XPath from which to read the value of this field.
	 */
	public String getValueXPath() {
	    return (String) get("valueXPath");
	}

	/**
	 * Get the XPath to use when writing values to an XML dataSource.
	 */
	public String getValueWriteXPath() {
	    return (String) get("valueWriteXPath");
    }

	/**
	 * Is this is a field that only contains binary data?
	 */
	public boolean isBinary() {
		String type = getType();
		return type != null && (type.equals("binary") || type.equals("blob") || type.equals("imageFile"));
	}

	/**
	 * Returns a property that came from the parsed XML form on disk. This
	 * generic mechanism is used for developer-specified properties that are not
	 * understood by the framework itself.
	 */
	public String getProperty(String property) {
		return (String) get(property);
	}

	/**
	 * Get validators for this field declaration.
	 */
	public List getValidators() {
		return (List)get("validators");
	}

	/**
	 * Return the spec for this field that inherits data from another field.
	 */
	public String getIncludeFrom() {
		return getProperty("includeFrom");
	}

	/**
	 * Returns null when there is no includeFrom, or when the spec does not resolve to both a
	 * dataSource and a field.
	 */
	public IncludeFromDefinition getIncludeFromDefinition(LogService log, DSRequest dsRequest) {
		String text = (String) get("includeFrom");
		if (text == null) return null;
		IncludeFromDefinition work = new IncludeFromDefinition(this, text, dsRequest);
		if (work.getDataSource() != null && work.getIncludedField() != null)
			return work;
		return null;
	}

	/**
	 * Leading slashes are stripped and the rest turned into dotted form, e.g. " /a/b/c " gives
	 * "a.b.c"; with no valueXPath the field name is used.
	 */
	public String getBeanPropertyName() {
		String propertyName = getValueXPath();
		if (propertyName != null) {
			propertyName = propertyName.trim();
			while (propertyName.startsWith("/")) {
				propertyName = propertyName.substring(1);
			}
			propertyName = propertyName.replace('/', '.');	
		} else {
			propertyName = getName();		
		}
		return propertyName;
	}

	/**
	 * True only for binary, blob or imageFile types with encodeInResponse set; it defaults to
	 * false.
	 */
	public boolean shouldEncodeInResponse() {
		if (isBinary()) {
			if (getBoolean("encodeInResponse", false)) {
				return true;
			}
		}
		return false;
	}

	public boolean canView() {
		return DataUtils.getBoolean(this, "canView", true);
	}

	public boolean isInapplicable() {
		return DataUtils.getBoolean(this, "inapplicable", false);
	}

	/**
	 * Returns 1 for an outer join, 0 otherwise.
	 */
	public int getJoinType() {
		if ("outer".equals(get("joinType"))) {
			return 1;
		}
		return 0;
	}

	public boolean ignore() {
		return DataUtils.getBoolean(this, "ignore", false);
	}

	public String getNativeFK() {
		return (String)get("nativeFK");
	}

	public String getMimeType() {
		return (String)get("mimeType");
	}

	public void setMimeType(String mimeType) {
		put("mimeType", mimeType);
	}

	public Boolean shouldIgnoreTextMatchStyle() {
		return DataUtils.getBooleanObject(this, "ignoreTextMatchStyle");
	}

	public void setIgnoreTextMatchStyle(Boolean value) {
		put("ignoreTextMatchStyle", value);
	}

	/**
	 * Returns whether the "lenientXPath" flag is set on this field.
	 */
	public boolean isLenientXPath() {
		return DataUtils.getBoolean(this, "lenientXPath", false);
	}

	/**
	 * A List valueMap is turned into a new Map keyed by each value's toString, e.g. [1, 2] gives
	 * {"1"=1, "2"=2}; changes to that map do not reach this field. A Map valueMap is returned as
	 * is.
	 */
	public Map<String, Object> getValueMap() {
		Object values = get("valueMap");
		if (values == null) {
			return null;
		}
		if (values instanceof Map) {
			return (Map<String,Object>)values;
		}
		// Any valueMap that is neither a Map nor a List fails here with a ClassCastException; a
		// null element fails on toString.
		List valueList = (List)values;
		Map<String,Object> map = new HashMap<String,Object>();
		for (Object value : valueList) {
			map.put(value.toString(), value);
		}
		return map;
	}

	public String getMultipleStorage() {
		return getProperty("multipleStorage");
	}

	public String getMultipleStorageSeparator() {
		return getProperty("multipleStorageSeparator");
	}

	public String getMultipleValueSeparator() {
		String separator = getProperty("multipleValueSeparator");
		// Defaults to comma plus space when no separator is configured.
		return (separator != null)? separator : ", ";
	}

	/**
	 * Names of the built in types.
	 *
	 */
	public static final class Type {

		public static final String TEXT = "text";

		public static final String BOOLEAN = "boolean";

		public static final String INTEGER = "integer";

		public static final String FLOAT = "float";

		public static final String DATE = "date";

		public static final String DATETIME = "datetime";

		public static final String TIME = "time";

		public static final String ENUM = "enum";

		public static final String INT_ENUM = "intEnum";
		
		public static final String SEQUENCE = "sequence";
		
		public static final String LINK = "link";

		public static final String IMAGE = "image";

		public static final String BINARY = "binary";

		public static final String IMAGE_FILE = "imageFile";

		public static final String MODIFIER = "modifier";
		
		public static final String MODIFIER_TIMESTAMP = "modifierTimestamp";
		
		public static final String CREATOR = "creator";
		
		public static final String CREATOR_TIMESTAMP = "creatorTimestamp";
	}	
}
