/*
 * Pairs each data source type with its string code; fromValue looks codes up case-sensitively and
 * throws IllegalArgumentException for unknown ones.
 */
package org.lordenor.datasource;

public enum DSTYPE {
    SQL("SQL"), JPA2("JPA2");

    private final String value;

    DSTYPE(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static DSTYPE fromValue(String v) {
        for (DSTYPE c: DSTYPE.values()) {
            // A null argument fails every comparison here and reaches the throw.
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
