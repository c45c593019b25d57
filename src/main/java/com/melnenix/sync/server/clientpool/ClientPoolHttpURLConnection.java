/*
 * HttpURLConnection that the ClientConnectionProviderPool opens for the same URL, with every
 * overridden method forwarded to it. Request setup, timeouts, streams, the response code and the
 * headers therefore all act on the pool's connection. Methods not overridden here, such as
 * setUseCaches or setInstanceFollowRedirects, change only this wrapper's inherited fields and
 * never reach the pool's connection.
 */
package com.melnenix.sync.server.clientpool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An http connection to a client of a {@link ClientConnectionProviderPool}. The real connection
 * is opened by the pool, so the pool's security handler applies; this class delegates to it.
 */
class ClientPoolHttpURLConnection extends HttpURLConnection {
    /**
     * The connection that receives each forwarded call; it is final and set once, when the pool
     * opens it in the constructor.
     */
    private final HttpURLConnection con;

    /**
     * super(url) stores the URL that getURL returns. The pool then opens the real connection, and
     * any IOException it throws leaves the constructor, so no wrapper is created.
     */
    ClientPoolHttpURLConnection(URL url, ClientConnectionProviderPool pool) throws IOException {
        super(url);
        this.con = pool.openConnectionFor(url);
    }

    @Override
    public void connect() throws IOException {
        // Connects the wrapped connection; the wrapper's own inherited connected flag is left
        // unchanged.
        con.connect();
    }

    @Override
    public void disconnect() {
        con.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return con.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        con.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return con.getRequestMethod();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        con.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        con.setDoInput(doInput);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        con.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return con.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        con.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return con.getReadTimeout();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        con.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        con.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return con.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return con.getRequestProperties();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Streams come straight from the wrapped connection, so the request and response bytes
        // never pass through this class.
        return con.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return con.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return con.getErrorStream();
    }

    /**
     * Read from the wrapped connection, which sends the request first if it has not been sent yet.
     */
    @Override
    public int getResponseCode() throws IOException {
        return con.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return con.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return con.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return con.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return con.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return con.getHeaderFields();
    }
}
