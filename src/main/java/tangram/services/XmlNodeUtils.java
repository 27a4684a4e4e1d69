/*
 * Turns an XML document into a tree of XmlNode objects, offers checks and typed reads on that
 * tree, and writes nodes into tables. The usual path is xmlToNode, then getChildAloneOrException
 * or getChildOneOrException to walk down, then checkRequiredValues and the typed getters for
 * values, then insertStd or insertStdRows to store each node's values as one row. Parse and
 * validation failures are raised as ExceptionWarning so their messages go back to the caller. Date
 * and number columns are bound by the table's own column types.
 */
package tangram.services;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Static helpers that read XML into XmlNode trees and write nodes as table rows.
 */
public final class XmlNodeUtils {

	private XmlNodeUtils() {
	}

	/**
	 * Returns a node for the document whose one child is the document element.
	 */
	public static XmlNode xmlToNode(InputSource source) throws Exception {
		DocumentBuilderFactory factory;
		XmlNode nodeRoot;
		//
		factory = DocumentBuilderFactory.newInstance();
		// With DOCTYPE declarations refused, a document that carries one fails in parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// The nameless wrapper lets getChildAloneOrException check the document element's name
		// like that of any other child.
		nodeRoot = new XmlNode(null);
		nodeRoot.children.add(toNode(factory.newDocumentBuilder().parse(source).getDocumentElement()));
		return nodeRoot;
	}// xmlToNode()

