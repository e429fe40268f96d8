/*
 * Holds build details as constant strings, and main prints the version, build time, build user and
 * release tag to standard output, one per line.
 */
package app.config;

public class VersionInfo {

    public static final String VERSION = "5.3.0.3";

    public static final String BUILD_TIME = "03/27/2009 11:06 \ufffd\ufffd\ufffd\ufffd";

    public static final String BUILD_USER = "builder";

    public static final String BUILD_DATE = "20090327";

    public static final String RELEASE_TAG = "";

    public static void main(String[] args) {
        System.out.println("Version: " + VERSION);
        System.out.println("buildTime: " + BUILD_TIME);
        System.out.println("builduser: " + BUILD_USER);
        System.out.println("release tag: " + RELEASE_TAG);
    }

}
