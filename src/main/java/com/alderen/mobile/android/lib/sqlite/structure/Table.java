/*
 * Holds one table's name, the bean class name its columns map to, and its columns and constraints
 * in insertion order, and renders them as a CREATE TABLE statement.
 */
package com.alderen.mobile.android.lib.sqlite.structure;

import java.util.ArrayList;
import java.util.List;

/**一张表: 表名、对应的bean类名、列和约束
 *
 */
public class Table {

	private String name;
	private String beanName;
	private List<Column> columns = new ArrayList<Column>();
	private List<TableConstraint> constraints = new ArrayList<TableConstraint>();

	public Table(String name, String beanName) {
		this.name = name;
		this.beanName = beanName;
	}

	/**建表语句: 先列定义, 后约束
	 * @return
	 */
	public String getCreateStatement() {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
		for (int i = 0; i < columns.size(); i++) {
			// A comma goes before every column but the first: columns a and b give "CREATE TABLE t
			// (a, b" before any constraints.
			sql.append(i > 0 ? ", " : "").append(columns.get(i).getDefinition());
		}
		for (TableConstraint constraint : constraints) {
			// Constraints always follow every column, as SQLite requires table constraints after
			// the column definitions.
			sql.append(", ").append(constraint.getDefinition());
		}
		return sql.append(")").toString();
	}

	public String getName() {
		return name;
	}

	public String getBeanName() {
		return beanName;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public List<TableConstraint> getConstraints() {
		return constraints;
	}
}
