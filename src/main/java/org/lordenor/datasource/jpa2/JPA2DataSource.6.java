package org.lordenor.datasource.jpa2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.amdatu.jta.Transactional;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.interfaces.IDataSourceRequestManager;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.util.DataUtils;

/**
 * Under JTA REQUIRES_NEW, each call runs in its own new transaction, and any transaction already
 * active is suspended.
 */
@Transactional(Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource implements IJPADataSource,
		IFreeResourcesHandler, IDataSourceRequestManagerCompletionCallback
{
	public final static Character ESCAPE_CHARACTER = '~'; //$NON-NLS-1$
	protected String beanName;
	protected Class beanClass;
	protected Map<String, String> fromBeans;
	protected boolean strictSQLFiltering;
	private Boolean jpaInitialized = false;
	private Map additionalFields;
	private Map tempConfig;
	private JPA2ConnectionHolder connectionHolder;

	/**
	 * Get the aliased property name for a given DS field.
	 *
	 * If the parent path of the field's bean property is registered in <code>fromBeans</code>
	 * (keyed by <code>beanName + "." + path</code>), the registered alias replaces that path.
	 * Otherwise the bean property name is prefixed with <code>beanName</code>.
	 *
	 * @param fieldName The field name to get the property name for.
	 * @return The aliased property name, or null if the field is unknown.
	 */
	public String getAliasedPropertyName(String fieldName)
	{
		DSField field = this.getField(fieldName);
		if (field == null) return null;

		String beanPropertyName = field.getBeanPropertyName();
		// Names with no dot, or whose first dot is at index 0, fall through to the plain beanName
		// prefix.
		if (beanPropertyName.indexOf('.') > 0)
		{
			String pathPart = beanPropertyName.substring(0, beanPropertyName.lastIndexOf('.'));
			// For example, with beanName "c", property "address.city" and "c.address" mapped to
			// "a", the result is "a.city". The substring keeps the leading dot.
			if (fromBeans.containsKey(beanName + "." + pathPart)) //$NON-NLS-1$
			{
				return fromBeans.get(beanName + "." + pathPart) + beanPropertyName //$NON-NLS-1$
						.substring(beanPropertyName.lastIndexOf('.'));
			}
		}
		return beanName + "." + beanPropertyName; //$NON-NLS-1$
	}
	/**
	 * Inner class used to hold things like WHERE clauses and parameters for
	 * <code>CriteriaQuery</code> objects.
	 */
	private class CriteriaPart
	{
		String wherePart = ""; //$NON-NLS-1$
		int nextParameterNumber = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParameterTypes = new ArrayList<Class>();
	}
/**
	 * Update the <code>CriteriaPart</code> object with a portion of a WHERE clause
	 * that accomodates a <code>LIKE</code> query.
	 *
	 * If <code>strictSQLFiltering</code> is not true, an <b>and ... is not null</b>
	 * condition is added to the predicate.
	 *
	 * Number properties are concatenated with an empty string so they can be
	 * compared as text.
	 *
	 * @param criteriaPart The <code>CriteriaPart</code> to update.
	 * @param beanPropertyType The bean property type for the criteria.
	 * @param beanPropertyName The aliased bean property name for the criteria.
	 * @param filter The filter value; if null, only an "is not null" predicate is built.
	 * @param caseSensitive If false, the property is compared in lower case.
	 * @return The updated <code>CriteriaPart</code> object.
	 * @throws Exception
	 */
	private CriteriaPart updateCriteriaPartForLikeQuery(CriteriaPart criteriaPart,
			Class beanPropertyType, String beanPropertyName, String filter, boolean caseSensitive) throws Exception {

		if (!DataUtils.isTextType(beanPropertyType) && !DataUtils.isNumberType(beanPropertyType))
		{
			this.getLogger().log(2, 2,
					"Can't create a text or number LIKE query for property '" + beanPropertyName //$NON-NLS-1$
					+ "' of type '" + beanPropertyType.getSimpleName() //$NON-NLS-1$
					+ "'\nReturning predicate '1=2' (always false)."); //$NON-NLS-1$

			// No parameter is added on this path, so the parameter lists stay unchanged and no
			// placeholder is left unbound.
			criteriaPart.wherePart = "1=2"; //$NON-NLS-1$
		}
		else
		{
			if (filter == null)
			{
				criteriaPart.wherePart = beanPropertyName + " is not null"; //$NON-NLS-1$
			}
			else
			{
				if (DataUtils.isTextType(beanPropertyType))
				{
					if (caseSensitive) {
						criteriaPart.wherePart = "(" + beanPropertyName //$NON-NLS-1$
								+ " like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						// Only the property is lowered here; the filter value is bound exactly as
						// passed.
						criteriaPart.wherePart = "(lower(" + beanPropertyName //$NON-NLS-1$
								+ ") like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					criteriaPart.beanParameterTypes.add(beanPropertyType);
				}
				else if (DataUtils.isNumberType(beanPropertyType))
				{
					if (caseSensitive) {
						criteriaPart.wherePart = "(concat(" + beanPropertyName //$NON-NLS-1$
								+ ",'') like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						criteriaPart.wherePart = "(lower(concat(" + beanPropertyName //$NON-NLS-1$
								+ ",'')) like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Number properties are compared as text through concat, so the bound
					// parameter type is String rather than the bean property type.
					criteriaPart.beanParameterTypes.add(String.class);
				}
				if (strictSQLFiltering == false)
				{
					// This is appended before the closing parenthesis, so the extra condition
					// stays grouped with the LIKE test.
					criteriaPart.wherePart += " and " + beanPropertyName + " is not null"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				criteriaPart.wherePart += ")"; //$NON-NLS-1$
				// The name "p" plus the number must match the ":p" placeholder written into
				// wherePart above. The post-increment gives the next predicate built on this
				// CriteriaPart a fresh number, so names, parameters and types stay aligned by
				// index.
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++); //$NON-NLS-1$
				criteriaPart.parameters.add(filter);
			}
		}

		return criteriaPart;
	}
	/**
	 * For example, with '~' the value "a_b%" becomes "a~_b~%" and "x~y" becomes "x~~y". A null
	 * value gives an empty string.
	 */
	public static String escapeValueForFilter(Object value, char escapeChar) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		String val = value.toString();
		//escape the escape character first, otherwise subsequent replaces would be doubled
		val = val.replace(escapeChar + "", escapeChar + "" + escapeChar); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("_", escapeChar + "_"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("%", escapeChar + "%"); //$NON-NLS-1$ //$NON-NLS-2$
		return val;
	}
	@Override
	public Class getBeanClass()
	{
		return beanClass;
	}
	@Override
	public String getBeanName()
	{
		return beanName;
	}
	@Override
	public boolean isJPAInitialized()
	{
		return jpaInitialized;
	}
	@Override
	public void freeResources(DSRequest request) throws Exception
	{
		// The additional fields are dropped before the superclass releases the rest of the
		// request's resources.
		additionalFields = null;
		getLogger().log(4, 4, "Releasing entity manager." ); //$NON-NLS-1$
		super.freeResources(request);
	}
	public void onSuccess() throws Exception
	{
		getLogger().log(4, 4, "Committing current transaction." ); //$NON-NLS-1$
	}
	@Override
	public void onSuccess(IDataSourceRequestManager dsrm) throws Exception
	{
		// Without a connection holder, the single-transaction handlers are used; otherwise the
		// message reports the holder's queued operation count.
		if (connectionHolder == null)
		{
			try
			{
				onSuccess();
			}
			catch (Exception e)
			{
				// The rollback path runs with onSuccessFailed set before the exception is
				// rethrown, so the failed commit is still reported to the caller.
				onFailure(true);
				throw e;
			}
		}
		else
		{
			try
			{
				getLogger().log(4, 4, "Committing transaction for " + connectionHolder.getOpCount() + " queued operation(s)."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Exception e)
			{
				getLogger().log(1, 1, "Failed to commit transaction. Rolling back.", e);
				throw e;
			}
		}
	}
	public void onFailure(boolean onSuccessFailed) throws Exception {
		if (onSuccessFailed)
		{
			getLogger().log(4, 4, "Rolling back current transaction after failing to commit."); //$NON-NLS-1$
		}
		else
		{
			getLogger().log(4, 4, "Rolling back current transaction."); //$NON-NLS-1$
		}
	}
	@Override
	public void onFailure(IDataSourceRequestManager dsrm, boolean onSuccessFailed) throws Exception {
		if (connectionHolder == null)
		{
			onFailure(onSuccessFailed);
		}
		else
		{
			getLogger().log(4, 4, "Rolling back transaction for " + connectionHolder.getOpCount() + " queued operation(s)."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	public void increaseOpCount() {
		// This has no effect when no connection holder is set.
		if (connectionHolder != null) {
			connectionHolder.increaseOpCount();
		}
	}
	@Override
	public boolean canJoinIncludedFields()
	{
		return true;
	}
	@Override
	public Map getTemporaryConfig() {
		return tempConfig;
	}
}
