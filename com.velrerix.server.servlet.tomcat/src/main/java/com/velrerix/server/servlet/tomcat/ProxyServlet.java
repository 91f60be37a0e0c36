package com.velrerix.server.servlet.tomcat;

import com.velrerix.server.serviceability.output.Level;
import com.velrerix.server.serviceability.tracing.EntryExitTraceLevel;
import com.velrerix.server.serviceability.tracing.Tracer;
import com.velrerix.server.serviceability.tracing.TracerFactory;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * "Proxy" Servlet implementation that forwards all Servlet API 
 * service() calls to a configured "target" Servlet instance.
 * 
 * The target servlet is looked up as a ServletContext attribute whose name
 * is given by the <code>proxy.servlet</code> init parameter.
 *
 */
public class ProxyServlet extends HttpServlet {
	
	public static final String INIT_PARAM_PROXY_SERVLET = "proxy.servlet";
	
	private static final Tracer TRACER = TracerFactory.createTracer(ProxyServlet.class);
	
	private static final long serialVersionUID = -1094847028391655868L;
	
	/** The servlet to which service() calls are forwarded. */
	private volatile Servlet target;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Stores the config so inherited methods like getServletConfig and getServletContext keep
		// working after this override.
		super.init(config);
		
		// Look for proxied servlet
		String targetServlet = config.getInitParameter(INIT_PARAM_PROXY_SERVLET);
		// No check here: if the context holds no attribute under that name, target stays null and
		// the error only surfaces on the first request.
		target = (Servlet)config.getServletContext().getAttribute(targetServlet);
	}
	
	@Override
	@EntryExitTraceLevel(Level.DEBUG)
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// Each request then fails with a traced ServletException naming the configuration problem,
		// instead of a NullPointerException.
		if (target == null) {
			String msg = "Configuration error: ProxyServlet must be configured with a target servlet.";
			TRACER.traceError(msg);
			throw new ServletException(msg);
		}
		target.service(request, response);
	}
}
