/*
 * Handles client node registration over HTTP in three steps. A GET validates the client's identity
 * values and does one of two things: it issues a random config id when the client or node is new,
 * the version changed, or a reconfigure is forced; otherwise it refreshes the node's token,
 * address and port and returns the signing public key. A PUT must echo that config id with a
 * serialized ConfigMessage, which is converted to a ClientConfig and persisted under a shared
 * lock, resetting the client's queue when the whole client is new or changed. A POST then runs
 * syncAll, in comparator order, for each mapped class whose initial sync is not yet done.
 * Collaborators are injected through setters before requests arrive, and the static issued-id map
 * links each GET to its later PUT.
 */
package com.melnenix.sync.config;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.msgbus.intf.TypeAwareMessageSerializer;
import com.melnenix.msgbus.servlet.DataSyncHttpServlet;
import com.melnenix.msgbus.servlet.HttpServletLoggingInputStream;
import com.melnenix.sync.common.DtoBuilderClientConfig;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.config.SyncTargetInfo;
import com.melnenix.sync.common.config.SyncTargetType;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.server.ClientConfig;
import com.melnenix.sync.server.MessageSecurityManager;
import com.melnenix.sync.server.SyncServerManager;
import com.melnenix.sync.service.SynchronizationException;
import com.melnenix.sync.service.SynchronizationService;
import com.melnenix.sync.service.SynchronizationServiceRegistry;
import com.melnenix.sync.util.VersionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client registration servlet.  Facets:
 * 1) Client registration service endpoint.
 * 2) Status check :
 *    - is this a broadcasting node?
 *    - is the server ready to receive registrations/updates?
 *    - is the newly registered client a candidate for syncAll?
 * 3) Server configuration information:
 *    - what is the server's message signing public key?
 *    - what is the version of the software on the server?
 * 
 */
public class ClientRegistrationServlet extends DataSyncHttpServlet  {
    
    
    /**
     * Kept if a setter injected it before init; otherwise init falls back to the shared singleton.
     */
    private ClientConfigurationService ccService;
    /**
     * Dereferenced without null checks by every handler, so it must be injected before the first
     * request.
     */
    private SyncServerManager ssm;
    private SynchronizationServiceRegistry serviceReg;
    /**
     * JSON by default; the PUT body must be readable by whichever serializer is set here.
     */
    private MessageSerializer serializer = new JsonMessageSerializer();

    private static final Logger LOG = LoggerFactory.getLogger(ClientRegistrationServlet.class);
    /**
     * Static, so it is shared by every instance of this servlet and serializes the
     * read-check-persist sequence in doPut.
     */
    private static final Object configLock = new Object();
    /**
     * Source of the random config ids handed out by doGet.
     */
    private static final SecureRandom configIdRandom = new SecureRandom();
    /** The config id last issued to each client node ("clientId:clientNodeId"), until its PUT. */
    private static final Map<String, String> issuedConfigIds = new ConcurrentHashMap<String, String>();
	private static final long serialVersionUID = 1L;
    
