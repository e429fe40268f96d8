/*
 * Gives the text form of the loopback address as the default server IP.
 */
package app.config;

import java.net.InetAddress;

public class ServerSettings {

    /**
     * The address of this machine's loopback interface.
     */
    public static String defaultIp() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
