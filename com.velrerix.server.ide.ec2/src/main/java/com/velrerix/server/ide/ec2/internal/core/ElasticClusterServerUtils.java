/*
 * Returns the ElasticClusterServer adapter loaded from the behaviour's server; a null behaviour
 * fails the instanceof test and yields null.
 */
package com.velrerix.server.ide.ec2.internal.core;

public class ElasticClusterServerUtils {
	
	public static  ElasticClusterServer getServer(ElasticClusterServerBehaviour behaviour) {		
		if (behaviour instanceof ElasticClusterServerBehaviour) {
			return (ElasticClusterServer)behaviour.getServer().loadAdapter(ElasticClusterServer.class, null);
		}
		else {
			return null;
		}
	}
}
