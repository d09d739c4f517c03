/*
 * JPA entity for a named department with a generated id and its list of employees. The list is the
 * inverse side of Employee.department, so the join column lives on Employee and changing this list
 * alone writes nothing.
 */
package org.lordenor.example;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Department {
	@Id
	@GeneratedValue
	private Long id;
	private String name;
	/**
	 * mappedBy names the department field of Employee, which owns the relation.
	 */
	@OneToMany(mappedBy = "department")
	private List<Employee> employees;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<Employee> getEmployees() { return employees; }
	public void setEmployees(List<Employee> employees) { this.employees = employees; }
}
