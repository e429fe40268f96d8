/*
 * A timer periodically reads the XML documents listed under the "Listeners" configuration, builds
 * a ListenerConfig from each Listener node, and loads, instantiates and registers each named class
 * that implements RequestWriter with the FetionClient. The constructor reads the first delay and
 * the repeat period from IniConfig, and start then schedules the scan. A static set of seen URLs
 * makes later scans skip a document unless shouldFilter finds its enclosing jar file changed
 * within modifyInterval. A listener name is registered only once per loader, and each registered
 * listener is wrapped so its equality follows that name.
 */
package app.config;

import app.sms.FetionClient;
import app.event.AppEventWrapper;
import app.event.RequestWriter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Node;

public class ListenerLoader {
    /**
     * Static, so it is shared by every ListenerLoader in the JVM, while the config set and
     * listener map below belong to one instance.
     */
    private static Set<String> loadedUrls = new HashSet<String>();
    private Set<ListenerConfig> listenerConfigs = new HashSet<ListenerConfig>();
    private Map<String, RequestWriter> listeners = new HashMap<String, RequestWriter>();
    private FetionClient client = null;
    /**
     * Delay in milliseconds before the first scan.
     */
    private long interval = 3000l;
    /**
     * Serves both as the timer's repeat period and as the window in which a jar change counts as
     * recent.
     */
    private long modifyInterval = 60 * 1000l;

    public ListenerLoader(FetionClient client) {
        this.client = client;
        loadConfig();
    }

    private void loadConfig() {
        // The values passed last are the fallbacks used when the ini section lacks a key.
        interval = IniConfig.getInstance().getLong("ListenerLoader", "intervale", 3000l);
        modifyInterval = IniConfig.getInstance().getLong("ListenerLoader", "modifyInterval", 60 * 1000l);
        DiagLog.log(0, "ListenerLoader interval=" + interval);
        DiagLog.log(0, "ListenerLoader modifyInterval=" + modifyInterval);
    }


    public void start() {
        DiagLog.log(0, "ListenerLoader start...");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                DiagLog.log(0, "ListenerLoader running...");
                Collection<URL> listenerUrls = IniConfig.findConfigures("Listeners").get("Listeners");
                DiagLog.log(0, "ListenerLoader listenerUrls=" + listenerUrls);
                for (URL url : listenerUrls) {
                    if (loadedUrls.contains(url.toString())) {// already loaded: skip unless its jar changed recently
                        if (shouldFilter(url)) {
                            DiagLog.log(0, "filter url :" + url);
                            continue;
                        }
                    }
                    // A URL reaches this point on its first sighting or when its jar changed
                    // recently; adding it again leaves the set unchanged.
                    loadedUrls.add(url.toString());
                    Iterator<Node> nodes = XmlHelper.getNodes(XmlHelper.loadDocument(url), "Listener").iterator();
                    while (nodes.hasNext()) {
                        ListenerConfig listener = new ListenerConfig(nodes.next());
                        DiagLog.log(0, "ListenerLoader create ListenerConfig [" + listener + "]");
                        DiagLog.log(0, "ListenerLoader listenerconfigs [" + listenerConfigs + "]");
                        loadListener(listener);
                    }
                }
            }


        }, this.interval, this.modifyInterval);

    }

    // true when the url's jar file is unknown or was not modified within modifyInterval
    private boolean shouldFilter(URL url) {
        File file = null;
        // Only jar URLs can resolve to a file; any other protocol leaves file null and is filtered
        // below.
        if (url.getProtocol().equals("jar")) {
            String path = url.getFile();
            int bangEnd = path.lastIndexOf('!');
            URL file_url = null;
            try {
                // For "jar:file:/opt/a.jar!/listeners.xml", getFile gives
                // "file:/opt/a.jar!/listeners.xml", and cutting at the last '!' leaves
                // "file:/opt/a.jar".
                file_url = new URL(path.substring(0, bangEnd));
            } catch (MalformedURLException e) {
                DiagLog.log(5, "filter url error!!!", e);
                return true;
            }

            if (file_url.getProtocol().endsWith("file")) {
                try {
                    file = new File(file_url.toURI());
                } catch (URISyntaxException e) {
                    DiagLog.log(5, "filter at " + file_url, e);
                }
            }
        }
        if (file == null) {
            DiagLog.log(3, "filter url[" + url + "]jar is null filter it!!!");
            return true;
        }
        // With modifyInterval 60000, a jar modified 30000 ms ago gives 30000 > 60000 false, so the
        // document is not filtered and is loaded again.
        long fileModifyed = (System.currentTimeMillis() - file.lastModified());
        DiagLog.log(0, "" + file.getAbsolutePath() + " is modifyed befor " + fileModifyed);
        return fileModifyed > this.modifyInterval;

    }

    private void loadListener(ListenerConfig listenerConfig) {
        try {
            //add new to listenerconfigs
            if (!this.listenerConfigs.contains(listenerConfig)) {
                this.listenerConfigs.add(listenerConfig);
            }
            // The class is resolved through the class loader that loaded ListenerLoader.
            Class listenerClass = getClass().getClassLoader().loadClass(listenerConfig.getClassName());
            // A class that does not implement RequestWriter is recorded in listenerConfigs but
            // never registered.
            if (!RequestWriter.class.isAssignableFrom(listenerClass)) {
                DiagLog.log(0, "ListenerLoader [" + listenerConfig.getClassName() + "] is not ISipMessageEventListener...");
                return;
            }
            DiagLog.log(0, "ListenerLoader  newInstance [" + listenerConfig.getClassName() + "]");
            // Requires an accessible no-argument constructor; any failure here is caught below.
            RequestWriter listener = (RequestWriter) listenerClass.newInstance();
            // When the name is already present, the first registered instance is kept and the new
            // one is dropped, so a reloaded jar does not replace an existing listener.
            if (!this.listeners.containsKey(listenerConfig.getName())) {
                this.listeners.put(listenerConfig.getName(), listener);
                DiagLog.log(0, "ListenerLoader before addListener " + listenerConfig.getClassName());
                client.addSipMessageListener(new ListenerWrapper(listenerConfig.getName(), listener));
                DiagLog.log(0, "ListenerLoader after addListener " + listenerConfig.getClassName());

            }
        } catch (Exception e) {
            // The exception is logged and the scan goes on with the next Listener node.
            DiagLog.log(5, "create Listener[" + listenerConfig.getClassName() + "] instance erro", e);
        }
    }

    /**
     * Forwards events to the real listener while giving it name-based equality, so the client can
     * tell registrations apart by listener name.
     */
    private class ListenerWrapper implements RequestWriter {
        private String key = null;
        private RequestWriter delegate = null;

        ListenerWrapper(String key, RequestWriter listener) {
            this.key = key;
            this.delegate = listener;
        }

        public void onEvent(AppEventWrapper data) {

            this.delegate.onEvent(data);
        }

        @Override
        public boolean equals(Object o) {

            if (o == null || !(o instanceof ListenerWrapper)) return false;
            ListenerWrapper other = (ListenerWrapper) o;
            // Two wrappers with the same name are equal whatever their delegates are.
            return (this.key.equals(other.key));
        }

        @Override
        public int hashCode() {

            return this.key.hashCode();
        }

    }

}
