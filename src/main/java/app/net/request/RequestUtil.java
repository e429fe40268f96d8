/*
 * Reads fields from the XML answers and parses each string afresh. Server addresses are the text
 * of elements under servers, and the user uri is the uri attribute of the user element. Unparsable
 * XML or missing elements give null, or the empty string in getAddress.
 */
package app.net.request;

import app.config.XmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 解析系统配置与登录结果的 XML
 */
public class RequestUtil {

    /** 系统配置中的 ssi-app-sign-in 地址 */
    public static String getHost(String xml) {
        return getServer(xml, "ssi-app-sign-in");
    }

    /** 系统配置中的 sipc-proxy，形如 host:port */
    public static String getHostPort(String xml) {
        return getServer(xml, "sipc-proxy");
    }

    /** 系统配置中的 http-tunnel 地址 */
    public static String getHttpTunnelUrl(String xml) {
        return getServer(xml, "http-tunnel");
    }

    /** 登录结果中用户 uri 里的飞信号；登录失败时为 null */
    public static String getUserName(String xml) {
        String userUri = getAddress(xml);
        // Takes the text between the four-character prefix and the first "@", so "sip:123456@host"
        // gives "123456".
        return userUri.isEmpty() ? null : userUri.substring(4, userUri.indexOf("@"));
    }

    /** 登录结果中的用户 uri；登录失败时为空串 */
    public static String getAddress(String xml) {
        Document doc = XmlHelper.parse(xml, "UTF-8");
        return XmlHelper.attribute(XmlHelper.child(doc, "user"), "uri", "");
    }

    private static String getServer(String xml, String name) {
        Document doc = XmlHelper.parse(xml, "UTF-8");
        Node server = XmlHelper.child(XmlHelper.child(doc, "servers"), name);
        return server == null ? null : server.getTextContent();
    }
}
