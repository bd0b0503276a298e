/*
 * Handler that fetches a map image from the URL in the BODY parameter and streams it to the
 * client. BODY must be non-empty and pass WebUtil.isAllowedUrl against the OPENMAP-HOSTS init
 * parameter. If the fetch returns a status other than 200, a placeholder image is sent instead.
 * The placeholder is _blank.jpg from WEB-INF if that file exists, or otherwise the copy on the
 * class path beside this class. It is read once and then kept in memory.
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetOpenMap implements GmxMapServiceHandler {

    /**
     * Holds the placeholder bytes; it stays null until the first non-OK response loads it. It is
     * shared by all request threads, and loading happens under cacheLock.
     */
    private transient byte[] cachedImage = null;
    private transient Object cacheLock = new Object();

    /**
     * Request From Client.
     * @param map HashMap
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    @Override
    public void perform(HashMap map, HttpServletRequest req,
            HttpServletResponse resp) {
        Logger logger = WebService.get().getServiceLogger();
        String bodyUrl = (String)map.get("BODY");
        String webInfPath = (String)map.get("WEB_INF_REALPATH");
        String blankFilePath = webInfPath + "_blank.jpg";
        if( StrUtil.isEmpty(bodyUrl) || !WebUtil.isAllowedUrl(bodyUrl, (String)map.get("OPENMAP-HOSTS")) ) {
            String msg = " Invalid Request Parameters. ";
            logger.error(msg + "\r\n" + WebUtil.dumpParam(req));
            WebUtil.sendError(resp, msg);
            return;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        try{
            URL url = new URL(bodyUrl);
            conn = (HttpURLConnection)url.openConnection();
            // Connect and read each time out after 5000 ms. A timeout raises IOException, which is
            // only logged, so no image is sent.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            conn.connect();
            // getResponseCode carries out the request. Any status other than 200, such as 404 or
            // 204, takes the placeholder path.
            int statusCode = conn.getResponseCode();
            if(statusCode == HttpURLConnection.HTTP_OK){
                bis = new BufferedInputStream(conn.getInputStream(), 4096);
            }
            else{
                //Use _blank.jpg if the response is not OK, and cache it.
                synchronized(cacheLock) {
                    // Only the first thread to arrive loads the file. If loading fails,
                    // cachedImage stays null and a later non-OK response tries again.
                    if(cachedImage == null){
                        BufferedInputStream _bis = null;
                        ByteArrayOutputStream baos = null;
                        try {
                            baos = new ByteArrayOutputStream();
                            File file = new File(blankFilePath);
                            if( file.exists() ) {
                                _bis = new BufferedInputStream(
                                    new FileInputStream(file));
                            }
                            else{
                                _bis = new BufferedInputStream(getClass().getClassLoader()
                                   .getResource("calnovan/webservice/gmx/handler/_blank.jpg")
                                   .openStream());
                            }
                            IOUtil.copyStream(_bis, baos);
                            cachedImage = baos.toByteArray();
                        }catch(Exception e) {
                            e.printStackTrace();
                        }finally {
                            IOUtil.close(_bis);
                            IOUtil.close(baos);
                        }
                    }
                }//end sync.
                if(cachedImage == null){
                    // If the placeholder cannot be loaded, the exception is logged with the URL
                    // and nothing is written to the client.
                    throw new IOException("Can not read _blank.jpg");
                }
                bis = new BufferedInputStream(new ByteArrayInputStream(
                    cachedImage.clone()));
            }
            bos = new BufferedOutputStream(resp.getOutputStream(), 4096);
            IOUtil.copyStream(bis, bos);
            // Commits the response once the image has been copied.
            resp.flushBuffer();

        }catch(IOException e){
            logger.error(bodyUrl + IOUtil.getStackTrace(e));
        }finally{
            closeStreams(bis, bos, conn);
        }
    }

    /**
     * Closes the output before the input, then disconnects the connection when one exists.
     */
    private static void closeStreams(InputStream bis, OutputStream bos, HttpURLConnection conn){
        IOUtil.close(bos);
        IOUtil.close(bis);
        if(conn != null){
            try{
                conn.disconnect();
            }catch(Exception e){}
        }
    }

    /**
     * release the handler.
     */
    @Override
    public void destroy() {
    }

}
