/*
 * Routes GET and POST requests for the GMX map services to a handler chosen by the SVC request
 * parameter. init checks the license, registers one handler per service name, loads the web
 * service configuration and prepares a temp directory with a FileCleaner for it; a failure in
 * handler setup or config loading aborts startup with a ServletException. dispatch adds the temp
 * path and servlet init parameters to the request parameter map before handing it to the handler.
 * destroy releases the handlers, the WebService singleton and the FileCleaner that init stored in
 * the servlet context.
 */
package calnovan.servlet;

import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.License;
import calnovan.webservice.gmx.FileCleaner;
import calnovan.webservice.gmx.GmxMapServiceHandler;
import calnovan.webservice.gmx.handler.GetGmxMap;
import calnovan.webservice.gmx.handler.GetMapImage;
import calnovan.webservice.gmx.handler.GetOpenMap;
import calnovan.webservice.gmx.handler.GetOpenMap2;
import calnovan.webservice.gmx.handler.GetProxyMap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GMX 웹서비스 서블릿<br>
 * <br>
 * 사용가능한 웹서비스 입력 파리미터 정리 SVC : GetGmxMap, GetOpenMap, GetOpenMap2,
 * GetMapImage
 * **/
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CtrlServlet extends HttpServlet {
	// Maps each service name (the SVC value) to one GmxMapServiceHandler instance, which then
	// serves every request for that name, including concurrent ones.
	private Map handlers = null;
	// Absolute path of /WEB-INF/temp/, ending in the file separator once init finishes; handlers
	// receive it as TEMP_PATH.
	private String tempPath = null;

	// Servlet-context attribute name under which init publishes the FileCleaner and destroy looks
	// it up again.
	static final String KEY_FILE_CLEANER = "KEY_FILE_CLEANER";

	public CtrlServlet() {
		this.handlers = Collections.synchronizedMap(new HashMap());
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ServletContext sc = config.getServletContext();
		sc.log("System file.encoding : " + System.getProperty("file.encoding"));

		// 라이센스 검사한다.
		sc.setAttribute("CALNOVAN_LIC", new License(sc));

		try {
			sc.log("Loading GmxMapServiceHandler...");
			this.handlers.put("GetGmxMap", new GetGmxMap());
			this.handlers.put("GetOpenMap", new GetOpenMap());
			this.handlers.put("GetOpenMap2", new GetOpenMap2());
			this.handlers.put("GetMapImage", new GetMapImage());

			//add proxy-map-service
			String proxyMapUrl = getServletConfig().getInitParameter(
					"openmap-proxy-url");

			// When the openmap-proxy-url init parameter is set, both open-map service names are
			// overwritten with proxy handlers for that URL, replacing the GetOpenMap and
			// GetOpenMap2 instances put just above.
			if (!StrUtil.isEmpty(proxyMapUrl)) {
				this.handlers.put("GetOpenMap",new GetProxyMap(proxyMapUrl));
				this.handlers.put("GetOpenMap2",new GetProxyMap(proxyMapUrl));
			}
		} catch (Exception e) {
			throw new ServletException(IOUtil.getStackTrace(e));
		}

		// Loaded only after the handlers are registered; an exception from WebService.init stops
		// the servlet from starting.
		String gmxWsConfigFile = sc
				.getRealPath("/WEB-INF/gmx-web-service.xml");
		WebService ws = WebService.get();
		sc.log("Load WebService Config File. " + gmxWsConfigFile);

		try {
			ws.init(gmxWsConfigFile);
		} catch (Exception e) {
			throw new ServletException(IOUtil.getStackTrace(e));
		}

		this.tempPath = sc.getRealPath("/WEB-INF/temp/");
		File d = new File(this.tempPath);
		if (!d.exists()) {
			d.mkdirs();
		}

		// A trailing separator lets handlers append a file name directly, e.g. .../WEB-INF/temp
		// becomes .../WEB-INF/temp/ where the separator is /.
		if (!this.tempPath.endsWith(File.separator)) {
			this.tempPath += File.separator;
		}

		FileCleaner fileCleaner = new FileCleaner(this.tempPath);
		sc.setAttribute(KEY_FILE_CLEANER, fileCleaner);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		dispatch(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		dispatch(request, response);
	}

	private void dispatch(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// SVC picks the handler, e.g. SVC=GetMapImage goes to the GetMapImage instance; a missing
		// or unknown SVC gives null.
		HashMap params = WebUtil.toMap(request);
		String svc = (String) params.get("SVC");

		GmxMapServiceHandler handler = (GmxMapServiceHandler) this.handlers
				.get(svc);
		// The error body is written and the request parameters logged before the exception is
		// thrown, so the client still gets a response.
		if (handler == null) {
			WebUtil.sendError(response, "Invalid Servlet Request.\r\n ");

			ServletContext sc = getServletContext();
			sc.log(WebUtil.dumpParam(request));
			throw new ServletException("Can not find service handler. > "
					+ svc);
		}

		// These entries come from servlet init parameters; an unset parameter is stored as null.
		params.put("TEMP_PATH", this.tempPath);
		params.put("MGR-NODE", getServletConfig().getInitParameter("mgr-node"));
		params.put("MGR-EPSG", getServletConfig().getInitParameter("mgr-epsg"));
		params.put("OPENMAP-HOSTS", getServletConfig().getInitParameter("openmap-hosts"));
		handler.perform(params, request, response);

		// The map is cleared only when perform returns normally.
		if (params != null) {
			params.clear();
		}
	}

	@Override
	public void destroy() {
		// Every registered handler is destroyed before the map is emptied.
		if (this.handlers != null) {
			Collection collection = this.handlers.values();
			for (Iterator it = collection.iterator(); it.hasNext();) {
				GmxMapServiceHandler handler = (GmxMapServiceHandler) it.next();
				handler.destroy();
			}

			this.handlers.clear();
		}

		WebService.get().destroy();

		// Found through the context attribute set in init; it is absent if init failed before that
		// point.
		FileCleaner fileCleaner = (FileCleaner)getServletContext().getAttribute(KEY_FILE_CLEANER);
		if(fileCleaner != null){
			fileCleaner.stop();
		}
	}
}
