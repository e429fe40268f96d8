/*
 * Wraps one SIP messaging session. The constructor builds a socket connection, a keep-alive
 * scheduler and six handlers, and registers the handlers as writers on that socket; most public
 * methods hand their work to one of those handlers. Login runs under a static lock: doLogin
 * fetches server settings over HTTP, opens the socket and starts keep-alive, then the thread polls
 * until the logged-in flag is set and finally asks for the buddy list. sendRequest starts that
 * login on demand, and other senders wait on the lock while a login is running. Application events
 * go to listeners on a task executor.
 */
package app.sms;

import app.config.DiagLog;
import app.config.IniConfig;
import app.config.TaskExecutor;
import app.event.AppEvent;
import app.event.AppEventListener;
import app.event.RequestWriter;
import app.license.License;
import app.license.LicenseException;
import app.license.LicenseInfo;
import app.net.request.RequestUtil;
import app.net.request.SystemConfigClient;
import app.net.sip.socket.SipRequest;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipSocketConnection;
import fetion.model.FetionContact;
import org.apache.commons.httpclient.Cookie;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * 飞信客户端：负责登录、收发短信和好友管理
 */

public class FetionClient {

	/**
	 * 应用名称，由 License 初始化时设置
	 */
	public String sessionTag = "";

	/**
	 * Both locks are static and shared by every FetionClient, so a login in one client makes
	 * sipLogin in any other client wait until it finishes.
	 */
	private static final byte[] lock = new byte[0];
	/**
	 * Only writes through setLoggedIn take this lock; isLoggedIn reads the volatile field without
	 * it.
	 */
	private static final byte[] stateLock = new byte[0];

	/**
	 * 服务分配的公共域名
	 */
	public static final String DOMAIN = "fetion.com.cn";

	// 登陆所需的账号和服务地址
	private String userId, password, userName, serverAddress, defaultDomain = DOMAIN,
			serverHostPort, clientName;

	/**
	 * Holds the value of the HTTP client's ssic cookie after sign-in, and stays null if no such
	 * cookie was returned.
	 */
	private String ssiCookie = null;

	/**
	 * Volatile so the polling loop in sipLogin sees a change made through setLoggedIn by another
	 * thread.
	 */
	private volatile boolean loggedIn;
	private volatile boolean logining = false;
	/**
	 * Static and changed only inside the synchronized initLogging, so logging is set up once per
	 * JVM.
	 */
	private static boolean loggingStarted = false;
	/**
	 * When false, relogin returns at once and does nothing.
	 */
	private boolean retry = true;

	// 缓存用户信息
	private Map<String, String> profile = null;

	private List<AppEventListener> listeners = null;

	private SystemConfigClient systemConfig = null;
	private SipSocketConnection sipSocket = null;
	private KeepAliveScheduler keepAlive = null;

	/**
	 * 注册监听器
	 */
	private LoginResponseHandler loginHandler = null;
	private SmsReceiver smsReceiver = null;
	private BuddyListHandler buddyListHandler = null;
	private SessionEventHandler sessionHandler = null;
	private BuddyResponseHandler buddyResponseHandler = null;
	private SmsSender smsSender = null;

	private long lastActiveTime = 0;

	public FetionClient(String userId, String password) {
		// The log and its shutdown hook are set up by the first FetionClient only.
		initLogging();
		// sessionTag is read before License.init runs, so it holds whatever name License reports
		// at that moment.
		initApp();
		this.userId = userId;
		this.password = password;
		profile = new HashMap<String, String>();
		listeners = new CopyOnWriteArrayList<AppEventListener>();

		systemConfig = new SystemConfigClient(this.userId);
		// The socket must exist before the addSipMessageListener calls below, because those calls
		// register writers on it.
		sipSocket = new SipSocketConnection(this);
		keepAlive = new KeepAliveScheduler(this);

		loginHandler = new LoginResponseHandler(this);
		smsReceiver = new SmsReceiver(this);
		buddyListHandler = new BuddyListHandler(this);
		sessionHandler = new SessionEventHandler(this);
		buddyResponseHandler = new BuddyResponseHandler(this);
		smsSender = new SmsSender(this);

		// 注册SIP消息监听器
		addSipMessageListener(sessionHandler);
		addSipMessageListener(smsReceiver);
		addSipMessageListener(loginHandler);
		addSipMessageListener(buddyListHandler);
		addSipMessageListener(buddyResponseHandler);
		addSipMessageListener(smsSender);
	}

	private void initApp() throws LicenseException {
		this.sessionTag = License.getAppName();
		License.init("JavaFetionApi", "1.0.0", LicenseInfo.Edition.BASIC);
	}

