/*
 * Walks a tree of config point schema nodes with the ANTLR tree parser runtime and turns it into
 * one nested ConfigValidator, along with the name of the config point. Each rule method matches
 * one node kind, steps into its children with DOWN and back out with UP, and hands its result
 * upward by pushing it onto a per-kind stack that its caller pops straight after the call returns.
 * Data a rule collects from its children (a map's entries, a range's bounds, a version's numbers)
 * lives in a scope object on its own stack, so nested maps and lists each get their own copy.
 * Callers start at configPointSchema and then read getConfigPointName and getConfigPointValidator.
 */
package com.velrerix.server.config.core.internal.validate;

import com.velrerix.server.common.math.Range;
import com.velrerix.server.common.math.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * Recursive-descent walker over a tree node stream: configPointSchema recurses through
 * configurationSchema, mapSchema, mapletSchema, valueSchema and listSchema, and ends at the string
 * rules. Rule results travel through the Stack fields below and never through return values, so
 * every push inside a rule must be matched by exactly one pop in its caller.
 */
public class EngineConfigPointSchemaWalker extends TreeParser {
	
    /**
     * Indexed by token type, so tokenNames[4] is "ConfigPointSchema", which matches the constant
     * ConfigPointSchema = 4. The first four entries are the runtime's reserved invalid,
     * end-of-rule, DOWN and UP types, and error messages use this array to print node types.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ConfigPointSchema", "MAPSCHEMA", "MAPLETSCHEMA", "LISTSCHEMA", "KEY", "STRINGSCHEMA", "ANYSTRING", "ENUM", "INTEGER", "INTEGERRANGE", "INTGE", "INTG", "INTLE", "INTL", "SIGNED", "NEGATIVE", "POSITIVE", "VERSION", "VERSIONRANGE", "VERSIONVALUE", "VERGE", "VERG", "VERLE", "VERL", "IDENTIFIER", "ALPHA", "DIGIT", "NUMBER", "COMMENT", "LINE_COMMENT", "WS", "':'", "'{'", "','", "'}'", "'['", "']'", "'String'", "'string'", "'Enumeration'", "'enumeration'", "'Int'", "'int'", "'-'", "'('", "')'", "'versionNumber'", "'VersionNumber'", "'.'"
    };
    /**
     * The runtime's end-of-input marker. The constants after it are the node types this walker
     * compares against input.LA(1), so each one must equal the type carried by the tree being
     * walked and its index in tokenNames.
     */
    public static final int EOF=-1;
    public static final int ANYSTRING=10;
    public static final int VERG=25;
    public static final int NUMBER=31;
    public static final int WS=34;
    public static final int ALPHA=29;
    public static final int COMMENT=32;
    public static final int LINE_COMMENT=33;
    public static final int NEGATIVE=19;
    public static final int INTEGERRANGE=13;
    public static final int ConfigPointSchema=4;
    public static final int MAPSCHEMA=5;
    public static final int VERSIONRANGE=22;
    public static final int VERLE=26;
    public static final int INTEGER=12;
    public static final int STRINGSCHEMA=9;
    public static final int INTLE=16;
    public static final int INTL=17;
    public static final int KEY=8;
    public static final int MAPLETSCHEMA=6;
    public static final int VERSION=21;
    public static final int INTG=15;
    public static final int LISTSCHEMA=7;
    public static final int SIGNED=18;
    public static final int DIGIT=30;
    public static final int IDENTIFIER=28;
    public static final int INTGE=14;
    public static final int POSITIVE=20;
    public static final int VERGE=24;
    public static final int VERL=27;
    public static final int VERSIONVALUE=23;
    public static final int ENUM=11;


        /**
         * Takes the stream of tree nodes to walk, and the walk starts with a call to
         * configPointSchema. The walker holds per-walk state in its fields, so each walk needs a
         * fresh instance.
         */
        public EngineConfigPointSchemaWalker(TreeNodeStream input) {
            super(input);
        }
        

    /**
     * Lets the inherited error reporting turn the numeric node types in a RecognitionException
     * into readable names.
     */
    public String[] getTokenNames() { return EngineConfigPointSchemaWalker.tokenNames; }
    public String getGrammarFileName() { return "/Users/developer/engine/config/com.velrerix.server.config.core/src/main/java/com/velrerix/engine/config/core/validate/EngineConfigPointSchemaWalker.g"; }


    
    /**
     * Set only at the very end of a configPointSchema call that matches the whole tree, and null
     * before that on a fresh walker.
     */
    private String configPointName;
    /**
     * Root validator of the walked schema, either a map or a list validator, assigned together
     * with configPointName.
     */
    private ConfigValidator configPointValidator;
    
    /**
     * Returns the identifier read from the first child of the ConfigPointSchema node, once
     * configPointSchema has run.
     */
    public String getConfigPointName() {
    	return configPointName;
    }
    
    /**
     * Returns the validator built for the whole schema tree, once configPointSchema has run.
     */
    public ConfigValidator getConfigPointValidator() {
    	return configPointValidator;
    }
    
    /**
     * Hand-off stacks, one per kind of result: a rule pushes the validator it built and the
     * calling rule pops it at once. For example, listSchema pushes onto listStack,
     * configurationSchema moves that validator onto configurationSchemaStack, and valueSchema or
     * configPointSchema pops it from there. On a full match each stack goes back to its earlier
     * depth between rules.
     */
    Stack<ConfigValidator>
    	configurationSchemaStack = new Stack<ConfigValidator>(),
    	mapStack = new Stack<ConfigValidator>(),
    	listStack = new Stack<ConfigValidator>(),
    	valueStack = new Stack<ConfigValidator>(),
    	stringStack = new Stack<ConfigValidator>(),
    	anyStringStack = new Stack<ConfigValidator>(),
    	enumerationStack = new Stack<ConfigValidator>(),
    	integerStack = new Stack<ConfigValidator>(),
    	integerRangeStack = new Stack<ConfigValidator>(),
    	versionStack = new Stack<ConfigValidator>(),
    	versionRangeStack = new Stack<ConfigValidator>();
    
