/*
 * Loads a stored object through a DataSource: loadObject fetches one row matching the given
 * criteria and returns the value held in the configured object column. The column defaults to
 * "object" and the format to "xml". Each setter returns the Repo, so calls can be chained.
 */
package org.lordenor.datasource;

import java.util.Map;

import org.lordenor.datasource.common.util.Util;

public class Repo {
	private Util.Logger log = Util.getLogger();
	private DataSource dataSource;
	private String objectField = "object";
	private String objectFormat = "xml";

	public Repo(DataSource dataSource) {
		this(dataSource, "object", "xml");
	}
	public Repo(DataSource dataSource, String objectField, String objectFormat) {
		this.dataSource = dataSource;
		this.objectField = objectField;
		this.objectFormat = objectFormat;
	}

	public Repo setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		return this;
	}
	public DataSource getDataSource() {
		return dataSource;
	}

	public Repo setObjectField(String obejctField) {
		this.objectField = obejctField;
		return this;
	}
	public String getObjectField() {
		return objectField;
	}

	public Repo setObjectFormat(String obejctFormat) {
		this.objectFormat = obejctFormat;
		return this;
	}
	public String getObjectFormat() {
		return objectFormat;
	}

	public Object loadObject(Map criteria) throws Exception {
		// The value under objectField is returned exactly as stored; objectFormat plays no part in
		// this method.
		Map row = dataSource.fetchSingle(criteria);
		Object o = row.get(objectField);
		return o;
	}

}
