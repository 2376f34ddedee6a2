/*
 * Wraps a foreign key as a table constraint and hands its definition text straight through from
 * it.
 */
package com.alderen.mobile.android.lib.sqlite.structure;

/**表约束(外键)
 *
 */
public class TableConstraint {

	private TableForeignKey foreignKey;

	public TableConstraint(TableForeignKey foreignKey) {
		this.foreignKey = foreignKey;
	}

	public String getDefinition() {
		return foreignKey.getDefinition();
	}

	public TableForeignKey getForeignKey() {
		return foreignKey;
	}
}