    /**
     * Holds the Version built by versionValue until versionRangeStart or versionRangeEnd pops it
     * into the current range scope.
     */
    Stack<Version> versionValueStack = new Stack<Version>();


    /**
     * Per-call data for configPointSchema, which keeps the name and validator found in the tree
     * before they are copied into the public fields.
     */
    protected static class configPointSchema_scope {
        String configPointName;
        ConfigValidator configPointValidator;
    }
    /**
     * One entry is pushed per configPointSchema call and popped in its finally block.
     */
    protected Stack<configPointSchema_scope> configPointSchema_stack = new Stack<configPointSchema_scope>();


    // $ANTLR start "configPointSchema"
    public final void configPointSchema() throws RecognitionException {
        // The scope is pushed before anything is matched and popped in finally, so the stack stays
        // balanced even when a RecognitionException is caught or another exception escapes.
        configPointSchema_stack.push(new configPointSchema_scope());

        CommonTree IDENTIFIER1=null;

        try {
            {
            // The root must be a ConfigPointSchema node. On a mismatch, match throws and the catch
            // below reports the error.
            match(input,ConfigPointSchema,FOLLOW_ConfigPointSchema_in_configPointSchema59); 

            // DOWN steps into the root's children, and the UP match further down steps back out,
            // so the children must be exactly an IDENTIFIER followed by one configuration schema.
            match(input, Token.DOWN, null); 
            // The node is captured with LT(1) before match consumes it, because after the match
            // the stream has moved past it.
            IDENTIFIER1=(CommonTree)input.LT(1);
            match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_configPointSchema62); 
            // The identifier text becomes the config point name, kept in the scope until the whole
            // tree has matched.
            configPointSchema_stack.peek().configPointName = IDENTIFIER1.getText();
            // pushFollow records what may follow the nested rule, for error recovery, and the
            // _fsp-- after the call removes that entry again.
            pushFollow(FOLLOW_configurationSchema_in_configPointSchema71);
            configurationSchema();

            _fsp--;

            // On success configurationSchema leaves exactly one validator, a map or a list, on
            // configurationSchemaStack, and this pop takes it.
            configPointSchema_stack.peek().configPointValidator = configurationSchemaStack.pop();

            // Must see the end of the root's children. Any extra child makes this match fail, and
            // the fields below then keep their old values.
            match(input, Token.UP, null); 


            		// The public fields are copied only after UP has matched, so a partly matched
            		// tree never updates them.
            		configPointName = configPointSchema_stack.peek().configPointName;
            		configPointValidator = configPointSchema_stack.peek().configPointValidator;

            }

        }