    /**
     * Calls super.init first so the base servlet is set up before the service field is resolved.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        ccService = ccService == null ? ClientConfigurationService.getInstance() 
                                      : ccService;
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Each handler first swaps in the request returned by getSecureRequest and reads
        // everything from that wrapper.
        req = getSecureRequest(req);
        
        // the data sync client uses non-standard HTTP headers.  Push all of
        // the desired headers into a map so that we can interrogate the current
        // 'override' as well as the original header.
        Map<String, String> parameterMap = getQueryParameters(req);
        // Each value comes from the camel-cased query parameter when present, else from the X-DSF
        // header of the same name.
        String clientAppName = getParameter(req, parameterMap, "X-DSF-APPLICATION-NAME");
        String clientAppVersion = getParameter(req, parameterMap, "X-DSF-APPLICATION-VERSION");
        String clientId = getParameter(req, parameterMap, "X-DSF-CLIENT-ID");
        String clientNodeId = getParameter(req, parameterMap, "X-DSF-CLIENT-NODE-ID");
        String clientPort = getParameter(req, parameterMap, "X-DSF-CLIENT-PORT");
        String clientToken = getParameter(req, parameterMap, "X-DSF-CLIENT-TOKEN");
        String clientAddress = getParameter(req, parameterMap, "X-DSF-CLIENT-ADDRESS");
        
        // Boolean.valueOf yields true only for "true" in any case; a missing value gives false.
        Boolean forceReconfigure = Boolean.valueOf(getParameter(req, parameterMap, "X-DSF-FORCE-RECONFIGURE"));
        
        // perform a redirect if this server isn't set up for broadcasting
        if(!ssm.isTransmittingNode()) {
            // Builds the target from the transmitter's protocol, host and port but keeps this
            // request's URI path, and answers 303 See Other.
            URL transmitter = ssm.getTransmitterNotificationURL();
            resp.setHeader("Location", 
                    resp.encodeURL(new URL(transmitter.getProtocol(), transmitter.getHost(), 
                                           transmitter.getPort(), req.getRequestURI()).toExternalForm()));
            resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
            return;
        }
        
        // Token and address are optional; only these five values are required.
        if (clientAppName == null
            || clientAppVersion == null
            || clientNodeId == null
            || clientId == null
            || clientPort == null) {
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, 
                "Request must contain " +
                    "X-DSF-APPLICATION-NAME" + "," +
                    "X-DSF-APPLICATION-VERSION" + "," +
                    "X-DSF-CLIENT-NODE-ID" + "," +
                    "X-DSF-CLIENT-ID" + "," +
                    "X-DSF-CLIENT-PORT");
            
            return;
        }
        
        // Checked only after the redirect and the header validation, so clients learn about those
        // problems even while the server starts.
        if(!ssm.isInitialized()) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "Server is starting.  Please retry.");
            return;
        }
        
        // The common config is client-wide, while cConfig is specific to this node; either may be
        // null.
        ClientConfig commonConfig = ccService.findCommonClientConfig(clientId);
        ClientConfig cConfig = ccService.getConfig(clientId, clientNodeId);
            
        // An application name is checked only once a client-wide config exists; a brand new client
        // id accepts any name.
        if(commonConfig != null && !clientAppName.equals(commonConfig.getApplicationName())) {
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Client id cannot be used by more " +
                    "than one application.");
           return;
        }
        
        // Compares the stored version with the reported one; with no stored config there is
        // nothing to mismatch.
        boolean versionMismatch = commonConfig == null ? false : !commonConfig.getApplicationVersion().equals(clientAppVersion);
        
        // Any one of the four conditions sends the node down the PUT path; for example, a known
        // node reporting a new version gets a fresh config id even though cConfig exists.
        if(forceReconfigure || commonConfig == null || cConfig == null || versionMismatch) {
            //
            // generate a config id
            //
        	String configId = Double.toHexString(configIdRandom.nextDouble());
        	// Keyed by "clientId:clientNodeId", so a repeated GET for the same node replaces the
        	// earlier id and only the latest one is accepted by doPut.
        	issuedConfigIds.put(clientId + ":" + clientNodeId, configId);
            // send it back to the client.
            // the client must send it back in a PUT
            // request in order to provide a configuration 
            // description for this client/client node:
            // ----------
            resp.setHeader("X-DSF-CONFIG-ID", configId);
            // Answers 200 with only the config id header and no body; the public key is sent only
            // after the PUT or on the known-node path.
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        } else {
            // the client node is already registered: update the token and,
            // if the port or address changed, update those as well.
        	ccService.updateToken(cConfig, clientToken);
            // Integer.parseInt throws NumberFormatException for a non-numeric port, which is not
            // caught here and leaves doGet.
            boolean portOk = Integer.parseInt(clientPort) == cConfig.getPort().intValue();
            
            boolean addressOk = false;
            // The literal text "null" in any case is treated like a missing address.
            if(clientAddress == null || "null".equalsIgnoreCase(clientAddress)) {
                // look in the request and determine what looks sane to store.
                String persistedHost = cConfig.getAddress();
                // With no reported address, the stored address counts as unchanged if it equals
                // either the remote IP or the remote host name.
                addressOk = persistedHost != null && (persistedHost.equals(req.getRemoteAddr())
                                       || persistedHost.equals(req.getRemoteHost())); 
            } else {
                addressOk = clientAddress.equals(cConfig.getAddress());
            }
            
            // The address is stored only when port or address differ, and then falls back to the
            // remote IP, never the host name.
            if(!portOk || !addressOk) {
            	ccService.updateAddressAndPort(cConfig, 
                        clientAddress == null || "null".equalsIgnoreCase(clientAddress) ? req.getRemoteAddr()
                                                                          : clientAddress, 
                       Integer.parseInt(clientPort));
            }
            // refresh the URL
            ssm.refreshTransmitter(clientId);
            // 202 rather than 200 lets the client tell a known node from one that must now PUT its
            // configuration.
            resp.setStatus(HttpServletResponse.SC_ACCEPTED);
            sendPublicKey(resp);
            return;
        }
        
    }
    
    /**
     * Expects the X-DSF-CONFIG-ID from a preceding GET plus a serialized ConfigMessage body;
     * succeeds with 200 and the public key.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req = getSecureRequest(req);
        
        Map<String, String> parameterMap = getQueryParameters(req);
        
        // Read through the same parameter-over-header lookup as in doGet.
        String passedConfigId = getParameter(req, parameterMap, "X-DSF-CONFIG-ID");
        Boolean forceReconfigure = Boolean.valueOf(getParameter(req, parameterMap, "X-DSF-FORCE-RECONFIGURE"));
        //
        // first :  did we send a config id?  If not, something is amiss.
        // any reconfiguration should request a key and pass it in.
        if(passedConfigId == null) {
            // Rejects before the body is read, so an id-less PUT never reaches deserialization.
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "CONFIG_ID mismatch.");
            return;
        }
        
        InputStream in = req.getInputStream();
        // With traffic logging enabled, the body is read through a logging wrapper around the
        // request stream.
        if(HttpServletLoggingInputStream.isTrafficLoggingEnabled())
            in = new HttpServletLoggingInputStream(req, in);
        
        HttpSyncClientConfig config ;
        try {
            config = deserialize(in);
        } catch(ClassNotFoundException e) {
            // A body naming an unknown class is logged and reported as 406.
            LOG.error("", e);
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "ClassNotFoundException: " + e.getMessage());
            return;
        } catch(ClassCastException cce) {
            // A body that deserializes to something other than a ConfigMessage fails the cast in
            // deserialize and is reported as 406; other IOExceptions propagate.
            LOG.error("", cce);
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Message received was not a properly structured ConfigMessage: " + cce.getMessage());
            return;
        } finally {
            in.close();
        }
        
        
        // convert incoming config to something more useful
        ClientConfig incomingConfig = null;
        try {
            // Any exception from the conversion, including from the DTO builder hook, becomes a
            // 406.
            incomingConfig = getClientConfigFromHttpSyncClientConfig(config, req);
        } catch(Exception e) {
            LOG.error("", e);
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Error reading client configuration: " + e.getMessage());
            return;
        }
        
        String clientId = incomingConfig.getClientId();
        
        // the config id must be the one a GET issued to this client node
        if(!issuedConfigIds.remove(clientId + ":" + incomingConfig.getClientNodeId(), passedConfigId)) {
            // ConcurrentHashMap.remove(key, value) removes the entry only if it maps to exactly
            // this id, so each issued id can be used once and an unissued or stale id is rejected.
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "CONFIG_ID mismatch.");
            return;
        }
        
        // Everything from the lookup to the persist runs under the static lock, so two PUTs cannot
        // both see no config and both create one.
        synchronized(configLock) {
        	ClientConfig existingNodeConfig = null;
	        //
	        // 1) Does the incoming config line up with what went down in
	        //    any application upgrades?
	        // 2) Is this node's config in sync with existing registered nodes?
            ClientConfig existingClientConfig = ccService.findCommonClientConfig(config.getClientId()); 
            // A reset happens only for an existing client whose version or name differs, or when
            // reconfiguration is forced.
            boolean resetClient = existingClientConfig != null &&
                ( !existingClientConfig.getApplicationVersion().equals(incomingConfig.getApplicationVersion())
                    || !existingClientConfig.getApplicationName().equals(incomingConfig.getApplicationName())
                    || forceReconfigure);
            
            // New clients and reset clients both go through the full delete, persist and
            // queue-configure sequence.
            if(resetClient || existingClientConfig == null) {
                // delete any outgoing queue activity and shift focus to the client.
           
            	if(existingClientConfig != null) {
                  // The carry-over below only copies flags between matching keys; the new map is
                  // unmodifiable but its SyncTargetInfo values can still be changed.
                  Map<String, SyncTargetInfo> existingMapping = existingClientConfig.getMsgMap();
                  Map<String, SyncTargetInfo> newMapping = incomingConfig.getMsgMap();
                
                  // carry over the initial sync state of mappings that
                  // already existed.
                  for(Entry<String, SyncTargetInfo> existing : existingMapping.entrySet()) {
                      // Example: existing {A: synced, B: not synced} and incoming {A, C} leaves A
                      // marked synced, C with its freshly built state, and B dropped.
                      SyncTargetInfo newTargetInfo = newMapping.get(existing.getKey());
                      if(newTargetInfo != null)
                        newTargetInfo.setInitialSyncOk(existing.getValue().isInitialSyncOk());
                  }
                }
                
                // These calls sit outside the try below, so an exception thrown by retrieve leaves
                // doPut without a response error being sent.
                for(String clazz : incomingConfig.getMsgMap().keySet()) {
                	// retrieve each mapped service; the result is not used here
                	serviceReg.retrieve(clazz);
                }
                
                // The transmitter is removed before the new config is persisted and the queue
                // configured, and activated only afterwards; a failure midway returns 500 with the
                // earlier steps already done.
                try {
                    
                    ssm.deleteTransmitter(clientId);
                    ccService.persist(incomingConfig);
                    ssm.configureQueue(incomingConfig);
                    // allow the transmitter to be woken up now.
                    ssm.activateTransmitter(clientId);
                } catch(Exception e) {
                    LOG.error("Exception thrown while processing client registration.", e);
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception thrown while configuring service queue: " + e.getMessage());
                    return;
                }
                
            } else {
                // Reached when the client exists with the same name and version and no reconfigure
                // was forced; only this node's entry is considered.
                existingNodeConfig = ccService.getConfig(config.getClientId(), config.getClientNodeId());
          
                // An already configured node changes nothing here but still receives 200, the
                // public key and a transmitter refresh.
                if(existingNodeConfig != null) {
                    // this node is already configured.  Log a warning
                    // but continue onward.
                    String error = "Attempt to process new configuration information for client that should be correctly configured! [" + clientId + ":" + incomingConfig.getClientNodeId() + "]";
                    LOG.warn(error);
                } else {
                  // A node stored under the id "DEFAULT" is renamed to the incoming node id
                  // instead of adding a second node.
                  existingNodeConfig = ccService.getConfig(config.getClientId(), "DEFAULT");
                
                  if(existingNodeConfig != null) {
                    // don't create a node with default as an id - reassign the default node to the new node id
                    ccService.updateClientNodeId(existingNodeConfig, incomingConfig.getClientNodeId());
                  } else {	
            	  
            	    // existingClientConfig is non-null in this branch, since a null value takes
            	    // the reset path above.
            	    if(!existingClientConfig.getSerializerClassName().equals(incomingConfig.getSerializerClassName())) {
                        String error = "Serializer mismatch between nodes of the same client.  " +
                        		"Expected:[" + existingClientConfig.getSerializerClassName() + "] " +
                        		"Got:[" + incomingConfig.getSerializerClassName() + "]";
                        LOG.error(error);
                        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
                        return;
                    }
            	  
                	// Nodes of one client must share the protocol, just as they must share the
                	// serializer.
                	if(!existingClientConfig.getProtocol().equals(incomingConfig.getProtocol())) {
                        String error = "Protocol mismatch between nodes of the same client.  " +
                            "Expected:[" + existingClientConfig.getProtocol() + "] " +
                            "Got:[" + incomingConfig.getProtocol() + "]";
	                    LOG.error(error);
	                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
	                    return;
	                }
            	  
	                  // A genuinely new node of an existing client is persisted only after both
	                  // consistency checks pass.
	                  ccService.persistClientNode(incomingConfig);
	              }
                }
            }
            
	        // Every successful branch ends here: the status is set before sendPublicKey writes and
	        // commits the body.
	        resp.setStatus(HttpServletResponse.SC_OK);
	        sendPublicKey(resp);
	        
	        // Runs after the response body has been written and closed.
	        ssm.refreshTransmitter(clientId);
	        
	        return ;
        }
        
        
    }

    
    /**
     * Type-aware serializers are told to expect a ConfigMessage; others decide the type from the
     * stream. A result of another type fails the cast with ClassCastException, and the stream is
     * closed in every case.
     */
    private HttpSyncClientConfig deserialize(InputStream in)
            throws IOException, ClassNotFoundException {
	    HttpSyncClientConfig config ;
	    try {
	        ConfigMessage cMsg;
	
	        // type-aware serializers are told the expected message type
	        if (serializer instanceof TypeAwareMessageSerializer) {
	            // The empty Class array passes no additional types to the serializer.
	            cMsg = (ConfigMessage) ((TypeAwareMessageSerializer) serializer).deserialize(in, ConfigMessage.class, new Class[0]);
	        } else {
	            // otherwise the serializer determines the message type
	            // from the raw InputStream
	            cMsg = (ConfigMessage) serializer.deserialize(in);
	        }
	
	        // Only the message body is kept; the rest of the ConfigMessage is discarded.
	        config = cMsg.getMessageBody();
	        
	    } finally {
	        in.close();
	    }
	    return config;
    }
    
    
    
