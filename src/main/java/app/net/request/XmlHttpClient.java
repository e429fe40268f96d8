/*
 * Posts a SIP request's text as a UTF-8 body to one fixed HTTPS URL and returns the response body
 * as a string. The constructor keeps only the cookie named "ssic" from the given cookies and adds
 * it to the client state, so every later sendRequest on this instance carries it. The first
 * character of the request's first line is also added as parameter "t".
 */
package app.net.request;

import app.config.DiagLog;

import app.net.sip.socket.SipRequest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class XmlHttpClient {

    private String url = null;
    private HttpClient httpClient = null;
    private String ssicValue = null;

    // 构造函数，初始化
    public XmlHttpClient(String url,Cookie[] headEntitys) {
        this.url = url;
        httpClient = new HttpClient();
        httpClient.getParams().setCookiePolicy("rfc2109");
        for (Cookie entity : headEntitys) {
            if ("ssic".equals(entity.getName())) {
                this.ssicValue = entity.getValue();
                Cookie cookie = new Cookie();
                cookie.setName(entity.getName());
                cookie.setValue(entity.getValue());
                cookie.setPath("/");
                cookie.setSecure(true);
                cookie.setDomain(this.url.substring("https://".length(),
                        this.url.indexOf("/", "https://".length())));
                httpClient.getState().addCookie(cookie);
            }
        }

    }

    public String sendRequest(SipRequest request) {
        DiagLog.log(0, "request url=" + url + "\r\n" + "request=" + "\r\n"
                + request);
        String xml = null;
        // Returns null without sending anything when either the URL or the request is missing.
        if (url==null||request == null) {
            return null;
        }
        final String body = request.toString();

        PostMethod postMethod = new PostMethod(url);

        postMethod.setRequestHeader("User-Agent", "IIC2.0/PC 2.3.0230");
        postMethod.setRequestHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8");
        // A first line beginning with "R" sends t=R.
        postMethod.addParameter("t", request.getFirstLine().charAt(0) + "");
        postMethod.setRequestEntity(new RequestEntity() {

            @Override
            public boolean isRepeatable() {
                return false;
            }

            @Override
            public void writeRequest(OutputStream out) throws IOException {
                out.write(body.getBytes("UTF-8"));

            }

            @Override
            public long getContentLength() {
                try {
                    // Counts UTF-8 bytes rather than characters so the declared length matches
                    // what writeRequest writes, even for non-ASCII text.
                    return body.getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        });
        try {
            httpClient.executeMethod(postMethod);
            // On any failure xml stays null, so callers get null after the error is logged.
            xml = postMethod.getResponseBodyAsString(); // 将返回结果转换为字符串

        } catch (Exception e) {
            DiagLog.log(5, "httpClient.executeMethod error!!!", e);
        }
        DiagLog.log(0, "request url=" + url + "\r\n" + "xml=" + "\r\n" + xml);

        return xml;

    }
}
