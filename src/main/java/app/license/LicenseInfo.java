/*
 * Holds the Edition enum, whose only value is BASIC.
 */
package app.license;

public class LicenseInfo {

	public static enum Edition {
		BASIC
	}
}