        catch (RecognitionException re) {
            // reportError reports the failure and recover moves the stream on. The method then
            // returns normally without throwing, so callers must not rely on an exception to spot
            // a bad tree.
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            configPointSchema_stack.pop();
        }
    }
    // $ANTLR end "configPointSchema"


    // $ANTLR start "configurationSchema"
    public final void configurationSchema() throws RecognitionException {
        try {
            // Picks the branch from the type of the next node alone: MAPSCHEMA goes to mapSchema,
            // LISTSCHEMA to listSchema, and any other type raises NoViableAltException, which the
            // catch below handles.
            int alt1=2;
            int LA1_0 = input.LA(1);

            if ( (LA1_0==MAPSCHEMA) ) {
                alt1=1;
            }
            else if ( (LA1_0==LISTSCHEMA) ) {
                alt1=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("60:1: configurationSchema : ( mapSchema | listSchema );", 1, 0, input);

                throw nvae;
            }
            switch (alt1) {
                case 1 :
                    {
                    pushFollow(FOLLOW_mapSchema_in_configurationSchema91);
                    mapSchema();

                    _fsp--;

                    // Moves the map validator onto the shared configurationSchemaStack, so callers
                    // only ever need to pop that one stack, whichever branch was taken.
                    configurationSchemaStack.push(mapStack.pop());

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_listSchema_in_configurationSchema97);
                    listSchema();

                    _fsp--;

                    // Same hand-off as the map branch, for the list validator built by listSchema.
                    configurationSchemaStack.push(listStack.pop());

                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            // Reports and recovers just like configPointSchema, without pushing anything onto
            // configurationSchemaStack.
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "configurationSchema"


    protected static class mapSchema_scope {
        /**
         * Key to validator for one map level, filled by mapletSchema through
         * mapSchema_stack.peek(). Because it is a HashMap, a key that appears twice keeps only the
         * validator of its last maplet.
         */
        Map<String, ConfigValidator> validatorMap;
    }
    /**
     * Nested maps push their own scope here, so peek always returns the innermost map currently
     * being walked.
     */
    protected Stack<mapSchema_scope> mapSchema_stack = new Stack<mapSchema_scope>();


    // $ANTLR start "mapSchema"
    public final void mapSchema() throws RecognitionException {
        // A new scope and a new HashMap are created on every call, so a map nested inside another
        // map's value never writes into its parent's entries.
        mapSchema_stack.push(new mapSchema_scope());


        	mapSchema_stack.peek().validatorMap = new HashMap<String, ConfigValidator>();


        try {
            {
            match(input,MAPSCHEMA,FOLLOW_MAPSCHEMA_in_mapSchema127); 

            match(input, Token.DOWN, null); 
            // Counts the maplets matched so far. The loop must run at least once, and a MAPSCHEMA
            // node whose first child is not a MAPLETSCHEMA raises EarlyExitException.
            int cnt2=0;
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                // The loop goes on while the next child is a MAPLETSCHEMA, and any other type
                // stops it, after which UP has to match.
                if ( (LA2_0==MAPLETSCHEMA) ) {
                    alt2=1;
                }


                switch (alt2) {
            	case 1 :
            	    {
            	    pushFollow(FOLLOW_mapletSchema_in_mapSchema129);
            	    mapletSchema();

            	    _fsp--;


            	    }
            	    break;

            	default :
            	    // With at least one maplet already matched, a non-maplet ends the list
            	    // normally, and with none matched the rule fails.
            	    if ( cnt2 >= 1 ) break loop2;
                        EarlyExitException eee =
                            new EarlyExitException(2, input);
                        throw eee;
                }
                cnt2++;
            } while (true);


            // Requires that only maplets appear under MAPSCHEMA, since any other child left over
            // makes this match fail.
            match(input, Token.UP, null); 


            		// Built after UP, so the validator receives the map holding every maplet of
            		// this level. Its entries come from the HashMap, so their order is not kept.
            		mapStack.push(new StandardMapConfigNodeValidator(mapSchema_stack.peek().validatorMap));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            mapSchema_stack.pop();
        }
    }
    // $ANTLR end "mapSchema"


    protected static class mapletSchema_scope {
        /**
         * Name of the entry, written by key(), and the validator for its value, taken from
         * valueStack.
         */
        String key;
        ConfigValidator valueValidator;
    }
    protected Stack<mapletSchema_scope> mapletSchema_stack = new Stack<mapletSchema_scope>();


    // $ANTLR start "mapletSchema"
    public final void mapletSchema() throws RecognitionException {
        // Pushed before key() runs, because key() writes into this scope through peek().
        mapletSchema_stack.push(new mapletSchema_scope());

        try {
            {
            match(input,MAPLETSCHEMA,FOLLOW_MAPLETSCHEMA_in_mapletSchema154); 

            match(input, Token.DOWN, null); 
            // The key child must come before the value schema, because key() stores its text into
            // the current maplet scope and valueSchema reads nothing from it.
            pushFollow(FOLLOW_key_in_mapletSchema156);
            key();

            _fsp--;

            pushFollow(FOLLOW_valueSchema_in_mapletSchema158);
            // valueSchema may recurse into a whole nested map or list. Nested maplets push and pop
            // their own scopes, so on return peek() again gives this maplet's scope.
            valueSchema();

            _fsp--;

            // Takes the single validator valueSchema left for this entry.
            mapletSchema_stack.peek().valueValidator = valueStack.pop();

            match(input, Token.UP, null); 


            		// Adds the entry to the nearest enclosing map scope, which is the map this
            		// maplet sits in. For a schema {a:{b:String}}, entry b lands in the inner map,
            		// and entry a maps to the inner map's finished validator.
            		mapSchema_stack.peek().validatorMap.put(mapletSchema_stack.peek().key, mapletSchema_stack.peek().valueValidator);

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            mapletSchema_stack.pop();
        }
    }
    // $ANTLR end "mapletSchema"


    // $ANTLR start "valueSchema"
    public final void valueSchema() throws RecognitionException {
        try {
            // A STRINGSCHEMA node gives a scalar string validator, while a MAPSCHEMA or LISTSCHEMA
            // node recurses through configurationSchema. That recursion is what lets maps and
            // lists nest to any depth.
            int alt3=2;
            int LA3_0 = input.LA(1);

            if ( (LA3_0==STRINGSCHEMA) ) {
                alt3=1;
            }
            else if ( (LA3_0==MAPSCHEMA||LA3_0==LISTSCHEMA) ) {
                alt3=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("88:1: valueSchema : ( stringSchema | configurationSchema );", 3, 0, input);

                throw nvae;
            }
            switch (alt3) {
                case 1 :
                    {
                    pushFollow(FOLLOW_stringSchema_in_valueSchema173);
                    stringSchema();

                    _fsp--;

                    // Moves the top string-rule result onto valueStack, where mapletSchema or
                    // listSchema picks it up.
                    valueStack.push(stringStack.pop());

                    }
                    break;
                case 2 :
                    {
                    pushFollow(FOLLOW_configurationSchema_in_valueSchema179);
                    configurationSchema();

                    _fsp--;

                    // Moves the nested map or list validator onto valueStack, so callers treat
                    // scalar and nested values the same way.
                    valueStack.push(configurationSchemaStack.pop());

                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "valueSchema"


    // $ANTLR start "listSchema"
    public final void listSchema() throws RecognitionException {
        // A LISTSCHEMA node has exactly one child, the schema every element of the list must meet.
        // The list length is not part of the schema.
        try {
            {
            match(input,LISTSCHEMA,FOLLOW_LISTSCHEMA_in_listSchema200); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_valueSchema_in_listSchema202);
            // A second child under LISTSCHEMA is not matched here and makes the UP match below
            // fail.
            valueSchema();

            _fsp--;

            match(input, Token.UP, null); 


            		// Wraps the element validator that valueSchema left on valueStack. For
            		// example, a list of maps gets the map validator as its element rule.
            		listStack.push(new StandardListConfigNodeValidator(valueStack.pop()));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "listSchema"


    // $ANTLR start "key"
    public final void key() throws RecognitionException {
        // Matches KEY with a single IDENTIFIER child and hands that identifier's text to the
        // enclosing maplet.
        CommonTree IDENTIFIER2=null;

        try {
            {
            match(input,KEY,FOLLOW_KEY_in_key218); 

            match(input, Token.DOWN, null); 
            // Captured before match, for the same reason as in configPointSchema.
            IDENTIFIER2=(CommonTree)input.LT(1);
            match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_key220); 

            match(input, Token.UP, null); 


            		// Written after UP, into the innermost maplet scope, so key() must only be
            		// called from mapletSchema.
            		mapletSchema_stack.peek().key = IDENTIFIER2.getText();

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "key"


    // $ANTLR start "stringSchema"
    public final void stringSchema() throws RecognitionException {
        try {
            {
            // The STRINGSCHEMA node may be a leaf. Children are checked in a fixed order:
            // anyString, enumeration, integer, integerRange, version, versionRange, with each one
            // optional and taken at most once. A child out of that order is left unmatched, so the
            // closing UP fails.
            match(input,STRINGSCHEMA,FOLLOW_STRINGSCHEMA_in_stringSchema242); 

            // the children of the string schema node are optional
            if ( input.LA(1)==Token.DOWN ) {
                match(input, Token.DOWN, null); 
                int alt4=2;
                int LA4_0 = input.LA(1);

                // Each optional child is decided on the next node type alone, and when it does not
                // match, the check moves on to the next kind in the order.
                if ( (LA4_0==ANYSTRING) ) {
                    alt4=1;
                }
                switch (alt4) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_anyString_in_stringSchema247);
                        anyString();

                        _fsp--;

                        // Moves the any-string validator onto stringStack for valueSchema to take.
                        stringStack.push(anyStringStack.pop());

                        }
                        break;

                }

                int alt5=2;
                int LA5_0 = input.LA(1);

                // An ENUM child is matched only if it comes after any ANYSTRING child, because of
                // the fixed check order.
                if ( (LA5_0==ENUM) ) {
                    alt5=1;
                }
                switch (alt5) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_enumeration_in_stringSchema266);
                        enumeration();

                        _fsp--;

                        // Moves the enumeration validator, built from the listed identifiers, onto
                        // stringStack.
                        stringStack.push(enumerationStack.pop());

                        }
                        break;

                }

                int alt6=2;
                int LA6_0 = input.LA(1);

                // Checked after the enumeration, so an INTEGER child must follow ANYSTRING and
                // ENUM when those are present.
                if ( (LA6_0==INTEGER) ) {
                    alt6=1;
                }
                switch (alt6) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_integer_in_stringSchema286);
                        integer();

                        _fsp--;

                        // Moves the integer validator onto stringStack.
                        stringStack.push(integerStack.pop());

                        }
                        break;

                }

                int alt7=2;
                int LA7_0 = input.LA(1);

                // An INTEGERRANGE child is checked after INTEGER, so a schema may carry both the
                // plain integer check and a range.
                if ( (LA7_0==INTEGERRANGE) ) {
                    alt7=1;
                }
                switch (alt7) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_integerRange_in_stringSchema305);
                        integerRange();

                        _fsp--;

                        // Moves the integer range validator onto stringStack.
                        stringStack.push(integerRangeStack.pop());

                        }
                        break;

                }

                int alt8=2;
                int LA8_0 = input.LA(1);

                // The two version checks come last, after every integer check.
                if ( (LA8_0==VERSION) ) {
                    alt8=1;
                }
                switch (alt8) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_version_in_stringSchema324);
                        version();

                        _fsp--;

                        // Moves the version validator onto stringStack.
                        stringStack.push(versionStack.pop());

                        }
                        break;

                }

                int alt9=2;
                int LA9_0 = input.LA(1);

                // VERSIONRANGE is the final optional child, and nothing is accepted after it.
                if ( (LA9_0==VERSIONRANGE) ) {
                    alt9=1;
                }
                switch (alt9) {
                    case 1 :
                        {
                        pushFollow(FOLLOW_versionRange_in_stringSchema343);
                        versionRange();

                        _fsp--;

                        // Moves the version range validator onto stringStack.
                        stringStack.push(versionRangeStack.pop());

                        }
                        break;

                }


                // Closes the child block. Any node left that matched none of the six checks makes
                // this match fail.
                match(input, Token.UP, null); 
            }

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "stringSchema"


    // $ANTLR start "anyString"
    public final void anyString() throws RecognitionException {
        try {
            {
            // ANYSTRING is a leaf with no children, so there is no DOWN or UP to match.
            match(input,ANYSTRING,FOLLOW_ANYSTRING_in_anyString367); 


            		// The validator takes no arguments, because an ANYSTRING node carries no data.
            		anyStringStack.push(new StandardScalarConfigNodeValidator());

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "anyString"


    protected static class enumeration_scope {
        /**
         * A set, so duplicate identifiers collapse: the names a, a, b give the two values {a, b}.
         */
        Set<String> values;
    }
    protected Stack<enumeration_scope> enumeration_stack = new Stack<enumeration_scope>();


    // $ANTLR start "enumeration"
    public final void enumeration() throws RecognitionException {
        // A new scope and a new set are created on every call.
        enumeration_stack.push(new enumeration_scope());

        CommonTree IDENTIFIER3=null;


        	enumeration_stack.peek().values = new HashSet<String>();


        try {
            {
            match(input,ENUM,FOLLOW_ENUM_in_enumeration400); 

            match(input, Token.DOWN, null); 
            // Counts the identifiers matched so far. At least one is required, and an ENUM whose
            // first child is not an IDENTIFIER raises EarlyExitException.
            int cnt10=0;
            loop10:
            do {
                int alt10=2;
                int LA10_0 = input.LA(1);

                // Identifiers are taken while they keep coming, and the first node of any other
                // type ends the loop.
                if ( (LA10_0==IDENTIFIER) ) {
                    alt10=1;
                }


                switch (alt10) {
            	case 1 :
            	    {
            	    IDENTIFIER3=(CommonTree)input.LT(1);
            	    match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_enumeration404); 

            	    		// Stores the identifier's raw text, so values are case-sensitive and
            	    		// kept exactly as written.
            	    		enumeration_stack.peek().values.add(IDENTIFIER3.getText());
            	    	

            	    }
            	    break;

            	default :
            	    // Stops normally once at least one value has been taken.
            	    if ( cnt10 >= 1 ) break loop10;
                        EarlyExitException eee =
                            new EarlyExitException(10, input);
                        throw eee;
                }
                cnt10++;
            } while (true);


            match(input, Token.UP, null); 


            		// Built after UP, so the validator gets every listed value. A HashSet keeps no
            		// order.
            		enumerationStack.push(new StandardEnumerationConfigNodeValidator(enumeration_stack.peek().values));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            enumeration_stack.pop();
        }
    }
    // $ANTLR end "enumeration"


    // $ANTLR start "integer"
    public final void integer() throws RecognitionException {
        try {
            {
            // INTEGER is a leaf with no children.
            match(input,INTEGER,FOLLOW_INTEGER_in_integer422); 


            		// The validator takes no arguments, because the node carries no bounds.
            		integerStack.push(new StandardIntegerConfigNodeValidator());

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "integer"


    protected static class integerRange_scope {
        /**
         * Bounds filled by integerRangeStart and integerRangeEnd. The Inc flags are true for the
         * inclusive forms (INTGE, INTLE) and false for the exclusive ones (INTG, INTL).
         */
        int floor;
        boolean floorInc;
        int ceiling;
        boolean ceilingInc;
    }
    protected Stack<integerRange_scope> integerRange_stack = new Stack<integerRange_scope>();


    // $ANTLR start "integerRange"
    public final void integerRange() throws RecognitionException {
        // The scope is pushed first so that the start and end rules can write into it through
        // peek().
        integerRange_stack.push(new integerRange_scope());


        try {
            {
            match(input,INTEGERRANGE,FOLLOW_INTEGERRANGE_in_integerRange448); 

            match(input, Token.DOWN, null); 
            // The start child must come before the end child: integerRangeStart sets floor and
            // floorInc, and integerRangeEnd sets ceiling and ceilingInc.
            pushFollow(FOLLOW_integerRangeStart_in_integerRange450);
            integerRangeStart();

            _fsp--;

            pushFollow(FOLLOW_integerRangeEnd_in_integerRange452);
            integerRangeEnd();

            _fsp--;


            match(input, Token.UP, null); 


            		// The range is built from the four scope values in floor, floorInc, ceiling,
            		// ceilingInc order. For example, INTGE 1 POSITIVE followed by INTL 10 POSITIVE
            		// gives Range(1, true, 10, false).
            		integerRangeStack.push(new StandardIntegerRangeConfigNodeValidator(
            				new Range(integerRange_stack.peek().floor, integerRange_stack.peek().floorInc, integerRange_stack.peek().ceiling, integerRange_stack.peek().ceilingInc)
            				));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            integerRange_stack.pop();
        }
    }
    // $ANTLR end "integerRange"


    // $ANTLR start "integerRangeStart"
    public final void integerRangeStart() throws RecognitionException {
        // Holds the NUMBER node of whichever branch is taken, read before match consumes it.
        CommonTree NUMBER4=null;
        CommonTree NUMBER5=null;

        try {
            int alt13=2;
            int LA13_0 = input.LA(1);

            // INTGE gives an inclusive floor and INTG an exclusive one. Any other node type raises
            // NoViableAltException, which the catch below handles.
            if ( (LA13_0==INTGE) ) {
                alt13=1;
            }
            else if ( (LA13_0==INTG) ) {
                alt13=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("146:1: integerRangeStart : ( ^( INTGE NUMBER ( POSITIVE | NEGATIVE ) ) | ^( INTG NUMBER ( POSITIVE | NEGATIVE ) ) );", 13, 0, input);

                throw nvae;
            }
            switch (alt13) {
                case 1 :
                    {
                    match(input,INTGE,FOLLOW_INTGE_in_integerRangeStart467); 

                    match(input, Token.DOWN, null); 
                    NUMBER4=(CommonTree)input.LT(1);
                    match(input,NUMBER,FOLLOW_NUMBER_in_integerRangeStart469); 

                    		// The magnitude is parsed first and the sign comes from the next
                    		// child. Text that does not fit an int makes parseInt throw
                    		// NumberFormatException, which is not a RecognitionException, so it
                    		// escapes this walker, with the finally blocks still popping every
                    		// scope.
                    		integerRange_stack.peek().floor = Integer.parseInt(NUMBER4.getText());
                    		integerRange_stack.peek().floorInc = true;
                    	
                    // A sign child is required after the number, and a node that is neither
                    // POSITIVE nor NEGATIVE raises NoViableAltException.
                    int alt11=2;
                    int LA11_0 = input.LA(1);

                    if ( (LA11_0==POSITIVE) ) {
                        alt11=1;
                    }
                    else if ( (LA11_0==NEGATIVE) ) {
                        alt11=2;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("146:129: ( POSITIVE | NEGATIVE )", 11, 0, input);

                        throw nvae;
                    }
                    switch (alt11) {
                        case 1 :
                            {
                            // POSITIVE needs no action, because the parsed magnitude is already
                            // the floor.
                            match(input,POSITIVE,FOLLOW_POSITIVE_in_integerRangeStart474); 

                            }
                            break;
                        case 2 :
                            {
                            match(input,NEGATIVE,FOLLOW_NEGATIVE_in_integerRangeStart478); 

                            		// Negates the stored magnitude, so NUMBER 5 followed by
                            		// NEGATIVE gives a floor of -5.
                            		integerRange_stack.peek().floor = -integerRange_stack.peek().floor;
                            	

                            }
                            break;

                    }


                    match(input, Token.UP, null); 


                    }
                    break;
                case 2 :
                    {
                    match(input,INTG,FOLLOW_INTG_in_integerRangeStart492); 

                    match(input, Token.DOWN, null); 
                    NUMBER5=(CommonTree)input.LT(1);
                    match(input,NUMBER,FOLLOW_NUMBER_in_integerRangeStart494); 

                    		// Same as the INTGE branch, except that the floor is marked exclusive.
                    		integerRange_stack.peek().floor = Integer.parseInt(NUMBER5.getText());
                    		integerRange_stack.peek().floorInc = false;
                    	
                    int alt12=2;
                    int LA12_0 = input.LA(1);

                    if ( (LA12_0==POSITIVE) ) {
                        alt12=1;
                    }
                    else if ( (LA12_0==NEGATIVE) ) {
                        alt12=2;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("147:111: ( POSITIVE | NEGATIVE )", 12, 0, input);

                        throw nvae;
                    }
                    switch (alt12) {
                        case 1 :
                            {
                            match(input,POSITIVE,FOLLOW_POSITIVE_in_integerRangeStart499); 

                            }
                            break;
                        case 2 :
                            {
                            match(input,NEGATIVE,FOLLOW_NEGATIVE_in_integerRangeStart503); 

                            		// Negates the exclusive floor, so INTG 3 NEGATIVE means
                            		// strictly greater than -3.
                            		integerRange_stack.peek().floor = -integerRange_stack.peek().floor;
                            	

                            }
                            break;

                    }


                    match(input, Token.UP, null); 


                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "integerRangeStart"


    // $ANTLR start "integerRangeEnd"
    public final void integerRangeEnd() throws RecognitionException {
        // Holds the NUMBER node of whichever branch is taken, mirroring integerRangeStart.
        CommonTree NUMBER6=null;
        CommonTree NUMBER7=null;

        try {
            int alt16=2;
            int LA16_0 = input.LA(1);

            // INTLE gives an inclusive ceiling and INTL an exclusive one. Any other type raises
            // NoViableAltException.
            if ( (LA16_0==INTLE) ) {
                alt16=1;
            }
            else if ( (LA16_0==INTL) ) {
                alt16=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("150:1: integerRangeEnd : ( ^( INTLE NUMBER ( POSITIVE | NEGATIVE ) ) | ^( INTL NUMBER ( POSITIVE | NEGATIVE ) ) );", 16, 0, input);

                throw nvae;
            }
            switch (alt16) {
                case 1 :
                    {
                    match(input,INTLE,FOLLOW_INTLE_in_integerRangeEnd521); 

                    match(input, Token.DOWN, null); 
                    NUMBER6=(CommonTree)input.LT(1);
                    match(input,NUMBER,FOLLOW_NUMBER_in_integerRangeEnd523); 

                    		// Parsed as a magnitude, with the same NumberFormatException behaviour
                    		// as for the floor.
                    		integerRange_stack.peek().ceiling = Integer.parseInt(NUMBER6.getText());
                    		integerRange_stack.peek().ceilingInc = true;
                    	
                    int alt14=2;
                    int LA14_0 = input.LA(1);

                    if ( (LA14_0==POSITIVE) ) {
                        alt14=1;
                    }
                    else if ( (LA14_0==NEGATIVE) ) {
                        alt14=2;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("150:131: ( POSITIVE | NEGATIVE )", 14, 0, input);

                        throw nvae;
                    }
                    switch (alt14) {
                        case 1 :
                            {
                            match(input,POSITIVE,FOLLOW_POSITIVE_in_integerRangeEnd528); 

                            }
                            break;
                        case 2 :
                            {
                            match(input,NEGATIVE,FOLLOW_NEGATIVE_in_integerRangeEnd532); 

                            		// Negates the stored ceiling, so INTLE 2 NEGATIVE gives an
                            		// inclusive ceiling of -2.
                            		integerRange_stack.peek().ceiling = -integerRange_stack.peek().ceiling;
                            	

                            }
                            break;

                    }


                    match(input, Token.UP, null); 


                    }
                    break;
                case 2 :
                    {
                    match(input,INTL,FOLLOW_INTL_in_integerRangeEnd546); 

                    match(input, Token.DOWN, null); 
                    NUMBER7=(CommonTree)input.LT(1);
                    match(input,NUMBER,FOLLOW_NUMBER_in_integerRangeEnd548); 

                    		// Same as the INTLE branch, except that the ceiling is marked
                    		// exclusive.
                    		integerRange_stack.peek().ceiling = Integer.parseInt(NUMBER7.getText());
                    		integerRange_stack.peek().ceilingInc = false;
                    	
                    int alt15=2;
                    int LA15_0 = input.LA(1);

                    if ( (LA15_0==POSITIVE) ) {
                        alt15=1;
                    }
                    else if ( (LA15_0==NEGATIVE) ) {
                        alt15=2;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("151:115: ( POSITIVE | NEGATIVE )", 15, 0, input);

                        throw nvae;
                    }
                    switch (alt15) {
                        case 1 :
                            {
                            match(input,POSITIVE,FOLLOW_POSITIVE_in_integerRangeEnd553); 

                            }
                            break;
                        case 2 :
                            {
                            match(input,NEGATIVE,FOLLOW_NEGATIVE_in_integerRangeEnd557); 

                            		// Negates the exclusive ceiling, so INTL 7 NEGATIVE means
                            		// strictly less than -7.
                            		integerRange_stack.peek().ceiling = -integerRange_stack.peek().ceiling;
                            	

                            }
                            break;

                    }


                    match(input, Token.UP, null); 


                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "integerRangeEnd"


    // $ANTLR start "version"
    public final void version() throws RecognitionException {
        try {
            {
            // VERSION is a leaf with no children.
            match(input,VERSION,FOLLOW_VERSION_in_version573); 

             
            		// The validator takes no arguments, because the node carries no bounds.
            		versionStack.push(new StandardVersionConfigNodeValidator());

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "version"


    protected static class versionValue_scope {
        /**
         * Version numbers in the order they appear in the tree, for example [1, 2, 0].
         */
        List<Integer> components;
    }
    protected Stack<versionValue_scope> versionValue_stack = new Stack<versionValue_scope>();


    // $ANTLR start "versionValue"
    public final void versionValue() throws RecognitionException {
        versionValue_stack.push(new versionValue_scope());

        CommonTree NUMBER8=null;


        	// A new list is created on every call, because versionRangeStart and versionRangeEnd
        	// each call this rule once.
        	versionValue_stack.peek().components = new ArrayList<Integer>();


        try {
            {
            match(input,VERSIONVALUE,FOLLOW_VERSIONVALUE_in_versionValue603); 

            match(input, Token.DOWN, null); 
            // Counts the numbers matched so far. At least one is required, otherwise
            // EarlyExitException is raised.
            int cnt17=0;
            loop17:
            do {
                int alt17=2;
                int LA17_0 = input.LA(1);

                // NUMBER children are taken in order, and any other node ends the loop.
                if ( (LA17_0==NUMBER) ) {
                    alt17=1;
                }


                switch (alt17) {
            	case 1 :
            	    {
            	    NUMBER8=(CommonTree)input.LT(1);
            	    match(input,NUMBER,FOLLOW_NUMBER_in_versionValue607); 

            	    		// Each component is parsed with parseInt, so a component too large for
            	    		// an int throws NumberFormatException out of the walker.
            	    		versionValue_stack.peek().components.add(Integer.parseInt(NUMBER8.getText()));
            	    	

            	    }
            	    break;

            	default :
            	    // Stops normally once at least one component has been taken.
            	    if ( cnt17 >= 1 ) break loop17;
                        EarlyExitException eee =
                            new EarlyExitException(17, input);
                        throw eee;
                }
                cnt17++;
            } while (true);


            match(input, Token.UP, null); 


            		// For example, a VERSIONVALUE with children 1, 2 and 0 yields new Version([1,
            		// 2, 0]), which the calling range rule pops at once.
            		versionValueStack.push(new Version(versionValue_stack.peek().components));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            versionValue_stack.pop();
        }
    }
    // $ANTLR end "versionValue"


    protected static class versionRange_scope {
        /**
         * Version bounds and their inclusive flags, filled by versionRangeStart and
         * versionRangeEnd.
         */
        Version floor;
        boolean floorInc;
        Version ceiling;
        boolean ceilingInc;
    }
    protected Stack<versionRange_scope> versionRange_stack = new Stack<versionRange_scope>();


    // $ANTLR start "versionRange"
    public final void versionRange() throws RecognitionException {
        // Pushed first so the start and end rules can write into it through peek().
        versionRange_stack.push(new versionRange_scope());


        try {
            {
            match(input,VERSIONRANGE,FOLLOW_VERSIONRANGE_in_versionRange638); 

            match(input, Token.DOWN, null); 
            // The start child must come first. Each of the two rules calls versionValue and pops
            // its result before the other runs, so versionValueStack never holds more than the
            // bound being built.
            pushFollow(FOLLOW_versionRangeStart_in_versionRange640);
            versionRangeStart();

            _fsp--;

            pushFollow(FOLLOW_versionRangeEnd_in_versionRange642);
            versionRangeEnd();

            _fsp--;


            match(input, Token.UP, null); 


            		// The range is built in the same argument order as the integer range. For
            		// example, VERGE 1.0 followed by VERL 2.0 gives Range(1.0, true, 2.0, false).
            		versionRangeStack.push(new StandardVersionRangeConfigNodeValidator(
            				new Range(versionRange_stack.peek().floor, versionRange_stack.peek().floorInc, versionRange_stack.peek().ceiling, versionRange_stack.peek().ceilingInc)
            				));

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
        finally {
        	// do for sure before leaving
            versionRange_stack.pop();
        }
    }
    // $ANTLR end "versionRange"


    // $ANTLR start "versionRangeStart"
    public final void versionRangeStart() throws RecognitionException {
        try {
            int alt18=2;
            int LA18_0 = input.LA(1);

            // VERGE gives an inclusive floor and VERG an exclusive one. Any other type raises
            // NoViableAltException.
            if ( (LA18_0==VERGE) ) {
                alt18=1;
            }
            else if ( (LA18_0==VERG) ) {
                alt18=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("184:1: versionRangeStart : ( ^( VERGE versionValue ) | ^( VERG versionValue ) );", 18, 0, input);

                throw nvae;
            }
            switch (alt18) {
                case 1 :
                    {
                    match(input,VERGE,FOLLOW_VERGE_in_versionRangeStart657); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_versionValue_in_versionRangeStart659);
                    versionValue();

                    _fsp--;

                    // Takes the Version that versionValue has just pushed and marks the floor
                    // inclusive.
                    versionRange_stack.peek().floor = versionValueStack.pop(); versionRange_stack.peek().floorInc = true;

                    match(input, Token.UP, null); 


                    }
                    break;
                case 2 :
                    {
                    match(input,VERG,FOLLOW_VERG_in_versionRangeStart672); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_versionValue_in_versionRangeStart674);
                    versionValue();

                    _fsp--;

                    // Same as the VERGE branch, except that the floor is marked exclusive.
                    versionRange_stack.peek().floor = versionValueStack.pop(); versionRange_stack.peek().floorInc = false;

                    match(input, Token.UP, null); 


                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "versionRangeStart"


    // $ANTLR start "versionRangeEnd"
    public final void versionRangeEnd() throws RecognitionException {
        try {
            int alt19=2;
            int LA19_0 = input.LA(1);

            // VERLE gives an inclusive ceiling and VERL an exclusive one. Any other type raises
            // NoViableAltException.
            if ( (LA19_0==VERLE) ) {
                alt19=1;
            }
            else if ( (LA19_0==VERL) ) {
                alt19=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("188:1: versionRangeEnd : ( ^( VERLE versionValue ) | ^( VERL versionValue ) );", 19, 0, input);

                throw nvae;
            }
            switch (alt19) {
                case 1 :
                    {
                    match(input,VERLE,FOLLOW_VERLE_in_versionRangeEnd692); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_versionValue_in_versionRangeEnd694);
                    versionValue();

                    _fsp--;

                    // Takes the Version that versionValue has just pushed and marks the ceiling
                    // inclusive.
                    versionRange_stack.peek().ceiling = versionValueStack.pop(); versionRange_stack.peek().ceilingInc = true;

                    match(input, Token.UP, null); 


                    }
                    break;
                case 2 :
                    {
                    match(input,VERL,FOLLOW_VERL_in_versionRangeEnd707); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_versionValue_in_versionRangeEnd709);
                    versionValue();

                    _fsp--;

                    // Same as the VERLE branch, except that the ceiling is marked exclusive.
                    versionRange_stack.peek().ceiling = versionValueStack.pop(); versionRange_stack.peek().ceilingInc = false;

                    match(input, Token.UP, null); 


                    }
                    break;

            }

        }

        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);

        }
    }
    // $ANTLR end "versionRangeEnd"
 

    public static final BitSet FOLLOW_ConfigPointSchema_in_configPointSchema59 = new BitSet(new long[]{0x0000000000000004L});
    /**
     * Follow sets passed to match and pushFollow, one for each place a node or rule is matched.
     * The runtime's error recovery reads them to decide where to resume after a mismatch, and none
     * of the validator building depends on them.
     */
    public static final BitSet FOLLOW_IDENTIFIER_in_configPointSchema62 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_configurationSchema_in_configPointSchema71 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_mapSchema_in_configurationSchema91 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_listSchema_in_configurationSchema97 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_MAPSCHEMA_in_mapSchema127 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_mapletSchema_in_mapSchema129 = new BitSet(new long[]{0x0000000000000048L});
    public static final BitSet FOLLOW_MAPLETSCHEMA_in_mapletSchema154 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_key_in_mapletSchema156 = new BitSet(new long[]{0x00000000000002A0L});
    public static final BitSet FOLLOW_valueSchema_in_mapletSchema158 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_stringSchema_in_valueSchema173 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_configurationSchema_in_valueSchema179 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_LISTSCHEMA_in_listSchema200 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_valueSchema_in_listSchema202 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_KEY_in_key218 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_IDENTIFIER_in_key220 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_STRINGSCHEMA_in_stringSchema242 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_anyString_in_stringSchema247 = new BitSet(new long[]{0x0000000000603808L});
    public static final BitSet FOLLOW_enumeration_in_stringSchema266 = new BitSet(new long[]{0x0000000000603008L});
    public static final BitSet FOLLOW_integer_in_stringSchema286 = new BitSet(new long[]{0x0000000000602008L});
    public static final BitSet FOLLOW_integerRange_in_stringSchema305 = new BitSet(new long[]{0x0000000000600008L});
    public static final BitSet FOLLOW_version_in_stringSchema324 = new BitSet(new long[]{0x0000000000400008L});
    public static final BitSet FOLLOW_versionRange_in_stringSchema343 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_ANYSTRING_in_anyString367 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ENUM_in_enumeration400 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_IDENTIFIER_in_enumeration404 = new BitSet(new long[]{0x0000000010000008L});
    public static final BitSet FOLLOW_INTEGER_in_integer422 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_INTEGERRANGE_in_integerRange448 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_integerRangeStart_in_integerRange450 = new BitSet(new long[]{0x0000000000030000L});
    public static final BitSet FOLLOW_integerRangeEnd_in_integerRange452 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_INTGE_in_integerRangeStart467 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_NUMBER_in_integerRangeStart469 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_POSITIVE_in_integerRangeStart474 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NEGATIVE_in_integerRangeStart478 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_INTG_in_integerRangeStart492 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_NUMBER_in_integerRangeStart494 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_POSITIVE_in_integerRangeStart499 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NEGATIVE_in_integerRangeStart503 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_INTLE_in_integerRangeEnd521 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_NUMBER_in_integerRangeEnd523 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_POSITIVE_in_integerRangeEnd528 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NEGATIVE_in_integerRangeEnd532 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_INTL_in_integerRangeEnd546 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_NUMBER_in_integerRangeEnd548 = new BitSet(new long[]{0x0000000000180000L});
    public static final BitSet FOLLOW_POSITIVE_in_integerRangeEnd553 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_NEGATIVE_in_integerRangeEnd557 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_VERSION_in_version573 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_VERSIONVALUE_in_versionValue603 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_NUMBER_in_versionValue607 = new BitSet(new long[]{0x0000000080000008L});
    public static final BitSet FOLLOW_VERSIONRANGE_in_versionRange638 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_versionRangeStart_in_versionRange640 = new BitSet(new long[]{0x000000000C000000L});
    public static final BitSet FOLLOW_versionRangeEnd_in_versionRange642 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_VERGE_in_versionRangeStart657 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_versionValue_in_versionRangeStart659 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_VERG_in_versionRangeStart672 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_versionValue_in_versionRangeStart674 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_VERLE_in_versionRangeEnd692 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_versionValue_in_versionRangeEnd694 = new BitSet(new long[]{0x0000000000000008L});
    public static final BitSet FOLLOW_VERL_in_versionRangeEnd707 = new BitSet(new long[]{0x0000000000000004L});
    public static final BitSet FOLLOW_versionValue_in_versionRangeEnd709 = new BitSet(new long[]{0x0000000000000008L});
}
