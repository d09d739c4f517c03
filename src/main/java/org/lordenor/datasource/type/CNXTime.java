/*
 * A java.util.Date subtype taking epoch milliseconds; it adds no behavior beyond Date's own.
 */
package org.lordenor.datasource.type;

import java.util.Date;

public class CNXTime extends Date {

	public CNXTime(long date) {
		super(date);
	}

}
