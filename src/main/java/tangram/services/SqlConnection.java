package tangram.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

/**
 * One JDBC connection with autocommit off, and the login of the client working on it.
 */
public class SqlConnection {

	private final Connection connection;
	private String client;

	public SqlConnection(Connection connection) throws Exception {
		this.connection = connection;
		connection.setAutoCommit(false);
	}

	public PreparedStatement prepareStatement(String sql) throws Exception {
		return connection.prepareStatement(sql);
	}// prepareStatement()

	public void commit() throws Exception {
		connection.commit();
	}// commit()

	public void rollback() throws Exception {
		connection.rollback();
	}// rollback()

	public void close() throws Exception {
		connection.close();
	}// close()

	public void closeSafe(Statement st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (Exception e) {
			// nothing to do
		}
	}// closeSafe()

	/**
	 * Next value of the sequence behind every xx, as text.
	 */
	public String getNewXx() throws Exception {
		PreparedStatement st;
		ResultSet rs;
		String xx;
		//
		st = prepareStatement("SELECT xx_seq.NEXTVAL FROM DUAL");
		rs = st.executeQuery();
		rs.next();
		xx = rs.getString(1);
		closeSafe(st);
		return xx;
	}// getNewXx()

	public String getClient() {
		return client;
	}// getClient()

	public void setClient(String client) {
		this.client = client;
	}// setClient()

	public java.sql.Date getSqlDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}// getSqlDate()
}
