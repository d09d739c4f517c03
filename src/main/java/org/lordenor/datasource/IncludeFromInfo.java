/*
 * A plain holder for the string-level parts of an include-from declaration: the local field name,
 * the chain of data source names, the included field name and path, a RelationInfo, and a nested
 * target declaration. IncludeFromDefinition.create reads these values and resolves the names into
 * live data source and field objects, carrying over the prepared and targetInspected flags.
 */
package org.lordenor.datasource;

import org.osgi.service.log.LogService;

/**
 * Store and carry information about an include-from field declaration. This is
 * an intermediate format between a string configuration declaration and its
 * final runtime implementation.
 */

public class IncludeFromInfo {
	private static LogService log;

	/*
	 * Refers to the source side DataSource object & field that will hold the
	 * target value - may be inferred, for example when deriving from criteria
	 * on a field
	 */
	private String thisDataSourceName;
	private String thisFieldName;
	private String includedFieldName;
	private String includePath;
	private String includeVia;
	/**
	 * Ordered names of the data sources along the include path; the last one owns the included
	 * field, as IncludeFromDefinition.getDataSourceName reads it.
	 */
	private String[] dataSourceNames;
	private RelationInfo relation;
	/**
	 * Nested declaration for an indirect link; IncludeFromDefinition.create turns it into a nested
	 * definition recursively, and a null here ends the chain.
	 */
	private IncludeFromInfo targetIncludeFrom;
	/**
	 * Copied into IncludeFromDefinition, where a true value makes prepareField skip its own
	 * property copying.
	 */
	private boolean prepared = false;
	private boolean targetInspected = false;

	public String getThisDataSourceName() {
		return thisDataSourceName;
	}

	public void setThisDataSourceName(String thisDataSourceName) {
		this.thisDataSourceName = thisDataSourceName;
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

	public String getIncludeVia() {
		return includeVia;
	}

	public void setIncludeVia(String includeVia) {
		this.includeVia = includeVia;
	}

	public String getIncludedFieldName() {
		return includedFieldName;
	}

	public void setIncludedFieldName(String includedFieldName) {
		this.includedFieldName = includedFieldName;
	}

	public static LogService getLog() {
		return log;
	}

	public static void setLog(LogService log) {
	}

	public RelationInfo getRelation() {
		return relation;
	}

	public void setRelation(RelationInfo relation) {
		this.relation = relation;
	}

	public IncludeFromInfo getTargetIncludeFrom() {
		return targetIncludeFrom;
	}

	public void setTargetIncludeFrom(IncludeFromInfo targetIncludeFrom) {
		this.targetIncludeFrom = targetIncludeFrom;
	}

	public String getThisFieldName() {
		return thisFieldName;
	}

	public void setThisFieldName(String thisFieldName) {
		this.thisFieldName = thisFieldName;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public boolean isTargetInspected() {
		return targetInspected;
	}

	public void setTargetInspected(boolean targetInspected) {
		this.targetInspected = targetInspected;
	}

	@Override
	public String toString() {
		// Dumps one property per line for debugging; the nested targetIncludeFrom is appended
		// through its own toString, so the chain prints recursively.
		StringBuffer rtn = new StringBuffer();
		rtn.append("thisDataSourceName: " + thisDataSourceName);
		rtn.append("\n");
		rtn.append("thisFieldName: " + thisFieldName);
		rtn.append("\n");
		rtn.append("dataSources: " + dataSourceNames);
		rtn.append("\n");
		rtn.append("includePath: " + (includePath == null ? "null" : includePath));
		rtn.append("\n");
		rtn.append("includeVia: " + (includeVia == null ? "null" : includeVia));
		rtn.append("\n");
		rtn.append(
			"includedFieldName: " +
				(includedFieldName == null ? "null" : includedFieldName)
		);
		rtn.append("\n");
		rtn.append("relation: " + (relation == null ? "null" : relation.toString()));
		rtn.append("\n");
		rtn.append(
			"targetIncludeFrom: " +
				(targetIncludeFrom == null ? "null" : targetIncludeFrom)
		);
		rtn.append("\n");
		rtn.append("prepared: " + prepared);
		rtn.append("\n");
		rtn.append("targetInspected: " + targetInspected);
		return rtn.toString();
	}
}
