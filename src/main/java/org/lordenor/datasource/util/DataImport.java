package org.lordenor.datasource.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.interfaces.IDataImporter;
import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * Imports comma-delimited text as DataExport writes it: a header row of field names, then one
 * record per row, values in double quotes with inner quotes doubled. Each record is added through
 * its own "add" DSRequest, so it is validated like any other add.
 */
public class DataImport implements IDataImporter {

	/**
	 * Injected by Dependency Manager.
	 */
	private volatile IDataSourceManager m_dataSourceManager;

	/**
	 * Stops at the first record that is not added, with an Exception whose message carries
	 * LINE_NUMBER (the line the record starts on), the response status and its errors (or its
	 * data for a plain failure). Records added before it stay added. An empty cell, which is what
	 * DataExport writes for null, leaves the field out.
	 */
	@Override
	public long importToDataSource(Reader reader, String dataSourceId) throws Exception {
		Rows rows = new Rows(reader);
		List<String> header = rows.next();
		long added = 0;
		int line = rows.line;
		// Empty input gives no header, and 0 is returned.
		for (List<String> row; header != null && (row = rows.next()) != null; line = rows.line) {
			// blank line
			if (row.size() == 1 && row.get(0).isEmpty()) continue;
			Map record = new HashMap();
			// Cells beyond the header are ignored; a short row leaves the missing fields out.
			for (int i = 0; i < header.size() && i < row.size(); i++) {
				if (!row.get(i).isEmpty()) record.put(header.get(i), row.get(i));
			}
			DSRequest dsRequest = new DSRequest(m_dataSourceManager, dataSourceId, "add");
			dsRequest.setValues(record);
			DSResponse dsResponse = dsRequest.execute();
			if (!dsResponse.statusIsSuccess()) {
				Map report = new LinkedHashMap();
				report.put(LINE_NUMBER, line);
				report.put("status", dsResponse.getStatus());
				report.put("errors", dsResponse.getErrors() != null ? dsResponse.getErrors() : dsResponse.getData());
				throw new Exception("Import into " + dataSourceId + " failed: " + report);
			}
			// Counts affected rows as the response reports them, not records read.
			added += dsResponse.getAffectedRows();
		}
		return added;
	}

	/**
	 * Splits the text into rows of values. A row ends at an unquoted CR, LF or CRLF; line counts
	 * the line breaks read so far, including those inside quoted values, so after next() it is the
	 * line the following row starts on.
	 */
	private static class Rows {
		PushbackReader in;
		int line = 1;

		Rows(Reader reader) {
			in = new PushbackReader(reader);
		}

		List<String> next() throws IOException {
			int c = in.read();
			// Text ending in a line break yields no trailing empty row.
			if (c == -1) return null;
			List<String> row = new ArrayList<String>();
			StringBuilder value = new StringBuilder();
			boolean quoted = false;
			for (int prev = -1;; prev = c, c = in.read()) {
				if (c == '"') {
					// Inside quotes, a doubled quote is a literal one; any other next character
					// closes the value.
					if (quoted && (c = in.read()) != '"') {
						// closing quote; c is the character after it
						quoted = false;
						if (c != -1) in.unread(c);
						c = '"';
					} else if (!quoted) {
						quoted = true;
					} else {
						value.append('"');
					}
				} else if (c == -1 || !quoted && (c == ',' || c == '\r' || c == '\n')) {
					row.add(value.toString());
					value.setLength(0);
					if (c == ',') continue;
					// CRLF counts as one break; any other character after a CR goes back for the
					// next row.
					if (c == '\r' && (c = in.read()) != '\n' && c != -1) in.unread(c);
					line++;
					return row;
				} else {
					// A CR, or an LF not right after a CR, counts, so a CRLF inside quotes adds
					// one line.
					if (c == '\r' || c == '\n' && prev != '\r') line++;
					value.append((char) c);
				}
			}
		}
	}
}
