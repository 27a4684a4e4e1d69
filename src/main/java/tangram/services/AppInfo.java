package tangram.services;

/**
 * Version of the services, answered by the info jobs.
 */
public final class AppInfo {

	public static final String VERSION = "1.0.0";

	private AppInfo() {
	}
}
