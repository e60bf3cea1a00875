package com.xy.net.http;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

/**
 * Stand-in for the game's HTTP helper: a Jetty 6 server on ip:port serving the added servlets.
 */
public class JettyServer {
	private Server server = new Server();
	private Context context = new Context(server, "/");

	public JettyServer(String ip, int port, int acceptors, int minThreads) {
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost(ip);
		connector.setPort(port);
		connector.setAcceptors(acceptors);
		server.addConnector(connector);
		QueuedThreadPool pool = new QueuedThreadPool();
		pool.setMinThreads(minThreads);
		server.setThreadPool(pool);
	}

	public void addServlet(String path, HttpServlet servlet) {
		context.addServlet(new ServletHolder(servlet), path);
	}

	public void start() throws Exception {
		server.start();
	}
}
