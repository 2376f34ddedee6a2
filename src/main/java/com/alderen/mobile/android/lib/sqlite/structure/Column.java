/*
 * Holds one table column: its SQL name and type, the bean field it maps to and that field's type,
 * and an optional primary key clause. getDefinition turns these into the column's text inside
 * CREATE TABLE.
 */
package com.alderen.mobile.android.lib.sqlite.structure;

/**表的一列, 及其对应的bean属性
 *
 */
public class Column {

	private String name;
	private String type;
	private String attributeName;
	private Class attributeClass;
	// PRIMARY KEY 后的子句(如 "AUTOINCREMENT", 可为空串); 非主键为null
	private String primaryKey;

	public Column(String name, String type, String attributeName, Class attributeClass, String primaryKey) {
		this.name = name;
		this.type = type;
		this.attributeName = attributeName;
		this.attributeClass = attributeClass;
		this.primaryKey = primaryKey;
	}

	/**建表语句中的列定义, 如 "id INTEGER PRIMARY KEY AUTOINCREMENT"
	 * @return
	 */
	public String getDefinition() {
		String definition = name + " " + type;
		if (primaryKey != null) {
			definition += " PRIMARY KEY " + primaryKey;
		}
		// trim removes the trailing space left by an empty clause: primaryKey "" gives "id INTEGER
		// PRIMARY KEY".
		return definition.trim();
	}

	public String getName() {
		return name;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Class getAttributeClass() {
		return attributeClass;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}
}
