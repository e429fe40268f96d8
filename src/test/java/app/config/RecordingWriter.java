/*
 * Records every instance created and every event each instance receives, in thread-safe lists that
 * tests can read after the event machinery has built and called the writer.
 */
package app.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.AppEventWrapper;
import app.event.RequestWriter;

/** A plug-in listener named in META-INF/listeners.xml; records what it is given. */
public class RecordingWriter implements RequestWriter {
    /**
     * Shared by all tests; the shown code only adds entries and never removes them.
     */
    static final List<RecordingWriter> CREATED = new CopyOnWriteArrayList<RecordingWriter>();
    final List<AppEventWrapper> seen = new CopyOnWriteArrayList<AppEventWrapper>();

    public RecordingWriter() {
        CREATED.add(this);
    }

    public void onEvent(AppEventWrapper request) {
        seen.add(request);
    }
}
