// Stand-in for the web-tools server framework (not rebuilt): the framework's server object, which
// holds the server's delegate, behaviour, state, modules and their publish states and deltas.
package org.eclipse.wst.server.core.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.server.core.model.ServerDelegate;

public class Server implements IServer, IServerWorkingCopy {
    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<String, Server>();

    private final String id;
    private final IRuntime runtime;
    private final ServerDelegate delegate;
    private final ServerBehaviourDelegate behaviour;
    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> moduleStates = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Integer> modulePublishStates = new ConcurrentHashMap<String, Integer>();
    private final Map<String, IModuleResourceDelta[]> deltas = new ConcurrentHashMap<String, IModuleResourceDelta[]>();
    private final List<IModule> modules = new CopyOnWriteArrayList<IModule>();
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    private volatile int state = STATE_STOPPED;

    public Server(String id, IRuntime runtime, ServerDelegate delegate, ServerBehaviourDelegate behaviour) {
        this.id = id;
        this.runtime = runtime;
        this.delegate = delegate;
        this.behaviour = behaviour;
        delegate.initialize(this);
        behaviour.initialize(this);
        SERVERS.put(id, this);
    }

    public static Server find(String id) {
        return id == null ? null : SERVERS.get(id);
    }

    public String getName() {
        return getAttribute("name", id);
    }

    public IRuntime getRuntime() {
        return runtime;
    }

    public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
        if (adapter.isInstance(delegate)) {
            return delegate;
        }
        return adapter.isInstance(behaviour) ? behaviour : null;
    }

    public IServerWorkingCopy createWorkingCopy() {
        // Returns this server, so changes apply at once; the framework gives a separate working
        // copy that saveAll commits.
        return this;
    }

    public IServer saveAll(boolean force, IProgressMonitor monitor) {
        return this;
    }

    public String getAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public int getServerState() {
        return state;
    }

    /** Every state the behaviour set, in order. */
    public List<Integer> getStateHistory() {
        return states;
    }

    public void setServerState(int state) {
        this.state = state;
        // Recorded for getStateHistory; unlike the framework, no state-change event reaches
        // listeners.
        states.add(state);
    }

    public IModule[] getModules() {
        return modules.toArray(new IModule[modules.size()]);
    }

    /** Adds a module, as the framework does when the user adds a project. */
    public void addModule(IModule module) {
        modules.add(module);
    }

    public void setPublishedResourceDelta(IModule module, IModuleResourceDelta... delta) {
        deltas.put(module.getId(), delta);
    }

    public IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
        IModuleResourceDelta[] delta = deltas.get(last(module).getId());
        // Only deltas given to setPublishedResourceDelta, keyed by the last module's id, else
        // empty; the framework computes them from workspace changes.
        return delta == null ? new IModuleResourceDelta[0] : delta;
    }

    /** The resources of the last module of the path, as its delegate lists them. */
    public IModuleResource[] getResources(IModule[] module) {
        return ((ModuleDelegate) last(module).loadAdapter(ModuleDelegate.class, null)).members();
    }

    public int getModuleState(IModule[] module) {
        Integer s = moduleStates.get(last(module).getId());
        return s == null ? STATE_UNKNOWN : s;
    }

    public void setModuleState(IModule[] module, int state) {
        // Sets every module of the path; the framework keys module state by the whole path, not by
        // single ids.
        for (IModule m : module) {
            moduleStates.put(m.getId(), state);
        }
    }

    public int getModulePublishState(IModule[] module) {
        Integer s = modulePublishStates.get(last(module).getId());
        return s == null ? PUBLISH_STATE_UNKNOWN : s;
    }

    public void setModulePublishState(IModule[] module, int state) {
        modulePublishStates.put(last(module).getId(), state);
    }

    private static IModule last(IModule[] module) {
        return module[module.length - 1];
    }

    @Override
    public String toString() {
        return getName() + " " + Arrays.asList(getModules());
    }
}
