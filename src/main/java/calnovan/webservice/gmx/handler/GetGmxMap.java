/*
 * Handler that forwards a map request to the link node named by the NODE parameter and streams
 * that node's reply to the client. The node comes from WebService, and its runtime type selects
 * one of three paths. A remote host gets the request over a raw TCP socket. A remote web node gets
 * an HTTP POST to another service. An embedded node runs a handler from the DataStore in process.
 * The socket and embedded paths unzip the body into UTF-8 text first; the web path relays the
 * bytes unchanged. Failures are logged and reported through WebUtil.sendError.
 */
package calnovan.webservice.gmx.handler;

import calnovan.io.DataOutput;
import calnovan.io.Request;
import calnovan.io.RequestParser;
import calnovan.service.LogSession;
import calnovan.service.ServiceException;
import calnovan.service.ServiceHandler;
import calnovan.service.web.DataStore;
import calnovan.service.web.LinkEmbededHost;
import calnovan.service.web.LinkNode;
import calnovan.service.web.LinkRemoteHost;
import calnovan.service.web.LinkRemoteWeb;
import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;
import calnovan.utils.Logger;
import calnovan.utils.StrUtil;
import calnovan.utils.Zip;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

public class GetGmxMap implements GmxMapServiceHandler {

    /**
     * Request From Client.
     * @param map HashMap
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void perform(HashMap map, HttpServletRequest req, HttpServletResponse resp) {
        Logger log = WebService.get().getServiceLogger();
        // NODE is required; if it is empty, the request is rejected before any node lookup.
        String nodeName = (String) map.get("NODE");
        if( StrUtil.isEmpty(nodeName) ) {
              String msg = " Invalid Request Parameters. ";
              log.error(msg + "\r\n" + WebUtil.dumpParam(req));
              WebUtil.sendError(resp, msg);
              return;
        }
        LinkNode linkNode = WebService.get().getLinkNode(nodeName);
        if(linkNode == null){
            String msg = " Invalid Node Handler " + nodeName;
            log.error(msg + "\r\n" + WebUtil.dumpParam(req));
            WebUtil.sendError(resp, msg);
            return;
        }
        // The node types are tested in this order. A node of none of the three types gets an error
        // response.
        if(linkNode instanceof LinkRemoteHost) {
            LinkRemoteHost hostNode = (LinkRemoteHost)linkNode;
            service_GetGmxMap(hostNode, req, resp);
        }
        else if(linkNode instanceof LinkRemoteWeb) {
            LinkRemoteWeb webNode = (LinkRemoteWeb)linkNode;
            service_GetGmxMap(webNode, req, resp);
        }
        else if(linkNode instanceof LinkEmbededHost) {
            LinkEmbededHost eNode = (LinkEmbededHost)linkNode;
            service_GetGmxMap(eNode, req, resp);
        }
        else{
            String msg = " Invalid Node Name. " + nodeName;
            log.error(msg + "\r\n" + WebUtil.dumpParam(req));
            WebUtil.sendError(resp, msg);
        }
    }

    /**
     * Service for LinkRemoteHost
     * @param hostNode LinkRemoteHost
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private static void service_GetGmxMap(LinkRemoteHost hostNode, HttpServletRequest req, HttpServletResponse resp){
        BufferedOutputStream bos = null;		//Send to Client.
        Socket socket = null;
        BufferedWriter bw = null;				//Send to RemoteHost.
        BufferedInputStream bis = null;			//Recv from RemoteHost.
        try{
            // The client output stream is opened before the socket connects. The request is then
            // read, unzipped and written, and the host's reply is copied to the client.
            bos = new BufferedOutputStream(resp.getOutputStream(), 8192);
            socket = new Socket(hostNode.getHost(), hostNode.getPort());
            bw = new BufferedWriter(new OutputStreamWriter(
                socket.getOutputStream()), 8192);
            bis = new BufferedInputStream(socket.getInputStream(), 8192);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            // The whole body is buffered in memory before unzipping, with a cap of 10 * 1024 *
            // 1024 = 10485760 bytes passed to copyStream.
            IOUtil.copyStream(req.getInputStream(), baos, (10 * 1024 * 1024));
            byte[] b = Zip.unzip(baos.toByteArray());
            String zipReq = new String(b, "UTF-8");
            String reqString = WebUtil.removeCRLF(zipReq);
            // The text goes through removeCRLF and then appendCRLF. The flush pushes the whole
            // request to the host before the code waits on its reply.
            bw.write(WebUtil.appendCRLF(reqString));
            bw.flush();
            IOUtil.copyStream(bis, bos);
        }catch(Exception ex){
            WebService.get().getServiceLogger().error(IOUtil.getStackTrace(ex));
            WebUtil.sendError(resp, hostNode.getName()
                    + " : RemoteServerService Exception. " + ex.toString());
        }finally{
            // The socket writer is closed first, then the reply and client streams, then the
            // socket itself.
            IOUtil.close(bw);
            closeStreams(bis, bos, null);
            closeSocket(socket);
        }
    }

    private static void closeSocket(Socket socket) {
        if(socket != null){
            try{
                socket.close();
            }catch(Exception e){}
        }
    }

    /**
     * Service for LinkRemoteWeb.
     * @param webNode LinkRemoteWeb
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private static void service_GetGmxMap(LinkRemoteWeb webNode, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // The remote service is asked to run this same handler for its own node. A web node with
        // URL <url> and remote node <n> produces "<url>?SVC=GetGmxMap&NODE=<n>".
        String address = webNode.getURL() + "?SVC=GetGmxMap&NODE=" + webNode.getRemoteNode();
        // A malformed address throws here, outside the try. That exception leaves perform rather
        // than producing an error response.
        URL url = new URL(address);
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try{
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/octet-stream");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            BufferedOutputStream bos2 = null;
            BufferedInputStream bis2 = null;
            // The upload streams are closed in this inner finally, which completes the request
            // body before the response is read below.
            try{
                //Send to connection.
                bos2 = new BufferedOutputStream(conn.getOutputStream(), 8192);
                bis2 = new BufferedInputStream(req.getInputStream(), 8192);
                IOUtil.copyStream(bis2, bos2, (10*1024*1024));
                bos2.flush();
            }finally{
                closeStreams(bis2, bos2, null);
            }
            //Get from connection.
            bis = new BufferedInputStream(conn.getInputStream(), 8192);
            bos = new BufferedOutputStream(resp.getOutputStream(), 8192);
            IOUtil.copyStream(bis, bos);
        }catch(IOException ex){
            WebService.get().getServiceLogger().error(IOUtil.getStackTrace(ex));
            WebUtil.sendError(resp, webNode.getName()
                    + " : RemoteWebService Exception. " + ex.toString());
        }finally{
            // Closes the client and reply streams and disconnects the connection, whether or not
            // the relay succeeded.
            closeStreams(bis, bos, conn);
        }
    }

    /**
     * Service for LinkEmbededHost.
     * @param eHost LinkEmbededHost
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    private static void service_GetGmxMap(LinkEmbededHost eHost, HttpServletRequest req, HttpServletResponse resp){
        RequestParser parser = null;
        LogSession session = null;
        ServiceHandler handler = null;
        Request requester = null;
        DataOutput requestBody =null;
        DataStore ds = WebService.get().getDataStore();
        ServletOutputStream sos = null;
        BufferedInputStream bis = null;
        try{
            //Read the zipped request from the client.
            bis = new BufferedInputStream(req.getInputStream(), 8192);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            IOUtil.copyStream(bis, baos, (10 * 1024 * 1024));
            byte[] b = Zip.unzip(baos.toByteArray());
            String zipReq = new String(b, "UTF-8");
            String reqString = WebUtil.removeCRLF(zipReq);
            // The parser, DataOutput and LogSession are taken from the DataStore here and handed
            // back through the put methods in the finally block.
            parser = ds.getReqParser();
            requester = RequestParser.parse(reqString, parser);

            //Handler for the Requester.
            handler = ds.getHandler(requester.getNodeName().toUpperCase()
                + Request.getTypeName(requester.getType()).toUpperCase());
            if(handler == null){
                throw new ServiceException("Can not Find RequestHandler. Name is "
                    + requester.getNodeName() + "/" + Request.getTypeName(requester.getType()));
            }

            //Execute the handler.
            requestBody = ds.getDataOutput();
            sos = resp.getOutputStream();
            // The handler's output goes straight to the servlet output stream through a channel
            // registered on the DataOutput.
            requestBody.registerChannel(Channels.newChannel(sos));

            // A log session is used only when the IO logger level equals 10. Otherwise session
            // stays null and the handler receives null.
            if(ds.getIOLogger().getLevel()== 10){
                session = ds.getLogSession();
                session.reset(req.getLocalAddr());
                session.append("REQ= " + reqString);
            }
            handler.perform(requester, requestBody, session);

        }catch(Exception ex){
            ds.getSvrLogger().error(IOUtil.getStackTrace(ex));
            WebUtil.sendError(resp, eHost.getName() + ": EmbededServerNode UnAvailable.");
        }finally{
            // Streams are closed first. Then the session is logged if one was used and the
            // requester is cleaned up. Last, the pooled objects are handed back, including any
            // that are still null because a failure came before they were obtained.
            closeStreams(bis, sos, null);
            if(session != null){
                session.log(ds.getIOLogger());
            }
            if(requester != null) {
                requester.cleanUp();
            }
            ds.putReqParser(parser);
            ds.putDataOutput(requestBody);
            ds.putLogSession(session);
        }
    }

    /**
     * Closes the output before the input, then disconnects the connection if one was given.
     */
    private static void closeStreams(InputStream is, OutputStream os, HttpURLConnection conn){
        IOUtil.close(os);
        IOUtil.close(is);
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
