/*
 * Keeps one login session: the config client fetches system settings and signs in, then an
 * XmlHttpClient carries the login, SMS and logout requests over the tunnel. login must run first,
 * since userId and xmlHttpClient stay null until fetchConfig fills them. login asks for a nonce,
 * computes a key from it, then sends the credentials along with that nonce.
 */
package app.net.request;

import app.config.DiagLog;
import app.crypto.CryptoUtil;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipRequest;
import app.sms.FetionClient;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSession {
        private String fetionNum;
        private String password;
        private String domain=FetionClient.DOMAIN;
        private String userId;
        private String ssiUrl=null;
        private String userUri;
        private XmlHttpClient xmlHttpClient=null;
        private SystemConfigClient configClient =null;
    
        /**
         * Filled by login from the first response and left null when no match is found; cnonce is
         * replaced on every computeLoginKey call.
         */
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
    
    /**
     * Only stores the credentials and builds the config client; nothing is fetched until login.
     */
    public SipSession(String fetionNum,String password) {
        this.fetionNum=fetionNum;
        this.password=password;
        configClient = new SystemConfigClient(fetionNum);
    }

    public void login() {
        this.fetchConfig();
        SipRequest request = RequestFactory.registerWithCaps(userId);
        String response1 = xmlHttpClient.sendRequest(request);
        DiagLog.log(0, "loginRequest1's response1=" + response1);
        // Matches exactly 32 non-quote characters inside nonce="..."; any other length leaves
        // nonce null, and string concatenation later turns that into the text "null".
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

        // Needs the nonce taken from response1, so this request must follow the first one.
        SipRequest request2 = RequestFactory.login(userId,password, nonce);
        String response2 = xmlHttpClient.sendRequest(request2);
        DiagLog.log(0, "loginRequest2's response2=" + response2);
    }

    /**
     * Every exception is caught and logged, so callers get no failure signal; calling this before
     * login fails on the null client and ends up here too.
     */
    public void sendSms(String phone,String sms) {
        try {
            SipRequest request = RequestFactory.sendSms(userId,phone, sms);
            String response = xmlHttpClient.sendRequest(request);
            DiagLog.log(0, "send sms phone=" + phone + " sms="+sms+" response=" + response);
        } catch (Exception e) {
            DiagLog.log(5, "sendSms2Phone error!!!",e);
        }
    }
    

    /**
     * Unlike sendSms, nothing is caught here, so calling this before login throws a
     * NullPointerException.
     */
    public void logout() {
            SipRequest request = RequestFactory.registerWithXHeader(userId);
            String response = xmlHttpClient.sendRequest(request);
            DiagLog.log(0, "Fetion " + userId + " sipLogout response=\r\n" + response);            
            DiagLog.log(0, "Fetion " + userId + " logout!!!");    
    }

    /**
     * The sign-in host comes from the config XML, so it must be read before signing in; the tunnel
     * client is built last with the cookies gathered by the config client's HTTP client.
     */
    private void fetchConfig() {
        String responseContent = configClient.getSystemConfigXml(fetionNum);
        ssiUrl = RequestUtil.getHost(responseContent);
        String httpTunnelUrl = RequestUtil.getHttpTunnelUrl(responseContent);
 
        String loginContent= configClient.getSsiAppSignInXml(ssiUrl,fetionNum,password);
        userId = RequestUtil.getUserName(loginContent);
        userUri = RequestUtil.getAddress(loginContent);

        xmlHttpClient = new XmlHttpClient(httpTunnelUrl,configClient.getHttpClient().getState().getCookies());
    }

    /**
     * U = digest of "userId:domain:password"; X = upper-case hex of digest(U followed by
     * ":nonce:cnonce"); Y = upper-case hex of digest("REGISTER:userId"); the result is upper-case
     * hex of digest("X:nonce:Y"). cnonce reaches the result only through X.
     */
    private String computeLoginKey() throws UnsupportedEncodingException {

            // cnonce
            cnonce = generateCnonce();
            DiagLog.log(0, " fetionNum=" + userId + ";domain=" + domain + ";password=***" + ";nonce=" + nonce + ";cnonce=" + cnonce);

            final byte[] C = (":" + nonce + ":" + cnonce).getBytes("UTF-8");

            final byte[] bytSalt = (userId + ":" + domain + ":" + password).getBytes("UTF-8");
            final byte[] U = CryptoUtil.digest(bytSalt);

            // The raw digest bytes of U are joined here, not their hex form.
            final byte[] bytHA1 = new byte[U.length + C.length];
            System.arraycopy(U, 0, bytHA1, 0, U.length);
            System.arraycopy(C, 0, bytHA1, U.length, C.length);


            final String X = CryptoUtil.toHex(CryptoUtil.digest(bytHA1)).toUpperCase();

            final String Y = CryptoUtil.toHex(CryptoUtil.digest(("REGISTER:" + userId).getBytes("UTF-8"))).toUpperCase();
            String response = CryptoUtil.toHex(CryptoUtil.digest((X + ":" + nonce + ":" + Y).getBytes("UTF-8"))).toUpperCase();

            DiagLog.log(0, "getLoginResonse response=[" + response + "]");

            return response;

    }   
    
    /**
     * Each Integer.toHexString call gives 1 to 8 characters, because leading zeros are dropped, so
     * the joined text is 4 to 32 characters long before it is upper-cased and passed to
     * CryptoUtil.toHex.
     */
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
