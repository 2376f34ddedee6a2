/*
 * Describes a foreign key as a list of local column names plus a nested Reference to the target
 * table and its columns. The two lists are paired by position and rendered as one FOREIGN KEY
 * clause for CREATE TABLE.
 */
package com.alderen.mobile.android.lib.sqlite.structure;

import android.text.TextUtils;

import java.util.List;

/**表外键: columns 依次引用 reference 表的 columnsReferences
 *
 */
public class TableForeignKey {

	private List<String> columns;
	private Reference reference;

	public TableForeignKey(List<String> columns, String tableReference, List<String> columnsReferences) {
		this.columns = columns;
		this.reference = new Reference(tableReference, columnsReferences);
	}

	/**如 "FOREIGN KEY (note_id) REFERENCES note (id)"
	 * @return
	 */
	public String getDefinition() {
		// TextUtils.join puts ", " between names: columns [a, b] referencing t [x, y] gives
		// "FOREIGN KEY (a, b) REFERENCES t (x, y)".
		return "FOREIGN KEY (" + TextUtils.join(", ", columns) + ") REFERENCES "
				+ reference.getTableReference() + " (" + TextUtils.join(", ", reference.getColumnsReferences()) + ")";
	}

	public List<String> getColumns() {
		return columns;
	}

	public Reference getReference() {
		return reference;
	}

	/**被引用的表及其字段
	 *
	 */
	public static class Reference {
		private String tableReference;
		private List<String> columnsReferences;

		/**
		 * Target table name and its referenced columns, listed in the same order as the local
		 * columns they match.
		 */
		public Reference(String tableReference, List<String> columnsReferences) {
			this.tableReference = tableReference;
			this.columnsReferences = columnsReferences;
		}

		public String getTableReference() {
			return tableReference;
		}

		public List<String> getColumnsReferences() {
			return columnsReferences;
		}
	}
}