    /**
     * Copies the client's settings into a ClientConfig; every step can throw, and doPut turns any
     * exception into a 406.
     */
    private ClientConfig getClientConfigFromHttpSyncClientConfig(HttpSyncClientConfig config, HttpServletRequest req) throws Exception {
        // The token is read from the header alone, so a clientToken query parameter does not apply
        // here, unlike in doGet.
        String clientToken = req.getHeader("X-DSF-CLIENT-TOKEN");
        ClientConfig cc = new ClientConfig();
        cc.setApplicationName(config.getApplicationName());
        cc.setClientId(config.getClientId());
        cc.setClientNodeId(config.getClientNodeId());
        cc.setPort(config.getPort());
        cc.setApplicationVersion(config.getApplicationVersion());
        cc.setProtocol(config.getProtocol());
        cc.setSerializerClassName(config.getMessageSerializerClassName());
        cc.setToken(clientToken);
        
        // A client that reports no address is stored under the request's remote IP.
        if(config.getClientAddress() != null)
            cc.setAddress(config.getClientAddress());
        else
            cc.setAddress(req.getRemoteAddr());
        
        // Passes through the overridable hook, so subclasses can adjust the DTO builder config
        // before it is stored.
        cc.setDtoClientConfig(this.getDtoBuilderClientConfig(config.getDtoBuilderClientConfig()));
        // The class-to-servlet mapping becomes the client's message map, one SyncTargetInfo per
        // DTO class.
        cc.setMsgMap(convertToSyncTargetInfoMap(config.getClassToServlet(), config));
        
        return cc;
    }

    
    /**
     * Overrideable hook for adjusting the DTO builder configuration sent by the client.
     * 
     * @param config the DTO builder configuration received from the client
     * @return the configuration to store, unchanged by default
     */
    protected DtoBuilderClientConfig getDtoBuilderClientConfig(DtoBuilderClientConfig config) throws Exception {
      return config;
    }
    
