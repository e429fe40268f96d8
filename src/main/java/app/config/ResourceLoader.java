/*
 * Locates, caches and reads locale-specific resources (message bundles, images, icons, fonts, text
 * files) for a shared core scope and for per-service and per-tool scopes, and writes files under a
 * base directory. loadInstance builds and caches one instance per owner, directory kind, root name
 * and class loader; each instance keeps a parent so that any missed lookup falls back to its
 * parent, ending at the core singleton. Path-based lookups all funnel into resolvePath, which
 * normalises the path, tries locale suffixes on disk under BASE_DIR and then through the class
 * loader, and returns a URL. setLocale swaps the shared suffix list and reloads the bundles of
 * every cached instance.
 */
package app.config;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

public class ResourceLoader {
    /**
     * Bit flags for writeFile, which tests only bit 1 (append rather than replace) and bit 2
     * (strict); the other names share these two values or zero, so they select the same behaviour.
     */
    public static final int FLAG_APPEND    = 1;

    public static final int FLAG_NONE      = 0;
    public static final int FLAG_KEEP      = 1;
    public static final int FLAG_STRICT    = 2;

    public static final int FLAG_DEFAULT   = 0;
    public static final int FLAG_EXCLUSIVE = 2;
    public static final int FLAG_PLAIN     = 0;
    public static final int FLAG_CHECK     = 2;

    /**
     * Parent-delegating class loader used by default for bundles and resources; the static block
     * below registers the service and tool library directories with it.
     */
    public static final ClassLoader PLUGIN_LOADER = new PluginClassLoader(
        PluginClassLoader.EMPTY_URLS,
        ResourceLoader.class.getClassLoader());

    /**
     * Directory prefix for every file lookup in resolvePath and every file write in writeFile; it
     * is a relative path, so it depends on the process working directory.
     */
    public static final String BASE_DIR;

    static {
    	String sBase = "";
        if (sBase == null || sBase.trim().length() == 0) {
            BASE_DIR = "../sources/internal/";
        } else {
            BASE_DIR = "../deployment/";
        }

        // Library directories come from the configuration, joined to its parent directory, with
        // "./lib/service" and "./lib/tool" as defaults; if reading the configuration throws, the
        // same defaults are registered relative to the working directory.
        try {
            ((PluginClassLoader)PLUGIN_LOADER).addDirectory(IniConfig.getInstance().getParentDir()+IniConfig.getInstance().getString("Service", "LibPath", "./lib/service"));
            ((PluginClassLoader)PLUGIN_LOADER).addDirectory(IniConfig.getInstance().getParentDir()+IniConfig.getInstance().getString("Tool", "LibPath", "./lib/tool"));
        } catch (Exception e) {			
			((PluginClassLoader)PLUGIN_LOADER).addDirectory("./lib/service");
			((PluginClassLoader)PLUGIN_LOADER).addDirectory("./lib/tool");
        }
    }

    /**
     * Used by callerServiceName to skip stack frames that belong to this class.
     */
    private static final String    CLASS_NAME    = ResourceLoader.class.getName();
    // Placeholders cached for resources that could not be found
    private static final Image     BLANK_IMAGE   = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    private static final ImageIcon BLANK_ICON    = new ImageIcon();
    private static final Font      BLANK_FONT    = new Font(null);
    private static ResourceLoader  INSTANCE;

    /**
     * Cached scoped instances, keyed by loadInstance as owner hash, directory kind, root name and
     * loader hash; setLocale walks its values to reload each bundle.
     */
    private static Map    CACHE         = new HashMap();
    private static Map    DEFAULT_CACHE = new HashMap();
    /**
     * Locale shared by all instances; only setLocale changes it, and it is read when bundles load
     * and when suffixes are built.
     */
    private static Locale LOCALE        = Locale.getDefault();
    /**
     * Suffixes tried in order from most to least specific; for en_US with no variant they are
     * "_en_US_", "_en_US", "_en" and "".
     */
    private static String[] LOCALE_SUFFIXES = new String[] {
        "_" + LOCALE.getLanguage() + "_" + LOCALE.getCountry() + "_" + LOCALE.getVariant(),
        "_" + LOCALE.getLanguage() + "_" + LOCALE.getCountry(),
        "_" + LOCALE.getLanguage(),
        ""
    };

