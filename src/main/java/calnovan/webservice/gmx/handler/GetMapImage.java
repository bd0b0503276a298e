/*
 * Handler that saves the request body as a PNG file in the temp directory and replies with the
 * generated file name as plain text. The name is a hash of the client's remote address joined with
 * the current time in milliseconds, followed by ".png". Files in that directory are deleted by
 * FileCleaner once they are five minutes old.
 */
package calnovan.webservice.gmx.handler;

import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

public class GetMapImage implements GmxMapServiceHandler {

    /**
     * Request From Client.
     * @param map HashMap
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    @Override
    @SneakyThrows
    public void perform(HashMap map, HttpServletRequest req,
            HttpServletResponse resp) {
        String tempPath = (String)map.get("TEMP_PATH");
        StringBuilder sb = new StringBuilder(100);
        sb.append(WebUtil.getRemote(req));
        sb.append(System.currentTimeMillis());
        String code = String.valueOf(StrUtil.getHashCode(sb.toString()));
        String fileName = code +".png";
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        PrintWriter out = null;
        try{
            out = resp.getWriter();
            bis = new BufferedInputStream(req.getInputStream(), 8192);
            // Writes to TEMP_PATH plus the name; TEMP_PATH already ends with a separator.
            fos = new FileOutputStream(tempPath + fileName);
            IOUtil.copyStream(bis, fos, (10*1024*1024));
            // The name is written only after the copy finishes. If the copy fails, the exception
            // propagates and no name is sent.
            out.write(fileName);
        }finally{
            IOUtil.close(out);
            IOUtil.close(fos);
            IOUtil.close(bis);
        }
    }

    /**
     * release the handler.
     */
    @Override
    public void destroy() {
    }

}
