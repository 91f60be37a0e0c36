/*
 * Runs an Eclipse WTP server backed by an elastic cluster. launch records the launch, builds the
 * cluster when none exists yet, replaces this server's console, starts the cluster and then writes
 * the cluster's instance and proxy ids back into the server. stop clears deployment identities,
 * destroys the console and terminates the launch. Publishing copies nothing: the publish hooks
 * only reset publish states, and modules are deployed through a lazily created deployer once
 * setServerStarted runs. Module URLs are built from the manifest's Web-ContextPath header, or the
 * module name, plus the cluster address and main port.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.eclipse.wtp.ElasticCluster;
import com.amazonaws.eclipse.wtp.ElasticClusterBehavior;
import com.velrerix.server.ide.ec2.core.IElasticClusterServerVersionHandler;
import com.velrerix.server.ide.manifest.core.BundleManifestCorePlugin;
import com.velrerix.server.ide.runtime.core.IServerBehaviour;
import com.velrerix.server.ide.runtime.core.IServerDeployer;
import com.velrerix.server.ide.runtime.internal.core.DeploymentIdentity;
import com.velrerix.util.osgi.manifest.BundleManifest;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.springframework.ide.eclipse.core.SpringCoreUtils;
import org.springframework.ide.eclipse.core.java.JdtUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Simple server behaviour implementation {@link IServerBehaviour} implementation
 */
public class ElasticClusterServerBehaviour extends ElasticClusterBehavior implements IServerBehaviour {

	/**
	 * Manifest header whose value, when present, replaces the module name as the context path in
	 * getModuleRootURL.
	 */
	private static final String WEB_CONTEXT_PATH_MANIFEST_HEADER = "Web-ContextPath";
	
    /**
     * Remote debugging target that just proxies the ElasticClusterServerBehaviour.
     */
    static class RemoteDebugTarget implements IDebugTarget {

        private final ILaunch launch;
        private ElasticClusterServerBehaviour behaviour;

        public RemoteDebugTarget(ILaunch launch, ElasticClusterServerBehaviour behaviour) {
            this.launch = launch;
            this.behaviour = behaviour;
        }

        public void breakpointAdded(IBreakpoint breakpoint) {
        }

        public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        }

