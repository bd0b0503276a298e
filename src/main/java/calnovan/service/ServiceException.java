package calnovan.service;

/**
 * A request that the embedded engine can not serve.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String msg) {
        super(msg);
    }
}