	/**
	 * 未登录且不在登录过程中时先登录，再发送请求
	 * 
	 * @param request
	 */
	public void sendRequest(SipRequest request) {
		DiagLog.log(
				0,
				"Fetion::request this.logined=" + loggedIn
						+ ",this.logining=" + logining);
		// A caller that sees logining already true skips the login; unless it sends a step of
		// that login, it waits until the login in progress has ended.
		if (!isLoggedIn() && !logining) {
			// sipLogin returns only after the logged-in flag is set or doLogin has failed, so the
			// request below goes out after the login attempt.
			sipLogin();
		} else if (logining && !loginHandler.isLoginStep(request)) {
			synchronized (lock) {
			}
		}
		// This runs on every path, including after a failed login attempt.
		this.sipSocket.request(request);
	}

	/**
	 * 注册请求的回调监听器
	 * 
	 * @param listener
	 */
	public void addSipMessageListener(RequestWriter listener) {
		DiagLog.log(3, "Add ISipMessageEventListener["
				+ listener + "]");
		this.sipSocket.addWriter(listener);
	}

	/**
	 * 移除
	 * 
	 * @param listener
	 * @return 是否移除成功
	 */
	public boolean removeSipMessageListener(RequestWriter listener) {
		DiagLog.log(3, "remove ISipMessageEventListener["
				+ listener + "]");
		return this.sipSocket.removeWriter(listener);
	}

