/*
 * Relays a map tile request to the URL in the BODY entry and streams the upstream reply into the
 * servlet response. The URL is used only when WebUtil.isAllowedUrl accepts it against the
 * OPENMAP-HOSTS entry. When upstream answers with any status other than 200, a prebuilt
 * transparent 256x256 PNG is sent in its place. The constructor encodes that tile once, and every
 * call to perform reads from it.
 */
package calnovan.webservice.gmx.handler;

import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;
import calnovan.utils.Logger;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetOpenMap2 implements GmxMapServiceHandler {

	/**
	 * PNG bytes built once by the constructor and shared by all requests; perform hands each
	 * response its own clone.
	 */
	private transient byte[] blankTile = null;

	public GetOpenMap2() {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		// Every pixel gets ARGB value zero, whose alpha of zero makes the whole tile transparent.
		for(int x = 0; x < 256; x++) {
			for(int y = 0; y < 256; y++) {
				img.setRGB(x, y, 0x00000000);
			}
		}
		ByteArrayOutputStream bos = null;
		try{
			bos = new ByteArrayOutputStream();
			// Encoding runs once per handler instance; a failure is only printed, so construction
			// still completes.
			ImageIO.write(img, "png", bos);
			blankTile = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(bos);
		}
	}

	@Override
	public void perform(HashMap data, HttpServletRequest request, HttpServletResponse response) {
		Logger serviceLogger = WebService.get().getServiceLogger();
		String urlStr = null;
		// The assignment inside the test captures BODY; an empty BODY short-circuits, so the host
		// check runs only on a non-empty URL.
		if(StrUtil.isEmpty(urlStr = (String)data.get("BODY")) || !WebUtil.isAllowedUrl(urlStr, (String)data.get("OPENMAP-HOSTS"))) {
			String tempMsg = " Invalid Request Parameters. ";
			serviceLogger.error(tempMsg+"\r\n"+WebUtil.dumpParam(request));
			WebUtil.sendError(response, tempMsg);
			return;
		}

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(urlStr).openConnection();
			// Five-second connect and read limits bound how long a slow upstream can hold the
			// servlet thread.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestMethod("POST");
			con.setDoOutput(true );
			con.setDoInput(true );
			con.setAllowUserInteraction(false );
			con.connect();
			// A 404 or 500 from upstream, for example, still yields an image because the blank
			// tile is streamed instead.
			if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
				bis = new BufferedInputStream(con.getInputStream(), 4096);
			} else {
				bis = new BufferedInputStream(new ByteArrayInputStream(blankTile.clone()));
			}
			bos = new BufferedOutputStream(response.getOutputStream(), 4096);
			// Bytes are copied unchanged, so the client receives whatever content upstream sent.
			IOUtil.copyStream(bis, bos);
			response.flushBuffer();
		} catch (IOException e) {
			// Failures are only logged; by then part of the reply may already have been written to
			// the client.
			serviceLogger.error(urlStr + IOUtil.getStackTrace(e));
		} finally {
			closeAll(bis, bos, con);
		}
	}

	/**
	 * Output is closed before input so buffered tile bytes reach the response first; errors from
	 * disconnect are ignored.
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
