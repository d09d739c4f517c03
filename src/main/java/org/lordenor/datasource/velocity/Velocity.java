package org.lordenor.datasource.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.util.DataUtils;

/**
 * Evaluates Velocity templates and conditions on one shared engine.
 */
public class Velocity {
	private static final Util.Logger log = Util.getLogger();

	private static VelocityEngine engine;

	/**
	 * The shared engine, built on first use. Velocity loads its own classes by name through the
	 * thread context class loader, so that is Velocity's own loader while the engine starts.
	 */
	public static synchronized VelocityEngine getEngine() throws Exception {
		// Checked under the class lock, so only one engine is ever initialized.
		if (engine == null) {
			VelocityEngine newEngine = new VelocityEngine();
			Thread thread = Thread.currentThread();
			ClassLoader saved = thread.getContextClassLoader();
			thread.setContextClassLoader(VelocityEngine.class.getClassLoader());
			try {
				newEngine.init();
			} finally {
				// Restored even when init throws, so the calling thread keeps its own loader.
				thread.setContextClassLoader(saved);
			}
			// Assigned only after init succeeds; a failed init leaves engine null and the next
			// call tries again.
			engine = newEngine;
		}
		return engine;
	}

	/**
	 * Renders the template over a copy of context, with the data source as "dataSource" when the
	 * context has none; name tags the evaluation in the log. A failure is thrown when throwOnError is
	 * set (queries), else logged and the template is returned as it was (messages).
	 */
	public static String evaluateAsString(String template, Map context, String name, IDataSource dataSource, boolean throwOnError) throws Exception {
		// A copy, so adding dataSource never changes the caller's map.
		Map vars = new HashMap(context);
		// A key present with a null value is replaced too, since get returns null for both.
		if (dataSource != null && vars.get("dataSource") == null)
			vars.put("dataSource", dataSource);
		StringWriter out = new StringWriter();
		try {
			getEngine().evaluate(new VelocityContext(vars), out, name, template);
		} catch (Exception e) {
			if (throwOnError)
				throw e;
			log.log(2, 2, "Velocity evaluation failed for " + name + ", template kept as is", e);
			return template;
		}
		return out.toString();
	}

	/** Whether the Velocity condition holds; a failure is thrown. */
	public static Boolean evaluateBooleanExpression(String expression, Map context, String name, IDataSource dataSource) throws Exception {
		// With "$x > 3" this renders "true" or "false"; trim drops surrounding whitespace, and any
		// other output reads as false.
		String result = evaluateAsString("#if(" + expression + ")true#{else}false#end", context, name, dataSource, true);
		return Boolean.valueOf(result.trim());
	}

	/** The template variables of a request. */
	public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
		Map map = new HashMap();
		map.put("dsRequest", dsRequest);
		map.put("dataSource", dsRequest.getDataSource());
		map.put("criteria", dsRequest.getCriteria());
		// The same criteria object is also offered as "where".
		map.put("where", dsRequest.getCriteria());
		map.put("values", dsRequest.getValues());
		map.put("oldValues", dsRequest.getOldValues());
		map.put("advancedCriteria", new AdvancedCriteriaHandler(dsRequest));
		map.put("dataSources", new DataSourcesHandler(dsRequest));
		map.put("util", new DataUtils());
		map.put("log", log);
		return map;
	}
}
