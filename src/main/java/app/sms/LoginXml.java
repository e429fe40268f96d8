/*
 * Builds the two fixed XML bodies used at login as plain strings: a config element carrying the
 * user's mobile number, and an args element describing the device, capabilities, event
 * subscriptions and initial presence.
 */
package app.sms;

public class LoginXml
{
    public static String buildConfigXml(String userId)
    {
        StringBuilder ret = new StringBuilder();
        // userId is appended without escaping, so it must already be text that is valid inside an
        // XML attribute value.
        ret.append("<config>").append("<user mobile-no=\"").append(userId).append("\" />")
                .append("<client type=\"PC\" version=\"3.3.0370\"")
                .append(" platform=\"W5.2\" /><servers version=\"0\" ")
                .append("/><service-no version=\"0\" /><parameters ").append("version=\"0\" /><hints version=\"0\" />")
                .append("<http-applications version=\"0\" />").append("<client-config version=\"0\" />")
                .append("</config>");
        return ret.toString();
    }

    public static String buildArgsXml()
    {
        return "<args>"
                + "<device type=\"PC\" version=\"0\" client-version=\"3.3.0370\" />"
                + "<caps value=\"simple-im;im-session;temp-group;personal-group\" />"
                + "<events value=\"contact;permission;system-message;personal-group\" />"
                + "<user-info attributes=\"all\" />" + "<presence><basic value=\"400\" desc=\"\" /></presence>"
                + "</args>";
    }
}
