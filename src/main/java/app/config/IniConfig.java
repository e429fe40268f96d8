/*
 * Loads an INI-style file into a map from lowercase section names to maps of lowercase keys and
 * raw values, and offers typed lookups that fall back to a default. The static methods setValue
 * and replaceValue rewrite one existing value in a file on disk without going through a loaded
 * instance. A second, separate part scans classpath roots or a directory tree: visitResources,
 * visitJar and visitDir hand each file to a ResourceVisitor, whose accept filters by name before
 * read consumes the content. XmlUrlCollector groups XML file URLs by root element name, and
 * ListUrlCollector gathers files ending in .list.
 */
package app.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads INI-style configuration files: sections in [brackets], followed by
 * key=value lines; lines reading [END] are ignored. Section and key names are
 * matched case-insensitively.
 */
public class IniConfig
{
    /**
     * Shared instance built lazily by getInstance from DEFAULT_PATH; open builds a fresh, uncached
     * instance instead.
     */
    private static IniConfig instance;

    /**
     * Relative to the process working directory, so the default file is looked up one level above
     * it.
     */
    private static String PARENT_DIR = "../";

    private static String DEFAULT_PATH = PARENT_DIR + "config.ini";
    
    /**
     * Null when loading failed; lookups then throw, and the default-taking getters turn that into
     * their default.
     */
    private Map<String, Map<String, String>> sections = null;

    public static IniConfig open(String iniPath) throws Exception
    {
        return new IniConfig(iniPath);
    }
    
    public static IniConfig getInstance()
    {
        if(instance == null)
        {
            instance = new IniConfig(DEFAULT_PATH);
        }
        return instance;
    }

    /**
     * Each part falls back separately to the matching part of the JVM default locale when the
     * LOCALE key is missing or blank. So a file giving only Language=fr yields French with the
     * default country and variant.
     */
    public Locale getLocale()
    {
        String language = getStringOrDefault("LOCALE", "Language",
                Locale.getDefault().getLanguage());
        String country = getStringOrDefault("LOCALE", "Country",
                Locale.getDefault().getCountry());
        String variant = getStringOrDefault("LOCALE", "Variant",
                Locale.getDefault().getVariant());

        return new Locale(language, country, variant);
    }

    public String getParentDir() throws Exception
    {
        return PARENT_DIR;
    }

    public Map<String, Map<String, String>> getSections() throws Exception
    {
        return sections;
    }

    /**
     * Section names were stored lowercased and trimmed, so the lookup normalizes the same way.
     * This throws NullPointerException when the file failed to load.
     */
    public Map<String, String> getSection(String section) throws Exception
    {
        return sections.get(section.toLowerCase().trim());
    }

    /**
     * Returns null both for a missing section and for a missing key, so callers cannot tell the
     * two apart.
     */
    public String getString(String section, String key) throws Exception
    {
        Map<String, String> sec = getSection(section);
        if (sec == null)
            return null;
        return sec.get(key.toLowerCase().trim());
    }

