/*
 * Reads the XML configuration and builds the service's state from it: loggers by name, database
 * nodes registered with DBPoolManager, link nodes by type, and handler classes loaded by name into
 * a new DataStore. init builds the new node map and store in locals and assigns them only at the
 * end, so a failure partway keeps the previous ones, though loggers and database nodes read before
 * the failure are already in effect. destroy empties the link nodes and releases the database
 * pools; the data store and loggers are kept.
 */
package calnovan.service.web;

import calnovan.service.DBPoolManager;
import calnovan.service.ServiceHandler;
import calnovan.utils.Logger;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web service's nodes, databases, loggers and embedded engine, read from gmx-web-service.xml.
 */
public final class WebService {
    private static final WebService instance = new WebService();

    private HashMap<String, LinkNode> linkNodes = new HashMap<String, LinkNode>();
    /**
     * Level 5 until init finds a logger named service.
     */
    private Logger serviceLogger = new Logger("service", 5);
    private DataStore dataStore;

    private WebService() {
    }

    public static WebService get() {
        return instance;
    }

    public synchronized void init(String configPath) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath));
        HashMap<String, Logger> loggers = new HashMap<String, Logger>();
        for (Element e : elements(doc, "logger")) {
            // Each logger element gives a name and a numeric level; a missing or non-numeric level
            // makes parseInt throw and fails init.
            loggers.put(e.getAttribute("name"), new Logger(e.getAttribute("name"), Integer.parseInt(e.getAttribute("level"))));
        }
        // The names service, io and server are looked up; one that is not configured gets a level
        // 5 logger of that name.
        serviceLogger = logger(loggers, "service");
        DataStore ds = new DataStore(logger(loggers, "io"), logger(loggers, "server"));
        DBPoolManager manager = DBPoolManager.getManager();
        for (Element e : elements(doc, "database")) {
            // Missing attributes come back as empty strings, so they are registered as empty
            // settings instead of failing here.
            manager.addNode(e.getAttribute("name"), e.getAttribute("url"), e.getAttribute("user"), e.getAttribute("password"));
        }
        HashMap<String, LinkNode> nodes = new HashMap<String, LinkNode>();
        for (Element e : elements(doc, "node")) {
            String name = e.getAttribute("name");
            String type = e.getAttribute("type");
            // Type host builds a socket node, web a remote web node, and any other value, a
            // missing type included, the embedded engine.
            if (type.equals("host")) {
                nodes.put(name, new LinkRemoteHost(name, e.getAttribute("host"), Integer.parseInt(e.getAttribute("port"))));
            } else if (type.equals("web")) {
                nodes.put(name, new LinkRemoteWeb(name, e.getAttribute("url"), e.getAttribute("remote-node")));
            } else {
                nodes.put(name, new LinkEmbededHost(name));
            }
        }
        for (Element e : elements(doc, "handler")) {
            // Each handler class is loaded by name and needs a no-argument constructor and the
            // ServiceHandler interface, else creating or casting it fails init.
            ServiceHandler handler = (ServiceHandler) Class.forName(e.getAttribute("class"))
                .getDeclaredConstructor().newInstance();
            // The key is node and type joined and upper-cased, so node gis with type Select gives
            // GISSELECT; a later element with the same key replaces the earlier handler.
            ds.putHandler((e.getAttribute("node") + e.getAttribute("type")).toUpperCase(), handler);
        }
        linkNodes = nodes;
        dataStore = ds;
    }

    public synchronized void destroy() {
        // After this getLinkNode returns null for every name until init runs again.
        linkNodes = new HashMap<String, LinkNode>();
        DBPoolManager.getManager().release();
    }

    public Logger getServiceLogger() {
        return serviceLogger;
    }

    public LinkNode getLinkNode(String name) {
        return linkNodes.get(name);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    private static Element[] elements(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        Element[] ret = new Element[list.getLength()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (Element) list.item(i);
        }
        return ret;
    }

    private static Logger logger(HashMap<String, Logger> loggers, String name) {
        Logger logger = loggers.get(name);
        return logger != null ? logger : new Logger(name, 5);
    }
}
