package com.melnenix.msgbus.servlet;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes a request body through unchanged and logs it, with the request's method, URI and remote
 * address, at debug level when the stream is first closed.
 */
public class HttpServletLoggingInputStream extends FilterInputStream {

    private static final Logger LOG = LoggerFactory.getLogger(HttpServletLoggingInputStream.class);

    private final HttpServletRequest req;
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private boolean closed;

    /**
     * @return whether request bodies should be logged, i.e. this class's logger is at debug level
     */
    public static boolean isTrafficLoggingEnabled() {
        return LOG.isDebugEnabled();
    }

    public HttpServletLoggingInputStream(HttpServletRequest req, InputStream in) {
        super(in);
        this.req = req;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            copy.write(b, off, n);
        }
        return n;
    }

    /**
     * Closes the stream and logs what was read; later calls do nothing.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            super.close();
        }
        finally {
            LOG.debug("{} {} from {}: {}", req.getMethod(), req.getRequestURI(), req.getRemoteAddr(),
                    new String(copy.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