	private static XmlNode toNode(Element element) {
		XmlNode node;
		NamedNodeMap attributes;
		//
		node = new XmlNode(element.getTagName());
		attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			// Attributes are stored in NamedNodeMap order, and insertStd later keeps that order as
			// its column order.
			node.values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element children are kept; text, comments and processing instructions between
			// them are dropped.
			if (child instanceof Element) {
				node.children.add(toNode((Element) child));
			}
		}
		return node;
	}// toNode()

	/**
	 * The node's only child, which must have that name.
	 */
	public static XmlNode getChildAloneOrException(XmlNode node, String name) throws Exception {
		// Fails on no children, on two or more, and on a single child with another name.
		if (node.children.size() != 1 || !name.equals(node.children.get(0).name)) {
			throw new ExceptionWarning("XML musí obsahovať práve jednu vetvu '" + name + "'");
		}
		return node.children.get(0);
	}// getChildAloneOrException()

	/**
	 * The one child of that name.
	 */
	public static XmlNode getChildOneOrException(XmlNode node, String name) throws Exception {
		XmlNode found = null;
		// The whole list is scanned so that a second match is caught instead of the first one
		// being returned.
		for (XmlNode child : node.children) {
			if (name.equals(child.name)) {
				if (found != null) {
					throw new ExceptionWarning("XML obsahuje viac vetiev '" + name + "'");
				}
				found = child;
			}
		}
		if (found == null) {
			throw new ExceptionWarning("XML neobsahuje vetvu '" + name + "'");
		}
		return found;
	}// getChildOneOrException()

	public static void checkRequiredValues(XmlNode node, String... names) throws Exception {
		List<String> missing = new ArrayList<>();
		for (String name : names) {
			// An empty value counts as missing, and all missing names are reported together, e.g.
			// "kod, mnv".
			if (Utils.isEmpty(node.getValue(name))) {
				missing.add(name);
			}
		}
		if (!missing.isEmpty()) {
			throw new ExceptionWarning("V XML vetve '" + node.name + "' chýba hodnota " + String.join(", ", missing));
		}
	}// checkRequiredValues()

	public static BigDecimal getDecimal(XmlNode node, String name) throws Exception {
		return parseDecimal(name, node.getValue(name));
	}// getDecimal()

	private static BigDecimal parseDecimal(String name, String value) throws Exception {
		if (Utils.isEmpty(value)) {
			return null;
		}
		try {
			// Trimmed first; '1,5' with a comma is not a number and is refused.
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			throw new ExceptionWarning("Hodnota '" + name + "' nie je číslo: " + value);
		}
	}// parseDecimal()

	/**
	 * A yyyy-MM-dd value as a date; null when absent.
	 */
	public static java.util.Date getDateOnly(XmlNode node, String name) throws Exception {
		return parseDateOnly(name, node.getValue(name));
	}// getDateOnly()

	static java.util.Date parseDateOnly(String name, String value) throws Exception {
		SimpleDateFormat format;
		if (Utils.isEmpty(value)) {
			return null;
		}
		format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// Strict parsing refuses 2027-02-30 instead of rolling it into March.
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (java.text.ParseException e) {
			throw new ExceptionWarning("Hodnota '" + name + "' nie je dátum v tvare yyyy-MM-dd: " + value);
		}
	}// parseDateOnly()

	/**
	 * One INSERT of xx, xc 1, xio the client, xid SYSDATE and a column for each value, bound by the
	 * column's SQL type.
	 */
	public static void insertStd(SqlConnection connection, String table, String xx, XmlNode node) throws Exception {
		Map<String, Integer> types;
		StringBuilder columns;
		StringBuilder params;
		PreparedStatement st;
		int p;
		//
		types = loadColumnTypes(connection, table);
		// The fixed columns come first, so bind index 1 is xx, 2 is the client, and values start
		// at 3: values {kod, mnv} give INSERT INTO t(xx,xc,xio,xid,kod,mnv)
		// VALUES(?,1,?,SYSDATE,?,?).
		columns = new StringBuilder("xx,xc,xio,xid");
		params = new StringBuilder("?,1,?,SYSDATE");
		for (String name : node.values.keySet()) {
			columns.append(',').append(name);
			params.append(",?");
		}
		st = connection.prepareStatement("INSERT INTO " + table + "(" + columns + ") VALUES(" + params + ")");
		try {
			st.setString(1, xx);
			st.setString(2, connection.getClient());
			p = 3;
			for (Map.Entry<String, String> value : node.values.entrySet()) {
				// Metadata names are keyed in upper case, so the key is upper-cased to match. Bind
				// order matches column order because both loops read the same LinkedHashMap.
				setValue(connection, st, p++, types.get(value.getKey().toUpperCase(Locale.ROOT)), value.getKey(), value.getValue());
			}
			st.executeUpdate();
		} finally {
			connection.closeSafe(st);
		}
	}// insertStd()

	/**
	 * Each row under a new xx, with xh and xn 1, 2, ...
	 */
	public static void insertStdRows(SqlConnection connection, String table, String xh, XmlNode nodeRows) throws Exception {
		int xn = 0;
		// Rows are numbered in document order. Each gets its own sequence xx, and xh and xn are
		// written into the node so that they become columns.
		for (XmlNode nodeRow : nodeRows.children) {
			nodeRow.setValue("xh", xh);
			nodeRow.setValue("xn", Integer.toString(++xn));
			insertStd(connection, table, connection.getNewXx(), nodeRow);
		}
	}// insertStdRows()

	private static Map<String, Integer> loadColumnTypes(SqlConnection connection, String table) throws Exception {
		Map<String, Integer> types = new HashMap<>();
		// WHERE 1=0 returns no rows but still gives the column metadata.
		PreparedStatement st = connection.prepareStatement("SELECT * FROM " + table + " WHERE 1=0");
		try {
			ResultSetMetaData meta = st.executeQuery().getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				types.put(meta.getColumnName(i).toUpperCase(Locale.ROOT), meta.getColumnType(i));
			}
		} finally {
			connection.closeSafe(st);
		}
		return types;
	}// loadColumnTypes()

	private static void setValue(SqlConnection connection, PreparedStatement st, int p, Integer type, String name, String value) throws Exception {
		// Empty text is bound as SQL NULL whatever the column type.
		if (Utils.isEmpty(value) || type == null) {
			st.setString(p, Utils.emptyToNull(value));   // an unknown column fails in the INSERT itself
			return;
		}
		if (isSqlDate(type)) {
			// A date column takes yyyy-MM-dd; a TIMESTAMP column also gets only the day.
			st.setDate(p, connection.getSqlDate(parseDateOnly(name, value)));
		} else if (isSqlNumber(type)) {
			st.setBigDecimal(p, parseDecimal(name, value));
		} else {
			st.setString(p, value);
		}
	}// setValue()

	static boolean isSqlDate(int type) {
		return type == Types.DATE || type == Types.TIMESTAMP;
	}// isSqlDate()

	static boolean isSqlNumber(int type) {
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return true;
		default:
			return false;
		}
	}// isSqlNumber()
}
