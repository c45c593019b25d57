package com.melnenix.sync.server.cluster.coordinator;

import java.net.URL;

/** A "heartbeat" for a synchronization server node.  Stores the URL of the recorded node, 
 * and the time elapsed between when the heartbeat was recorded and now.
 * 
 *
 */
public class Heartbeat {
    
    /**
     * Fixed at construction, so it does not grow as the object ages. The poller compares it, in
     * milliseconds, against the flatline duration.
     */
    private final long elapsedTime;
    private final URL nodeUrl;
    private final String serverId;
    
    /** Constructor.
     * 
     * @param serverId Server ID of the synchronization server.
     * @param url URL of the synchronization server node.
     * @param time Elapsed time since the heartbeat was recorded.
     */
    public Heartbeat(String serverId, URL url, long time) {
        // No argument is checked. A null URL is allowed, and the poller tests for it before
        // publishing.
        nodeUrl = url;
        elapsedTime = time;
        this.serverId = serverId;
    }
   
    /** Gets the elapsed time since the last heartbeat. 
     * 
     * @return Elapsed milliseconds.
     */
    public long getElapsedTime() {
        return elapsedTime;
    }
    
    /** Gets the URL of the synchronization server node.
     * 
     * @return A synchronization server node URL.
     */
    public URL getNodeUrl() {
        return nodeUrl;
    }
    
    /** Gets the server ID of the synchronization server.
     * 
     * @return A synchronization server ID.
     */
    public String getServerId() {
    	return serverId;
    }

}
