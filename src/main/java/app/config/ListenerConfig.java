/*
 * Holds one listener entry read from the name, className and reloadable attributes of an XML node.
 * Equality and hashing use only name and className, so two entries that differ only in reloadable
 * count as equal.
 */
package app.config;

import org.w3c.dom.Node;

public class ListenerConfig {

    private String name = null;
    private String className = null;
    private boolean reloadable = false;

    public ListenerConfig(Node node) {
        name = XmlHelper.attribute(node, "name", null);
        className = XmlHelper.attribute(node, "className", null);
        // Only the text "true", in any case, turns this on. A missing attribute gives null and
        // leaves it false.
        reloadable = ("true".equalsIgnoreCase(XmlHelper.attribute(node, "reloadable", null)));
    }

    public boolean isReloadable() {
        return reloadable;
    }

    public void setReloadable(boolean reloadable) {
        this.reloadable = reloadable;
    }

    public String getClassName() {
        return className;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ListenerConfig) {
            ListenerConfig lc = (ListenerConfig) obj;
            // Reloadable is left out of the comparison.
            return (name.equals(lc.getName()) && className.equals(lc.getClassName()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Concatenation lets different pairs collide, for example "a"+"bc" and "ab"+"c". Equal
        // objects still get equal hashes.
        return (name + className).hashCode();
    }

    @Override
    public String toString() {
        // Produces text such as "Listener:name=x;className=y;reloadable=true".
        StringBuilder sb = new StringBuilder();
        sb.append("Listener");
        sb.append(":");
        sb.append("name=").append(name).append(";");
        sb.append("className=").append(className).append(";");
        sb.append("reloadable=").append(reloadable);
        return sb.toString();
    }


}
