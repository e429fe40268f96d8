package app.event;

/**
 * Writes one wrapped request event to the implementation's target.
 */
public interface RequestWriter {
	void onEvent(AppEventWrapper request);
}
