/*
 * JPA entity for an employee with a generated id, text fields, a salary, a hire date and a
 * department. The department is mapped twice over one column: departmentId is the writable number,
 * and department is the read-only relation to the Department entity.
 */
package org.lordenor.example;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Employee {
	@Id
	@GeneratedValue
	private Long id;
	private String name;
	private String email;
	private Integer salary;
	/**
	 * TemporalType.DATE keeps only the date part of hired.
	 */
	@Temporal(TemporalType.DATE)
	private Date hired;
	/**
	 * Requests set the department through this number; the tests add employees with departmentId.
	 */
	private Long departmentId;
	/**
	 * Shares the departmentId column with the field above and is neither inserted nor updated, so
	 * writes go only through departmentId and this relation is only read.
	 */
	@ManyToOne
	@JoinColumn(name = "departmentId", insertable = false, updatable = false)
	private Department department;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public Integer getSalary() { return salary; }
	public void setSalary(Integer salary) { this.salary = salary; }
	public Date getHired() { return hired; }
	public void setHired(Date hired) { this.hired = hired; }
	public Long getDepartmentId() { return departmentId; }
	public void setDepartmentId(Long departmentId) { this.departmentId = departmentId; }
	public Department getDepartment() { return department; }
	public void setDepartment(Department department) { this.department = department; }
}
