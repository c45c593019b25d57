/*
 * Lets Spring dispatch pull requests to ObjectPullServlet through HttpRequestHandler.
 */
package com.melnenix.sync;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

public class SpringObjectPullServlet extends ObjectPullServlet implements HttpRequestHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException,
			ServletException {
		// GET goes to doPost and POST to doGet; both parent methods call the same handler, so the
		// processing is identical. Any other method gets 405.
		String method = req.getMethod().trim().toUpperCase();
		if ("GET".equals(method)) {
			doPost(req, resp);
		} else if ("POST".equals(method)) {
			doGet(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

}
