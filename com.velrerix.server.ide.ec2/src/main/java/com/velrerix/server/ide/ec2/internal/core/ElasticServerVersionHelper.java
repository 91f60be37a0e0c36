package com.velrerix.server.ide.ec2.internal.core;

import com.velrerix.server.ide.runtime.core.IServerVersionHandler;

public class ElasticServerVersionHelper {

	public static final String SERVER_10 = "com.velrerix.server.elastic.runtime.10";

	/**
	 * @param id the runtime type id
	 * @return a handler for the corresponding server runtime
	 */
	public static IServerVersionHandler getVersionHandler(String id) {
		// Only the runtime id in SERVER_10 is supported; any other id, including null, yields
		// null.
		if (SERVER_10.equals(id)) {
			return new ElasticClusterServer10Handler();
		}
		return null;
	}
}
