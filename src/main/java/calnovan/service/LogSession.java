/*
 * Builds one log entry per request in a reusable buffer: reset starts it with the client address,
 * append adds CRLF-separated lines, log writes all of it as one info message.
 */
package calnovan.service;

import calnovan.utils.Logger;

/**
 * Collects the log lines of one request.
 */
public class LogSession {
    private StringBuilder sb = new StringBuilder();

    public void reset(String addr) {
        sb.setLength(0);
        sb.append(addr);
    }

    public void append(String line) {
        sb.append("\r\n").append(line);
    }

    public void log(Logger logger) {
        logger.info(sb.toString());
    }
}
