package com.velrerix.server.deployer.controls;

/**
 * Interface definition for recovery monitors.
 */
public interface RecoveryMonitorMBean {
	
	/** Fully qualified notification type. */
	String NOTIFICATION_TYPE = "com.velrerix.server.recovery"; //$NON-NLS-1$

	/** Is the recovery complete? **/
	boolean isRecoveryComplete();
}
