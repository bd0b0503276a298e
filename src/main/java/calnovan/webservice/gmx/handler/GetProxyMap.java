/*
 * Forwards the BODY value to a fixed base URL chosen at construction and streams that server's
 * reply back to the client unchanged. BODY travels URL-encoded as the query parameter BODY of a
 * POST, and no fallback content is sent when the call fails.
 */
package calnovan.webservice.gmx.handler;

import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;
import calnovan.utils.Logger;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetProxyMap implements GmxMapServiceHandler {

	/**
	 * Target service URL; it comes from the constructor and stays the same for every request.
	 */
	private String baseUrl = null;

	public GetProxyMap(String url) {
		this.baseUrl = url;
	}

	@Override
	public void perform(HashMap data, HttpServletRequest request, HttpServletResponse response) {
		Logger serviceLogger = WebService.get().getServiceLogger();
		String urlStr = null;
		if(StrUtil.isEmpty(urlStr = (String)data.get("BODY"))) {
			String tempMsg = " Invalid Request Parameters. ";
			serviceLogger.error(tempMsg+"\r\n"+WebUtil.dumpParam(request));
			WebUtil.sendError(response, tempMsg);
			return;
		}
		// For base B and BODY "a b&c", this builds B?BODY=a+b%26c, because URLEncoder turns a
		// space into + and & into %26.
		String proxyUrl = baseUrl+"?BODY="+URLEncoder.encode(urlStr, StandardCharsets.UTF_8);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(proxyUrl).openConnection();
			// Five-second connect and read limits stop one slow backend from holding the request
			// thread indefinitely.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestMethod("POST");
			con.setDoOutput(true );
			con.setDoInput(true );
			con.setAllowUserInteraction(false );
			con.connect();
			// HttpURLConnection throws IOException here for error statuses, so such replies reach
			// the catch below and nothing is written.
			bis = new BufferedInputStream(con.getInputStream(), 4096);
			bos = new BufferedOutputStream(response.getOutputStream(), 4096);
			IOUtil.copyStream(bis, bos);
			response.flushBuffer();
		} catch (IOException e) {
			// The error is logged with the original BODY, not the encoded proxy URL.
			serviceLogger.error(urlStr + IOUtil.getStackTrace(e));
		} finally {
			closeAll(bis, bos, con);
		}
	}

	/**
	 * Closes output first so buffered bytes are flushed to the client before input is released;
	 * disconnect errors are swallowed.
	 */
	private static void closeAll(InputStream in, OutputStream out, HttpURLConnection con) {
		IOUtil.close(out);
		IOUtil.close(in);
		if(con != null){
			try{
				con.disconnect();
			}catch(Exception e){}
		}
	}

	@Override
	public void destroy() {
	}
}
