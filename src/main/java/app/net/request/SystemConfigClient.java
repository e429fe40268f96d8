/*
 * Sends POST requests over HTTPS through one shared HttpClient and returns each response body as a
 * string, logging each step to a logger named after the mobile number. A static initializer
 * registers a keystore-backed socket factory for the "https" scheme once, when the class loads, so
 * every client made afterwards uses it. The constructor must run before any request method, since
 * it creates the logger and client they all share. The two fetch methods retry up to five times
 * until they get status 200, while postData tries only once.
 */
package app.net.request;

import app.config.DiagLog;
import app.config.DiagLogger;
import app.net.ssl.KeyStoreSocketFactory;
import app.config.IniConfig;
import app.sms.LoginXml;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

import java.io.IOException;

/**
 * GetSystemConfig client.
 */
public class SystemConfigClient {

	/**
	 * Created by the constructor and reused by every request method, so all requests go through
	 * one client.
	 */
	private HttpClient httpClient = null;

	private static String configUrl = "https://nav.fetion.com.cn/nav/getsystemconfig.aspx";
	private DiagLogger logger = null;

	/**
	 * Only the first entry of each store array is used, picked by the static initializer.
	 */
	private static String[] keyStoreFiles = new String[] { "my.keystore" };

	private static String[] trustStoreFiles = new String[] { "my.truststore" };

	private static String keyStorePassword = "123456";

	private static String keyStoreFile;
	private static String trustStoreFile;

	// 替换https协议类型, 改为KeyStoreSocketFactory: 按信任库校验服务器证书与主机名
	static {
		keyStoreFile = keyStoreFiles[0];
		trustStoreFile = trustStoreFiles[0];
		// registerProtocol replaces the handler for the "https" scheme in every commons-httpclient
		// client in the JVM, not just this one; both stores are loaded as class resources relative
		// to KeyStoreSocketFactory and opened with the same password.
		Protocol.registerProtocol("https", new Protocol("https",
				new KeyStoreSocketFactory(
				KeyStoreSocketFactory.class.getResource(keyStoreFile),
				keyStorePassword, KeyStoreSocketFactory.class
						.getResource(trustStoreFile), keyStorePassword), 443));
	}

	public SystemConfigClient(String mobileNo) {
		// The log name is "https_data_" followed by the number passed in, so each number gets its
		// own log.
		logger = new DiagLogger(DiagLog.getName(), "https_data_" + mobileNo,
				DiagLog.getLevel());
		logger.start();
		httpClient = new HttpClient();
	}

	/**
	 * Get system config xml from fetion server.
	 * 
	 * @return String the SystemConifg xml
	 */

	public String getSystemConfigXml(String mobileNo) {
		logger.log(0, "getSystemConfigXml....");
		String xml = null;

		// The URL is read from the "url" key of the SystemConfig section, and configUrl is used
		// when that key is missing.
		PostMethod method = new PostMethod(IniConfig.getInstance().getString(
				"SystemConfig", "url", configUrl));
		method.setRequestHeader("User-Agent", "IIC2.0/PC 2.3.0230");

		String encodeConfig = LoginXml.buildConfigXml(mobileNo);
		
		// The entity is built once and sent again on every retry.
		method.setRequestEntity(new StringRequestEntity(encodeConfig));

		boolean isDone = false;
		int iCount = 0;

		// At most five attempts: a non-200 status waits one second, an IOException waits ten
		// seconds, and any other exception is logged and retried at once; if every attempt fails,
		// xml stays null.
		while (!isDone && iCount < 5) {
			iCount++;
			logger
					.log(
							0,
							"httpClient.executeMethod(method)....");
			try {
				httpClient.executeMethod(method);				
				int statusCode = method.getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					DiagLog.log(3, "Http server StatusCode:"
							+ method.getStatusCode());
					Thread.sleep(1000);
					continue;
				}

				logger.log(0, "reading data...");
				xml = method.getResponseBodyAsString();
				
				isDone = true;
			} catch (IOException e) {
				logger.log(3, e.getMessage());
				isDone = false;
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ee) {
				}
			} catch (Exception ee) {
				logger
						.log(
								0,
								"httpClient.executeMethod error!!!",
								ee);
			}
		}
		// This is logged even when xml is null after five failed attempts.
		logger.log(3, "getSystemConfigXml xml:\r\n" + xml);
		return xml;
	}

	/*
	 * SSI App Sign-In
	 * 
	 * @return String
	 */
	public String getSsiAppSignInXml(String ssiAppSignInUrl,
			String mobileNumber, String password) {

		logger
				.log(
						0,
						"getSsiAppSignInXml....");

		// A null argument returns null before any request is sent.
		if ((ssiAppSignInUrl == null) || (mobileNumber == null)
				|| (password == null)) {
			return null;
		}

		String xml = null;
		boolean isDone = false;
		int iCount = 0;

		PostMethod method = new PostMethod(ssiAppSignInUrl);
		method.setRequestHeader("User-Agent", "IIC2.0/PC 2.3.0230");
		// These are sent as a form-encoded body.
		method.addParameter("mobileno", mobileNumber);
		method.addParameter("pwd", password);

		// At most five attempts: a non-200 status is retried at once, and any exception waits ten
		// seconds first.
		while (!isDone && iCount < 5) {
			iCount++;
			logger
					.log(
							0,
							"httpClient.executeMethod(method)....");
			try {
				httpClient.executeMethod(method);
				int statusCode = method.getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					DiagLog.log(3, "Http server StatusCode:"
							+ method.getStatusCode());
					continue;
				}

				logger.log(0, "read data....");
				xml = method.getResponseBodyAsString();
				
				isDone = true;
			} catch (Exception e) {
				logger.log(3, e.getMessage());
				logger
						.log(0,
								"httpClient.executeMethod error!!!", e);
				isDone = false;
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {

				}
			}
		}

		logger.log(3, "getSsiAppSignInXml xml:\r\n" + xml);
		return xml;
	}

	/**
	 * Send data to url with method post
	 * 
	 * @param url :
	 *            The post target
	 * @param encodeData
     *            The post data
	 * @return String server response
	 */
	public String postData(String url, String encodeData) {
		logger.log(0,
				"request url=" + url + "\r\n" + "requestData:\r\n" + encodeData);
	
		// Makes one attempt with no status check, so an error page body is returned as is; if an
		// exception is thrown, null is returned.
		if (url != null && encodeData != null) {
			String xml = null;

			PostMethod method = new PostMethod(url);
			method.setRequestHeader("User-Agent", "IIC2.0/PC 2.3.0230");
						
			method.setRequestEntity(new StringRequestEntity(encodeData));
			try {
				
				httpClient.executeMethod(method);				
				xml = method.getResponseBodyAsString();
			} catch (Exception e) {

				logger
						.log(
								5,
								"httpClient.executeMethod error!!!",
								e);
			}
			logger.log(0,
					"request url=" + url + "\r\n" + "xml:\r\n" + xml);
			return xml;
		}
		return null;
	}

	/**
	 * Callers get the same client, and any state it holds, that this class uses.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

}
