/*
 * Holds the parsed schema: name, version, tables, and views and triggers as name/definition pairs.
 * It builds the CREATE statement for an entry by its index in the matching list. The lists are
 * returned live, which is how the parser fills them through the getters.
 */
package com.alderen.mobile.android.lib.sqlite.structure;

import java.util.ArrayList;
import java.util.List;

/**数据库结构: 名称、版本、表、视图和触发器
 *
 */
public class Database {

	private String name;
	private int version;
	/**
	 * Tables stay in the order they were added, so index n here matches
	 * getTableCreateStatement(n).
	 */
	private List<Table> tables = new ArrayList<Table>();
	// 视图和触发器: {名称, 定义}
	private List<String[]> views = new ArrayList<String[]>();
	private List<String[]> triggers = new ArrayList<String[]>();

	public Database(String name, int version) {
		this.name = name;
		this.version = version;
	}

	public String getTableCreateStatement(int index) {
		return tables.get(index).getCreateStatement();
	}

	/**定义为 select 语句
	 * @param index
	 * @return
	 */
	public String getViewCreateStatement(int index) {
		// The definition is used as given: {"v", "SELECT * FROM t"} gives "CREATE VIEW v AS SELECT
		// * FROM t".
		return "CREATE VIEW " + views.get(index)[0] + " AS " + views.get(index)[1];
	}

	/**定义为名称之后的部分, 如 "AFTER DELETE ON note BEGIN ...; END"
	 * @param index
	 * @return
	 */
	public String getTriggersCreateStatement(int index) {
		// Name and definition are joined by one space, so the definition must start with the
		// timing clause.
		return "CREATE TRIGGER " + triggers.get(index)[0] + " " + triggers.get(index)[1];
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public List<Table> getTables() {
		return tables;
	}

	public List<String[]> getViews() {
		return views;
	}

	public List<String[]> getTriggers() {
		return triggers;
	}
}
