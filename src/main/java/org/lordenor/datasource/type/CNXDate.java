/*
 * A java.util.Date subtype built from milliseconds since the epoch, passed unchanged to Date.
 */
package org.lordenor.datasource.type;

import java.util.Date;

public class CNXDate extends Date {

	public CNXDate(long date) {
		super(date);
	}

}
