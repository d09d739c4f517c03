/*
 * JPA entity with a rate and an active flag, identified by a two-part key embedded as one field;
 * the metamodel tests expect that key to appear as one primary-key field per part.
 */
package org.lordenor.example;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

@Entity
public class Assignment {
	@EmbeddedId
	private AssignmentKey key;
	private Double rate;
	private Boolean active;

	public AssignmentKey getKey() { return key; }
	public void setKey(AssignmentKey key) { this.key = key; }
	public Double getRate() { return rate; }
	public void setRate(Double rate) { this.rate = rate; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
}
