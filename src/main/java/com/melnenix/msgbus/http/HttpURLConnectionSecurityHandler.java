package com.melnenix.msgbus.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens HTTP(S) connections. When untrusted SSL certificates are allowed, each HTTPS connection
 * it opens trusts any certificate and host name; the JVM's defaults are never changed.
 */
public class HttpURLConnectionSecurityHandler {

    private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * The factory given to HTTPS connections, or null to keep the default trust.
     */
    private final SSLSocketFactory trustAllFactory;

    public HttpURLConnectionSecurityHandler(boolean allowUntrustedSSLCerts) {
        if (!allowUntrustedSSLCerts) {
            trustAllFactory = null;
            return;
        }
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { trustAll }, null);
            trustAllFactory = ctx.getSocketFactory();
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up SSL that allows untrusted certificates", e);
        }
    }

    /**
     * @return a connection to the URL, opened but not connected
     * @throws IOException if it cannot be opened or the URL is not HTTP(S)
     */
    public HttpURLConnection getConnection(URL url) throws IOException {
        URLConnection c = url.openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP(S) URL: " + url);
        }
        if (trustAllFactory != null && c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(trustAllFactory);
            ((HttpsURLConnection) c).setHostnameVerifier(ANY_HOST);
        }
        return (HttpURLConnection) c;
    }
}
