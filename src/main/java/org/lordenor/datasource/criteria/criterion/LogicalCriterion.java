/*
 * Groups child criteria under an operator id, such as the "and", "or" and "not" ids set by its
 * subclasses. It has no field or value of its own, so those setters throw IllegalArgumentException
 * and those getters return null. Both constructors route the children through setCriteria.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lordenor.datasource.criteria.Criterion;

public class LogicalCriterion implements Criterion {
	String	mOperatorId;

	public	String	getOperatorId() {
		return mOperatorId;
	}

	public	void	setOperatorId(String operatorId) {
		mOperatorId = operatorId;
	}

	List<Criterion>	mCriteria;

	public	void	setCriteria(List<Criterion> criteria) {
		// The children are copied into a new ArrayList. The array constructor therefore gets a
		// resizable list that no longer tracks the caller's array, and later changes to the
		// caller's list are not seen. getCriteria hands back this internal list itself.
		mCriteria	= new ArrayList<Criterion>(criteria);
	}

	public	List<Criterion> getCriteria() {
		return mCriteria;
	}

	public	void	setFieldName(String fieldName) {
		throw new IllegalArgumentException();
	}

	public	String	getFieldName() {
		return null;
	}

	public	void	setValue(final Object value) {
		throw new IllegalArgumentException();
	}

	public	Object	getValue() {
		return null;
	}

	public LogicalCriterion(String operatorId, List<Criterion> criteria) {
		setOperatorId(operatorId);
		setCriteria(criteria);
	}

	public LogicalCriterion(String operatorId, Criterion[] criteria) {
		setOperatorId(operatorId);
		setCriteria(Arrays.asList(criteria));
	}

	@Override
	public String toString() {
		// Prints the id, a colon and the list's own rendering. For example, an "and" over one
		// IsNullCriterion on field a gives "and:[{a isNull}]".
		return mOperatorId+":"+mCriteria;
	}
}
