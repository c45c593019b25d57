package com.melnenix.msgbus.servlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the data sync servlets: answers OPTIONS with the allowed methods, refuses any other
 * method not allowed with 405, and gives subclasses a request whose header, parameter and URI
 * values carry no CR or LF, so they can safely go into response headers.
 */
public abstract class DataSyncHttpServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * A request whose header, parameter and URI values have CR and LF removed.
     */
    private static class SecureRequest extends HttpServletRequestWrapper {

        SecureRequest(HttpServletRequest req) {
            super(req);
        }

        private static String clean(String s) {
            return s == null ? null : s.replaceAll("[\r\n]", "");
        }

        private static String[] clean(String[] values) {
            if (values == null) {
                return null;
            }
            String[] result = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = clean(values[i]);
            }
            return result;
        }

        @Override
        public String getHeader(String name) {
            return clean(super.getHeader(name));
        }

        @Override
        public String getParameter(String name) {
            return clean(super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            return clean(super.getParameterValues(name));
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            Map<String, String[]> result = new LinkedHashMap<String, String[]>();
            for (Map.Entry<String, String[]> e : super.getParameterMap().entrySet()) {
                result.put(clean(e.getKey()), clean(e.getValue()));
            }
            return Collections.unmodifiableMap(result);
        }

        @Override
        public String getRequestURI() {
            return clean(super.getRequestURI());
        }
    }

    /**
     * @return the request wrapped so that its header, parameter and URI values carry no CR or LF
     */
    protected HttpServletRequest getSecureRequest(HttpServletRequest req) {
        return req instanceof SecureRequest ? req : new SecureRequest(req);
    }

    /**
     * @return the HTTP methods this servlet serves, comma separated as in an Allow header
     */
    protected String getAllowedMethods() {
        return "GET,POST,PUT";
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String allowed = getAllowedMethods();
        if ("OPTIONS".equals(req.getMethod())) {
            resp.setHeader("Allow", allowed);
            return;
        }
        if (!Arrays.asList(allowed.split("\\s*,\\s*")).contains(req.getMethod())) {
            resp.setHeader("Allow", allowed);
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        super.service(req, resp);
    }
}
