/*
 * Extends the URL class loader so that getURLs reports no URLs while getLoaderURLs returns the
 * real search path. addDirectory appends a directory's entries after construction, and a static
 * table maps primitive type names to their Class objects.
 */
package app.config;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

public class PluginClassLoader extends URLClassLoader {

    /**
     * Hides the loaded URLs from callers; use getLoaderURLs for the real list.
     */
    @Override
    public URL[] getURLs() {
        return EMPTY_URLS;
    }

    public URL[] getLoaderURLs() {
        return super.getURLs();
    }

    public static final URL[] EMPTY_URLS = new URL[0];

    public PluginClassLoader(URL[] urls) {
        super(urls);
    }

    public PluginClassLoader(URL[] urls, ClassLoader cl) {
        super(urls, cl);
    }

    public PluginClassLoader(URL[] urls, ClassLoader cl, URLStreamHandlerFactory f) {
        super(urls, cl, f);
    }

    /**
     * Keyed by Class.toString of each primitive, which for primitives is the bare name, such as
     * "int".
     */
    private static final Map PRIMITIVE_TYPES = new HashMap();

    static {
        PRIMITIVE_TYPES.put(boolean.class.toString(), Boolean.TYPE);
        PRIMITIVE_TYPES.put(char.class.toString(), Character.TYPE);
        PRIMITIVE_TYPES.put(byte.class.toString(), Byte.TYPE);
        PRIMITIVE_TYPES.put(short.class.toString(), Short.TYPE);
        PRIMITIVE_TYPES.put(int.class.toString(), Integer.TYPE);
        PRIMITIVE_TYPES.put(long.class.toString(), Long.TYPE);
        PRIMITIVE_TYPES.put(float.class.toString(), Float.TYPE);
        PRIMITIVE_TYPES.put(double.class.toString(), Double.TYPE);
    }

    public static Class getPrimitiveType(Object typeName) {
        // Unknown keys give null, so "int" yields Integer.TYPE but "Integer" or "void" yield null.
        return (Class) PRIMITIVE_TYPES.get(typeName);
    }


    /**
     * Adds every entry of the given directory to the class path.
     */
    public void addDirectory(String pDirectory) {
        try {
            File dir = new File(pDirectory);
            // A URL for an existing directory ends with a slash, so each relative entry name
            // resolves inside it.
            URL dirURL = dir.toURL();
            final String[] files = dir.list();
            // list returns null when the path is not a readable directory, and then nothing is
            // added.
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                addURL(new URL(dirURL, files[i]));
            }
        } catch (Exception e) {
            // Failures are printed to standard output and swallowed, and entries added before the
            // failure remain.
            e.printStackTrace(System.out);
        }
    }
}
