/*
 * Holds one fixed value as a leaf of the configuration tree. It resolves only the empty path to
 * itself and refuses every attempt to add a child. Its string form is the value's string form. The
 * parent is handed to the superclass.
 */
package com.velrerix.server.config.core.internal;

import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ScalarConfigNode;

import java.util.List;

/**
 * Scalar configuration node
 * 
 *
 */
public final class StandardScalarConfigNode extends AbstractConfigNode implements
	ScalarConfigNode {
    
    /**
     * Set once in the constructor. getValue casts it to whatever type the caller expects, so a
     * type mismatch shows up as a ClassCastException where the caller assigns the result.
     */
    private final Object value;
    
    /**
     * @param parent parent node
     * @param configNodeValue value to associate with scalar node
     */
    public StandardScalarConfigNode (final ConfigNode parent, final Object configNodeValue) {
	super (parent);
	value = configNodeValue;
    }

    /* (non-Javadoc)
     * @see com.velrerix.server.config.core.ScalarConfigNode#getValue()
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue () {
	return (T)value;
    }

    @SuppressWarnings("unused")
    /* (non-Javadoc)
     * @see com.velrerix.server.config.core.ConfigNode#getNode(java.util.List)
     */
    public ConfigNode getNode (final List<String> path) {
	ConfigNode node = null;
	// A leaf has no children, so only an empty path names a node here. Any non-empty path, such as
	// ["a"], yields null.
	if (path.isEmpty()) {
	    node = this;
	}
	return node;
    }

    @SuppressWarnings("unused")
    /* (non-Javadoc)
     * @see com.velrerix.server.config.core.ConfigNode#addNode(java.util.List, com.velrerix.server.config.core.ConfigNode)
     */
    public boolean addNode (final List<String> path, final ConfigNode newNode) {
	// Returns false for any path, since a scalar holds no child nodes.
	return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
	return value.toString ();
    }
    
    @Override
    @SuppressWarnings("unused")
    /* (non-Javadoc)
     * @see com.velrerix.server.config.core.internal.AbstractConfigNode#doGetPath(com.velrerix.server.config.core.ConfigNode)
     */
    protected String doGetPath (final ConfigNode childNode) {
	// No child path exists beneath a scalar, so this gives null for any child.
	return null;
    }
}
