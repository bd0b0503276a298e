/*
 * Describes a node served by another web service: the service's URL and the node name to ask for
 * there, which can differ from this node's local name.
 */
package calnovan.service.web;

/**
 * Another web service, asked for its own node.
 */
public class LinkRemoteWeb extends LinkNode {
    private String url;
    private String remoteNode;

    public LinkRemoteWeb(String name, String url, String remoteNode) {
        super(name);
        this.url = url;
        this.remoteNode = remoteNode;
    }

    public String getURL() {
        return url;
    }

    public String getRemoteNode() {
        return remoteNode;
    }
}
