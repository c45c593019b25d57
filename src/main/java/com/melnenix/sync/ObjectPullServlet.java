/*
 * Serves one synchronized object per request. It validates the parameters and picks a serializer
 * by class name from a static cache, then finds the service for the requested class in the
 * injected registry, builds the DTO and writes it serialized, optionally wrapped as a JSONP call.
 * The whole body is buffered in memory first, so the content length is set before any byte reaches
 * the client. GET and POST both run the same handler. The registry must be set through its setter
 * before requests are served, and every request is timed from start to finish, including rejected
 * ones.
 */
package com.melnenix.sync;

import com.melnenix.msgbus.JsonSerializer;
import com.melnenix.msgbus.intf.Serializer;
import com.melnenix.msgbus.servlet.DataSyncHttpServlet;
import com.melnenix.sync.service.SynchronizationService;
import com.melnenix.sync.service.SynchronizationServiceRegistry;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used to actually extract the serialized object for
 * transmission back to the caller.
 * 
 * This servlet has two required parameters:
 * 
 * <pre>
 * OBJ_CLASS = class to be requested
 * OBJ_ID = ID of the object to request
 * </pre>
 * 
 * The third optional parameter is the serialization method to use:
 * 
 * <pre>
 * SERIALIZER = the serializer to use.
 * </pre>
 * 
 * Defaults to {@link JsonSerializer}. <br/>
 * <br/>
 * 
 * The fourth optional parameter can be used to declare a JSONP callback method
 * 
 * <pre>
 * CALLBACK = the JSONP callback, must match \w+
 * </pre>
 * 
 * <p>
 * If the service's DTO builder is configurable, any additional arguments are
 * passed on to it when building the DTO.
 * </p>
 */
