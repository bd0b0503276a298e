package calnovan.webservice.gmx;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GmxMapServiceHandler {

    /**
     * Request From Client.
     * @param map request map parameters.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    void perform(HashMap map, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    /**
     * release the handler.
     */
    void destroy();

}
