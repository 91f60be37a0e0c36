grammar JSONDocument;

@header {
package com.velrerix.json.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
}

@lexer::header {
package com.velrerix.json.parser;
}

@members {
    // Any syntax error ends the parse instead of being recovered from.
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }

    public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int ttype, BitSet follow) throws RecognitionException {
        throw e;
    }

    private static String unquote(String text) {
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}

@lexer::members {
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }
}

document returns [Node n]
    : value EOF { $n = $value.n; }
    ;

// JSON null gives a null Node, so a null member reads as absent.
value returns [Node n]
    : STRING { $n = new ScalarNode(ScalarNodeType.String, unquote($STRING.text)); }
    | NUMBER { $n = new ScalarNode(ScalarNodeType.Number, $NUMBER.text); }
    | 'true' { $n = new ScalarNode(ScalarNodeType.Boolean, Boolean.TRUE); }
    | 'false' { $n = new ScalarNode(ScalarNodeType.Boolean, Boolean.FALSE); }
    | 'null'
    | map { $n = $map.n; }
    | list { $n = $list.n; }
    ;

map returns [Node n]
@init { Map<String, Node> nodes = new LinkedHashMap<String, Node>(); }
    : '{' (entry[nodes] (',' entry[nodes])*)? '}' { $n = new MapNode(nodes); }
    ;

entry[Map<String, Node> nodes]
    : STRING ':' value { nodes.put(unquote($STRING.text), $value.n); }
    ;

list returns [Node n]
@init { List<Node> nodes = new ArrayList<Node>(); }
    : '[' (v=value { nodes.add($v.n); } (',' v=value { nodes.add($v.n); })*)? ']' { $n = new ListNode(nodes); }
    ;

STRING : '"' ('\\' ('"' | '\\' | '/' | 'b' | 'f' | 'n' | 'r' | 't' | 'u' HEX HEX HEX HEX) | ~('"' | '\\'))* '"' ;

fragment HEX : '0'..'9' | 'a'..'f' | 'A'..'F' ;

NUMBER : '-'? ('0' | '1'..'9' '0'..'9'*) ('.' '0'..'9'+)? (('e' | 'E') ('+' | '-')? '0'..'9'+)? ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;
