/*
 * Answers sync-notification HTTP requests only on the node the SyncServerManager reports as
 * transmitting; every other node replies 303 with a Location on the transmitter that keeps this
 * request's path. A GET reports the monitor port and connector in response headers with an empty
 * body. A POST, after getSecureRequest, wakes each SyncQueue the manager returns for the entity
 * type named in a request header, provided the notify-queues header says true.
 * setSyncServerManager has to run before the first request, since both handlers call the manager
 * first.
 */
package com.melnenix.sync.server;

import com.melnenix.msgbus.servlet.DataSyncHttpServlet;
import com.melnenix.sync.util.VersionHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncNotificationServlet extends DataSyncHttpServlet {
    private static final long serialVersionUID = 1L;

    private SyncServerManager ssm;

    /**
     * Until the setters run, clients see port -1 and connector NONE; volatile so values set on a
     * configuration thread are visible to request threads.
     */
    private volatile Integer monitorPort = -1;
    private volatile String monitorConnector = "NONE";

    /**
     * Needs no request headers; the answer depends only on which node this is and the two monitor
     * fields.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (ssm.isTransmittingNode()) {
            resp.addHeader("X-DSF-SERVER-MONITOR-PORT", getMonitorPort().toString());
            resp.addHeader("X-DSF-SERVER-MONITOR-CONNECTOR", getMonitorConnector());
            resp.setContentLength(0);
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            redirectToTransmitter(req, resp);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req = getSecureRequest(req);
        if (ssm.isTransmittingNode()) {
            // Boolean.valueOf is true only for the text true in any case, so a missing or other
            // header falls through and the handler sets no status, headers or body itself.
            if (Boolean.valueOf(req.getHeader("X-DSF-SERVER-NOTIFY-QUEUES"))) {
                String entityType = req.getHeader("X-DSF-SERVER-ENTITY-TYPE");
                Set<SyncQueue> queues;
                try {
                    queues = ssm.getQueues(entityType);
                } catch (ClassNotFoundException e) {
                    // An entity type the manager cannot resolve ends the request with 404 naming
                    // that type, before any queue is notified.
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Error looking up queues for entity type ").append(entityType).toString());
                    return;
                }
                // Each notifyQueue opens that queue's eager polling window and wakes its reader if
                // the in-memory buffer is empty.
                for (SyncQueue q : queues) {
                    q.notifyQueue();
                }
                resp.setContentLength(0);
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setHeader("Connection", "keep-alive");
            }
        } else {
            redirectToTransmitter(req, resp);
        }
    }

    /**
     * MalformedURLException can come from the URL constructor when the transmitter's protocol has
     * no handler.
     */
    private void redirectToTransmitter(HttpServletRequest req, HttpServletResponse resp) throws MalformedURLException {
        URL transmitter = ssm.getTransmitterNotificationURL();
        resp.setHeader("Location", resp.encodeURL(new URL(transmitter.getProtocol(), transmitter.getHost(), transmitter.getPort(), req.getRequestURI()).toExternalForm()));
        resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
    }

    /**
     * Matches the two handlers this servlet overrides.
     */
    protected String getAllowedMethods() {
        return "GET,POST";
    }

    public String getServerVersion() throws IOException {
        return VersionHelper.getVersion(this);
    }

    public void setSyncServerManager(SyncServerManager ssm) {
        this.ssm = ssm;
    }

    /**
     * @return the port this server's queues may be
     *         monitored on.
     */
    public Integer getMonitorPort() {
        return monitorPort;
    }

    /**
     * @param monitorPort the port this server's queues may be
     *        monitored on.
     */
    public void setMonitorPort(Integer monitorPort) {
        this.monitorPort = monitorPort;
    }

    /**
     * @return the name of the connector
     * listening on this server's monitor port.
     */
    public String getMonitorConnector() {
        return monitorConnector;
    }

    /**
     * @param monitorConnector the name of the
     * connector listening on this server's monitor port.
     */
    public void setMonitorConnector(String monitorConnector) {
        this.monitorConnector = monitorConnector;
    }
}
