/*
 * Reads the asset database.xml with a pull parser and builds a Database tree from it. Each start
 * tag is handled in document order. A table tag becomes the current Table, and later column and
 * foreignKey tags are added to it. View and trigger tags store their trimmed text as
 * name/definition pairs. Each column's bean type comes from reflection on its table's bean class.
 * Any failure, from opening the asset through parsing and reflection, is rethrown as one
 * SQLiteFrameworkException, and the stream is closed whether or not parsing succeeded.
 */
package com.alderen.mobile.android.lib.sqlite.parser;

import android.content.Context;
import android.util.Xml;

import com.alderen.mobile.android.lib.sqlite.exception.SQLiteFrameworkException;
import com.alderen.mobile.android.lib.sqlite.structure.Column;
import com.alderen.mobile.android.lib.sqlite.structure.Database;
import com.alderen.mobile.android.lib.sqlite.structure.Table;
import com.alderen.mobile.android.lib.sqlite.structure.TableConstraint;
import com.alderen.mobile.android.lib.sqlite.structure.TableForeignKey;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**读取 assets/database.xml 中的数据库结构
 * <pre>
 * &lt;database name="notes.db" version="1"&gt;
 *     &lt;table name="note" bean="com.example.Note"&gt;
 *         &lt;column name="id" type="INTEGER" attribute="id" primaryKey="AUTOINCREMENT"/&gt;
 *         &lt;column name="book_id" type="INTEGER" attribute="book"/&gt;
 *         &lt;foreignKey columns="book_id" tableReference="book" columnsReferences="id"/&gt;
 *     &lt;/table&gt;
 *     &lt;view name="v_note"&gt;SELECT ...&lt;/view&gt;
 *     &lt;trigger name="t_note"&gt;AFTER DELETE ON book BEGIN ...; END&lt;/trigger&gt;
 * &lt;/database&gt;
 * </pre>
 * 属性的类型取自bean类中同名字段的类型.
 */
public class SQLiteXmlParser {

	private static final String FILE_NAME = "database.xml";

	private Context context;

	public SQLiteXmlParser(Context context) {
		this.context = context;
	}

	public Database getDatabaseStructure() throws SQLiteFrameworkException {
		InputStream in = null;
		try {
			in = context.getAssets().open(FILE_NAME);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Database database = null;
			Table table = null;
			// Only START_TAG events are acted on and end tags and text are skipped, so nesting is
			// implied purely by order: a column or foreignKey belongs to whichever table tag came
			// last.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				String name = parser.getAttributeValue(null, "name");
				if ("database".equals(tag)) {
					// A missing or non-numeric version makes parseInt throw, which the catch below
					// turns into SQLiteFrameworkException.
					database = new Database(name, Integer.parseInt(parser.getAttributeValue(null, "version")));
				} else if ("table".equals(tag)) {
					table = new Table(name, parser.getAttributeValue(null, "bean"));
					// The database tag must come first; a table before it gives a
					// NullPointerException, which is likewise wrapped by the catch.
					database.getTables().add(table);
				} else if ("column".equals(tag)) {
					String attribute = parser.getAttributeValue(null, "attribute");
					// The attribute must name a field declared on the bean class itself;
					// getDeclaredField does not see inherited fields, so such a column fails the
					// whole parse with NoSuchFieldException.
					Class attributeClass = Class.forName(table.getBeanName()).getDeclaredField(attribute).getType();
					// An absent primaryKey attribute gives null, which Column treats as not a key.
					table.getColumns().add(new Column(name, parser.getAttributeValue(null, "type"), attribute,
							attributeClass, parser.getAttributeValue(null, "primaryKey")));
				} else if ("foreignKey".equals(tag)) {
					TableForeignKey foreignKey = new TableForeignKey(split(parser.getAttributeValue(null, "columns")),
							parser.getAttributeValue(null, "tableReference"),
							split(parser.getAttributeValue(null, "columnsReferences")));
					table.getConstraints().add(new TableConstraint(foreignKey));
				} else if ("view".equals(tag)) {
					// nextText reads the element's text and moves to its end tag; trim strips the
					// layout whitespace around the SQL.
					database.getViews().add(new String[] { name, parser.nextText().trim() });
				} else if ("trigger".equals(tag)) {
					database.getTriggers().add(new String[] { name, parser.nextText().trim() });
				}
			}
			return database;
		} catch (Exception e) {
			// Catching Exception makes IO, XML, number and reflection errors all surface as one
			// checked type, with the cause kept.
			throw new SQLiteFrameworkException("Cannot read the database structure from assets/" + FILE_NAME, e);
		} finally {
			if (in != null) {
				try {
					// A failure while closing is ignored, so it cannot replace the result or the
					// exception already on its way out.
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Splits a comma list, ignoring whitespace around commas and at the ends: " a , b" gives [a,
	 * b]. A null argument throws, so a foreignKey missing the attribute fails the parse.
	 */
	private static List<String> split(String names) {
		return Arrays.asList(names.trim().split("\\s*,\\s*"));
	}
}