    /**
     * Next instance to ask when a lookup misses here; null only for the core singleton, where
     * misses end.
     */
    private ResourceLoader     parent;
    private ClassLoader        loader;

    private String             dirName;
    private String             rootPath;
    /**
     * Path segment inserted after "resources/", "database/" or "META-INF/", e.g. "service/abc/"
     * for a service named abc, or "core/".
     */
    private String             prefix;
    private String             bundleName;
    private ResourceBundle     bundle;

    /**
     * Per-instance caches keyed by file name; a miss is stored as the matching BLANK_* placeholder
     * so later calls return null without searching again.
     */
    private Hashtable          images        = new Hashtable();
    private Hashtable          icons         = new Hashtable();
    private Hashtable          fonts         = new Hashtable();

    /**
     * Builds the core singleton; its bundle is "resources.core.default" loaded through
     * PLUGIN_LOADER, and a missing bundle propagates out of getInstance as an exception.
     */
    protected ResourceLoader() {
        this.loader     = PLUGIN_LOADER;
        this.prefix     = "core/";
        this.bundleName = "resources.core.default";
        this.bundle = ResourceBundle.getBundle(bundleName, LOCALE, loader);
    }

    /**
     * Builds a scoped instance whose bundle name repeats the root name, e.g. dirName "service" and
     * rootPath "abc" give bundle "resources.service.abc.abc" and prefix "service/abc/". A null or
     * "core" dirName reuses the parent's bundle, so parent must be non-null, which loadInstance
     * ensures.
     */
    protected ResourceLoader(ResourceLoader parent, ClassLoader loader, String dirName, String rootPath) {
        this.parent = parent;
        this.loader = loader;
        if (dirName == null || dirName.equals("core")) {
            this.dirName     = "core";
            this.rootPath    = null;
            this.prefix      = "core/";
            this.bundleName  = null;
        } else {
            this.dirName  = dirName;
            this.rootPath = rootPath;
            StringBuffer buffer = new StringBuffer();
            buffer.append(dirName);
            buffer.append("/");
            buffer.append(rootPath);
            buffer.append("/");
            this.prefix = buffer.toString();
            buffer.setLength(0);
            buffer.append("resources.");
            buffer.append(dirName);
            buffer.append(".");
            buffer.append(rootPath);
            buffer.append(".");
            buffer.append(rootPath);
            this.bundleName = buffer.toString();
        }

        try {
            if (bundleName == null) {
                this.bundle = parent.bundle;
            } else {
            	this.bundle = ResourceBundle.getBundle(bundleName, LOCALE, loader);
            }
        } catch (Exception e) {
            // A bundle that cannot load is logged and replaced by the parent's; bundleName is
            // cleared so reloadBundle leaves this shared bundle alone.
            DiagLog.log(
                5,
                "create["+bundleName+" by "+loader+" from "+LOCALE+"]",
                e);
            this.bundleName = null;
            this.bundle     = parent.bundle;
        }
    }

    /**
     * The core bundle; a missing key throws MissingResourceException.
     */
    public static ResourceBundle getBundle() {
        return getCoreInstance().bundle;
    }

    public static final String getBaseDir() {
        return BASE_DIR;
    }

    /**
     * Blank or null paths give null; anything else is resolved by the core singleton, so only the
     * core prefix-free lookup and its class loader are used.
     */
    public final static URL resolveUrl(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }

