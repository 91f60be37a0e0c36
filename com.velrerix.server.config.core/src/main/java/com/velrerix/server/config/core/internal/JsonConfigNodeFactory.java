package com.velrerix.server.config.core.internal;

import com.velrerix.json.parser.ListNode;
import com.velrerix.json.parser.MapNode;
import com.velrerix.json.parser.Node;
import com.velrerix.json.parser.ScalarNode;
import com.velrerix.server.config.core.ConfigNode;
import com.velrerix.server.config.core.ConfigPoint;
import com.velrerix.server.config.core.FatalConfigurationException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A private factory used to set up the <code>ConfigNode</code> hierarchy
 * from a <code>Node</code> hierarchy.
 */
final class JsonConfigNodeFactory {
    
    /**
     * Creates a new <code>ConfigNode</code> hierarchy based upon the
     * <code>MapNode</code> contained in given JSON document.
     * 
     * @param parent The <code>Configpoint</code> used to create the
     *               <code>ConfigNode</code> hierarchy.
     * 
     * @param rootNode A <code>MapNode</code> containing the elements used
     *                 to construct the children of the returned
     *                 <code>ConfigNode</code>.
     *                 
     * @return A <code>ConfigNode</code> instance that is equivilent to the
     *         node structure contained in the JSON document.
     *         
     */
    public static ConfigNode createConfigNode(ConfigPoint parent, MapNode rootNode) {        
        // The ConfigPoint is passed on as the parent ConfigNode, so the returned root map node
        // hangs directly under it. The ConfigPoint is not the value returned.
        return createConfigNodeInternal(parent, rootNode); 
    }

    /**
     * Creates a new <code>ConfigNode</code> hierarchy based upon the given
     * <code>Node</code> hierarchy.
     * 
     * @param parent The <code>ConfigNode</code> used as the parent for the
     *               new hierarchy being constructed.
     *               
     * @param node The <code>Node</code> hierachy from which a equivilent
     *             <code>ConfigNode</code> hierarchy is to be built.
     */
    private static ConfigNode createConfigNodeInternal(ConfigNode parent, Node node) {
        
        // Recursion depth follows the JSON nesting depth, one stack frame pair per level.
        ConfigNode child;
        
        // A null node matches none of these checks and reaches the else branch, where
        // node.getClass() throws NullPointerException instead of FatalConfigurationException.
        if ( node instanceof MapNode )
            child = createMapNode(parent, (MapNode) node);
        else if ( node instanceof ListNode )
            child = createListNode(parent, (ListNode) node);
        else if ( node instanceof ScalarNode ) 
            child = createScalarNode(parent, (ScalarNode) node);
        else
            throw new FatalConfigurationException("Unknown node type '" + 
                                                  node.getClass().getName() + "'");
            
        return child;
    }
    
    /**
     * Creates a <code>StandardListConfigNode</code> based upon a <code>ListNode</code>.
     * 
     * @param parent The parent <code>ConfigNode</code> for the new list node being created.
     * 
     * @param node A <code>ListNode</code> used to setup values of the list node being
     *             created.
     *             
     * @return A <code>ConfigNode</code> of type <code>List</code> containing values equivilent 
     *         to the ones found in <code>node</code>.
     */
    private static ConfigNode createListNode(ConfigNode parent, ListNode node) {
        
        // The list node is created first so each child can be built with it as its parent before
        // being added.
        StandardListConfigNode parentNode = new StandardListConfigNode(parent);
        
        List<Node> childNodes = node.getNodes();
        
        Iterator<Node> i = childNodes.iterator();
        
        // create a config node for every child node in the json tree.
        while ( i.hasNext() ) {
            
            Node next = i.next();
            // Children are added in the order getNodes() returns them. An empty list yields an
            // empty list node.
            parentNode.addNode(
                createConfigNodeInternal(parentNode, next));
        }
        
        return parentNode;
    }
        
    /**
     * Creates a <code>StandardScalarConfigNode</code> based upon a <code>ScalarNode</code>.
     * 
     * @param parent The parent <code>ConfigNode</code> for the new scalar node being created.
     * 
     * @param node A <code>ScalarNode</code> used to setup the value of the scalar node being
     *             created.
     *             
     * @return A <code>ConfigNode</code> of type <code>Scalar</code> containing a value equivilent 
     *         to the one found in <code>node</code>.
     */
    private static ConfigNode createScalarNode(ConfigNode parent, ScalarNode node) {
        // The scalar value is passed through as is, with no conversion.
        return new StandardScalarConfigNode(parent, node.getValue());    
    }
    
    /**
     * Creates a <code>StandardMapConfigNode</code> based upon a <code>MapNode</code>.
     * 
     * @param parent The parent <code>ConfigNode</code> for the new map node being created.
     * 
     * @param node A <code>MapNode</code> used to setup values of the map node being
     *             created.
     *             
     * @return A <code>ConfigNode</code> of type <code>Map</code> containing values equivilent 
     *         to the ones found in <code>node</code>.
     */
    private static ConfigNode createMapNode(ConfigNode parent, MapNode node) {
        
        // The map node must exist before its entries so it can serve as their parent.
        StandardMapConfigNode newMapNode = new StandardMapConfigNode(parent);
        
        Set<String> keys = node.getKeys();
        
        Iterator<String> i = keys.iterator();
        
        // create a config node for every item in the table
        while ( i.hasNext() ) {
            // Keys are cast to String, so a non-String key throws ClassCastException. Entries are
            // visited in the iteration order of the returned Set.
            String kstr = i.next();
            Node next = node.getNode(kstr);
            // Because the keys come from a Set, setNode is called once per key.
            newMapNode.setNode(kstr, 
                createConfigNodeInternal(newMapNode, next));                            
        }
        
        return newMapNode;
    }
}
