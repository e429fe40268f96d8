package app.collect;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation with allows a value to be reclaimed from the
 * map by the garbage collector.
 *
 * @see java.lang.ref.SoftReference
 */
public class SoftValueMap
    implements Map {
    /**
     * Values are held as References made by createReference. A value may read as null once
     * collected while its key stays in the map.
     */
    private Map map = new HashMap();

    /**
     * remove all the stale entries from the map.
     * expunges the entries where the references have become null
     */
    public void expungeStaleEntries() {
        Map references = hashMap();
        Set keys = references.keySet();

        if (keys == null) {
            return;
        }

        // keySet is a view of the live map, so it.remove() drops the entry from this map.
        for(Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Reference ref = (Reference) references.get(key);
            Object value = ref.get();

            if (value == null ) {
                it.remove();
            }
        }
    }

    public Object get(Object key) {
        Reference ref = (Reference) hashMap().get(key);
        if (ref == null) {
            return null;
        }
        else {
            return ref.get();
        }
    }

    public Object put(Object key, Object value) {
        // Gives back the previous value unwrapped. It is null when there was no entry or when the
        // old referent was already collected.
        Object ret = hashMap().put(key, createReference(value));
        if (ret != null) {
            return ((Reference)ret).get();
        }
        return null;
    }

    public Collection values() {
        Collection refs = hashMap().values();
        // One value per entry, in map order; a collected value reads as null, as get gives it.
        Collection values = new ArrayList();
        if (refs == null) {
            return values;
        }
        for (Iterator it = refs.iterator(); it.hasNext();) {
            Reference ref = (Reference) it.next();
            if  (ref != null) {
                values.add(ref.get());
            }
        }
        return values;
    }

    public boolean containsKey(Object o) {
        return hashMap().containsKey(o);
    }


    /**
     * slow method to see if the map contains a value. Implementation is
     * dependent on whether the reference is still in the map and is the
     * same instance
     *
     * @param value the value
     * @return true if contains value
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        Collection refs = hashMap().values();
        if (refs == null) {
            return false;
        }

        Reference ref;
        for (Iterator it = refs.iterator(); it.hasNext();) {
            ref = (Reference) it.next();
            if (ref != null) {
                Object obj = ref.get();
                // Identity, not equals: only the same instance counts as contained.
                if (obj == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public void putAll(Map map) {
        if ((map == null) || (map.size() == 0)) {
            return;
        }

        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Going through put wraps each value in a fresh reference.
            put(key, map.get(key));
        }
    }

    public Set entrySet() {
        Set entries = new HashSet();

        if (size() == 0) {
            return entries;
        }

        for(Iterator it = keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            // Each entry holds a strong snapshot of the value, so a collected value shows as null.
            Object value = get(key);
            Map.Entry me = new SoftEntry(key, value);
            entries.add(me);
        }

        return entries;
    }

    class SoftEntry
        implements Map.Entry {
        private Object key;
        private Object value;

        public SoftEntry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object newValue) {
            Object oldValue = value;
            value = newValue;
            // Writes through to the map, replacing the stored reference.
            SoftValueMap.this.put(key, newValue);
            return oldValue;
        }

        public int hashCode() {
            // Same formula as the Map.Entry hashCode contract.
            return (getKey()==null   ? 0 : getKey().hashCode()) ^
                (getValue()==null ? 0 : getValue().hashCode());
        }
    }

    public Object remove(Object key) {
        Reference ref = (Reference) hashMap().remove(key);

        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    public void clear() {
        hashMap().clear();
    }

    public int hashCode() {
        return hashMap().hashCode();
    }

    public Set keySet() {
        return hashMap().keySet();
    }

    public boolean isEmpty() {
        return hashMap().isEmpty();
    }

    public boolean equals(Object o) {
        // Compares the values the references hold, not the references.
        Map values = new HashMap();
        for (Iterator it = keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            values.put(key, get(key));
        }
        return values.equals(o);
    }

    /**
     * Also counts entries whose values are already collected; call expungeStaleEntries first for a
     * live count.
     */
    public int size() {
        return hashMap().size();
    }

    /**
     * @param value the value
     * @return a new reference
     * @see SoftReference
     */
    protected Reference createReference(final Object value) {
        // Subclasses may return another Reference kind. Stored values must stay References, since
        // every read casts them.
        return new SoftReference(value);
    }

    protected Map hashMap() {
        return map;
    }
}
