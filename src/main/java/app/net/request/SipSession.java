package app.net.request;

import app.config.DiagLog;
import app.config.XmlHelper;
import app.crypto.CryptoUtil;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSession {
        private String fetionNum;
        private String password;
        private String domain="fetion.com.cn";
        private String userId;
        private String ssiUrl=null;
        private String userUri;
        private XmlHttpClient xmlHttpClient=null;
        private SystemConfigClient configClient =null;
    
        private String nonce=null;
        private String cnonce=null;    

        public String getDomain() {
            return domain;
        }

        public String getUserId() {
            return this.userId;
        }

        public String getUserUri() {
            return this.userUri;
        }
       
        public String getPassword() {
            return this.password;
        }
        
        public String getFetionNum() {
            return this.fetionNum;
        }
        
    public XmlHttpClient getXmlHttpClient() {
        return xmlHttpClient;
    }
    
    public SipSession(String fetionNum,String password) {
        this.fetionNum=fetionNum;
        this.password=password;
        configClient = new SystemConfigClient(fetionNum);
    }

    public void login() {
        this.fetchConfig();
        SipRequest request = RequestFactory.createLoginRequest1(userId);
        String response1 = xmlHttpClient.send(request);
        DiagLog.log(0, "loginRequest1's response1=" + response1);
        final Pattern nonceRegPattern = Pattern.compile("nonce=\"([^\"]{32})\"");
        Matcher matcher = nonceRegPattern.matcher(response1);
        nonce = null;
        if (matcher.find()) {
            nonce = matcher.group(1);
        }
        DiagLog.log(0, "loginRequest1's nonce=" + nonce);

        String loginKey=null;
        try {
            loginKey=computeLoginKey();
        } catch (UnsupportedEncodingException e) {
            DiagLog.log(5, "",e);
        }
        DiagLog.log(0, "loginRequest1's loginKey=" + loginKey);

        SipRequest request2 = RequestFactory.createLoginRequest2(userId,password, nonce);
        String response2 = xmlHttpClient.send(request2);
        DiagLog.log(0, "loginRequest2's response2=" + response2);
    }

    public void sendSms(String phone,String sms) {
        try {
            SipRequest request = RequestFactory.createSendSmsRequest(userId,phone, sms);
            String response = xmlHttpClient.send(request);
            DiagLog.log(0, "send sms phone=" + phone + " sms="+sms+" response=" + response);
        } catch (Exception e) {
            DiagLog.log(5, "sendSms2Phone error!!!",e);
        }
    }
    

    public void logout() {
            SipRequest request = RequestFactory.createLogoutRequest(userId);
            String response = xmlHttpClient.send(request);
            DiagLog.log(0, "Fetion " + userId + " sipLogout response=\r\n" + response);            
            DiagLog.log(0, "Fetion " + userId + " logout!!!");    
    }

    private void fetchConfig() {
        String responseContent = configClient.fetchServerConfig(fetionNum);
        ssiUrl = this.getSsiAppSignInUrl(responseContent);
        String httpTunnelUrl = this.getHttpTunnelUrl(responseContent);
 
        String loginContent= configClient.signIn(ssiUrl,fetionNum,password);
        userId = this.extractUserId(loginContent);
        userUri = this.extractUserUri(loginContent);

        xmlHttpClient = new XmlHttpClient(httpTunnelUrl,configClient.getLoginConfig().getAuthInfo().getNonceKey());
    }

    private String getSsiAppSignInUrl(String xml) {
        Node sipcSignInNode = null;
            Document doc = null;
            doc = XmlHelper.parse(xml,"UTF-8");
            Node configNode =XmlHelper.child(doc,"servers");
            sipcSignInNode = XmlHelper.child(configNode, "ssi-app-sign-in");
            return sipcSignInNode.getTextContent();
    }

    private String getHttpTunnelUrl(String xml) {
        Node sipcSignInNode = null;
            Document doc = null;
            doc = XmlHelper.parse(xml,"UTF-8");
            Node configNode =XmlHelper.child(doc,"servers");
            sipcSignInNode = XmlHelper.child(configNode, "http-tunnel");
            return sipcSignInNode.getTextContent();        
    }
    

    private String extractUserId(String xml) {
            Document doc = null;
            doc = XmlHelper.parse(xml,"UTF-8");
            String userUri= XmlHelper.attribute(XmlHelper.child(doc, "user"), "uri", null);
            return userUri.substring(4, userUri.indexOf("@"));
    }

    private String extractUserUri(String xml) {
            Document doc = null;
            doc = XmlHelper.parse(xml,"UTF-8");
            String userUri= XmlHelper.attribute(XmlHelper.child(doc, "user"), "uri", null);
            return userUri;
    }
    
    private String computeLoginKey() throws UnsupportedEncodingException {

            // cnonce
            cnonce = generateCnonce();
            DiagLog.log(0, " fetionNum=" + userId + ";domain=" + domain + ";password=***" + ";nonce=" + nonce + ";cnonce=" + cnonce);

            final byte[] C = (":" + nonce + ":" + cnonce).getBytes("UTF-8");

            final byte[] bytSalt = (userId + ":" + domain + ":" + password).getBytes("UTF-8");
            final byte[] U = CryptoUtil.digest(bytSalt);

            final byte[] bytHA1 = new byte[U.length + C.length];
            System.arraycopy(U, 0, bytHA1, 0, U.length);
            System.arraycopy(C, 0, bytHA1, U.length, C.length);


            final String X = CryptoUtil.toHex(bytHA1).toUpperCase();

            final String Y = CryptoUtil.toHex(("REGISTER:" + userId).getBytes("UTF-8")).toUpperCase();
            String response = CryptoUtil.toHex((X + ":" + nonce + ":" + Y).getBytes("UTF-8")).toUpperCase();

            DiagLog.log(0, "getLoginResonse response=[" + response + "]");

            return response;

    }   
    
    private String generateCnonce() throws UnsupportedEncodingException {
    String cnonce = "";
    final Random r = new SecureRandom();
    for (int i = 0; i < 4; i++) {
        cnonce += Integer.toHexString(r.nextInt());
    }
    cnonce=cnonce.toUpperCase();
    return CryptoUtil.toHex(cnonce.getBytes("UTF-8")).toUpperCase();
    }   
}
