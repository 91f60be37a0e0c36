/*
 * Publishes the recovery state over JMX. The constructor finds an MBean server with Spring's
 * JmxUtils and registers this object, wrapped in a StandardEmitterMBean, so that one registration
 * both exposes isRecoveryComplete and emits notifications; registration fails if the name is
 * already taken. recoveryComplete sets a volatile flag and sends one notification, and unregister
 * removes the MBean.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.controls.RecoveryMonitorMBean;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

import org.springframework.jmx.support.JmxUtils;

/**
 * Reports, as the MBean <code>com.velrerix.server:type=RecoveryMonitor</code>, whether the applications in the pickup
 * directory at start have been deployed, and sends a {@link #NOTIFICATION_TYPE} notification when they have.
 */
public final class RecoveryMonitor extends NotificationBroadcasterSupport implements RecoveryMonitorMBean {

    /**
     * The first notification gets 1, and each later one is one higher.
     */
    private final AtomicLong sequenceNumber = new AtomicLong();

    private final MBeanServer mBeanServer;

    private final ObjectName objectName;

    /**
     * Volatile, because the pickup recovery thread writes it and JMX threads read it.
     */
    private volatile boolean recoveryComplete;

    RecoveryMonitor() throws JMException {
        this.mBeanServer = JmxUtils.locateMBeanServer();
        this.objectName = new ObjectName("com.velrerix.server:type=RecoveryMonitor");
        this.mBeanServer.registerMBean(new StandardEmitterMBean(this, RecoveryMonitorMBean.class, this), this.objectName);
    }

    public boolean isRecoveryComplete() {
        return this.recoveryComplete;
    }

    void recoveryComplete() {
        // The flag is set before the notification goes out, so a listener that reacts to it reads
        // true.
        this.recoveryComplete = true;
        sendNotification(new Notification(NOTIFICATION_TYPE, this.objectName, this.sequenceNumber.incrementAndGet(), "Recovery complete"));
    }

    void unregister() throws JMException {
        this.mBeanServer.unregisterMBean(this.objectName);
    }
}
