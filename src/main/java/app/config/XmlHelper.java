/*
 * Turns XML text, streams or URLs into DOM documents and reads them: it looks up elements by tag
 * name at any depth, reads attributes with defaults and evaluates XPath. Parse errors are logged
 * through DiagLog and become null. The lookups accept null, so calls can be chained, as in
 * child(child(doc, a), b).
 */
package app.config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM 与 XPath 工具：解析失败时记录日志并返回 null
 */
public class XmlHelper {

    public static Document parse(String xml, String encoding) {
        if (xml == null) {
            return null;
        }
        try {
            // The text is encoded to bytes and the parser decodes them again, so encoding should
            // agree with the document's declared encoding, or with UTF-8 when none is declared.
            return parse(new ByteArrayInputStream(xml.getBytes(encoding)));
        } catch (Exception e) {
            // An unknown encoding name and malformed XML both end here and are logged at level 3.
            DiagLog.log(3, "parse xml error!!!", e);
            return null;
        }
    }

    public static Document loadDocument(URL url) {
        try {
            // Without the cache, so a jar that has changed is read anew.
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                // Closed even when parsing throws.
                in.close();
            }
        } catch (Exception e) {
            DiagLog.log(5, "load xml[" + url + "] error!!!", e);
            return null;
        }
    }

    private static Document parse(InputStream in) throws Exception {
        // A new factory is made on each call. Its defaults leave namespaces off, so tag names are
        // matched as written, prefix included.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    /**
     * The first element of that name below node, at any depth; null when there is none.
     */
    public static Node child(Node node, String name) {
        if (node == null) {
            return null;
        }
        // node must be a Document or an Element; any other node type throws ClassCastException.
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagName(name)
                : ((Element) node).getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0);
    }

    public static List<Node> getNodes(Document doc, String name) {
        // Never null: a null document gives an empty list.
        List<Node> nodes = new ArrayList<Node>();
        if (doc != null) {
            NodeList list = doc.getElementsByTagName(name);
            for (int i = 0; i < list.getLength(); i++) {
                nodes.add(list.item(i));
            }
        }
        return nodes;
    }

    public static String attribute(Node node, String name, String defaultValue) {
        // Non-element nodes have no attribute map, so they also give the default; an attribute
        // that is present but empty gives "".
        if (node == null || node.getAttributes() == null) {
            return defaultValue;
        }
        Node attr = node.getAttributes().getNamedItem(name);
        return attr == null ? defaultValue : attr.getNodeValue();
    }

    /**
     * Evaluates xpath on the parsed xml, returning the XPathConstants type asked for, or null
     * when the xml does not parse.
     */
    public static Object evaluate(String xml, String encoding, String xpath, QName type) {
        Document doc = parse(xml, encoding);
        if (doc == null) {
            // Null means the XML did not parse, but null also comes back when the expression
            // fails, so the two cases cannot be told apart.
            return null;
        }
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, doc, type);
        } catch (Exception e) {
            DiagLog.log(3, "evaluate[" + xpath + "] error!!!", e);
            return null;
        }
    }
}
