/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package app.license;

/**
 * Raised when the application's license does not allow it to run.
 */
public class LicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
