package org.lordenor.datasource;

/**
 * Text matching modes. Each has a camel-case value, which toString returns instead of the constant
 * name.
 */
public enum TextMatchStyle
{

	/**
	 * Case insensitive exact match.
	 */
	EXACT("exact"),
	/** Case sensitive match. */
	EXACT_CASE("exactCase"),
	/**
	 * search for values that start with search string; the canonical use of
	 * this is autocomplete.
	 */
	STARTS_WITH("startsWith"),
	/** match for values that contain the search string */
	SUBSTRING("substring");

	private String value;

	private TextMatchStyle(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}

	/**
	 * Accepts the constant name or its value, ignoring case, so "STARTS_WITH", "startswith" and
	 * "startsWith" all match. Returns null when nothing matches or the input is null.
	 */
	public static TextMatchStyle findValueOf(String value)
	{
		for (TextMatchStyle matchStyle : TextMatchStyle.values())
		{
			if (matchStyle.name().equalsIgnoreCase(value)
					|| matchStyle.getValue().equalsIgnoreCase(value))
			{
				return matchStyle;
			}
		}
		return null;
	}

}