    /**
     * Without a security manager nothing is written and the response body stays empty.
     */
    private void sendPublicKey(HttpServletResponse resp) throws IOException {
        MessageSecurityManager msm = ssm.getMessageSecurityManager();
        
        if(msm != null) {
            PublicKey key = msm.getPublicKey();
            
            String keyAlg = key.getAlgorithm();
            
            // Headers are set before the output stream is written, since writing and closing
            // commits the response.
            resp.setHeader("X-DSF-MESSAGE-KEY-ALGORITHM", keyAlg);
            resp.setHeader("X-DSF-SERVER-ID", msm.getServerId());
            OutputStream out = resp.getOutputStream();
            // The body is the raw encoded key bytes; the algorithm header tells the client how to
            // decode them.
            out.write(key.getEncoded());
            out.flush();
            // Closing the stream commits the response, so no later header or status change reaches
            // the client.
            out.close();
        }
    }
    
    
    /**
     * Only the listed headers can be overridden; any other query parameter is ignored.
     */
    private Map<String, String> getQueryParameters(HttpServletRequest req) {
        String [] dsfHeaders = new String [] { "X-DSF-APPLICATION-NAME",
                                         "X-DSF-APPLICATION-VERSION",
                                         "X-DSF-CLIENT-VERSION",
                                         "X-DSF-CLIENT-ID",
                                         "X-DSF-CLIENT-NODE-ID",
                                         "X-DSF-CLIENT-PORT",
                                         "X-DSF-CLIENT-TOKEN",
                                         "X-DSF-CLIENT-ADDRESS",
                                         "X-DSF-FORCE-RECONFIGURE",
                                         "X-DSF-CONFIG-ID" };
        
        // The headers may also be passed as camel-cased request parameters,
        // which take precedence over the headers themselves.
        Map<String, String[]> queryParameters = req.getParameterMap();
        
        Map<String, String> parameterMap = new HashMap<String, String>();
        for(String header : dsfHeaders) {
          // For example, "X-DSF-CLIENT-NODE-ID" is looked up as the parameter "clientNodeId".
          String requestParameter = toCamelCase(header);
          if(queryParameters.containsKey(requestParameter)) {
              String [] values = queryParameters.get(requestParameter);
              // Only the first value of a repeated parameter is used; an empty value array adds no
              // entry.
              if(values.length >= 1) {
                  parameterMap.put(header, values[0]);
              }
          }
        }
        
        return parameterMap;
    }
    
    
    /**
     * Group 1 takes a run of non-dash characters, then an optional separator is skipped and group
     * 2 takes the next character to be upper-cased.
     */
    private static final Pattern camelCaseHeaderConverterPattern = Pattern.compile("([^-]*)[-_]?([^-]{1})?");
    /**
     * Tracing "client-node-id": the matches give "client"+"N", "ode"+"I", "d", then an empty
     * match, yielding "clientNodeId".
     */
    private static String toCamelCase(String dsfHeader) {
        if(dsfHeader != null) {
            // Drops the first six characters without checking them, so every input must start with
            // "X-DSF-".
            String camelCase = dsfHeader.substring("X-DSF-".length());
            camelCase = camelCase.toLowerCase();
            Matcher m = camelCaseHeaderConverterPattern.matcher(camelCase);
            StringBuffer sb = new StringBuffer();
            // The final empty match at the end of the string appends an empty group 1 and a null
            // group 2, adding nothing.
            while(m.find()) {
                sb.append(m.group(1));
                if(m.groupCount() == 2 && m.group(2) != null) 
                    sb.append(m.group(2).toUpperCase());
            }
            return sb.toString();
        }
        return null;
    }
    
    
    /**
     * A query-parameter override, when present, wins over the header; otherwise the header value
     * or null is returned.
     */
    private String getParameter(HttpServletRequest req, Map<String, String> requestParameterOverrides, String headerName) {
        String value = requestParameterOverrides.get(headerName);
        if(value == null) {
            value = req.getHeader(headerName);
        }
        
        return value;
    }
    

