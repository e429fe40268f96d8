/*
 * Static holder: init sets the name, version and edition together under the class lock. The name
 * starts empty and the others start null, and only the name is read back.
 */
package app.license;

/**
 * Records the application name, version and edition the program registers itself under.
 */
public class License {

	private static String appName = "";
	private static String version = null;
	private static LicenseInfo.Edition edition = null;

	public static synchronized String getAppName() {
		return appName;
	}

	public static synchronized void init(String name, String appVersion, LicenseInfo.Edition appEdition) {
		appName = name;
		version = appVersion;
		edition = appEdition;
	}
}
