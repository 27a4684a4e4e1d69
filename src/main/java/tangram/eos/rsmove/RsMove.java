package tangram.eos.rsmove;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import tangram.services.SqlConnection;
import tangram.services.eos.EosCore;

/**
 * Place-move documents: finishing one moves the stock of each record's lot in rsstav.
 */
public final class RsMove {

	private RsMove() {
	}

	/**
	 * For each record, the lot's stock goes down by mnv on miesto and up by mnv on miesto2; then the
	 * document goes from rsstav '0' to '3', all under one commit.
	 */
	public static void finish(SqlConnection connection, String id) throws Exception {
		PreparedStatement st;
		ResultSet rs;
		List<Object[]> records;
		//
		st = connection.prepareStatement("SELECT kod,sklad,sarza,d_vyroba,d_spotreba,miesto,miesto2,mnv FROM skladz WHERE skladhxx=? ORDER BY xn");
		st.setString(1, id);
		rs = st.executeQuery();
		records = new ArrayList<>();
		while (rs.next()) {
			records.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getDate(4), rs.getDate(5), rs.getString(6), rs.getString(7), rs.getBigDecimal(8) });
		}
		connection.closeSafe(st);
		st = null;
		for (Object[] r : records) {
			BigDecimal mnv = (BigDecimal) r[7];
			changeStav(connection, r, (String) r[5], mnv.negate());
			changeStav(connection, r, (String) r[6], mnv);
		}
		EosCore.changeStavSklAndCommit(connection, id, "0", "3");
	}// finish()

	/**
	 * Adds q to the stock of the lot (kod, sklad, sarza, d_vyroba, d_spotreba) on miesto; a null
	 * matches a null. The row is made when missing.
	 */
	private static void changeStav(SqlConnection connection, Object[] lot, String miesto, BigDecimal q) throws Exception {
		String[] columns = { "kod", "sklad", "sarza", "d_vyroba", "d_spotreba", "miesto" };
		Object[] values = { lot[0], lot[1], lot[2], lot[3], lot[4], miesto };
		StringBuilder where;
		PreparedStatement st;
		int p;
		int updated;
		//
		where = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			where.append(i == 0 ? "" : " AND ").append(columns[i]).append(values[i] == null ? " IS NULL" : "=?");
		}
		st = connection.prepareStatement("UPDATE rsstav SET stav=stav+?,xc=xc+1 WHERE " + where);
		st.setBigDecimal(1, q);
		p = 2;
		for (Object value : values) {
			if (value != null) {
				st.setObject(p++, value);
			}
		}
		updated = st.executeUpdate();
		connection.closeSafe(st);
		st = null;
		if (updated == 0) {
			st = connection.prepareStatement("INSERT INTO rsstav(xx,kod,sklad,sarza,d_vyroba,d_spotreba,miesto,stav) VALUES(?,?,?,?,?,?,?,?)");
			st.setString(1, connection.getNewXx());
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					st.setString(i + 2, null);
				} else {
					st.setObject(i + 2, values[i]);
				}
			}
			st.setBigDecimal(8, q);
			st.executeUpdate();
			connection.closeSafe(st);
			st = null;
		}
	}// changeStav()
}
