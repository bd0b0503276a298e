package calnovan.service.web;

/**
 * A map server reached by socket: one request line, one answer.
 */
public class LinkRemoteHost extends LinkNode {
    private String host;
    private int port;

    public LinkRemoteHost(String name, String host, int port) {
        super(name);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