    /**
     * Each class name maps to a SERVLET target named by the servlet path, with the channel the
     * config assigns to that DTO class.
     */
    private Map<String, SyncTargetInfo> convertToSyncTargetInfoMap(Map<String, String> classToServletMapping, HttpSyncClientConfig config) {
        // map that will be returned
        Map<String, SyncTargetInfo> classToSti = new HashMap<String, SyncTargetInfo>();
        
        Set<Entry<String, String>> entries = classToServletMapping.entrySet();
        
        for(Entry<String, String> e : entries) {
            SyncTargetInfo sti = new SyncTargetInfo();
            sti.setTargetName(e.getValue());
            sti.setTargetType(SyncTargetType.SERVLET);
            sti.setChannelId(config.getChannelForDto(e.getKey()));
            
            classToSti.put(e.getKey(), sti);
        }
        // The map is unmodifiable, so entries cannot be added or removed later, though the
        // SyncTargetInfo values remain mutable.
        return Collections.unmodifiableMap(classToSti);
    } 
    
    /**
     * Orders the classes by the server's initial-sync comparator; TreeMap keeps only one entry for
     * keys that comparator reports as equal.
     */
    private SortedMap<String, SyncTargetInfo> sortDtosForInitialSync(Map<String, SyncTargetInfo> dtoMapping) {
        SortedMap<String, SyncTargetInfo> sorted = new TreeMap<String, SyncTargetInfo>(ssm.getInitialSyncComparator());
        sorted.putAll(dtoMapping);
        return sorted;
    }
    
    
    /**
     * Runs the initial syncAll for every mapped class still pending and optionally wakes the
     * transmitter; answers 200 with no body.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws javax.servlet.ServletException ,  IOException  {
        req = getSecureRequest(req);
        
        // The client id is read from the header alone, with no query-parameter override.
        String clientId = req.getHeader("X-DSF-CLIENT-ID");
        ClientConfig cConfig = ccService.findCommonClientConfig(clientId);
        if(cConfig == null) {
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Client [" + clientId + "] is not registered.");
            return;
        }
        
        // Classes are visited in comparator order, which sets the order of the syncAll runs.
        Map<String, SyncTargetInfo> msgMap = sortDtosForInitialSync(cConfig.getMsgMap());
        
        for(Entry<String, SyncTargetInfo> mapping : msgMap.entrySet()) {
            String channel = mapping.getValue().getChannelId();
            
            // perform a null safe validation of the channel
            if(channel != null && !ssm.isValidChannel(channel)) {
                // Joins the valid channels with commas, e.g. ["a","b","c"] becomes "a,b,c".
                String [] validChannels = ssm.getChannelListing().toArray(new String[0]);
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < validChannels.length; i++) {
                    sb.append(validChannels[i]);
                    if((i+1) != validChannels.length)
                        sb.append(',');
                }
                
                // Thrown as a runtime exception rather than sent as an error status; classes
                // synced earlier in this loop keep their completed flag.
                throw new SynchronizationServiceRuntimeException("This server does not broadcast on the " +
                        "specified channel [" + channel + "].  Valid channels are [" + sb.toString() + "]");
            }
            // Classes already marked done are skipped, so a repeated POST only retries the pending
            // ones.
            if(!mapping.getValue().isInitialSyncOk()) {
                // run the initial sync for this class.
                String clazz = mapping.getKey();
                SynchronizationService<?> syncService;
                try {
                  // The flag is set only after syncAll returns, so a failing class stays pending
                  // for the next POST.
                  syncService = serviceReg.retrieve(clazz);
                  
                  syncService.syncAll(clientId, channel);
                  
                  // mark the initial sync as done
                  ccService.setInitialSyncOk(cConfig, clazz, true);
                } catch (SynchronizationException e) {
                	// The checked SynchronizationException is wrapped so it can leave doPost,
                	// whose signature does not declare it.
                	throw new SynchronizationServiceRuntimeException("syncAll failed for class=" + clazz, e);
                }
            }
        }
        
        // wake up the sender
        boolean wakeSender = Boolean.valueOf(req.getHeader("X-DSF-WAKE-SENDER"));
        // The sender is woken only when X-DSF-WAKE-SENDER is "true" in any case.
        if(wakeSender)
            ssm.wakeUpTransmitter(clientId);
        
        // Reached only when every pending class synced without error.
        resp.setStatus(HttpServletResponse.SC_OK);
    }
    
    public String getServerVersion() throws IOException {
    	// Delegates to VersionHelper, passing this servlet instance.
    	return VersionHelper.getVersion(this);
    }
    
    
    //
    // Injection methods
    public void setClientConfigurationService(ClientConfigurationService ccService) {
        // Takes precedence over the singleton default when called before init.
        this.ccService = ccService;
    }
    
    public void setSyncServerManager(SyncServerManager ssm) {
        this.ssm = ssm;
    }
    
    public void setSerializer(MessageSerializer serializer) {
        this.serializer = serializer;
    }
    
    public void setSynchronizationServiceRegistry(SynchronizationServiceRegistry serviceReg) {
    	this.serviceReg = serviceReg;
    }
}
