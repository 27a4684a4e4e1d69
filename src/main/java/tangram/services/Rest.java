/*
 * Gives REST resources the shared steps of a request: open a connection with autocommit off from
 * the settings, log the client in against api_client, turn bad parameters into warnings, and turn
 * failures into text answers after a rollback. Listing endpoints execute a statement and hand it
 * to createStreamingOutputJson. Its output closes that statement and the connection only when the
 * response body is written, so the caller must not close them first. The client field is set only
 * by clientEos, so it stays null on a resource that has not logged in.
 */
package tangram.services;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Base of the REST resources: connection from services.properties (a system property of the same
 * name overrides each value), client login, parameter checks, error answers and JSON streaming.
 */
public abstract class Rest {

	private static final String SETTINGS = "/services.properties";

	protected Client client;

	protected static SqlConnection getConnection() throws Exception {
		Properties settings;
		//
		settings = new Properties();
		try (InputStream in = Rest.class.getResourceAsStream(SETTINGS)) {
			settings.load(in);
		}
		// Loading the named driver class lets DriverManager find a driver for the URL.
		Class.forName(setting(settings, "db.driver"));
		return new SqlConnection(DriverManager.getConnection(setting(settings, "db.url"), setting(settings, "db.user"), setting(settings, "db.password")));
	}// getConnection()

	private static String setting(Properties settings, String name) {
		// A system property wins; the result is null when neither source has the name.
		return System.getProperty(name, settings.getProperty(name));
	}// setting()

	/**
	 * Logs the client in by api_client and sets it on this resource and on the connection.
	 */
	protected void clientEos(String login, String pswd, SqlConnection connection) throws Exception {
		PreparedStatement st;
		ResultSet rs;
		Client c;
		//
		st = connection.prepareStatement("SELECT pswd,typ FROM api_client WHERE xx=?");
		try {
			st.setString(1, login);
			rs = st.executeQuery();
			if (!rs.next()) {
				throw new ExceptionWarning("Neznámy klient '" + login + "'");
			}
			// Utils.equals is null-safe, so a null pswd matches only a null stored password.
			if (!Utils.equals(pswd, rs.getString(1))) {
				throw new ExceptionWarning("Nesprávne heslo klienta '" + login + "'");
			}
			c = new Client();
			c.login = login;
			c.typ = rs.getString(2);
		} finally {
			connection.closeSafe(st);
		}
		// Set only after both checks pass, so a failed login leaves the field and the connection's
		// client unchanged.
		client = c;
		connection.setClient(login);
	}// clientEos()

	/**
	 * text/plain answer with the message: 400 for a warning or a bad parameter, 500 otherwise.
	 */
	protected static WebApplicationException restException(Throwable e) {
		Response.Status status;
		String message;
		//
		status = e instanceof ExceptionWarning ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
		// An exception without a message, such as a bare NullPointerException, falls back to
		// toString, so the body is not empty.
		message = e.getMessage() == null ? e.toString() : e.getMessage();
		return new WebApplicationException(e, Response.status(status).type(MediaType.TEXT_PLAIN + ";charset=UTF-8").entity(message).build());
	}// restException()

	protected static WebApplicationException restException(Throwable e, SqlConnection connection) {
		// Rolled back first so nothing written before the failure can be committed later on this
		// connection; a failing rollback is ignored.
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (Exception ignored) {
			// the answer tells of the first error
		}
		return restException(e);
	}// restException()

	protected static void closeConnenction(SqlConnection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ignored) {
			// already closed
		}
	}// closeConnenction()

	protected static void stringNotNull(String name, String value) throws ExceptionWarning {
		if (Utils.isEmpty(value)) {
			throw new ExceptionWarning("Chýba parameter '" + name + "'");
		}
	}// stringNotNull()

	protected static int parseIntNotNull(String name, String value) throws ExceptionWarning {
		stringNotNull(name, value);
		try {
			// Trimmed first, so ' 12 ' gives 12; text such as '1.5', or a value above
			// Integer.MAX_VALUE, becomes a warning.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ExceptionWarning("Parameter '" + name + "' nie je celé číslo: " + value);
		}
	}// parseIntNotNull()

	protected static Date parseDateOnlyCanNull(String name, String value) throws Exception {
		return XmlNodeUtils.parseDateOnly(name, value);
	}// parseDateOnlyCanNull()

	protected static void clearAndCloseInputStreamSafe(InputStream in) {
		try (InputStream closing = in) {
			if (closing != null) {
				// Reads the rest of the stream into nothing before the try closes it.
				closing.transferTo(java.io.OutputStream.nullOutputStream());
			}
		} catch (Exception ignored) {
			// nothing more to read
		}
	}// clearAndCloseInputStreamSafe()

	/**
	 * Writes {"count":N,"rows":[{...}]} from the statement's result set: N is the first column, the
	 * other columns are keyed by their lower-cased labels. Closes the statement and the connection.
	 */
	protected static StreamingOutput createStreamingOutputJson(SqlConnection connection, PreparedStatement st, boolean pretty) {
		// Runs only when the response body is written, after this method has returned; the
		// statement must already be executed so that its result set is open.
		return output -> {
			try {
				ResultSet rs = st.getResultSet();
				ResultSetMetaData meta = rs.getMetaData();
				JsonGenerator json = new JsonFactory().createGenerator(output);
				json.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
				if (pretty) {
					json.useDefaultPrettyPrinter();
				}
				// The first row is read before anything is written because count comes from its
				// column 1; an empty result writes count 0 and an empty rows array.
				boolean row = rs.next();
				json.writeStartObject();
				json.writeNumberField("count", row ? rs.getLong(1) : 0);
				json.writeArrayFieldStart("rows");
				for (; row; row = rs.next()) {
					json.writeStartObject();
					// Starts at 2 because column 1 carries the count and is left out of each row,
					// so columns (n, ID, NAME) give {"id":...,"name":...}.
					for (int i = 2; i <= meta.getColumnCount(); i++) {
						json.writeFieldName(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
						writeJsonValue(json, rs, i, meta.getColumnType(i));
					}
					json.writeEndObject();
				}
				json.writeEndArray();
				json.writeEndObject();
				json.flush();
			} catch (java.sql.SQLException e) {
				// SQL errors are wrapped; the finally still closes both the statement and the
				// connection.
				throw new WebApplicationException(e);
			} finally {
				connection.closeSafe(st);
				closeConnenction(connection);
			}
		};
	}// createStreamingOutputJson()

	private static void writeJsonValue(JsonGenerator json, ResultSet rs, int i, int type) throws java.sql.SQLException, java.io.IOException {
		if (XmlNodeUtils.isSqlNumber(type)) {
			BigDecimal number = rs.getBigDecimal(i);
			if (number == null) {
				json.writeNull();
			} else {
				// Trailing zeros are dropped and plain writing is on, so 10.500 is written as 10.5
				// and 100 stays 100, not 1E+2.
				json.writeNumber(number.stripTrailingZeros());
			}
		} else if (XmlNodeUtils.isSqlDate(type)) {
			Timestamp date = rs.getTimestamp(i);
			if (date == null) {
				json.writeNull();
			} else {
				// The time part is dropped: a timestamp at 2027-03-01 13:45 is written as
				// "2027-03-01".
				json.writeString(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date));
			}
		} else {
			json.writeString(rs.getString(i));
		}
	}// writeJsonValue()

	protected static Response createResponseStreaming(StreamingOutput streamingOutput) {
		return Response.ok(streamingOutput, MediaType.APPLICATION_JSON).build();
	}// createResponseStreaming()
}
