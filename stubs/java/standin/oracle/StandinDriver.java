package standin.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the ERP's Oracle database, which can't be had here: a java.sql.Driver for URLs
 * jdbc:oracle-standin:&lt;H2 URL&gt;. It opens H2 in Oracle mode with the schema script
 * standin/oracle/schema.sql and hands each statement on to H2 unchanged, but for the Oracle
 * constructs that H2 lacks or answers otherwise: MAX/MIN(x) KEEP (DENSE_RANK FIRST ORDER BY o),
 * trunc(x,'y') and ADD_MONTHS at a month's last day.
 * Test scope only: never part of the war.
 */
public class StandinDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle-standin:";
	private static final String H2_SETTINGS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;INIT=RUNSCRIPT FROM 'classpath:standin/oracle/schema.sql'";
	private static final Pattern TRUNC_YEAR = Pattern.compile("(?i)\\btrunc\\(\\s*([^(),]+?)\\s*,\\s*'y'\\s*\\)");
	private static final Pattern AGGREGATE = Pattern.compile("(?i)\\b(MAX|MIN)\\s*\\(");
	private static final Pattern KEEP = Pattern.compile("(?i)\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+FIRST\\s+ORDER\\s+BY\\s+");
	private static final Pattern SCALAR_SELECT = Pattern.compile("(?i)\\(\\s*select\\s+$");
	private static final Pattern ADD_MONTHS = Pattern.compile("(?i)\\bADD_MONTHS\\s*\\(");

	static {
		try {
			DriverManager.registerDriver(new StandinDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect(url.substring(PREFIX.length()) + H2_SETTINGS, info);
		return (Connection) Proxy.newProxyInstance(StandinDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
				args[0] = rewrite((String) args[0]);
			}
			try {
				return method.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * MAX(x) KEEP (DENSE_RANK FIRST ORDER BY o) becomes (ARRAY_AGG(x ORDER BY o, x DESC NULLS
	 * LAST))[1], MIN the same with x ASC. In a scalar subquery (select MAX(x) KEEP (...) from ...)
	 * it becomes (select x from ... ORDER BY o, x DESC NULLS LAST FETCH FIRST 1 ROW ONLY): with a
	 * window function in the outer query, H2 reads outer columns inside an aggregate from its last
	 * row. trunc(x,'y') becomes DATE_TRUNC('YEAR', x), ADD_MONTHS the schema's ORACLE_ADD_MONTHS.
	 */
	static String rewrite(String sql) {
		StringBuilder out = new StringBuilder();
		int from = 0;
		sql = TRUNC_YEAR.matcher(sql).replaceAll("DATE_TRUNC('YEAR', $1)");
		sql = ADD_MONTHS.matcher(sql).replaceAll("ORACLE_ADD_MONTHS(");
		Matcher aggregate = AGGREGATE.matcher(sql);
		while (aggregate.find(from)) {
			int argEnd = closing(sql, aggregate.end() - 1);
			Matcher keep = KEEP.matcher(sql).region(argEnd + 1, sql.length());
			if (!keep.lookingAt()) {
				out.append(sql, from, aggregate.end());
				from = aggregate.end();
				continue;
			}
			int keepEnd = closing(sql, sql.indexOf('(', argEnd + 1));
			String x = sql.substring(aggregate.end(), argEnd);
			String orderBy = " ORDER BY " + sql.substring(keep.end(), keepEnd) + ", " + x
					+ ("MAX".equalsIgnoreCase(aggregate.group(1)) ? " DESC" : " ASC") + " NULLS LAST";
			if (SCALAR_SELECT.matcher(sql).region(from, aggregate.start()).find()) {
				int selectEnd = closing(sql, sql.lastIndexOf('(', aggregate.start() - 1));
				out.append(sql, from, aggregate.start()).append(x).append(rewrite(sql.substring(keepEnd + 1, selectEnd)))
						.append(orderBy).append(" FETCH FIRST 1 ROW ONLY)");
				from = selectEnd + 1;
				continue;
			}
			out.append(sql, from, aggregate.start()).append("(ARRAY_AGG(").append(x).append(orderBy).append("))[1]");
			from = keepEnd + 1;
		}
		return out.append(sql.substring(from)).toString();
	}

	/** Index of the parenthesis that closes the one at open; quoted text is skipped. */
	private static int closing(String sql, int open) {
		int depth = 0;
		boolean quoted = false;
		for (int i = open; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth == 0) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unbalanced parentheses: " + sql);
	}

	/** TNG.FirmaXX(firma, pobocka): the partner key in firmy.xx. */
	public static String firmaXx(String firma, String pobocka) {
		if (firma == null || firma.isEmpty()) {
			return null;
		}
		return pobocka == null || pobocka.isEmpty() ? firma : firma + "/" + pobocka;
	}

	/** ADD_MONTHS as Oracle has it: from a month's last day to the last day of the target month. */
	public static LocalDateTime addMonths(LocalDateTime date, BigDecimal months) {
		if (date == null || months == null) {
			return null;
		}
		LocalDateTime moved = date.plusMonths(months.intValue());
		return date.getDayOfMonth() == date.toLocalDate().lengthOfMonth() ? moved.with(TemporalAdjusters.lastDayOfMonth()) : moved;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
