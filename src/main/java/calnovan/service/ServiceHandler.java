package calnovan.service;

import calnovan.io.DataOutput;
import calnovan.io.Request;

/**
 * Serves one type of request on one node of the embedded engine.
 */
public interface ServiceHandler {

    /**
     * @param session null unless every request is logged
     */
    void perform(Request req, DataOutput out, LogSession session) throws Exception;
}
