/*
 * Stand-in for a remote GMX map server (a LinkRemoteHost node). It listens on 127.0.0.1, reads one
 * CRLF-ended request line a connection, answers it with this project's embedded engine (the
 * handlers of the gmx-web-service.xml it is given) and closes the connection.
 * Start: mvn -q compile exec:java -Dexec.mainClass=remotehost.GmxRemoteHost -Dexec.args="PORT CONFIG"
 */
package remotehost;

import calnovan.io.DataOutput;
import calnovan.io.Request;
import calnovan.io.RequestParser;
import calnovan.service.ServiceHandler;
import calnovan.service.web.DataStore;
import calnovan.service.web.WebService;
import calnovan.utils.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;

public class GmxRemoteHost {

    public static void main(String[] args) throws Exception {
        WebService.get().init(args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("GmxRemoteHost listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            try {
                answer(socket);
            } catch (Exception e) {
                System.err.println(IOUtil.getStackTrace(e));
            } finally {
                IOUtil.close(socket);
            }
        }
    }

    private static void answer(Socket socket) throws Exception {
        DataStore ds = WebService.get().getDataStore();
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
        if (line == null) {
            return;
        }
        Request req = RequestParser.parse(line, null);
        ServiceHandler handler = ds.getHandler((req.getNodeName() + Request.getTypeName(req.getType())).toUpperCase());
        if (handler == null) {
            throw new Exception("No handler for " + line);
        }
        DataOutput out = new DataOutput();
        out.registerChannel(Channels.newChannel(socket.getOutputStream()));
        handler.perform(req, out, null);
    }
}
