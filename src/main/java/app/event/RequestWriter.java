package app.event;

/**
 * Receives each SIP message the connection reads, as the source of the wrapper.
 */
public interface RequestWriter {
	void onEvent(AppEventWrapper event);
}
