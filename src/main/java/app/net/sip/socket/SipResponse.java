/*
 * Builds a response message whose first line reads the SIP-C/2.0 tag, status code and reason,
 * space-separated, as in "SIP-C/2.0 200 OK"; the shortest constructor starts with empty headers.
 */
package app.net.sip.socket;

import java.util.HashMap;
import java.util.Map;

public class SipResponse extends SipMessage
{
	private static final long serialVersionUID = 1L;

	public SipResponse(int statusCode, String reason, Map<String,String> headers, String body)
	{
		super(null, headers, body);
		super.setFirstLine("SIP-C/2.0" + " "+statusCode+" "+reason);
	}
	
	public SipResponse(int statusCode, String reason, Map<String,String> headers)
	{
		this(statusCode, reason, headers, null);
	}
	
	public SipResponse(int statusCode, String reason)
	{
		this(statusCode, reason, new HashMap<String,String>(), null);
	}

}
