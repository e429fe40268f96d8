/*
 * Builds a request message whose first line reads method, URI and the SIP-C/2.0 tag,
 * space-separated; the shortest constructor uses the client's DOMAIN as URI with empty headers.
 */
package app.net.sip.socket;

import app.sms.FetionClient;

import java.util.HashMap;
import java.util.Map;

public class SipRequest extends SipMessage
{
	private static final long serialVersionUID = 1L;

	public SipRequest(String method, String uri, Map<String,String> headers, String body)
	{
		super(null, headers, body);
		super.setFirstLine(method + " "+uri+" "+"SIP-C/2.0");
	}
	
	public SipRequest(String method, String uri, Map<String,String> headers)
	{
		this(method, uri, headers, null);
	}
	
	public SipRequest(String method)
	{
		this(method, FetionClient.DOMAIN, new HashMap<String,String>(),null);
	}

}
