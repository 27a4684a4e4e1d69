package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.function.Executable;

/**
 * Test helper: a fresh in-memory stand-in database per test with collector C1 (password p, store
 * S1), inserts, and reading what CollectorRest answers.
 */
final class Db {

	static final String C = "C1";
	static final String P = "p";
	private static int count;

	private Db() {
	}

	/** A new empty database for the next calls, with the client and collector C1. */
	static CollectorRest fresh() throws Exception {
		System.setProperty("db.driver", "standin.oracle.StandinDriver");
		System.setProperty("db.url", "jdbc:oracle-standin:jdbc:h2:mem:t" + (++count) + ";DB_CLOSE_DELAY=-1");
		System.setProperty("db.user", "sa");
		System.setProperty("db.password", "");
		sql("INSERT INTO api_client VALUES('C1','p','COLLECTOR')",
				"INSERT INTO api_collector(xx,nazov,sklad) VALUES('C1','Kolektor','S1')");
		return new CollectorRest();
	}

	private static Connection connect() throws Exception {
		Class.forName(System.getProperty("db.driver"));
		return DriverManager.getConnection(System.getProperty("db.url"), "sa", "");
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** The first column of the query's rows, joined by ','; "" for no rows. */
	static String query(String sql) throws Exception {
		StringBuilder values = new StringBuilder();
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.append(values.length() == 0 ? "" : ",").append(rs.getString(1));
			}
		}
		return values.toString();
	}

	static String json(Response response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((StreamingOutput) response.getEntity()).write(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static InputStream xml(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The answer of a refused call: "status message". */
	static String refused(Executable call) {
		WebApplicationException e = assertThrows(WebApplicationException.class, call);
		return e.getResponse().getStatus() + " " + e.getResponse().getEntity();
	}
}
