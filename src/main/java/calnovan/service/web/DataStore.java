/*
 * Holds the embedded engine's handlers keyed by node and request type, its two loggers, and free
 * lists of request parsers, data outputs and log sessions. A caller takes an object with a get
 * method, which creates a new one when the list is empty, and gives it back with the matching put
 * for reuse. The get and put methods are synchronized; WebService.init fills the handler map
 * before it publishes the store.
 */
package calnovan.service.web;

import calnovan.io.DataOutput;
import calnovan.io.RequestParser;
import calnovan.service.LogSession;
import calnovan.service.ServiceHandler;
import calnovan.utils.Logger;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The embedded engine: its request handlers, loggers and pools of reusable objects.
 */
public class DataStore {
    /**
     * Keys are node name plus type name in upper case, so node gis with type select gives
     * GISSELECT.
     */
    private HashMap<String, ServiceHandler> handlers = new HashMap<String, ServiceHandler>();
    private LinkedList<RequestParser> parsers = new LinkedList<RequestParser>();
    private LinkedList<DataOutput> outputs = new LinkedList<DataOutput>();
    private LinkedList<LogSession> sessions = new LinkedList<LogSession>();
    private Logger ioLogger;
    private Logger svrLogger;

    DataStore(Logger ioLogger, Logger svrLogger) {
        this.ioLogger = ioLogger;
        this.svrLogger = svrLogger;
    }

    /**
     * @param key node name and type name, upper case
     */
    void putHandler(String key, ServiceHandler handler) {
        handlers.put(key, handler);
    }

    public ServiceHandler getHandler(String key) {
        return handlers.get(key);
    }

    public Logger getIOLogger() {
        return ioLogger;
    }

    public Logger getSvrLogger() {
        return svrLogger;
    }

    public synchronized RequestParser getReqParser() {
        // Pooled objects are handed out oldest first and are not reset here; LogSession, for one,
        // has reset to clear its buffer.
        return parsers.isEmpty() ? new RequestParser() : parsers.removeFirst();
    }

    public synchronized void putReqParser(RequestParser p) {
        // Null is ignored, so a finally block can give back an object it may never have taken.
        if (p != null) {
            parsers.addLast(p);
        }
    }

    public synchronized DataOutput getDataOutput() {
        return outputs.isEmpty() ? new DataOutput() : outputs.removeFirst();
    }

    public synchronized void putDataOutput(DataOutput o) {
        if (o != null) {
            outputs.addLast(o);
        }
    }

    public synchronized LogSession getLogSession() {
        return sessions.isEmpty() ? new LogSession() : sessions.removeFirst();
    }

    public synchronized void putLogSession(LogSession s) {
        if (s != null) {
            sessions.addLast(s);
        }
    }
}