    public String getString(String section, String key, String defaultValue)
    {
        try
        {
            String value = getString(section, key);
            // A value of only blanks counts as absent, so "k=   " returns defaultValue.
            return (value == null || value.trim().length() == 0 ) ? defaultValue
                    : value;
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public String getStringOrDefault(String section, String key,
            String defaultValue)
    {
        try
        {
            String value = getString(section, key);
            return (value == null || value.trim().length() == 0) ? defaultValue
                    : value;
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public long getLong(String section, String key, long defaultValue)
    {
        try
        {
            // Long.parseLong throws on a null, blank or non-numeric value, and the catch turns
            // each of these into defaultValue.
            return Long.parseLong(getString(section, key));
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public int getInt(String section, String key, int defaultValue)
    {
        try
        {
            return Integer.parseInt(getString(section, key));
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String section, String key, boolean defaultValue)
    {
        try
        {
            // Boolean.valueOf gives false for null or for any text other than "true" in any case,
            // so a missing key yields false rather than defaultValue. defaultValue comes back only
            // when the lookup itself throws, as when the file failed to load.
            return Boolean.valueOf(getString(section, key)).booleanValue();
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    /**
     * Rewrites an existing key in place and returns false if the section and key are not found; it
     * never adds a missing key. The file is decoded with the platform charset.
     */
    public static boolean setValue(String iniName, String section, String key,
            String value)
    {
        try
        {
            RandomAccessFile ini = new RandomAccessFile(new File(iniName), "r");
            byte[] fileContent = new byte[(int) ini.length()];
            ini.read(fileContent);
            ini.close();
            String content = new String(fileContent);

            StringBuffer iniBuffer = new StringBuffer(content);
            String newContent = replaceValue(iniBuffer, section, key, value);
            if (newContent == null)
                return false;

            BufferedReader br = new BufferedReader(new StringReader(newContent));
            // Lines are written back with println, so every line ending becomes the platform line
            // separator whatever the file used before.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(iniName)));
            String temp;
            while ((temp = br.readLine()) != null)
            {
                pw.println(temp);
            }
            pw.close();
            br.close();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the edited buffer contents, or null when the key is absent or an error occurs. The
     * buffer passed in is modified in place.
     */
    public static String replaceValue(StringBuffer inibuffer, String section,
            String key, String value)
    {
        try
        {
            boolean bSection = false;
            int lncpos = (-1);
            // A null section matches the lines before the first header, and bSection starts true
            // for that case. A header "[]" also matches, because it compares equal to the empty
            // name.
            if (section == null)
            {
                section = "";
                bSection = true;
            }

            // lnc/lncl track the offset of the current line inside the buffer
            StringTokenizer token_blk = new StringTokenizer(
                    inibuffer.toString(), "\r");
            while (token_blk.hasMoreTokens())
            {
                int lnc = lncpos + 1;
                int lncl = 0;
                String blk = token_blk.nextToken();
                StringTokenizer token_line = new StringTokenizer(blk, "\n");
                while (token_line.hasMoreTokens())
                {
                    int end = lncl + 1;

                    String strline = token_line.nextToken().trim();
                    if (!strline.isEmpty() && !strline.equals("[END]"))
                    {
                        if ((strline.charAt(0) == '[')
                                && (strline.charAt(strline.length() - 1) == ']'))
                        {

                            // Each header starts or ends the wanted section.
                            bSection = strline.substring(1, strline.length() - 1)
                                    .toLowerCase()
                                    .equals(section.trim().toLowerCase());
                        }
                        else if (bSection == true)
                        {

                            int nindex = strline.indexOf("=");
                            if (nindex != -1)
                            {
                                // The text before '=' is compared without trimming, so a line "k =
                                // v" only matches a key argument written with the same spaces.
                                String tempstr = strline.substring(0, nindex);
                                if (tempstr.toLowerCase().equals(
                                        key.trim().toLowerCase()))
                                {

                                    // Offset of the value's first character: the line is found
                                    // from where the previous one ended (lnc + lncl), so a first
                                    // line or LF-only endings count right too; nindex + 1 skips
                                    // "k=". The replaced range is as long as the old value.
                                    int valueStart = inibuffer.indexOf(strline, lnc + lncl) + nindex + 1;
                                    // The end index equals valueStart plus the old value's length.
                                    // Example: buffer "[a]\nk=1\n", section "a", key "k", value
                                    // "22". The line "k=1" is found at offset 4, nindex is 1,
                                    // valueStart is 6, and replace(6, 7, "22") gives
                                    // "[a]\nk=22\n".
                                    StringBuffer nb = inibuffer.replace(valueStart,
                                            valueStart
                                                    + (strline.length() - nindex)
                                                    - 1, value);
                                    return nb.toString();
                                }
                            }
                        }
                    }
                    // Advances the running offset past this line and one separator, so the next
                    // indexOf search starts after it. This is how a repeated identical line in an
                    // earlier section is not matched by mistake.
                    lncl = end + strline.length();
                }
                // Adds the block length to lnc so the next block's lines are searched after this
                // one, one character past the '\r'.
                lncpos = lnc + blk.length();
            }
        }
        catch (Exception ex)
        {

            ex.printStackTrace(System.out);
            return null;
        }
        return null;
    }

    public static java.net.URL toUrl(String in) throws Exception
    {
        java.net.URL url = null;
        try
        {
            url = new java.net.URL(in);
        }
        catch (java.net.MalformedURLException en)
        {
            java.io.File file = new java.io.File(in);
            try
            {
                String abs = file.getAbsolutePath();
                String sepstr = System.getProperty("file.separator");
                if (sepstr.length() == 1)
                {
                    char sep = sepstr.charAt(0);
                    abs = abs.replace(sep, '/');

                    if (abs.charAt(0) != '/')
                    {
                        abs = '/' + abs;
                    }
                }
                String path = "file://" + abs;
                url = new java.net.URL(path);

            }
            catch (java.net.MalformedURLException ex)
            {
                // The first exception is the one printed, and the method then fails through the
                // null check below.
                en.printStackTrace(System.out);
            }
        }
        if (url == null)
            throw new Exception("can`t create url form " + in);

        return url;

    }

    public static void main(String[] args) throws IOException
    {
        // Prints every XML URL found under META-INF whose root element name is the single name
        // requested.
        Map<String, Collection<URL>> urls = IniConfig.findConfigures("QQListener");
        for (Iterator<Collection<URL>> iterator = urls.values().iterator(); iterator.hasNext();)
        {
            Collection<URL> rootUrls = iterator.next();
            for(URL url : rootUrls)
            {
                System.out.println(url);
            }
        }
        
    }

    /**
     * Private so instances come only from open or getInstance. Any read error leaves sections null
     * instead of throwing.
     */
    private IniConfig(String iniName)
    {
        sections = new HashMap<String, Map<String, String>>();

        RandomAccessFile ini = null;
        try
        {
            ini = new RandomAccessFile(new File(iniName), "r");
            byte[] fileContent = new byte[(int) ini.length()];
            ini.read(fileContent);

            String content = new String(fileContent);

            // Pairs before the first header go into this map, which is never put into sections, so
            // no lookup can reach them.
            Map<String, String> tempMap = new HashMap<String, String>();
            // Splitting on '\r' and then '\n' accepts CRLF, LF or CR line endings. StringTokenizer
            // drops empty tokens, and lines of blanks alone are empty once trimmed and skipped.
            StringTokenizer token_blk = new StringTokenizer(content, "\r");
            while (token_blk.hasMoreTokens())
            {
                StringTokenizer token_line = new StringTokenizer(token_blk
                        .nextToken(), "\n");
                while (token_line.hasMoreTokens())
                {
                    String strline = token_line.nextToken().trim();

                    if (!strline.isEmpty() && !strline.equals("[END]"))
                    {
                        int nindex = -1;
                        if ((strline.charAt(0) == '[')
                                && (strline.charAt(strline.length() - 1) == ']'))
                        {
                            // A repeated header replaces the earlier map for that name, so only
                            // the last block with that name is kept.
                            tempMap = new HashMap<String, String>();
                            sections.put(strline.substring(1,
                                    strline.length() - 1).toLowerCase(),
                                    tempMap);
                        }
                        else if ((nindex = strline.indexOf("=")) != -1)
                        {
                            // The key is lowercased but not trimmed, and the value keeps
                            // everything after the first '=', including further '=' characters.
                            // With duplicate keys the last one wins.
                            tempMap.put(strline.substring(0, nindex)
                                    .toLowerCase(), strline.substring(
                                    nindex + 1, strline.length()));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            sections = null;
        }
        finally
        {
            try
            {
                if (ini != null)
                {
                    ini.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Finds the directory that a classpath resource is resolved against, or returns null for other
     * protocols or when no match is found.
     */
    public static File getBaseDir(URL resource, String resourceName)
            throws IOException
    {
        if (resource.getProtocol().equals("file"))
        {
            String file = resource.getFile();
            File baseDir = null;
            int ofs = file.indexOf(resourceName);

            // Tries each occurrence of resourceName in the path as the start of a classpath name.
            // Example: file /app/classes/conf/x.xml with resourceName "conf" asks the class loader
            // for "conf/x.xml". If that yields the same URL, the result is /app/classes/.
            // Occurrences at offset 0 are never tried.
            while ((baseDir == null) && (ofs > 0))
            {
                String subFile = file.substring(ofs);
                Enumeration resources = IniConfig.class.getClassLoader()
                        .getResources(subFile);
                boolean found = false;
                while (resources.hasMoreElements())
                {
                    if (resources.nextElement().equals(resource))
                    {
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    baseDir = new File(file.substring(0, ofs));
                }
                else
                {
                    ofs = file.indexOf(resourceName, ofs + 1);
                }
            }

            return baseDir;
        }
        if (resource.getProtocol().equals("jar"))
        {
            String file = resource.getFile();
            // A jar URL's file part looks like file:/lib/a.jar!/conf/x.xml. The text before the
            // last '!' is the jar's own URL, and the method returns the directory holding the jar,
            // /lib.
            int ofs = file.lastIndexOf('!');
            URL jare = new URL(file.substring(0, ofs));
            if (jare.getProtocol().equals("file"))
            {
                return new File(new File(jare.getFile()).getParent());
            }
        }
        return null;
    }

    /**
     * Collects URLs of files ending in .list under every "database" classpath location. Failures
     * are logged and whatever was gathered so far is returned.
     */
    public static Collection<URL> findDatabases()
    {
        Collection<URL> resources = new ArrayList<URL>();
        ResourceVisitor visitor = new ListUrlCollector(resources);
        try
        {
            visitResources(visitor, "database");
        }
        catch (Exception e)
        {
            DiagLog.log(5, "find database list at classpath",
                    e);
        }
        return resources;
    }

    public static Map<String, Collection<URL>> findConfigures(String... xmlRoots)
    {

        // Every requested root name is preloaded with an empty list, so the result has a key for
        // each one even when nothing is found or scanning fails. Root elements with other names
        // are dropped by XmlUrlCollector.
        Map<String, Collection<URL>> configures = new HashMap<String, Collection<URL>>();
        for (String rootName : xmlRoots)
        {
            configures.put(rootName, new ArrayList<URL>());
        }

        try
        {
            ResourceVisitor visitor = new XmlUrlCollector(configures);
            visitResources(visitor, "META-INF");
        }
        catch (Exception e)
        {
            DiagLog.log(5, "find configure "
                    + Arrays.toString(xmlRoots) + " at classpath", e);
        }
        return configures;
    }

    public static Map<String, Collection<URL>> findConfigures(File path,
            String... xmlRoots)
    {
        Map<String, Collection<URL>> configures = new HashMap<String, Collection<URL>>();
        // A missing directory returns an empty map without the preloaded root-name keys that the
        // other cases add.
        if (!path.exists())
        {
            DiagLog.log(5, "configure dir[" + path
                    + "] is not exist.");
            return configures;
        }

        try
        {
            for (String rootName : xmlRoots)
            {
                configures.put(rootName, new ArrayList<URL>());
            }
            ResourceVisitor visitor = new XmlUrlCollector(configures);
            visitDir(visitor, path);
        }
        catch (Exception e)
        {
            DiagLog.log(5, "find configure "
                    + Arrays.toString(xmlRoots) + " at " + path, e);
        }
        return configures;

    }

    public static void visitResources(ResourceVisitor visitor, String dir)
            throws IOException
    {
        // The class loader returns one URL for each classpath root containing dir, so the same
        // directory name in several jars or folders is visited once per root.
        Enumeration<URL> resources = IniConfig.class.getClassLoader().getResources(dir);
        while (resources.hasMoreElements())
        {
            URL url = resources.nextElement();
            DiagLog.log(0, "", "url=" + url);

            if (url.getProtocol().equals("jar"))
            {
                String s = url.getFile();
                int ndx = s.lastIndexOf('!');
                URL jare = new URL(s.substring(0, ndx));

                if (jare.getProtocol().endsWith("file"))
                {
                    try
                    {
                        // The trailing '/' restricts matches to entries inside dir. Without it, an
                        // entry such as "META-INFO/x.xml" would also match.
                        visitJar(visitor, dir + "/", new File(jare.toURI()));
                    }
                    catch (URISyntaxException e)
                    {
                        DiagLog.log(5, "find configure at "
                                + jare, e);
                    }
                }
            }
            else if (url.getProtocol().equals("file"))
            {
                try
                {
                    visitDir(visitor, new File(url.toURI()));
                }
                catch (URISyntaxException e)
                {
                    DiagLog.log(5, "find configure at " + url,
                            e);
                }
            }
        }
    }

    private static void visitJar(ResourceVisitor visitor, String prefix,
            File file) throws IOException
    {
        try (JarFile source = new JarFile(file))
        {
            Enumeration<JarEntry> entries = source.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                if (entry.getName().startsWith(prefix))
                {
                    // Builds a jar: URL for the entry so collected URLs can be opened later. The
                    // entry is read from the already open JarFile here, because the file is closed
                    // when the method returns.
                    URL u = new URL("jar:" + file.toURI() + "!/" + entry.getName());
                    if (visitor.accept(entry.getName(), u))
                    {
                        visitor.read(source.getInputStream(entry), u);
                    }
                }
            }
        }
    }

    private static void visitDir(ResourceVisitor visitor, File desc)
    {
        // Recurses into subdirectories depth first. accept receives only the file's own name, not
        // its path.
        for (String child : desc.list())
        {
            File c = new File(desc, child);
            if (c.isDirectory())
            {
                visitDir(visitor, c);
            }
            else
            {
                URL url = null;
                try
                {
                    url = c.toURI().toURL();
                }
                catch (MalformedURLException e)
                {
                    DiagLog.log(5, "get url for " + c, e);
                    // A file whose URL cannot be built is logged and skipped without stopping the
                    // walk.
                    continue;
                }
                if (visitor.accept(child, url))
                {
                    visitor.read(url);
                }
            }
        }
    }

    /**
     * Returns the qName recorded by the handler, or null after logging if parsing throws. is is
     * identified only by inf in the log.
     */
    private static String parseXml(String inf, InputStream is, SAXParser parser,
            XmlConfigHandler handler)
    {

        String root = null;
        try
        {
            parser.parse(is, handler);

            root = handler.getResult();
        }
        catch (Exception e)
        {
            DiagLog.log(5, "parse InputStream[" + inf + "] root", e);
        }
        return root;
    }

    private static String parseXml(URL url, SAXParser parser,
            XmlConfigHandler handler)
    {
        String root = null;
        try
        {
            parser.parse(url.toURI().toString(), handler);

            root = handler.getResult();
        }
        catch (Exception e)
        {
            DiagLog.log(5, "parse xml[" + url + "] root", e);
        }
        return root;
    }

    /**
     * accept decides from a file's name and URL whether it should be read. Jar entries are then
     * passed to read with their stream, and files in a directory to read with their URL only.
     */
    static interface ResourceVisitor
    {
        boolean accept(String name, URL url);

        void read(InputStream is, URL url);

        void read(URL url);
    }

    static class ListUrlCollector implements IniConfig.ResourceVisitor
    {
        Collection<URL> urls;

        ListUrlCollector(Collection<URL> urls)
        {
            this.urls = urls;
        }

        /**
         * Records matches itself and always returns false, so neither read method is ever called
         * for this visitor.
         */
        public boolean accept(String name, URL url)
        {
            if (name.toLowerCase().endsWith(".list"))
            {
                urls.add(url);
            }

            return false;
        }

        public void read(InputStream is, URL url)
        {
        }

        public void read(URL url)
        {
        }
    }

    /**
     * result is cleared at the start of each document and overwritten with the qName of each
     * element start. getResult therefore returns the name recorded last during the parse.
     */
    static class XmlConfigHandler extends DefaultHandler
    {
        private SAXParser parser;
        private String result = null;

        XmlConfigHandler(SAXParser parser)
        {
            this.parser = parser;
        }

        @Override
        public void startDocument() throws SAXException
        {
            this.result = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            this.result = qName;
            parser.reset();
        }

        public String getResult()
        {
            return this.result;
        }
    }

    static class XmlUrlCollector implements IniConfig.ResourceVisitor
    {

        /**
         * Keys are the requested root names and are matched case-sensitively. A URL is added only
         * when its root name is already a key.
         */
        Map<String, Collection<URL>> configures;

        SAXParser parser;
        IniConfig.XmlConfigHandler handler;

        XmlUrlCollector(Map<String, Collection<URL>> configures)
                throws ParserConfigurationException, SAXException
        {
            this.configures = configures;
            // One parser and one handler are reused for every file this collector reads, so its
            // reads must run one after another.
            this.parser = SAXParserFactory.newInstance().newSAXParser();
            this.handler = new IniConfig.XmlConfigHandler(parser);
        }

        public boolean accept(String name, URL url)
        {
            return name.toLowerCase().endsWith(".xml");
        }

        /**
         * Takes a stream from an open jar entry, which visitJar supplies while the JarFile is
         * still open.
         */
        public void read(InputStream is, URL url)
        {
            String rootName = IniConfig.parseXml(url.toString(), is,
                    this.parser, this.handler);
            if (rootName != null)
            {
                Collection<URL> collectionURL = this.configures
                        .get(rootName);
                if (collectionURL != null)
                {
                    collectionURL.add(url);
                }
            }
        }

        public void read(URL url)
        {
            // Parses straight from the file URL's URI text, for files found while walking a
            // directory.
            String rootName = IniConfig.parseXml(url, this.parser, this.handler);
            if (rootName != null)
            {
                Collection<URL> collectionURL = this.configures
                        .get(rootName);
                if (collectionURL != null)
                {
                    collectionURL.add(url);
                }
            }
        }
    }
}