        public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        }

        /**
         * The target reports only termination as possible; suspend, resume and disconnect are
         * refused and their methods do nothing.
         */
        public boolean canDisconnect() {
            return false;
        }

        public boolean canResume() {
            return false;
        }

        public boolean canSuspend() {
            return false;
        }

        public boolean canTerminate() {
            return true;
        }

        public void disconnect() throws DebugException {

        }

        public Object getAdapter(Class adapter) {
            return null;
        }

        public IDebugTarget getDebugTarget() {
            return null;
        }

        public ILaunch getLaunch() {
            return launch;
        }

        public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
            return null;
        }

        public String getModelIdentifier() {
            return null;
        }

        public String getName() throws DebugException {
            // The label shown in the debug views is the server's name.
            return behaviour.getServer().getName();
        }

        public IProcess getProcess() {
            return null;
        }

        public IThread[] getThreads() throws DebugException {
            return new IThread[0];
        }

        public boolean hasThreads() throws DebugException {
            return false;
        }

        public boolean isDisconnected() {
            return false;
        }

        public boolean isSuspended() {
            return false;
        }

        public boolean isTerminated() {
            // Terminated exactly when the server is stopped, so a server that is starting or
            // stopping still shows as running.
            if (behaviour.getServer().getServerState() == IServer.STATE_STOPPED) {
                return true;
            }
            return false;
        }

        public void resume() throws DebugException {
        }

        public boolean supportsBreakpoint(IBreakpoint breakpoint) {
            return false;
        }

        public boolean supportsStorageRetrieval() {
            return false;
        }

        public void suspend() throws DebugException {

        }

        public void terminate() throws DebugException {
            // Only a started server is stopped, and it is always forced; any other state makes
            // terminate a no-op.
            if (behaviour.getServer().getServerState() == IServer.STATE_STARTED) {
                behaviour.stop(true);
            }
        }
    }

    /**
     * Replaced on each launch and destroyed on the UI thread by stop.
     */
    private transient ElasticClusterConsole console;
    /**
     * Held so that stop can terminate it; set to null once termination succeeds.
     */
    private transient ILaunch launch;
    /**
     * Created on first use by getServerDeployer.
     */
    private transient IServerDeployer serverDeployer;

    /**
     * Concurrent map handed out live by getDeploymentIdentities and emptied on every stop.
     */
    protected Map<String, DeploymentIdentity> deploymentIdentities = new ConcurrentHashMap<String, DeploymentIdentity>();
    

    public IStatus cleanServerWorkDir(final IProgressMonitor monitor) throws CoreException {
        // Deletes only the deploy directory path itself; the boolean result of delete is ignored,
        // so OK is returned whether or not anything was removed.
        String serverWorkDirPath = getServerDeployDirectory().toString();
        File file = new File(serverWorkDirPath);
        file.delete();
        return Status.OK_STATUS;
    }


    public ElasticClusterConsole getConsole() {
        return console;
    }

    public Map<String, DeploymentIdentity> getDeploymentIdentities() {
        return deploymentIdentities;
    }


    /**
     * No MBean server address is provided; callers always get null.
     */
    public String getMBeanServerIp() {
        return null;
	}

    public IPath getModuleDeployDirectory(IModule module) {
        return ElasticClusterServerUtils.getServer(this).getModuleDeployDirectory(module);
    }

    public IPath getModuleDeploySubDirectory(IModule module) {
        return ElasticClusterServerUtils.getServer(this).getModuleDeploySubDirectory(module);
    }

    public IPath getModuleDeployUri(IModule module) {
        // The deploy URI is the same path as the deploy directory.
        return getModuleDeployDirectory(module);
    }


    public URL getModuleRootURL(IModule module) {
    	return getModuleRootURL(module, false);
    }
    
    public URL getModuleRootURL(IModule module, boolean bypassProxy) {
    
    	try {
	        IProject project = module.getProject();
	        
	        // null if Java or JST Web facets aren't installed
	        if (!SpringCoreUtils.hasProjectFacet(project, "jst.web") || !JdtUtils.isJavaProject(project)) {
	            return null;
	        }
	        
	        String contextPath = null;
	        
	        BundleManifest manifest = BundleManifestCorePlugin.getBundleManifestManager().getBundleManifest(JdtUtils.getJavaProject(project));
	        if (manifest != null) {
	            Dictionary<String, String> headers = manifest.toDictionary();
	            
	            // The header is read only when the manifest has it; a missing manifest or header
	            // falls through to the module name.
	            if (headers != null && headers.get(WEB_CONTEXT_PATH_MANIFEST_HEADER) != null) {
	                contextPath = headers.get(WEB_CONTEXT_PATH_MANIFEST_HEADER);
	            }
	        }
	        
	        if (contextPath == null) {
	            contextPath = module.getName();	            
	        }	    
	        
	        StringBuilder rootUrl = new StringBuilder();
	        rootUrl.append("http://");
	        
	     	// This adapter is used only for the main port; the host comes from getCluster().
	     	ElasticClusterServer cluster = (ElasticClusterServer) getServer().loadAdapter(ElasticClusterServer.class, new NullProgressMonitor());
	        
	        if (bypassProxy) {
	        	rootUrl.append(getCluster().getInstanceIp());	        
		    } else {
		        rootUrl.append(getCluster().getIp());
		    }

	        
	        ServerPort mainPort = null;
	        try {
	        	mainPort = cluster.getMainPort();
	        } catch (CoreException ce) {
	            // Only failure that is logged and shown to the user; every other failure returns
	            // null silently.
	            Status status = new Status(IStatus.ERROR, "com.amazonaws.eclipse.ec2", "Unable to load server configuration files: " + ce.getMessage(), ce);
	            StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
	            return null;
	        }
	
	        if (mainPort != null) {
	            if (mainPort.getPort() != 80) {
	                rootUrl.append(":").append(mainPort.getPort());
	            }        
	        }
	        
	        rootUrl.append("/");
	        rootUrl.append(contextPath);
	        
	        String rootUrlString = rootUrl.toString();
	        // The check runs on the built string, so a context path already ending in a slash does
	        // not get a second one.
	        if (!rootUrlString.endsWith("/")) {
	            rootUrl.append("/");
	        }
	        
	    	return new URL(rootUrl.toString());
	    	
    	} catch (Exception e) {
    		// swallow exceptions - this is OK, it's OK for projects to not specify 
    		// root url
    		return null;
    	}    	
    }
 
    
    /**
     * Overridden only to delegate to the superclass.
     */
    @Override
    public IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
    	return super.getPublishedResourceDelta(module);
    }
    
    @Override
    public IModuleResource[] getResources(IModule[] module) {
    	return super.getResources(module);
    }

        
    public IPath getRuntimeBaseDirectory() {
        return ElasticClusterServerUtils.getServer(this).getRuntimeBaseDirectory();
    }

    public IPath getServerDeployDirectory() {
        return ElasticClusterServerUtils.getServer(this).getServerDeployDirectory();
    }

    /**
     * Synchronized so concurrent callers, including setServerStarted, share a single deployer
     * instance.
     */
    public synchronized IServerDeployer getServerDeployer() {
        if (serverDeployer == null) {
            serverDeployer = new DefaultElasticServerDeployer(this);
        }
        return serverDeployer;
    }

    @Override
    public IElasticClusterServerVersionHandler getVersionHandler() {
        return ElasticClusterServerUtils.getServer(this).getVersionHandler();
    }

    /**
     * Starts the cluster for the given launch and records the resulting instances on the server.
     */
    public void launch(ILaunch launch, IProgressMonitor progressMonitor) throws CoreException {
    	
    	try {
    	
	        // Stored before anything else so stop can terminate this launch even if the start
	        // fails.
	        this.launch = launch;
	
	        // The debug target maps to debug output...
	        // for now, we use this to represent our application
	        // So when you terminate the debug target, we stop our server        
	        if (!ILaunchManager.DEBUG_MODE.equals(launch.getLaunchMode())) {
	            this.launch.addDebugTarget(new RemoteDebugTarget(launch, this));
	        }
	                
	        // the superclass keeps the last launch in a private field
	        Field fld = ReflectionUtils.findField(getClass(), "lastLaunch");
	        fld.setAccessible(true);
	        fld.set(this, launch);
           
	        if (progressMonitor == null) {
	            progressMonitor = new NullProgressMonitor();
	        }
	        
	        // Returning here skips the state change and the final publishFinish call, although the
	        // finally block still runs.
	        if (progressMonitor.isCanceled()) {
	            return;
	        }
	        
	        // Ten work units per cluster member, so a cluster of 3 reports progress out of 30.
	        int numWorkUnits = getElasticCluster().getClusterSize() * 10;
	        progressMonitor.beginTask("Launching", numWorkUnits);
	        setServerState(IServer.STATE_STARTING);
	        
	        if (getCluster() == null) {
    			// When no cluster exists yet, the server adapter creates one and it is written
    			// into the superclass's private field, so later getCluster() calls return it.
    			fld = ReflectionUtils.findField(getClass(), "cluster");
    			fld.setAccessible(true);
	        	fld.set(this, 
	        			((ElasticClusterServer)getElasticCluster()).createCluster());	        	
	        }
	        
	        // Pass whether we're in debug mode down to the cluster launch process
	        getCluster().setDebugMode(isInDebugMode());
	        
	        // initially clean up any consoles related to this server
	        IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
	        // The loop variable shadows the console field; each removal captures the old console,
	        // so the new console created below is never removed by these queued runnables.
	        for (final IConsole console: consoles) {
	            if (console instanceof ElasticClusterConsole) {
	                if (((ElasticClusterConsole)console).getBehaviour().equals(this)) {
	                    // Removal is queued on the UI thread and may run after the new console has
	                    // been added.
	                    Display.getDefault().asyncExec(new Runnable() {
	                        public void run() {
	                            ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { console });
	                        }
	                    });
	                }
	            }
	        }
	        
            this.console = new ElasticClusterConsole(this);
            ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
            // Activated before the cluster starts, so start-up output lands in the fresh console.
            console.activate();	        
            
	        // Starts the cluster
	        getCluster().start(progressMonitor);
	        
	        // The launch mode is recorded only after start returns without error.
	        setMode(launch.getLaunchMode());

        } catch (OperationCanceledException e) {
            // Cancellation is not rethrown: the state becomes unknown, the finally block runs, and
            // publishFinish below is still called.
            setServerState(IServer.STATE_UNKNOWN);            
        } catch (CoreException ce) {
            setServerState(IServer.STATE_UNKNOWN);
        	throw ce;
        } catch (Exception ex) {
            // Any other failure, reflection errors included, is wrapped in a CoreException after
            // the state is set to unknown.
            setServerState(IServer.STATE_UNKNOWN);
            
            Status status = new Status(IStatus.ERROR, "com.amazonaws.eclipse.ec2", "Unable to start cluster: " + ex.getMessage(), ex);
            throw new CoreException(status);
       } finally {
        	
            progressMonitor.done();
            
            // Runs even after a cancel or failure, so the server records whatever instance and
            // proxy ids the cluster holds at that point, once the cluster was created above.
            if (getCluster() != null) {
                IServerWorkingCopy wc = getServer().createWorkingCopy();
                // The adapter is loaded from the working copy, so saveAll persists the new ids;
                // the true flag forces the save.
                ElasticCluster elasticCluster = (ElasticCluster) wc.loadAdapter(ElasticCluster.class, progressMonitor);
                elasticCluster.setServiceInstances(getCluster().getInstanceIds());
                elasticCluster.setProxyInstance(getCluster().getProxyId());
                wc.saveAll(true, progressMonitor);
            }
                    	
        }
    	
    	// Calls the superclass directly because this class's own publishFinish override does
    	// nothing.
    	super.publishFinish(new NullProgressMonitor());
    }

    
    /**
     * Public entry points that expose the protected state setters to collaborators such as the
     * deployer.
     */
    public void onModulePublishStateChange(IModule[] module, int state) {
        setModulePublishState(module, state);
    }


    public void onModuleStateChange(IModule[] module, int state) {
        setModuleState(module, state);
    }


    /**
     * Launch configuration needs no setup; all work happens in launch.
     */
    public void setupLaunch(ILaunch launch, String launchMode, IProgressMonitor monitor) throws CoreException {
        // No-op
    }

    @Override
    public void stop(boolean force) {
        // Identities are cleared before anything else, so they are gone even if stopping fails
        // later.
        deploymentIdentities.clear();
        
        if (console != null) {
            // The console is destroyed on the UI thread, after the rest of stop may already have
            // finished.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    console.destroy();
                }
            });
        }
        super.stop(force);
        try {
            if (launch != null) {
                launch.terminate();
                // A TERMINATE event is sent to the launch when it listens for debug events, so
                // debug views see the target end.
                if ((launch instanceof IDebugEventSetListener) && (launch.getDebugTarget() != null)) {
                    ((IDebugEventSetListener) launch).handleDebugEvents(new DebugEvent[] {
                            new DebugEvent(launch.getDebugTarget(), DebugEvent.TERMINATE)});
                }
            }
            // If terminate throws, this line is skipped and the launch reference is kept.
            launch = null;
        } catch (DebugException e) {
            // ignore, we were attempting to stop the server
        }
        
    }


    protected String[] getExcludedRuntimeProgramArguments(boolean starting) {
        // Delegates to the version handler, which decides the excluded arguments for start and for
        // stop.
        return getVersionHandler().getExcludedRuntimeProgramArguments(starting);
    }


    @Override
    protected void publishFinish(IProgressMonitor monitor) throws CoreException {
        // don't do anything here
    }

    /**
     * Nothing is copied here; each module is just marked as needing no publish.
     */
    protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor) throws CoreException {
        setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
    }

    @Override
    protected void publishServer(int kind, IProgressMonitor monitor) throws CoreException {
        super.publishServer(kind, monitor);
        // After the superclass publishes, the server is marked as needing no publish.
        setServerPublishState(IServer.PUBLISH_STATE_NONE);
    }

    @Override
    protected void publishStart(IProgressMonitor monitor) throws CoreException {
        // don't do anything here
    }
    
    
    
    /**
     * Synchronized with getServerDeployer. Modules are deployed only when the server has some, and
     * their state is then set to unknown rather than started; the server is marked started in
     * every case.
     */
    protected synchronized void setServerStarted() {
    	
        IModule[] modules = getServer().getModules();
        	
        if (modules != null && modules.length > 0) {
            getServerDeployer().deploy(modules);
            // Reads the module list again from the server instead of reusing the array that was
            // deployed.
            setModuleState(getServer().getModules(), IServer.STATE_UNKNOWN);
        }
            

        setServerState(IServer.STATE_STARTED);
        
    }

}
