package tangram.services.eos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;

/**
 * ERP settings: tn_cfg values and the NAME=VALUE entries they hold.
 */
public final class TngPrm {

	private TngPrm() {
	}

	/**
	 * tn_cfg.hodnota of the setting, null when there is none.
	 */
	public static String loadValueFromTn_cfg(SqlConnection connection, String name) throws Exception {
		PreparedStatement st;
		ResultSet rs;
		String value;
		//
		st = connection.prepareStatement("SELECT hodnota FROM tn_cfg WHERE xx=?");
		st.setString(1, name);
		rs = st.executeQuery();
		value = rs.next() ? rs.getString(1) : null;
		connection.closeSafe(st);
		st = null;
		return value;
	}// loadValueFromTn_cfg()

	/**
	 * prm holds NAME=VALUE entries split by ';' or line breaks: true for the value A, false for any
	 * other, def when the name is absent.
	 */
	public static boolean getBoolean(String prm, String name, boolean def) {
		if (prm == null) {
			return def;
		}
		for (String entry : prm.split("[;\\r\\n]")) {
			int i = entry.indexOf('=');
			if (i > 0 && entry.substring(0, i).trim().equals(name)) {
				return "A".equals(entry.substring(i + 1).trim());
			}
		}
		return def;
	}// getBoolean()
}
