/*
 * Provides a console for an elastic cluster server, named after the server, in which every message
 * is prefixed with the sending instance's public DNS name in brackets. init creates the single
 * output stream that append and log write to, so writing depends on init having run. init also
 * applies the debug UI preferences for wrap width, buffer water marks, tab width,
 * activate-on-write, font and background. It then registers the console as a listener, so
 * propertyChange reapplies whichever of those settings changes. dispose removes those listeners
 * and marks the console name as terminated. Writes synchronize on the console so that output from
 * concurrent instances stays whole per call.
 */
package com.velrerix.server.ide.ec2.internal.core;

import com.amazonaws.ec2.cluster.Ec2Server;

import java.io.IOException;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.springframework.util.StringUtils;

public class ElasticClusterConsole extends IOConsole implements
        IPropertyChangeListener {

    private final ElasticClusterServerBehaviour behaviour;

    /**
     * Set in init; append, log and the activate-on-write setting all go through this one stream.
     */
    private IOConsoleOutputStream stream;

    public ElasticClusterConsole(ElasticClusterServerBehaviour behaviour) {
        // The name is the server's name, there is no image, and auto-lifecycle is enabled, so the
        // console manager calls init and dispose when the console is added and removed.
        super(behaviour.getServer().getName(), "com.velrerix.server.ide.runtime.core", null, true);
        this.behaviour = behaviour;
    }

    /**
     * Splits msg on newline and writes only pieces that contain text, each with its own prefix.
     * For example, "a\n\n b" yields "[host] a" and "[host]  b", and the empty middle piece is
     * dropped.
     */
    public void append(Ec2Server server, String msg) {
        synchronized (this) {
            try {
                for (String singleMsg : StringUtils.delimitedListToStringArray(msg, "\n")) {
                    if (StringUtils.hasText(singleMsg)) {
                        stream.write("[" + server.getInstance().getPublicDnsName() + "] " + singleMsg
                                + System.getProperty("line.separator"));

                    }
                }
            } catch (IOException e) {
                // not much we can do here
            }
        }
    }

    /**
     * Writes msg as a single entry with one prefix, without splitting or dropping blank text.
     */
    public void log(Ec2Server server, String msg) {
        synchronized (this) {
            try {
                stream.write("[" + server.getInstance().getPublicDnsName() + "] " + msg
                        + System.getProperty("line.separator"));
            } catch (IOException e) {
                // not much we can do here
            }
        }
    }

    /**
     * @see IPropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the first branch that matches the property key runs; keys not listed here are
        // ignored.
        String property = evt.getProperty();
        IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();

        // Width
        if (property.equals("Console.wrap")
                || property.equals("Console.width")) {
            boolean fixedWidth = store.getBoolean("Console.wrap");
            if (fixedWidth) {
                int width = store.getInt("Console.width");
                setConsoleWidth(width);
            } else {
                // A width of -1 turns off fixed-width wrapping.
                setConsoleWidth(-1);
            }
        } else

        // High and Low water marks
        if (property.equals("Console.limitConsoleOutput") // off
                                                          // or
                                                          // on
                || property.equals("Console.highWaterMark") // high
                || property.equals("Console.lowWaterMark")) // low
        {
            boolean limitBufferSize = store.getBoolean("Console.limitConsoleOutput");
            if (limitBufferSize) {
                int highWater = store.getInt("Console.highWaterMark");
                int lowWater = store.getInt("Console.lowWaterMark");
                // Marks are only applied when high exceeds low. For example, low 80000 and high
                // 100000 are applied, but equal values leave the previous marks in place.
                if (highWater > lowWater) {
                    setWaterMarks(lowWater, highWater);
                }
            } else {
                // -1 for both marks removes the output limit.
                setWaterMarks(-1, -1);
            }
        } else

        // Tab size
        if (property.equals("Console.console_tab_width")) {
            int tabWidth = store.getInt("Console.console_tab_width");
            setTabWidth(tabWidth);
        } else

        // console show on std.out
        if (property.equals("DEBUG.consoleOpenOnOut")) {
            boolean activateOnOut = store.getBoolean("DEBUG.consoleOpenOnOut");
            // Guards against a null stream, since the stream is only created in init.
            if (stream != null) {
                stream.setActivateOnWrite(activateOnOut);
            }
        } else

        // console font
        if (property.equals("org.eclipse.debug.ui.consoleFont")) {
            setFont(JFaceResources.getFont("org.eclipse.debug.ui.consoleFont"));
        } else

        // console background
        if (property.equals("org.eclipse.debug.ui.consoleBackground")) {
            setBackground(DebugUIPlugin.getPreferenceColor("org.eclipse.debug.ui.consoleBackground"));
        }

    }

    /**
     * The disposed console will remain in the console manager with new content,
     * so remove it as a property and font listener
     * 
     * @see org.eclipse.ui.console.IOConsole#dispose()
     */
    @Override
    protected void dispose() {
        // Calls super first, then prefixes the name with "<terminated> " and unregisters both
        // listeners that init added.
        super.dispose();
        setName("<terminated> " + getName());
        DebugUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        JFaceResources.getFontRegistry().removeListener(this);
    }

    protected ElasticClusterServerBehaviour getBehaviour() {
        return this.behaviour;
    }

    @Override
    protected void init() {
        super.init();
        // The stream is created before the preferences are read, so the activate-on-write setting
        // below can be applied to it.
        stream = newOutputStream();
        IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();
        store.addPropertyChangeListener(this);
        if (store.getBoolean("Console.wrap")) {
            setConsoleWidth(store.getInt("Console.width"));
        }
        setTabWidth(store.getInt("Console.console_tab_width"));
        if (store.getBoolean("Console.limitConsoleOutput")) {
            int highWater = store.getInt("Console.highWaterMark");
            int lowWater = store.getInt("Console.lowWaterMark");
            setWaterMarks(lowWater, highWater);
        }
        boolean activateOnOut = store.getBoolean("DEBUG.consoleOpenOnOut");
        if (stream != null) {
            stream.setActivateOnWrite(activateOnOut);
        }
        // Font registry changes also reach propertyChange, where the console font key is handled.
        JFaceResources.getFontRegistry().addListener(this);
        // Font and background are applied later on the standard display's thread via asyncExec, so
        // init returns before they take effect.
        DebugUIPlugin.getStandardDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                setFont(JFaceResources.getFont("org.eclipse.debug.ui.consoleFont"));
                setBackground(DebugUIPlugin.getPreferenceColor("org.eclipse.debug.ui.consoleBackground"));
            }
        });

    }

}
