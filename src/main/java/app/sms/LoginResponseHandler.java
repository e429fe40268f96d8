package app.sms;

import app.config.DiagLog;
import app.config.TaskExecutor;
import app.config.XmlHelper;
import app.event.AppEvent;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 登录以及相关处理
 * <pre>
 * 1.send login,auth and get W 
 * 2.send registrations
 * 3.send personal info
 * </pre>
 */
class LoginResponseHandler implements RequestWriter  {
    /**
     * Sends every request and receives the results: profile entries, logged-in flag, heartbeat and
     * events.
     */
    private FetionClient client = null;
    
    /**
     * Last nonce parsed from a challenge; null if the challenge had none.
     */
    private String nonce = null;
    
    /** 保存第1次登录请求的引用 */
    private SipRequest loginRequest = null;
    /** 保存第2步登录请求的引用 */
    private SipRequest registrationRequest = null;
    /** 保存获取个人信息请求的引用 */
    private SipRequest personalInfoRequest = null;
    
    public LoginResponseHandler(final FetionClient client) {
        this.client = client;
    }
    
    /**
     * The checks are not exclusive, so one message can pass more than one block. Because the step
     * requests are stored before sending, each block can fire only after its step has been sent.
     */
    public void onEvent(final AppEventWrapper wrapper) {
        SipMessage message = (SipMessage) wrapper.getSource();

        /**
         * 收到nonce,登录服务器
         */
        if (   loginRequest != null 
            && loginRequest.getHeader("I").equals(message.getHeader("I")) 
            && loginRequest.getHeader("Q").equals(message.getHeader("Q"))
            && (message.toString().indexOf("Unauthoried") != -1 || message.toString().indexOf("Unauthorized") != -1)) {
            // Only a challenge that carries the W header moves on to step 2; any other reply to
            // the first request is ignored.
            if(message.hasHeader("W")) {
                DiagLog.log(0, "loginRequest1's response1=" + message.toString());
                
                String text = message.toString();
                // Takes exactly 32 non-quote characters inside nonce="…"; a longer, shorter or
                // missing value leaves no match.
                Pattern p = Pattern.compile("nonce=\"([^\"]{32})\"");  
                Matcher matcher = p.matcher(text);
                
                // Cleared first so a failed match sends null rather than an earlier nonce.
                nonce = null;
                if (matcher.find()) {
                    nonce = matcher.group(1);
                }
                DiagLog.log(0, "loginRequest1's nonce=" + nonce);
                
                DiagLog.log(3, "☆login setup1 ok....☆");
                
                this.loginSetup2(nonce);
            }
        }
        
        // Success is judged by "OK" appearing anywhere in the message text, not by a parsed status
        // code.
        if (registrationRequest != null && 
                registrationRequest.getHeader("I").equals(message.getHeader("I")) && 
                registrationRequest.getHeader("Q").equals(message.getHeader("Q")) &&
                message.toString().indexOf("OK") != -1) {
            /**
             * 启动心跳
             */
            TaskExecutor.getInstance().submit(new Runnable() {
                // Runs on the shared executor, so onEvent returns without waiting for the
                // heartbeat to start.
                public void run() {
                    client.startHeartbeat();
                }
            });
            
            DiagLog.log(3, "☆login setup2 ok....☆");
            
            //登录第二步之后，需要获取个人信息
            this.getPersonalInfo();
        }
        
        // Any reply to this request completes the login, whatever its status.
        if (personalInfoRequest != null && 
                personalInfoRequest.getHeader("I").equals(message.getHeader("I")) && 
                personalInfoRequest.getHeader("Q").equals(message.getHeader("Q")) ){
            Node personalNode = (Node) XmlHelper.evaluate(message.getBody(), "UTF-8", "//results/personal", XPathConstants.NODE);

            // An error reply holds no personal element: the login still completes, without details.
            NamedNodeMap attrMap = personalNode == null ? null : personalNode.getAttributes();
            // Each attribute of the personal element becomes one profile entry, attribute name to
            // value, replacing any entry with the same name.
            for (int i = 0; attrMap != null && i < attrMap.getLength(); i++) {
                Node attr = attrMap.item(i);
                client.getProfile().put(attr.getNodeName(), attr.getNodeValue());
            }
            
            DiagLog.log(3, "☆getPersonalInfo ok...,login successful....☆");
            
            client.setLoggedIn(true);
            
            AppEvent loginOkEvent = new AppEvent(AppEvent.SourceType.PACKET, "LoginOk", message);
            loginOkEvent.setDescription("登录成功...");
            client.dispatchEvent(loginOkEvent);
        }
        
        /**
         * 被踢下线
         */
        if ("registration".equals(message.getHeader("N"))) {
            DiagLog.log(5, "★你已经从其他客户端登陆，系统退出...★");
            
            // The flag is cleared before logout(true) runs, and listeners get the Registration
            // event only after logout returns.
            client.setLoggedIn(false);
            client.logout(true);
            
            //......made a EVENT
            AppEvent appEvent = new AppEvent(AppEvent.SourceType.PACKET, "Registration", message);
            appEvent.setDescription("你已经从其他客户端登陆...");
            client.dispatchEvent(appEvent);
        }
    }
    
    /**
     * 是否为登录过程中本类发出的请求
     */
    boolean isLoginStep(SipRequest request) {
        // Compares references, not headers. A null argument returns true while any of the three
        // fields is still unset.
        return request == loginRequest || request == registrationRequest || request == personalInfoRequest;
    }

    /**
     * login第1步.发指令，得W(nonce)
     */
    public void loginSetup1() {
        DiagLog.log(3, "login setup 1...");
        
        // Stored before sending so the challenge can be matched by onEvent.
        loginRequest = RequestFactory.registerWithCaps(this.client.getUserName());
        
        client.sendRequest(loginRequest);
    }
    
    /**
     * login第2步.发指令，完成登录操作
     * @param nonce
     */
    private void loginSetup2(String nonce) {
        DiagLog.log(3, "login setup 2...");
        
        // Replaces any earlier registration request; only the newest one is matched.
        registrationRequest = RequestFactory.login(this.client.getUserName(), this.client.getPassword(), nonce);
        
        client.sendRequest(registrationRequest);
    }
    
    /**
     * 获取个人信息
     */
    private void getPersonalInfo() {
        DiagLog.log(3, "getPersonalInfo...");

        personalInfoRequest = RequestFactory.getPersonalInfo(this.client.getUserName());
        
        client.sendRequest(personalInfoRequest);
    }
    
    /**
     * 设置在线状态
     * 
     * @param presence
     */
    public String setPresence(String presence) {
        DiagLog.log(3, "setPresence to " + presence);

        // Not tracked, so onEvent ignores its reply.
        SipRequest request = RequestFactory.setPresence(this.client.getUserName(), presence);        
        client.sendRequest(request);
        
        // Returns the text of the request just sent, for display or logging.
        return request.toString();
    }
    
    /**
     * 更新signature
     * 
     * @param impresaText
     */
    public String updateImpresa(String impresaText) {
        DiagLog.log(3, "updateImpresa to " + impresaText);

        // Also untracked; the impresa text is passed as the personal info to set.
        SipRequest request = RequestFactory.setPersonalInfo(this.client.getUserName(), impresaText);
        client.sendRequest(request);
        
        return request.toString();
    }

}
