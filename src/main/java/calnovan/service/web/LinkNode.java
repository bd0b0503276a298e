package calnovan.service.web;

/**
 * A node that GetGmxMap forwards map requests to.
 */
public abstract class LinkNode {
    private String name;

    protected LinkNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
