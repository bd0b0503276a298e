package calnovan.service.web;

/**
 * The engine inside this web application.
 */
public class LinkEmbededHost extends LinkNode {

    public LinkEmbededHost(String name) {
        super(name);
    }
}
