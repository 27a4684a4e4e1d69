package tangram.services;

/**
 * An exception whose message is meant for the collector's user.
 */
public class ExceptionWarning extends Exception {

	private static final long serialVersionUID = 1L;

	public ExceptionWarning(String message) {
		super(message);
	}
}