public class ObjectPullServlet extends DataSyncHttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Resolves OBJ_CLASS to a synchronization service; assigned only by
	 * setSynchronizationServiceRegistry and read on every request.
	 */
	private SynchronizationServiceRegistry serviceReg;

	/**
	 * Fully qualified name of JsonSerializer, used as the default SERIALIZER value and as a cache
	 * key, so a request that names this class explicitly shares the same cached instance as one
	 * that omits the parameter.
	 */
	private static final String DEFAULT_SERIALIZER_CLASSNAME = new StringBuilder(
			JsonSerializer.class.getPackage().getName()).append(".")
			.append(JsonSerializer.class.getSimpleName()).toString();
	
	/**
	 * One serializer instance per class name, shared by all servlet instances and concurrent
	 * requests; two first requests for the same name may each create an instance, and the later
	 * put replaces the earlier.
	 */
	private static final Map<String, Serializer<Object>> SERIALIZER_CACHE = new ConcurrentHashMap<String, Serializer<Object>>();

	private static final String OBJ_CLASS_PARAM = "OBJ_CLASS";

	private static final String OBJ_ID_PARAM = "OBJ_ID";

	private static final String SERIALIZER_PARAM = "SERIALIZER";
	
	private static final String JSONP_CALLBACK = "CALLBACK";
	
	/**
	 * Used with matches(), so the whole value must be letters, digits or underscores: "cb_1"
	 * passes, while "a.b" and the empty string are rejected.
	 */
	private static final Pattern JSONP_CALLBACK_REGEX = Pattern.compile("\\w+");
	
	private void doHandleRequest(HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {
		// Parameters are read only from the wrapper the base class returns, never from the raw
		// request.
		req = getSecureRequest(req);
		// Started before any validation, and ended in the outer finally, so early returns and
		// exceptions are timed too.
		EventDuration pullDuration = new EventDuration("SynchronizationService.pull");
		try {
			final String objClass = req.getParameter(OBJ_CLASS_PARAM);
			final String objId = req.getParameter(OBJ_ID_PARAM);
			String serializerName = req.getParameter(SERIALIZER_PARAM);
			String jsonpCallback = req.getParameter(JSONP_CALLBACK);
			// The callback is checked before the required parameters, so a bad CALLBACK yields 400
			// even when OBJ_CLASS is also missing.
			if (jsonpCallback != null && !JSONP_CALLBACK_REGEX.matcher(jsonpCallback).matches()) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "CALLBACK must match \\w+");
				return;
			}
			if (objClass == null || objId == null) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Must specify " + OBJ_CLASS_PARAM + " and "
						+ OBJ_ID_PARAM);
				return;
			}
			serializerName = serializerName != null ? serializerName
					: DEFAULT_SERIALIZER_CLASSNAME;
			Serializer<Object> serializer = SERIALIZER_CACHE.get(serializerName);
			if (serializer == null) {
				try {
					// Loaded through this class's loader without running static initializers; a
					// missing class, a class that is not a Serializer, or one without an
					// accessible no-argument constructor all land in the catch, and since nothing
					// is cached then, the next request tries again.
					serializer = (Serializer<Object>) Class
							.forName(serializerName, false, ObjectPullServlet.class.getClassLoader())
							.asSubclass(Serializer.class).newInstance();
				} catch (Exception e) {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder(
					"Could not create serializer: ").append(serializerName).toString());
					return;
				}
				SERIALIZER_CACHE.put(serializerName, serializer);
			}
			// Tried first under the bare name, then under the "class " prefix that Class.toString
			// produces: OBJ_CLASS=com.x.Foo looks up "com.x.Foo", then "class com.x.Foo".
			SynchronizationService<?> service = serviceReg.nonblockingRetrieve(objClass);
			service = service != null ? service :
				serviceReg.nonblockingRetrieve(
					new StringBuilder("class ").append(objClass).toString());
			if (service == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder(
						"Could not find a service to handle \"").append(objClass)
						.append("\"").toString());
				return;
			}
			Object dto = null;
			// All parameters except OBJ_CLASS, OBJ_ID and SERIALIZER go to the builder; CALLBACK
			// is not in that set, so it is passed along as well.
			if (service.isDtoBuilderConfigurable()) {
				final Map<String, String> dtoParams = new HashMap<String, String>();
				for (final Entry<String, String[]> e : req.getParameterMap().entrySet()) {
					final String param = e.getKey();
					if (OBJ_CLASS_PARAM.equals(param)
							|| OBJ_ID_PARAM.equals(param)
							|| SERIALIZER_PARAM.equals(param)) {
						continue;
					}
					final String[] values = e.getValue();
					if (values.length == 1) {
						dtoParams.put(param, values[0]);
						continue;
					}
					// Repeated parameters are joined with commas, e.g. tag=a&tag=b becomes "a,b",
					// so values that themselves contain commas cannot be told apart afterwards.
					final StringBuilder sb = new StringBuilder();
					for (int i = 0; i < values.length; i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(values[i]);
					}
					dtoParams.put(param, sb.toString());
				}
				// When no extra parameters remain, the builder receives null rather than an empty
				// map.
				dto = service.getDTO(objId,
						dtoParams.size() == 0 ? null : dtoParams);
			} else {
				dto = service.getDTO(objId);
			}

			resp.setContentType(serializer.getMimeType());
			OutputStream os = null;
			try {
				final ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
				// JSONP wrapping needs both a callback and a JsonSerializer instance; with any
				// other serializer the callback is ignored and the plain serialized body is sent
				// under that serializer's MIME type. For callback "cb" the body is cb(<json>).
				if (jsonpCallback != null && serializer instanceof JsonSerializer) {
					resp.setContentType("text/javascript");
					PrintWriter pw = new PrintWriter(byteOutStream);
					pw.write(jsonpCallback);
					pw.write('(');
					// The writer buffers internally, so this flush must come before the serializer
					// writes to the same byte stream, or "cb(" would land after the JSON.
					pw.flush();
					serializer.serialize(dto, byteOutStream);
					byteOutStream.write(')');
					byteOutStream.flush();
				} else {
					serializer.serialize(dto, byteOutStream);
					byteOutStream.flush();
				}
				// The response stream is taken only after serialization succeeded; if serialize
				// throws, nothing is written and os stays null.
				os = resp.getOutputStream();
				resp.setContentLength(byteOutStream.size());
				resp.setHeader("Connection", "keep-alive");

				byteOutStream.writeTo(os);
			} finally {
				if (os != null) {
					os.flush();
					os.close();
				}
			}
		} finally {
			pullDuration.endEvent();
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doHandleRequest(req, resp);

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doHandleRequest(req, resp);
	}

	@Override
	protected String getAllowedMethods() {
		return "GET,POST";
	}

	/**
	 * @param serviceReg the serviceReg to set
	 */
	public void setSynchronizationServiceRegistry(SynchronizationServiceRegistry serviceReg) {
		this.serviceReg = serviceReg;
	}
}
