package calnovan.webservice.gmx;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GmxMapServiceHandler {

    /**
     * Request From Client.
     * @param map request map parameters.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    void perform(HashMap map, HttpServletRequest req, HttpServletResponse resp);

    /**
     * release the handler.
     */
    void destroy();

}
