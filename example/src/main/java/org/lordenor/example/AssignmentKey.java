/*
 * Embeddable two-part key for Assignment, serializable as JPA requires of id classes, and compared
 * by value. Equality and hashing both go through String.valueOf of each part, so they stay
 * consistent with each other, and two keys whose parts are both null are equal.
 */
package org.lordenor.example;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class AssignmentKey implements Serializable {
	private String project;
	private Integer seq;

	public String getProject() { return project; }
	public void setProject(String project) { this.project = project; }
	public Integer getSeq() { return seq; }
	public void setSeq(Integer seq) { this.seq = seq; }

	@Override
	public boolean equals(Object o) {
		return o instanceof AssignmentKey && String.valueOf(project).equals(String.valueOf(((AssignmentKey) o).project))
				&& String.valueOf(seq).equals(String.valueOf(((AssignmentKey) o).seq));
	}

	/**
	 * Combines the parts' string hashes. For example, project "p" and seq 1 give 112 * 31 + 49 =
	 * 3521.
	 */
	@Override
	public int hashCode() { return String.valueOf(project).hashCode() * 31 + String.valueOf(seq).hashCode(); }
}
