/*
 * Cluster runtime that picks its version handler by runtime type id.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.velrerix.server.ide.runtime.core.IServerVersionHandler;
import com.velrerix.server.ide.runtime.internal.core.ServerRuntime;

/**
 * Describes a AWS Cluster
 * 
 */
public class ElasticServerRuntime extends ServerRuntime {

	/* (non-Javadoc)
	 * @see com.velrerix.server.ide.runtime.internal.core.ServerRuntime#getVersionHandler()
	 */
	@Override
	public IServerVersionHandler getVersionHandler() {
		// An id other than the one ElasticServerVersionHelper recognises yields a null handler.
		return ElasticServerVersionHelper.getVersionHandler(getRuntime().getRuntimeType().getId());
	}
}
