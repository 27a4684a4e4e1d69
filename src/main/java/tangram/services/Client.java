/*
 * Login and type of a client; isCollector is true only for typ exactly COLLECTOR.
 */
package tangram.services;

/**
 * A logged-in api_client row.
 */
public class Client {

	private static final String TYP_COLLECTOR = "COLLECTOR";

	public String login;
	public String typ;

	public boolean isCollector() {
		return TYP_COLLECTOR.equals(typ);
	}// isCollector()
}