        return ResourceLoader.getCoreInstance().resolvePath(path);
    }

    /**
     * Reads the whole stream and decodes it with the platform default charset; the stream is
     * closed even when reading fails.
     */
    public final static String readUrl(URL url) throws IOException {
        if (url == null) {
            return null;
        }

        InputStream stream = url.openStream();

        try {
            byte[] buffer = stream.readAllBytes();
            return new String(buffer);
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the previous locale when it changes, or the current one when next is null or equal.
     * The suffix list is rebuilt before the bundles reload so later path lookups match the new
     * locale.
     */
    public final static synchronized Locale setLocale(Locale next) {
        if (next != null && !ResourceLoader.LOCALE.equals(next)) {
            LOCALE_SUFFIXES = new String[] {
                "_" + next.getLanguage() + "_" + next.getCountry() + "_" + next.getVariant(),
                "_" + next.getLanguage() + "_" + next.getCountry(),
                "_" + next.getLanguage(),
                ""
            };

            Locale oldLocale = ResourceLoader.LOCALE;
            ResourceLoader.LOCALE = next;

            // Holding the CACHE lock keeps loadInstance from adding an instance while bundles are
            // being reloaded; the core singleton is not in CACHE, so it is reloaded separately.
            synchronized(CACHE) {
                for (ResourceLoader cached : (Collection<ResourceLoader>)CACHE.values()) {
                    cached.reloadBundle();
                }

                ResourceLoader.getCoreInstance().reloadBundle();
            }

            return oldLocale;
        }

        return ResourceLoader.LOCALE;
    }

    /**
     * Lazily creates the core singleton under the class lock; getCoreInstance and
     * getSharedInstance return this same object.
     */
    public final static synchronized ResourceLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ResourceLoader();
        }

        return INSTANCE;
    }

    public final static synchronized ResourceLoader getCoreInstance() {
        return ResourceLoader.getInstance();
    }

    public final static synchronized ResourceLoader getSharedInstance() {
        return ResourceLoader.getInstance();
    }

    /**
     * All getService overloads create a "service" scope under the core singleton, differing only
     * in how the service name and class loader are chosen; a null loader becomes PLUGIN_LOADER in
     * loadInstance.
     */
    public final static ResourceLoader getService(String servCode) {
        return ResourceLoader.loadInstance(ResourceLoader.getInstance(), ResourceLoader.PLUGIN_LOADER, "service", servCode);
    }

    /**
     * The service name is taken from the class's package and the class's own loader is used, so a
     * null key gives the "core" name with PLUGIN_LOADER.
     */
    public final static ResourceLoader getService(Class key) {
        return ResourceLoader.loadInstance(null, key == null ? null : key.getClassLoader(), "service", serviceName(key));
    }

    /**
     * The service name is found from the first calling class on the stack, loaded through the
     * given loader when possible.
     */
    public final static ResourceLoader getService(ClassLoader loader) {
        return ResourceLoader.loadInstance(null, loader, "service", callerServiceName(loader));
    }

    public final static ResourceLoader getService(String servCode, Class key) {
        return ResourceLoader.loadInstance(null, key == null ? null : key.getClassLoader(), "service", servCode);
    }

    public final static ResourceLoader getService(String servCode, ClassLoader loader) {
        return ResourceLoader.loadInstance(null, loader, "service", servCode);
    }

    public final static ResourceLoader getTool(ResourceLoader parent, String toolCode, Class key, ClassLoader loader) {
        return ResourceLoader.loadInstance(parent, loader, "tool", toolCode);
    }

    /**
     * Null parent and loader default to the core singleton and PLUGIN_LOADER. The key uses hash
     * codes, so two different owners or loaders with equal hash codes share one cached instance.
     */
    public final static synchronized ResourceLoader loadInstance(ResourceLoader parent, ClassLoader loader, String dirName, String rootPath)
    {
        ResourceLoader owner = parent;
        if (owner == null) {
            owner = ResourceLoader.getInstance();
        }

        ClassLoader classLoader = loader;
        if (classLoader == null) {
            classLoader = ResourceLoader.PLUGIN_LOADER;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(owner.hashCode());
        buffer.append(".");
        buffer.append(dirName);
        buffer.append(".");
        buffer.append(rootPath);
        buffer.append(".");
        buffer.append(classLoader.hashCode());
        String key = buffer.toString();
        ResourceLoader instance = (ResourceLoader)CACHE.get(key);
        // The lookup is repeated inside the CACHE lock so two threads missing at once create only
        // one instance.
        if (instance == null) {
            synchronized(CACHE) {
                if ((instance = (ResourceLoader)CACHE.get(key)) == null) {
                    instance = new ResourceLoader(owner, classLoader, dirName, rootPath);
                    CACHE.put(key, instance);
                }
            }
        }

        return instance;
    }

    /**
     * Looks the key up in this bundle, then each parent in turn; a key missing everywhere is
     * returned unchanged, e.g. "title" yields "title".
     */
    public final String getString(String key) {
        try {
            return this.bundle.getString(key);
        } catch (MissingResourceException e) {
            return parent == null ? key : parent.getString(key);
        }
    }

    /**
     * Substitutes params for each '%' in order: "Hello %, % items" with {"Ann", 3} gives "Hello
     * Ann, 3 items". Any failure, such as too few params, makes the parent format it, and at the
     * top the key itself is returned.
     */
    public final String format(String key, Object[] params) {
        try {
            StringBuffer buffer = new StringBuffer();
            String pattern = this.getString(key);
            int argIndex = 0;
            // StringTokenizer drops empty tokens, so a leading or trailing '%' produces no token
            // boundary and is handled by these two explicit checks.
            if (pattern.startsWith("%")) {
                buffer.append(params[argIndex++]);
            }

            StringTokenizer token = new StringTokenizer(pattern, "%");
            while (token.hasMoreTokens()) {
                buffer.append(token.nextToken());
                if (token.hasMoreTokens()) {
                    buffer.append(params[argIndex++]);
                }
            }

            if (pattern.endsWith("%")) {
                buffer.append(params[argIndex]);
            }

            return buffer.toString();
        } catch (Exception e) {
            return parent == null ? key : parent.format(key, params);
        }
    }

    /**
     * Images are read from "images/" under this instance's prefix; a missing URL, a failed
     * creation or an exception falls back to the parent, and the final result, including null, is
     * cached here.
     */
    public final Image getImage(String fileName) {
        Image image = null;
        if (this.images.containsKey(fileName)) {
            image = (Image)this.images.get(fileName);
            if (image.equals(BLANK_IMAGE)) {
                image = null;
            }
        } else {
            try {
                URL url = this.getResourceUrl("images/"+fileName);
                if (url == null) {
                    image = parent == null ? null : parent.getImage(fileName);
                } else {
                    image = Toolkit.getDefaultToolkit().createImage(url);
                    if (image == null) {
                        image = parent == null ? null : parent.getImage(fileName);
                    }
                }
            } catch (Exception e) {
                image = parent == null ? null : parent.getImage(fileName);
            }

            if (image == null) {
                this.images.put(fileName, BLANK_IMAGE);
            } else {
                this.images.put(fileName, image);
            }
        }

        return image;
    }

    /**
     * Always reads from the core singleton, not from this instance's scope, and turns any
     * exception into null.
     */
    public final Image tryGetImage(String fileName) {
        try {
            return ResourceLoader.getCoreInstance().getImage(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Icons are built from getImage, so they share its lookup path, parent fallback and caching; a
     * miss is cached separately as BLANK_ICON.
     */
    public final ImageIcon getIcon(String fileName) {
        ImageIcon icon = null;
        if (this.icons.containsKey(fileName)) {
            icon = (ImageIcon)this.icons.get(fileName);
            if (icon.equals(BLANK_ICON)) {
                icon = null;
            }
        } else {
            Image image = this.getImage(fileName);
            icon = image == null ? null : new ImageIcon(image);
            if (icon == null) {
                this.icons.put(fileName, BLANK_ICON);
            } else {
                this.icons.put(fileName, icon);
            }
        }

        return icon;
    }

    public final ImageIcon tryGetIcon(String fileName) {
        try {
            return ResourceLoader.getCoreInstance().getIcon(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fonts are read from "fonts/" under the prefix and parsed as TrueType; any failure, including
     * a parse error, falls back to the parent, and the result is cached like images.
     */
    public final Font getFont(String fileName) {
        Font font = null;
        if (this.fonts.containsKey(fileName)) {
            font = (Font)this.fonts.get(fileName);
            if (font.equals(BLANK_FONT)) {
                font = null;
            }
        } else {
            InputStream stream = null;
            try {
                URL url = this.getResourceUrl("fonts/"+fileName);
                if (url != null) {
                    stream = url.openStream();
                    font = Font.createFont(Font.TRUETYPE_FONT, stream);
                } else {
                    font = (parent == null ? null : parent.getFont(fileName));
                }
            } catch (Exception e) {
                font = (parent == null ? null : parent.getFont(fileName));
            } finally {
                if (stream != null) {
                    try {
                        // A close failure is ignored so it cannot replace a font that was already
                        // created.
                        stream.close();
                    } catch (IOException se) {
                    }
                }
            }

            if (font == null) {
                this.fonts.put(fileName, BLANK_FONT);
            } else {
                this.fonts.put(fileName, font);
            }
        }

        return font;
    }

    public final Font tryGetFont(String fileName) {
        try {
            return ResourceLoader.getCoreInstance().getFont(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a file under "resources/" plus this instance's prefix; both lookup and read failures
     * give null.
     */
    public final String tryGetString(String path) {
        try {
            return readUrl(getResourceUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as tryGetString but always under "resources/core/", whatever this instance's scope.
     */
    public final String tryReadCoreResource(String path) {
        try {
            return readUrl(getCoreResourceUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * E.g. a service "abc" maps "x.txt" to "resources/service/abc/x.txt" before resolvePath adds
     * locale suffixes.
     */
    public final URL getResourceUrl(String path) {
        return resolvePath("resources/" + prefix + path);
    }

    public final URL getCoreResourceUrl(String path) {
        return resolvePath("resources/core/" + path);
    }

    public final String readDatabaseText(String path) {
        try {
            return readUrl(getDatabaseUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    public final String readCoreDatabaseText(String path) {
        try {
            return readUrl(getCoreDatabaseUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    public final String readMetaInfText(String path) {
        try {
            return readUrl(getMetaInfUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    public final String readMetaInfCoreText(String path) {
        try {
            return readUrl(getMetaInfCoreUrl(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the path as given, with no directory or prefix added, through this instance's
     * loader.
     */
    public final String readCoreText(String path) {
        try {
            return readUrl(resolvePath(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Database and META-INF lookups follow the same scheme as getResourceUrl: a scoped form with
     * the prefix and a core form with "core/".
     */
    public final URL getDatabaseUrl(String path) {
        return resolvePath("database/" + prefix + path);
    }

    public final URL getCoreDatabaseUrl(String path) {
        return resolvePath("database/core/" + path);
    }

    public final URL getMetaInfUrl(String path) {
        return resolvePath("META-INF/" + prefix + path);
    }

    public final URL getMetaInfCoreUrl(String path) {
        return resolvePath("META-INF/core/" + path);
    }

    /**
     * Normalises the path, then tries each locale suffix first as a file under BASE_DIR and then
     * through this instance's loader. E.g. "resources/core/../x/a.png" becomes "resources/x/a"
     * plus ".png", tried as "resources/x/a_en_US_.png" first. When nothing matches, the search is
     * logged and retried on the parent, which gets the original path.
     */
    public final URL resolvePath(String path) {
        try {
            // Separators are returned as tokens so they can be kept on the stack, and each name is
            // trimmed of surrounding spaces.
            StringTokenizer token = new StringTokenizer(path, "/", true);
            Stack stack = new Stack();
            String extension = "";
            loop: while (token.hasMoreTokens()) {
                String part = token.nextToken().trim();
                // ".." with nothing before it returns null at once, without consulting the parent.
                if (part.equals("..")) {
                    if (stack.empty()) {
                        return null;
                    } else {
                        // Drop the last path element; fail if only separators are left
                        do {
                            // Trailing separators are popped until a name is removed, then the
                            // separators before that name go too, so "a/b/.." leaves just "a".
                            if (!stack.pop().equals("/")) {
                                while (!stack.empty() && ((String)stack.peek()).equals("/")) {
                                    stack.pop();
                                }

                                continue loop;
                            }
                        } while (!stack.empty());

                        return null;
                    }
                } else if (part.equals(".")) {
                    // "." removes any trailing separator already pushed, so the separator after it
                    // is pushed cleanly: "a/./b" becomes "a/b".
                    while (!stack.empty() && ((String)stack.peek()).equals("/")) {
                        stack.pop();
                    }

                    continue;
                } else if (part.equals("/")) {
                    // A separator is never pushed onto an empty stack, so leading slashes are
                    // dropped and the result is always relative.
                    if (!stack.empty()) {
                        stack.push(part);
                    }
                } else {
			// The extension runs from the first '.' in the last name, so "a.tar.gz" gives "a" plus
			// ".tar.gz". A directory keeps its dots.
			int indexOf = part.indexOf(".");

                    // Only the last token, and only if it contains a dot, is split; a path ending
                    // in "/" has no extension because its last token is the separator.
                    if (indexOf == -1 || token.hasMoreTokens()) {
                        stack.push(part);
                    } else {
                        stack.push(part.substring(0, indexOf));
                        extension = part.substring(indexOf, part.length());
                    }
                }
            }

            // Popping and inserting at the front rebuilds the elements in their original order.
            StringBuffer buffer = new StringBuffer();
            while (!stack.empty()) {
                buffer.insert(0, stack.pop());
            }

            // Try the most specific locale suffix first, on disk and then via the class loader
            URL url = null;
            for (int i = 0; i < LOCALE_SUFFIXES.length && url == null; i++) {
                url = fileToUrl(new File(BASE_DIR+buffer.toString()+LOCALE_SUFFIXES[i]+extension));
                if (url == null) {
                    url = loader.getResource(buffer.toString()+LOCALE_SUFFIXES[i]+extension);
                }
            }

            // Before the parent is tried, the failed lookup is logged with the loader's class path
            // when the loader is a URLClassLoader.
            if (url == null) {
                StringBuffer err = new StringBuffer();
                err.append("NullSourceURL[");
                err.append(path);
                err.append("]\n");
                if (loader instanceof URLClassLoader) {
                    URL[] classPaths = ((URLClassLoader)loader).getURLs();
                    err.append("Source:\n");
                    for (int i = 0; i < classPaths.length; i++) {
                        err.append("       ");
                        err.append(classPaths[i]);
                        err.append("\n");
                    }
                }

                err.append("URL:");
                err.append(buffer+extension);
                DiagLog.log(1, err.toString());
                return parent == null ? null : parent.resolvePath(path);
            } else {
                return url;
            }
        } catch (Exception e) {
            DiagLog.log(
                3,
                "getSourceURL["+path+"]",
                e);
            return parent == null ? null : parent.resolvePath(path);
        }
    }

    /**
     * Writes content to subDir/shortName under BASE_DIR and returns a file: URL for it. Without
     * the append bit an existing file is deleted and recreated, or rejected with the strict bit;
     * with the append bit a missing file is created, or rejected with the strict bit. E.g. flag 3
     * appends only to a file that already exists.
     */
    public final URL writeFile(String subDir, String shortName, byte[] content, int flag)
        throws IOException, MalformedURLException {

        File dir        = new File(BASE_DIR, subDir);
        File fAssociate = new File(dir, shortName);
        if ((flag & FLAG_APPEND) == 0) {
            if (fAssociate.exists()) {
                if ((flag & FLAG_STRICT) != 0) {
                    throw new IOException("EXISTE FILE["+fAssociate+"]");
                } else if (!fAssociate.delete()) {
                    throw new IOException("DELETE FILE["+fAssociate+"]");
                }
            }

            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("CREATE NEW DIR["+dir+"]");
            }

            // The file was deleted just before, so a false result here means another writer
            // created it meanwhile.
            if (!fAssociate.createNewFile()) {
                throw new IOException("CREATE NEW FILE["+fAssociate+"]");
            }

            FileOutputStream stream = new FileOutputStream(fAssociate);
            try {
                stream.write(content);
            } finally {
                stream.close();
            }
        } else {
            if (!fAssociate.exists()) {
                if ((flag & FLAG_STRICT) != 0) {
                    throw new IOException("NOT EXISTE FILE["+fAssociate+"]");
                } else {
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("CREATE NEW DIR["+dir+"]");
                    }

                    if (!fAssociate.createNewFile()) {
                        throw new IOException("CREATE NEW FILE["+fAssociate+"]");
                    }
                }
            }

            // Opened in append mode, so bytes go after any existing content.
            FileOutputStream stream = new FileOutputStream(fAssociate, true);
            try {
                stream.write(content);
            } finally {
                stream.close();
            }
        }

        return fileToUrl(fAssociate);
    }

    /**
     * Tokenises the string stored under key; since getString returns the key itself when it is
     * missing, a missing key yields the key's own words rather than an exception.
     */
    public List tokenize(String key) throws MissingResourceException {
        return tokenize(key, " \t\n\r\f", false);
    }

    public List tokenize(String key, String delim) throws MissingResourceException {
        return tokenize(key, delim, false);
    }

    public List tokenize(String key, String delim, boolean returnTokens) {
        List list = new ArrayList();
        StringTokenizer token = new StringTokenizer(this.getString(key), delim, returnTokens);
        while (token.hasMoreTokens()) {
            list.add(token.nextToken());
        }

        return list;
    }

    /**
     * Returns the package segment after the fixed service package prefix, e.g. a class named
     * prefix + "billing.Foo" gives "billing"; classes outside that prefix, directly inside it, or
     * a null key give "core".
     */
    private static String serviceName(Class key) {
        if (key == null || !key.getName().startsWith("com.tianxun.NEI.service.")) {
            return "core"; 
        } else {
		int lastPosition = key.getName().indexOf(".", "com.tianxun.NEI.service".length()+1);
		if (lastPosition > 0) {
				return key.getName().substring("com.tianxun.NEI.service".length()+1, lastPosition);
			} else {
				return "core";
			}
        }
    }

    // Finds the first caller outside this class and java.* by parsing a captured stack dump
    private static String callerServiceName(ClassLoader loader) {
        // Thread.dumpStack writes to System.err, so the stream is redirected into a buffer for
        // just that call and restored straight after; each captured frame line reads "at
        // package.Class.method(...)".
        String elem;
        int lastPosition;
        Class key = null;

        ByteArrayOutputStream buffStream = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(buffStream);
        PrintStream originalErr = System.err;
        System.setErr(stream);
        Thread.dumpStack();
        System.setErr(originalErr);
        stream.flush();

        StringTokenizer token = new StringTokenizer(buffStream.toString(), "\n");
        while (token.hasMoreTokens()) {
            elem = token.nextToken().trim();
            // Frames of this class and of java.* classes are skipped so the first remaining frame
            // is the real caller.
            if (elem.startsWith("at "+CLASS_NAME) || elem.startsWith("at java.")) {
                continue;
            }
            if (!elem.startsWith("at ")) {
                continue;
            }

            int indexOf = elem.indexOf("(");
            if (indexOf == -1) {
                continue;
            }

            // The last dot before '(' separates the class name from the method name, and
            // substring(3) removes the leading "at ".
            lastPosition = elem.lastIndexOf(".", indexOf);
            if (lastPosition == -1) {
                continue;
            }

            try {
                if (loader != null) {
                    // The given loader is tried first; if it fails or is null, Class.forName and
                    // then PLUGIN_LOADER are tried, and a frame whose class none can load is
                    // skipped.
                    key = loader.loadClass(elem.substring(3, lastPosition).trim());
                    break;
                }
            } catch (ClassNotFoundException e) {
                DiagLog.log(
                        1,
                        "ClassNotFoundException\n"+e);
            }

            try {
                key = Class.forName(elem.substring(3, lastPosition).trim());
            } catch (ClassNotFoundException e) {
                DiagLog.log(
                        1,
                        "ClassNotFoundException\n"+e);

                try {
                    key = PLUGIN_LOADER.loadClass(elem.substring(3, lastPosition).trim());
                } catch (ClassNotFoundException exX) {
                    DiagLog.log(
                            1,
                            "ClassNotFoundException\n"+exX);
                    continue;
                }
            }

            break;
        }

        stream.close();
        // When no frame yields a class, key stays null and the name is "core".
        return serviceName(key);
    }

    /**
     * Only instances with their own bundle name reload; on failure the old bundle is kept and the
     * error logged.
     */
    private void reloadBundle() {
        try {
            if (bundleName != null) {
                this.bundle = ResourceBundle.getBundle(bundleName, LOCALE, loader);
            }
        } catch (Exception e) {
            DiagLog.log(
                5,
                "reload["+bundleName+" by "+loader+" from "+LOCALE+"]",
                e);
        }
    }

    /**
     * Returns null for a missing file, letting resolvePath fall through to the class loader.
     */
    private URL fileToUrl(File file) throws MalformedURLException {
        if (file == null || !file.exists()) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        // Separators are returned as tokens and replaced with '/', so a Windows path "C:\x\a"
        // becomes "C:/x/a".
        StringTokenizer tokenizer = new StringTokenizer(file.getAbsolutePath(), System.getProperty("file.separator"), true);
        while (tokenizer.hasMoreTokens()) {
            String part = tokenizer.nextToken();
            if (part.equals(System.getProperty("file.separator"))) {
                buffer.append("/");
            } else {
                buffer.append(part);
            }
        }

        if (buffer.length() > 0 && buffer.charAt(0) != '/') {
            buffer.insert(0, "file:///");
        } else {
            buffer.insert(0, "file://");
        }

        return new URL(buffer.toString());
    }
}
