package app.event;

import app.net.sip.socket.SipMessage;
import java.util.EventObject;

/**
 * Event whose source is a SipMessage.
 */
public class AppEventWrapper extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an AppEventWrapper with the specified source object.
	 * @param source
	 */
	public AppEventWrapper(SipMessage source) {
		super(source);
	}

}
