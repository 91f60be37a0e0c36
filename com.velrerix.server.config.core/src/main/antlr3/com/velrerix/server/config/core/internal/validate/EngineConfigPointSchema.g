grammar EngineConfigPointSchema;

// The tree this grammar builds is read by the committed EngineConfigPointSchemaWalker: its token types
// (tokens{} in this order, then the lexer rules, then the literals in order of first use) must stay
// those the walker was generated with.
//
// A schema names its config point and describes the point's map, e.g.
//   profile : { version : versionNumber [1.0.0, 2.0.0), name : String, subsystems : [ String ],
//               level : Enumeration [ low, high ], port : Int [1, 65535], timeout : Int (-1, 10] }
// '[' and ']' bound ranges inclusively, '(' and ')' exclusively.

options {
    output = AST;
}

tokens {
    ConfigPointSchema;
    MAPSCHEMA;
    MAPLETSCHEMA;
    LISTSCHEMA;
    KEY;
    STRINGSCHEMA;
    ANYSTRING;
    ENUM;
    INTEGER;
    INTEGERRANGE;
    INTGE;
    INTG;
    INTLE;
    INTL;
    SIGNED;
    NEGATIVE;
    POSITIVE;
    VERSION;
    VERSIONRANGE;
    VERSIONVALUE;
    VERGE;
    VERG;
    VERLE;
    VERL;
}

@header {
package com.velrerix.server.config.core.internal.validate;
}

@lexer::header {
package com.velrerix.server.config.core.internal.validate;
}

@members {
    // A syntax error ends the parse: the rules rethrow it instead of recovering.
    public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int ttype, BitSet follow) throws RecognitionException {
        throw e;
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

configPointSchema
    : IDENTIFIER ':' configurationSchema EOF -> ^(ConfigPointSchema IDENTIFIER configurationSchema)
    ;

// Token types follow the order of first mention: IDENTIFIER (in the start rule above), then the lexer
// rules' tokens, then the literals.

IDENTIFIER : ALPHA (ALPHA | DIGIT)* ;

fragment ALPHA : 'a'..'z' | 'A'..'Z' | '_' ;

fragment DIGIT : '0'..'9' ;

NUMBER : DIGIT+ ;

COMMENT : '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; } ;

LINE_COMMENT : '//' ~('\n' | '\r')* ('\r'? '\n')? { $channel = HIDDEN; } ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

configurationSchema
    : mapSchema
    | listSchema
    ;

mapSchema
    : '{' mapletSchema (',' mapletSchema)* '}' -> ^(MAPSCHEMA mapletSchema+)
    ;

mapletSchema
    : key ':' valueSchema -> ^(MAPLETSCHEMA key valueSchema)
    ;

valueSchema
    : stringSchema
    | configurationSchema
    ;

listSchema
    : '[' valueSchema ']' -> ^(LISTSCHEMA valueSchema)
    ;

key
    : IDENTIFIER -> ^(KEY IDENTIFIER)
    ;

stringSchema
    : stringType -> ^(STRINGSCHEMA stringType)
    ;

stringType
    : anyString
    | enumeration
    | integer
    | integerRange
    | version
    | versionRange
    ;

anyString
    : ('String' | 'string') -> ANYSTRING
    ;

enumeration
    : ('Enumeration' | 'enumeration') '[' IDENTIFIER (',' IDENTIFIER)* ']' -> ^(ENUM IDENTIFIER+)
    ;

integer
    : ('Int' | 'int') -> INTEGER
    ;

integerRange
    : ('Int' | 'int') integerRangeStart ',' integerRangeEnd -> ^(INTEGERRANGE integerRangeStart integerRangeEnd)
    ;

integerRangeStart
    : '[' '-' NUMBER -> ^(INTGE NUMBER NEGATIVE)
    | '[' NUMBER -> ^(INTGE NUMBER POSITIVE)
    | '(' '-' NUMBER -> ^(INTG NUMBER NEGATIVE)
    | '(' NUMBER -> ^(INTG NUMBER POSITIVE)
    ;

integerRangeEnd
    : '-' NUMBER ']' -> ^(INTLE NUMBER NEGATIVE)
    | NUMBER ']' -> ^(INTLE NUMBER POSITIVE)
    | '-' NUMBER ')' -> ^(INTL NUMBER NEGATIVE)
    | NUMBER ')' -> ^(INTL NUMBER POSITIVE)
    ;

version
    : ('versionNumber' | 'VersionNumber') -> VERSION
    ;

versionRange
    : ('versionNumber' | 'VersionNumber') versionRangeStart ',' versionRangeEnd -> ^(VERSIONRANGE versionRangeStart versionRangeEnd)
    ;

versionValue
    : NUMBER ('.' NUMBER)* -> ^(VERSIONVALUE NUMBER+)
    ;

versionRangeStart
    : '[' versionValue -> ^(VERGE versionValue)
    | '(' versionValue -> ^(VERG versionValue)
    ;

versionRangeEnd
    : versionValue ']' -> ^(VERLE versionValue)
    | versionValue ')' -> ^(VERL versionValue)
    ;