	public void sipLogin() {
		DiagLog.log(0, "Fetion::sipLogin.....");
		synchronized (lock) {
			logining = true;
			// Resetting the flag on failure lets the next sendRequest start a fresh login.
			if (!doLogin()) {
				logining = false;
				return;
			}
			loginHandler.loginSetup1();
			// The loop has no timeout, and an interrupt is only logged, so polling simply goes on.
			while (!isLoggedIn()) {
				// 每100毫秒检测登录状态
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					DiagLog.log(5, "sipLogin error!!!", e1);
				}
			}
			logining = false;
			// The buddy list request is sent while the lock is still held, so waiting senders go
			// after it.
			refreshBuddyList();
		}
	}

	/**
	 * 保持保活任务，登出后重新登录
	 */
	public void relogin() {
		if (!retry) {
			return;
		}
		// Passing false skips keepAlive.stop, so the scheduler is not stopped before doLogin
		// starts it again.
		logout(false);
		sipLogin();
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	void startHeartbeat() {
		keepAlive.start();
	}

	/**
	 * 发送给不在好友列表中的手机号
	 */
	String toSipUri(String number, String carrier) {
		// carrier is ignored; for example number "123" becomes "tel:123".
		return "tel:" + number;
	}

	public String sendSms(String name, String message) {
		return smsSender.sendSms2Phone(name, message);
	}

	public String sendSmsToSelf(String message) {
		return smsSender.sendSms2Self(message);
	}

	public String addBuddy(String name, String nickname) {
		// Fallback order is profile name, then nickname, then mobile-no. For example, with
		// nickname null, profile name "" and profile nickname "nick", the result is "nick".
		if (nickname == null || nickname.length() == 0) {
			nickname = getProfile().get("name");
		}
		if (nickname == null || nickname.length() == 0) {
			nickname = getProfile().get("nickname");
		}
		if (nickname == null || nickname.length() == 0) {
			nickname = getProfile().get("mobile-no");
		}
		// Any exception from the handler is logged, and null is returned instead.
		try {
			return buddyResponseHandler.addBuddy(name, nickname);
		} catch (Exception e) {
			DiagLog.log(5, "addBuddy error!!!", e);
		}
		return null;
	}

	public String agreeAdded(String account) {
		return buddyResponseHandler.allowBuddy(account);
	}

	public String removeBuddy(String name) {
		return buddyResponseHandler.deleteBuddy(name);
	}

	public String denyAdded(String account) {
		return buddyResponseHandler.rejectBuddy(account);
	}

	public String setPresence(String state) {
		return loginHandler.setPresence(state);
	}

	public String updateImpresa(String impresa) {
		return loginHandler.updateImpresa(impresa);
	}

	// 加载好友列表
	void refreshBuddyList() {
		this.buddyListHandler.requestBuddyList();
	}

	/**
	 * 登出
	 */
	public void logout() {
		logout(true);
	}

	public void logout(boolean refresh) {
		// The register request is sent only while still logged in; sendRequest then skips its
		// login branch because loggedIn is true.
		if (this.isLoggedIn()) {
			this.sendRequest(RequestFactory.registerWithXHeader(this.userName));
		}
		this.setLoggedIn(false);
		if (refresh) {
			this.keepAlive.stop();
		}
		this.sipSocket.close();
		DiagLog.log(5, "Fetion " + this.userName
				+ " logout!!!");
	}

	private boolean doLogin() {
		// isReady returns true, so every call fetches the server settings again before connecting.
		if (this.isReady()) {
			this.lastActiveTime = System.currentTimeMillis();
			// 获取登录的ssi地址
			String uri = systemConfig.getSystemConfigXml(userId);
			// The sign-in host comes from the settings URI, and serverHostPort is taken from the
			// same URI.
			String host = RequestUtil.getHost(uri);
			// 获取该用户的登录参数
			String ssi = systemConfig.getSsiAppSignInXml(host, userId, password);
			this.userName = RequestUtil.getUserName(ssi);
			this.serverAddress = RequestUtil.getAddress(ssi);
			this.serverHostPort = RequestUtil.getHostPort(uri);
			// An empty server address dispatches a LoginFaile event and ends the login here.
			if (this.serverAddress == null || this.serverAddress.length() == 0) {
				AppEvent responseEvent = new AppEvent(AppEvent.SourceType.CORE,
						"LoginFaile", "" + userId + "@" + password);
				responseEvent.setDescription("请确" + userId + "认开通了飞信服务并提供正确的飞信登录密码.....");
				this.dispatchEvent(responseEvent);
				return false;
			}
			// If several cookies are named ssic, the last one wins.
			for (Cookie entry : systemConfig.getHttpClient().getState().getCookies()) {
				if ("ssic".equals(entry.getName())) {
					this.ssiCookie = entry.getValue();
				}
			}
		}
		// 通过Socket连接服务器
		String[] ss = this.serverHostPort.split(":");
		String host = ss[0];
		int port = Integer.parseInt(ss[1]);
		sipSocket.open(host, port);
		// 启动保活任务
		keepAlive.start();
		return true;
	}

	private boolean isReady() {
		return true;
	}

	private static synchronized void initLogging() {
		if (loggingStarted) {
			return;
		}
		loggingStarted = true;
		// The level comes from the logLevel system property; a value that is missing or cannot be
		// parsed leaves it at 5. For example, -DlogLevel=abc gives 5.
		String logLevel = System.getProperty("logLevel", "5");
		// The directory comes from the logDir key in the Log section of the ini file, and defaults
		// to ../log/ relative to the working directory.
		String workDir = IniConfig.getInstance().getString("Log",
				"logDir", ".." + File.separator + "log" + File.separator);
		int level = 5;
		try {
			level = Integer.parseInt(logLevel);
		} catch (Exception e) {
		}
		DiagLog.init(workDir, "Fetion", level);
		// 关闭释放资源
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				DiagLog.close();
				super.run();
			}
		});
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	public String getUserName() {
		return userName;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getUserId() {
		return userId;
	}

	public String getServerHostPort() {
		return serverHostPort;
	}

	public String getClientName() {
		return clientName;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loginSuccess) {
		synchronized (stateLock) {
			this.loggedIn = loginSuccess;
		}
	}

	String getPassword() {
		return password;
	}

	public List<FetionContact> getContacts() {
		// A new list is returned, so adding to it or removing from it does not change the
		// handler's own collection; the contact objects themselves are shared.
		List<FetionContact> contactList = new ArrayList<FetionContact>();
		contactList.addAll(buddyListHandler.getContacts());
		return contactList;
	}

	public void refresh() {
		refreshBuddyList();
	}

	/**
	 * The live map is returned, not a copy, so callers' changes are seen by addBuddy's nickname
	 * fallback.
	 */
	public Map<String, String> getProfile() {
		return profile;
	}

	public void addAppEventListener(AppEventListener listener) {
		DiagLog.log(0, "FetionAppEventListener["
				+ listener + "]");
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<AppEventListener>();
		}
		// A listener that is already present, judged by equals, is not added a second time.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public boolean removeAppEventListener(AppEventListener listener) {
		// Returns true only if the listener was registered.
		return listeners.remove(listener);
	}

	/**
	 * Each listener runs on TaskExecutor, so this returns before listeners finish. A listener's
	 * Throwable is logged and does not reach the caller or other listeners.
	 */
	public void dispatchEvent(AppEvent appEvent) {

		// CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
		// dispatch do not affect this loop.
		for (final AppEventListener listener : listeners) {

			TaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					DiagLog.log(0, "FetionAppEventListener["
							+ listener + "]\r\n process FetionAppEvent Name="
							+ appEvent.getName());
					try {
						listener.onEvent(appEvent);
					} catch (Throwable t) {
						DiagLog.log(3,
								"processReponseEvent error!!!", t);
					}
				}
			});
		}
	}
}
