/*
 * Moves an order or a store document to another rsstav and commits the whole transaction of the
 * connection. The caller's earlier changes, such as RsMove's stock updates, therefore become
 * durable only here. A refused change throws ExceptionWarning before the commit.
 */
package tangram.services.eos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;

/**
 * State changes of ERP documents, each committed.
 */
public final class EosCore {

	private EosCore() {
	}

	/**
	 * obph.rsstav becomes stav.
	 */
	public static void changeStavObpAndCommit(SqlConnection connection, String id, String stav) throws Exception {
		PreparedStatement st;
		int updated;
		//
		st = connection.prepareStatement("UPDATE obph SET rsstav=?,xc=xc+1 WHERE xx=?");
		st.setString(1, stav);
		st.setString(2, id);
		updated = st.executeUpdate();
		connection.closeSafe(st);
		st = null;
		// No row means the order is gone; the exception leaves the transaction uncommitted.
		if (updated == 0) {
			throw new ExceptionWarning("Objednávka '" + id + "' už neexistuje");
		}
		connection.commit();
	}// changeStavObpAndCommit()

	/**
	 * skladh.rsstav goes from stavFrom to stavTo.
	 */
	public static void changeStavSklAndCommit(SqlConnection connection, String id, String stavFrom, String stavTo) throws Exception {
		PreparedStatement st;
		ResultSet rs;
		String rsstav;
		//
		st = connection.prepareStatement("SELECT rsstav FROM skladh WHERE xx=?");
		st.setString(1, id);
		rs = st.executeQuery();
		if (!rs.next()) {
			throw new ExceptionWarning("Skladový doklad '" + id + "' už neexistuje");
		}
		rsstav = rs.getString(1);
		connection.closeSafe(st);
		st = null;
		// Checked before the update so that the warning can name the state actually found, e.g.
		// expected '0' but found '3'.
		if (!stavFrom.equals(rsstav)) {
			throw new ExceptionWarning("Skladový doklad '" + id + "' nie je v stave '" + stavFrom + "', je v stave '" + rsstav + "'");
		}
		// rsstav is repeated in the WHERE so that the row changes only while it still has
		// stavFrom.
		st = connection.prepareStatement("UPDATE skladh SET rsstav=?,xc=xc+1 WHERE xx=? AND rsstav=?");
		st.setString(1, stavTo);
		st.setString(2, id);
		st.setString(3, stavFrom);
		st.executeUpdate();
		connection.closeSafe(st);
		st = null;
		connection.commit();
	}// changeStavSklAndCommit()
}
