package org.lordenor.datasource;

/**
 * Summary functions that can be applied to records.
 */
public enum SummaryFunctionType
{

	/**
	 * Restrict the summaryRow to return only the first (or only, if there is
	 * only one) record that would otherwise be reduced to create the
	 * summaryRecord. ie - any aggregation won't take place.
	 */
	FIRST,
	/**
	 * Sum the values for each field at the 'start' of the summary
	 */
	SUM,
	/**
	 * Gets the average of the values for each field at the 'start' of the
	 * summary
	 */
	AVG,
	/**
	 * Gets the maximum value of of values for each field at the 'start' of the
	 * summary
	 */
	MAX,
	/**
	 * Gets the minimum value of of values for each field at the 'start' of the
	 * summary
	 */
	MIN,
	/**
	 * Gets the count of the number of records at the 'start' of the summary
	 */
	COUNT,
	/**
	 * Concatenates the values using a string separator
	 */
	CONCAT;

	/**
	 * Returns the constant name, for example "SUM", not a lowercase form.
	 */
	public String getFunctionName()
	{
		return name();
	}

}
