/*
 * Callback contract whose single method receives an AppEvent for handling.
 */
package app.event;

public interface AppEventListener {

	void onEvent(AppEvent event);

}
