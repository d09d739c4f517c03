/*
 * Names the JPQL clauses. toString returns the stored word, which matches each constant's name,
 * e.g. Where gives "Where".
 */
package org.lordenor.datasource.jpa2;

public enum JPQLClauseType{
    Select("Select"),
    From("From"),
    Where("Where"),
    Group("Group"),
    Order("Order"),
    All("All")
    ;
    
    private String value;

    private JPQLClauseType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
