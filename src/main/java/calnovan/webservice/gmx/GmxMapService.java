/*
 * Servlet front end that sends each GET or POST to a handler chosen by the SVC request parameter.
 * init stores a License in the servlet context and builds the handler table. It then loads the
 * web-service configuration file, creates WEB-INF/temp and starts a FileCleaner on that directory.
 * dispatch turns the request into a map, adds server paths and init parameters, and calls the
 * handler. destroy releases the handlers, then the WebService, then the cleaner.
 */
package calnovan.webservice.gmx;

import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;
import calnovan.webservice.License;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.handler.GetGmxMap;
import calnovan.webservice.gmx.handler.GetMapImage;
import calnovan.webservice.gmx.handler.GetOpenMap;
import calnovan.webservice.gmx.handler.GetOpenMap2;
import calnovan.webservice.gmx.handler.GetProxyMap;
import calnovan.webservice.gmx.handler.GetShpFile;
import calnovan.webservice.gmx.handler.ImpShpFile;
import calnovan.webservice.gmx.handler.UploadShpFile;
import calnovan.webservice.gmx.handler.UploadXlsFile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GmxMap WebService HttpServlet.
 */
public class GmxMapService extends HttpServlet {

    /**
     * Maps service names to GmxMapServiceHandler instances. It is filled during init and read by
     * request threads, and is wrapped as a synchronized map in the constructor.
     */
    private Map handlers = null;

    /**
     * Real path of WEB-INF/temp, ending in a separator so handlers can append a file name
     * directly. It is passed to handlers as TEMP_PATH.
     */
    private String tempPath = null;

    /**
     * Real path of WEB-INF plus a separator, handed to handlers as WEB_INF_REALPATH.
     */
    private String webInfPath = null;

    public GmxMapService(){
        handlers = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Load Services Handlers and WebService Config file.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletContext ctx = config.getServletContext();
        ctx.log("System file.encoding : " + System.getProperty("file.encoding"));
        License license = new License(ctx);
        ctx.setAttribute("CALNOVAN_LIC", license);
        // Handlers are built before the WebService configuration is read. A failure in either step
        // aborts init with a ServletException that carries the stack trace.
        loadHandlers(ctx);
        String filePath = ctx.getRealPath("/WEB-INF/gmx-web-service.xml");
        WebService ws = WebService.get();
        ctx.log("Load WebService Config File. " + filePath);
        try {
            ws.init(filePath);
        } catch (Exception ex) {
            throw new ServletException(IOUtil.getStackTrace(ex));
        }
        webInfPath = ctx.getRealPath("/WEB-INF/") + File.separator;
        tempPath = ctx.getRealPath("/WEB-INF/temp/");
        File tempDir = new File(tempPath);
        if ( !tempDir.exists() ) {
            tempDir.mkdirs();
        }
        // Adds the separator if it is absent; for example ".../WEB-INF/temp" becomes
        // ".../WEB-INF/temp/".
        if(!tempPath.endsWith(File.separator))
            tempPath = tempPath + File.separator;
        //start FileCleaner
        FileCleaner cleaner = new FileCleaner(tempPath);
        // The cleaner is kept in the context so destroy can find it and stop its thread.
        ctx.setAttribute("KEY_FILE_CLEANER", cleaner);
    }

    private void loadHandlers(ServletContext ctx) throws ServletException {
        FileReader reader = null;
        try{
            ctx.log("Loading GmxMapServiceHandler...");
            String filePath = ctx.getRealPath("/WEB-INF/gmx-service.properties");
            reader = new FileReader(filePath);
            Properties props = new Properties();
            props.load(reader);
            // Built-in handlers are registered first. Properties entries with the same key are put
            // later and therefore replace them.
            handlers.put("GetGmxMap",new GetGmxMap());
            handlers.put("GetMapImage",new GetMapImage());
            handlers.put("GetOpenMap", new GetOpenMap());
            handlers.put("GetOpenMap2", new GetOpenMap2());
            handlers.put("ImpShpFile", new ImpShpFile());
            handlers.put("UploadShpFile", new UploadShpFile());
            handlers.put("GetShpFile",new GetShpFile());
            handlers.put("UploadXlsFile", new UploadXlsFile());
            String proxyUrl = this.getServletConfig().getInitParameter("openmap-proxy-url");
            // When the openmap-proxy-url init parameter is set, both OpenMap services are served
            // by GetProxyMap. This overwrites the two entries put just above.
            if( !StrUtil.isEmpty(proxyUrl) ) {
                handlers.put("GetOpenMap", new GetProxyMap(proxyUrl));
                handlers.put("GetOpenMap2", new GetProxyMap(proxyUrl));
            }

            Enumeration names = props.propertyNames();
            while(names.hasMoreElements()){
                String key = (String) names.nextElement();
                String value = props.getProperty(key);
                // Each property maps a service name to a class name. The class needs a public
                // no-argument constructor and must implement GmxMapServiceHandler. Otherwise the
                // exception becomes a ServletException and init fails.
                GmxMapServiceHandler handler = (GmxMapServiceHandler) Class
                        .forName(value).newInstance();
                handlers.put(key, handler);
                ctx.log("Loading => " + key + " : " + value);
            }
        } catch (Exception ex) {
            throw new ServletException(IOUtil.getStackTrace(ex));
        } finally {
            // Runs on success and on failure, so the properties reader is released either way.
            IOUtil.close(reader);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.dispatch(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.dispatch(req, resp);
    }

    private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HashMap map = null;
        try{
            map = WebUtil.toMap(req);
            // An absent or unknown SVC value sends an error to the client, logs the request
            // parameters and throws a ServletException.
            String key = (String)map.get("SVC");
            GmxMapServiceHandler handler = (GmxMapServiceHandler)handlers.get(key);
            if ( handler == null ) {
                WebUtil.sendError(resp, "Invalid Servlet Request.\r\n ");
                getServletContext().log(WebUtil.dumpParam(req));
                throw new ServletException("Can not find service handler. > " + key);
            }
            // These server values are put after the client parameters, so they overwrite any
            // client keys with the same names. An init parameter that is not configured is stored
            // as null.
            map.put("TEMP_PATH", tempPath);
            map.put("WEB_INF_REALPATH", webInfPath);
            map.put("MGR-NODE", this.getServletConfig().getInitParameter("mgr-node"));
            map.put("MGR-EPSG", this.getServletConfig().getInitParameter("mgr-epsg"));
            map.put("SHP-STORE-PATH", this.getServletConfig().getInitParameter("shp-store-path"));
            map.put("OPENMAP-HOSTS", this.getServletConfig().getInitParameter("openmap-hosts"));
            handler.perform(map, req, resp);
        } finally{
            if (map != null) {
                // The map is cleared after the handler returns or throws, so handlers must not
                // keep using it after perform.
                map.clear();
            }
        }
    }

    public void destroy(){
        if (handlers != null) {
            // Each handler's destroy is called before the table is cleared. The WebService is shut
            // down next and the file cleaner last.
            Iterator it = handlers.values().iterator();
            while(it.hasNext()){
                GmxMapServiceHandler handler = (GmxMapServiceHandler)it.next();
                handler.destroy();
            }
            handlers.clear();
        }
        WebService.get().destroy();
        FileCleaner cleaner = (FileCleaner)getServletContext().getAttribute("KEY_FILE_CLEANER");
        if ( cleaner != null ) {
            cleaner.stop();
        }
    }

}
