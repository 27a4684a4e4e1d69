package tangram.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Static string and SQL filter helpers.
 */
public final class Utils {

	private Utils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}// isEmpty()

	public static String emptyToNull(String s) {
		return isEmpty(s) ? null : s;
	}// emptyToNull()

	/**
	 * The non-empty parts joined by sep; null when both are empty.
	 */
	public static String strExt(String a, String sep, String b) {
		if (isEmpty(a)) {
			return emptyToNull(b);
		}
		if (isEmpty(b)) {
			return a;
		}
		return a + sep + b;
	}// strExt()

	public static String strLeft(String s, int n) {
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}// strLeft()

	public static String strTruncate(String s, int n) {
		return strLeft(s, n);
	}// strTruncate()

	/**
	 * The non-empty trimmed items of s split by ch; none for an empty s.
	 */
	public static String[] strTokenizeAndTrim(String s, char ch) {
		List<String> items = new ArrayList<>();
		if (!isEmpty(s)) {
			for (String item : s.split(java.util.regex.Pattern.quote(String.valueOf(ch)))) {
				item = item.trim();
				if (!item.isEmpty()) {
					items.add(item);
				}
			}
		}
		return items.toArray(new String[0]);
	}// strTokenizeAndTrim()

	private static String sqlString(String value) {
		return "'" + value.replace("'", "''") + "'";
	}// sqlString()

	public static String filterEquals(String column, String value) {
		return column + "=" + sqlString(value);
	}// filterEquals()

	/**
	 * column IN('a','b'); null for no items.
	 */
	public static String filterIn(String column, String[] items) {
		StringBuilder filter;
		if (items == null || items.length == 0) {
			return null;
		}
		filter = new StringBuilder(column).append(" IN(");
		for (int i = 0; i < items.length; i++) {
			filter.append(i == 0 ? "" : ",").append(sqlString(items[i]));
		}
		return filter.append(")").toString();
	}// filterIn()

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}// equals()
}
