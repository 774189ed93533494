/*
 * Rewrites one SQL statement so that its literal constants become numbered :%qpar(n) placeholders,
 * records the replaced values as parameters, and classifies the statement for the caller. parse is
 * the entry point: it resets the shared state, tokenizes the text, and tries parseExec and then
 * parseCall. Otherwise it classifies the statement by its first token and makes two passes over
 * the tokens, first marking which tokens become parameters and then writing the output. All
 * results live in static fields and in StaticStringBuffer, so each parse overwrites the previous
 * one. Callers read the results through the getters afterwards, and getParameters and
 * getexecParams hand their list over and clear it.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.CacheSqlPreParserConstants;
import com.selberix.jdbc.preparser2.CacheSqlPreparserTokenList;
import com.selberix.jdbc.preparser2.ParseException;
import com.selberix.jdbc.preparser2.StatementTypes;
import com.selberix.jdbc.preparser2.StaticStringBuffer;
import com.selberix.jdbc.preparser2.Token;
import com.selberix.jdbc.preparser2.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds only static members; every method reads and writes the same class-wide state.
 */
public class PreparserA implements StatementTypes, CacheSqlPreParserConstants  {


    // For detection of %EXEC:
    private static ArrayList<ExecParameter> execParams = null;

    /**
     * Precomputed text for placeholder numbers 0 to 20, where each string at an index is that
     * index; larger counts are formatted on demand in appendQParamToOut.
     */
    private static final String[] PLACEHOLDER_NUMBERS = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
            "18", "19", "20" };

    /**
     * When true, double-quoted strings count as identifiers rather than constants, so they are
     * never replaced by placeholders.
     */
    private static boolean delimId;
    /**
     * Zero adds nothing; any nonzero value inserts %ID after SELECT, and the value 2 also inserts
     * %IDADDED after ORDER.
     */
    private static int addRowID;
    private static int statementType;

    private static String optionName;
    private static String optionValue;

    /**
     * Set true at the start of every parse, before any exception can be thrown.
     */
    private static boolean parsed;


    /**
     * Created lazily by addParam; null means no parameter has been recorded since the list was
     * last handed out or reset.
     */
    private static ArrayList<Parameter> parameters;
    /**
     * One SysList object, reused across parses; each parameter written in the output pass adds its
     * type and then its format.
     */
    private static SysList paraminfo;


    /**
     * Counts addParam calls since the last reset and supplies the placeholder number, so the first
     * placeholder is :%qpar(1).
     */
    private static int paramCount = 0;

    private static boolean orderEncountered = false;





    public static boolean parseExec(ArrayList tokens, boolean debug) {
        execParams = null;
        clearBuffer();
        ListIterator it_h;
        Token token;
        it_h = tokens.listIterator(); // first token
        // parse calls this only with at least two tokens, so this first next() always has a token
        // to return.
        token = (Token) it_h.next();
        if (token.kind == LBRACE) { // '{'
	    if(!it_h.hasNext()) return false;  // premature end
	    token = (Token) it_h.next(); // second token
        }

        // Any other head returns false before statementType is touched.
        if (token.kind == TT_EXEC || token.kind == TT_EXECUTE) {
        } else
            return false;

        // Set before the remaining checks, so a later false return still leaves statementType at
        // CALL; parse resets nothing between this and parseCall.
        statementType = CALL;

        if(!it_h.hasNext()) return false;  // premature end

	token = (Token) it_h.next();
	// A query keyword after EXEC is not a procedure call, so the statement is left to the general
	// path in parse.
	if(token.kind == TT_SELECT || token.kind == TT_UPDATE || token.kind == TT_INSERT) {
		return false;
	}
	boolean bHasRet = false;
	// A leading return-value marker turns this into statementType CALLWITHRESULT and records the return slot as
	// the first parameter, with ioType 1, before '=' is required.
	if (token.kind == AT) {
		statementType = CALLWITHRESULT;
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
		String parname = (String) getValue(token);
		ExecParameter ep = new ExecParameter();
		ep.ioType = 1;
		ep.name = parname;
		if(execParams == null) execParams = new ArrayList<ExecParameter>();
		execParams.add(ep);
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
		// token should contain '='
		if(token.kind != EQ) {return false; } // "=" is not there, error
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
	}



	// The procedure name is written without separators; the DOT loop below joins qualified
	// name pieces the same way.
	outNoSpace(token); // append the first token

	// A bare procedure name succeeds here even though execParams may still be null, unlike the
	// final check at the end.
	if(!it_h.hasNext()) {
		  return true;
	}
	token = (Token) it_h.next();
	// Each DOT, and the identifier after it, is joined onto the name. A DOT not followed by an ID
	// is re-tested by the loop condition.
	while(token.kind == DOT) {
		outNoSpace(token);
		if(!it_h.hasNext()) break;
		token = (Token) it_h.next();
		if(token.kind == ID) {
			outNoSpace(token);
			if(!it_h.hasNext()) {
				return true;
			}
			token = (Token) it_h.next();
		}
	}

	// begin actual parse
	if(token.kind == SEMICOLON) {
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
		if(!it_h.hasNext()) return true;
		token = (Token) it_h.next();
	}



	if(token.kind == LPAREN) {
		// continue to param declarations
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
	}
	// The parameter being built. It is committed only when the next @ starts or after the loop, so
	// OUT or default markers that follow its value still modify it.
	ExecParameter ep = null;
	// Each pass consumes optional markers in a fixed order, then either one @name = value
	// assignment or one other token. An exhausted iterator breaks out of the loop at any point.
	while(true) {
		if(token.kind == TT_OUT || token.kind == TT_OUTPUT) {
			if (ep != null) {
				ep.ioType = 2;
				// Mode REPLACED_LITERAL, set from a constant or null default, takes precedence, so an output
				// marker seen afterwards does not downgrade it to OUTPUT.
				if(ep.mode != CacheStatement.Parameter.REPLACED_LITERAL)
					ep.mode = CacheStatement.Parameter.OUTPUT;
			}
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		// A token of kind 0 marks the current parameter as a default parameter and overrides any
		// earlier mode.
		if(token.kind == 0) {
			if (ep != null) {
				ep.isDefault = true;
				ep.mode = CacheStatement.Parameter.DEFAULT_PARAMETER;
			}
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		// Parentheses, closing braces, commas and WITH RECOMPILE are each stepped over at most
		// once per pass.
		if(token.kind == LPAREN) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == RBRACE) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == COMMA) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == TT_WITH_RECOMPILE) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		// The previous parameter is committed before a new one is started.
		if(token.kind == AT) {
			// process name
			if(!it_h.hasNext()) return false;
			token = (Token) it_h.next();

			if(execParams == null)
				execParams = new ArrayList<ExecParameter>();
			if(ep != null) {
				execParams.add(ep);
			}
			ep = new ExecParameter();

			ep.name = (String) getValue(token);
			if(!it_h.hasNext()) return false;
			token = (Token) it_h.next();
			// A name that is not followed by '=' rejects the whole statement.
			if(token.kind != EQ) return false;
			if(!it_h.hasNext()) return false; // prem. end
			token = (Token) it_h.next(); // value
			// After '=', a '?' gives constantType 3, a constant gives 1 and stores its value, and
			// NULL gives 2. Any other value falls through to the plain advance at the end of the
			// loop.
			if(token.kind == QMARK) { // '?'
				ep.constantType = 3;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
			if(isConstant(token.kind)) {
				ep.value = getValue(token);
				ep.constantType = 1;
				ep.mode = CacheStatement.Parameter.REPLACED_LITERAL;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
			if(token.kind == TT_NULL) {
				ep.constantType = 2;
				ep.mode = CacheStatement.Parameter.REPLACED_LITERAL;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
		}
		// Any token that none of the checks above matched is skipped.
		if(!it_h.hasNext()) break;
		token = (Token) it_h.next();
	}
	// ep is only created after execParams has been allocated, so the add here cannot meet a null
	// list.
	if(ep != null) {
		execParams.add(ep);
	}
	// For example, "EXEC p x" records no parameter and returns false, which lets parse try
	// parseCall next.
	if(execParams != null) return true;
	return false;
    }

    /**
     * Handles positional calls: CALL, EXEC or EXECUTE, or the form "? = [CALL] name". It writes
     * the procedure tokens to the buffer without spaces and records each argument as '?', a
     * constant ('c'), or an empty default slot ('d'). Arguments that are identifiers are neither
     * recorded nor written.
     */
    public static boolean parseCall(ArrayList<Token> tokens, boolean debug) {
        clearBuffer();
        ListIterator it_h;
        Token token;

        it_h = tokens.listIterator(); // first token
        token = (Token) it_h.next();
        if (token.kind == LBRACE) { // '{'
	    token = (Token) it_h.next(); // second token
        }

        if (token.kind == TT_CALL || token.kind == TT_EXEC || token.kind == TT_EXECUTE) {
	    statementType = CALL;
	    token = (Token) it_h.next();
        } else {
            // In the "? = call" form, the return marker becomes the first recorded parameter, with
            // value "?", before any argument. It gets no placeholder, because the arguments are
            // not written to the buffer.
            if (token.kind == QMARK) { // ? = call
                Token tokenq = token;
                if (!it_h.hasNext()) return false;
		token = (Token) it_h.next(); // second t
		if (token.kind != EQ) return false;
		token = (Token) it_h.next(); // third t
		if (token.kind == TT_CALL) // if call is present take the token after it
			token = (Token)it_h.next();

		statementType = CALLWITHRESULT;
		addParam('?', getValue(tokenq));
            } else
                return false;
        }
        // statementType is already CALL when this rejection returns false.
        if (token.kind == TT_SELECT || token.kind == TT_UPDATE || token.kind == TT_INSERT)
            return false;

        // copy directly to output until a parameter appears
        while (!isConstant(token.kind) && token.kind != LPAREN && token.kind != RBRACE) {
            outNoSpace(token);
            if (it_h.hasNext())
                token = (Token) it_h.next();
            else
                break;
        }

        // Steps past the '(' or '}' that stopped the copy, but not past a constant, so a constant
        // directly after the name becomes the first argument.
        if (!isConstant(token.kind) && it_h.hasNext()) {
            token = (Token) it_h.next();
        }

        // Iterate through pars and add to parameters
        while (true) {
            // The token before ')' is examined, and a ',' or '(' there records a default. For
            // example, "call p()" stops at '(', moves to ')', sees '(' before it and adds one 'd'
            // parameter.
            if (token.kind == RPAREN) {
                // an omitted last parameter is passed as default
                ListIterator it1 = tokens.listIterator(it_h.nextIndex() - 1);
                if (it1.hasPrevious()) {
                    Token token1 = (Token) it1.previous();
                    if (token1.kind == COMMA || token1.kind == LPAREN) {
                        addParam('d', "");
                    }
                }
                return true;
            }
            // A constant that is the last token is still recorded below; the loop then ends at the
            // normal-end check.
            if (!it_h.hasNext() && !isConstant(token.kind))
                return true; // unexpected end of list
            // A comma only reaches the top of the loop when it follows another comma, because the
            // advance at the bottom consumes the comma after each argument. In "p(1, ,2)", the
            // values recorded are c, d and then c.
            if (token.kind == COMMA) {
                // e.g. call proc(a, b, c, ,f, 4)
                addParam('d', "");
                token = (Token) it_h.next();
                continue;
            }
            if (token.kind == QMARK) {
                addParam('?', "?");
            }
            else if (isConstant(token.kind)) {
                // The token before the constant decides its sign: a MINUS there stores the value
                // passed through Util.negate.
                ListIterator it1 = tokens.listIterator(it_h.nextIndex() - 1);
                if(it1.hasPrevious()) {
                    Token token1 = (Token) it1.previous();
                    if(token1.kind == MINUS) {
                        addParam('c', Util.negate(getValue(token)));
                    }
                    else {
                        addParam('c', getValue(token));
                    }
                }
            }

            if (!it_h.hasNext()) break; // normal end
            token = (Token) it_h.next();
            if (token.kind == COMMA && it_h.hasNext()) {
                token = (Token) it_h.next();
            }
        }
        return true;
    }


    /**
     * Resets the state, then either passes the statement through unchanged, delegates it to the
     * EXEC or CALL parsers, or classifies it and rewrites its constants as placeholders. It throws
     * SQLException for a leading '{' and for unmatched quotes.
     */
    public static void parse(String buf, boolean debug) throws SQLException {


	StaticStringBuffer.clear();
	parsed = true;
	statementType = UNKNOWN;
	paramCount = 0;
	// The same SysList object is kept across parses, so earlier references returned by
	// getParamInfo see it cleared.
	if (paraminfo == null)
		paraminfo = new SysList();
	else
		paraminfo.clearList();



	ArrayList<Token> tokens = CacheSqlPreparserTokenList.createList(buf);

        // Debug output prints the tokens three ways: as text, as kind numbers, and as token
        // images.
        if (debug) {
            Iterator it = tokens.iterator();
            while (it.hasNext()) {
                Token token = (Token) it.next();
                System.out.print(token.toString() + " ");
            }
        }
        if (debug)
            System.out.println();
        if (debug) {
            Iterator it = tokens.iterator();
            while (it.hasNext()) {
                Token token = (Token) it.next();
                System.out.print(token.kind + " ");
            }
        }
        if (debug)
            System.out.println();
        if (debug) {
            Iterator it = tokens.iterator();
            while (it.hasNext()) {
                Token token = (Token) it.next();
                System.out.print(tokenImage[token.kind] + " ");
            }
        }
        if (debug)
            System.out.println();
        // With fewer than two tokens, the whole input text is copied to the buffer unchanged.
        if (tokens.size() < 2) {
	    if(debug) {
		System.out.print("size < 2;  no preparsing is needed");
		System.out.println();
	    }
	    out(buf);
	    return;  // no reason to preparse
	}






        // %EXEC and CALL statements are detected here
        if(parseExec(tokens, debug)) {
            return;
        }
        if(parseCall(tokens, debug)) {
            return;
        }



	// reset the state of internal fields
	StaticStringBuffer.clear();

        ListIterator it_h = tokens.listIterator();
        Token head = (Token) it_h.next();
        // A leading EXEC or EXECUTE is removed from the token list itself, and the head is re-read
        // from the shortened list.
        if (head.kind == TT_EXECUTE || head.kind == TT_EXEC) {
            tokens.remove(0);
            it_h = tokens.listIterator();
            head = (Token) it_h.next();
        }
	// Reaching here with '{' means neither helper accepted the escape form, so the statement is
	// rejected with SQLSTATE 37000.
	if(head.kind == LBRACE) {
		throw new SQLException("'{' encountered at the beginning of the statement", "37000", 37000);
	}

        // These statements are copied verbatim and record no parameters.
        if (head.kind == TT_CREATE || head.kind == TT_GRANT
                || head.kind == TT_REVOKE || head.kind == TT_LOCK
                || head.kind == TT_UNLOCK || head.kind == TT_CHECKPRIV) {
            statementType = DDL_OTHER;
            if(debug) {
                System.out.print("DDL_OTHER;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
            return;
	}
        else if (head.kind == TT_ALTER || head.kind == TT_DROP) {
            statementType = DDL_ALTER_DROP;
            if(debug) {
                System.out.print("DDL_ALTER_DROP;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
	    return;
        }
        else if (head.kind == TT_USE) {
            statementType = STMT_USE;
            if(debug) {
                System.out.print("STMT_USE;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
            return;
        }
        else if (head.kind == TT_SET) {
            // Only an exact five-token form sets one of the types SYNC_COMMIT to STREAMS_ON; any other statement
            // with this head becomes DDL_OTHER. Nothing is written to the buffer on this path.
            if (tokens.size() == 5) {
                // The two checks inspect the same five tokens, and their third tokens differ, so
                // at most one can match. For example, SET OPTION SYNCHRONOUS_COMMIT = 0 yields
                // ASYNC_COMMIT.
                ListIterator it = tokens.listIterator();
                Token token = (Token) it.next();
                token = (Token) it.next();
                if (token.kind == TT_OPTION) {
                    token = (Token) it.next();
                    if (token.kind == BLOB_SUPPORT) {
                        token = (Token) it.next();
                        if (token.kind == EQUAL) {
                            token = (Token) it.next();
                            if (token.kind == ZERO) {
                                statementType = STREAMS_OFF;
                            }
                            else if (token.kind == ONE) {
                                statementType = STREAMS_ON;
                            }
                        }
                    }
                }
            }
            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                Token token = (Token) it.next();
                token = (Token) it.next();
                if (token.kind == TT_OPTION) {
                    token = (Token) it.next();
                    if (token.kind == SYNCHRONOUS_COMMIT) {
                        token = (Token) it.next();
                        if (token.kind == EQUAL) {
                            token = (Token) it.next();
                            if (token.kind == ZERO) {
                                statementType = ASYNC_COMMIT;
                            }
                            else if (token.kind == ONE) {
                                statementType = SYNC_COMMIT;
                            }
                        }
                    }
                }
            }
            if (statementType == UNKNOWN) {
                statementType = DDL_OTHER;
            }
            return;
        }
	int UndefCount = 0;
	// DELETE is classified as UPDATE.
	if (head.kind == TT_SELECT) {
			statementType = SELECT;
	}
	else
	if (head.kind == TT_UPDATE) {
			statementType = UPDATE;
	}
        else
	if (head.kind == TT_DELETE) {
			statementType = UPDATE;
	}
	else
	if (head.kind == TT_INSERT) {
			statementType = INSERT;
	}
	else
	if (head.kind == TT_CALL) {
			statementType = CALL;
	}
	else
	if (head.kind == LBRACE) {
			ListIterator it = tokens.listIterator();
			Token token = (Token) it.next();
			token = (Token) it.next();
			if (token.kind == TT_CALL) {
				statementType = CALL;
            }
	}
        boolean bSelList = false;
	// Once ORDER has been seen, integer literals stay as literal text for the rest of the
	// statement, so "ORDER BY 2" keeps its 2.
	boolean bOrder = false;
        if (statementType == SELECT) {
            bSelList = true;
        }

	int ord = 0;   // numeration of the parameters in the original sql stmt
	boolean boundParse = false;


	// The first pass only sets isParam, paramType and format on tokens. The output pass below
	// reads those marks, and a continue here skips analysis, not output.
	ListIterator it = tokens.listIterator();
	while (it.hasNext()) {
		Token token = (Token) it.next();
		// Each '?' is marked so that the output pass replaces it with a numbered placeholder whose
		// value is "?".
		if (token.kind == QMARK) {
			ord++;
			token.isParam = true;
			token.paramType = '?';
			continue;  // do not out '?'
		}

		if (token.kind == TT_FROM) {
			bSelList = false;
			continue;
		}
		if (token.kind == TT_ORDER) {
			bOrder = true;
			continue;
		}

		if (token.kind == DATATYPE)
			continue;
		// The skip applies to non-constants and to INTEGER_LITERAL tokens after the order marker. The
		// TT_NULL token is the exception, which is still examined except in statementType SELECT.
		if (!isConstant(token.kind) ||
				(bOrder && token.kind == INTEGER_LITERAL))
			if(token.kind != TT_NULL || statementType == SELECT)
				continue;

		// Looks ahead to find contexts where a constant is left as literal text. A constant that
		// is the last token skips this and goes to the else branch.
		if (it.hasNext()) {
			ListIterator it1 = tokens.listIterator(it.nextIndex());
			Token token1 = (Token) it1.next();

			// In "CONST IS NOT NULL" or "CONST IS NOT CONST", the constant and its operands stay
			// literal and the scan resumes after them. If the pattern matches only partly, token1
			// has moved on, so the later checks examine that later token.
			if (token1.kind == TT_IS && it1.hasNext()) {
				token1 = (Token) it1.next();
				if (token1.kind == NOT && it1.hasNext()) {
					token1 = (Token) it1.next();
					if (token1.kind == TT_NULL || isConstant(token1.kind)) {
						if (!it1.hasNext())
							break;
						it = tokens.listIterator(it1.nextIndex());
						continue;
					}
				}
			}

			// A constant compared with another constant or NULL, with the comparison among the six
			// listed kinds and accepted by isOp, stays literal on both sides, and the scan resumes
			// after the second operand.
			if (isOp(token1.kind) &&
				((token1.kind == NE) ||
					(token1.kind == GE) ||
					(token1.kind == LE) ||
					(token1.kind == GT) ||
					(token1.kind == LT) ||
					(token1.kind == EQ)
					) &&
					it1.hasNext()) {
		    		token1 = (Token) it1.next();
		    		if ((token1.kind == TT_NULL) || isConstant(token1.kind)) {
					if (!it1.hasNext())
						break;
					it = tokens.listIterator(it1.nextIndex());
					continue;
		    		}
			}

		    //check for the pattern ( CONST [ , CONST ]* )
		    if ((token1.kind == NOT) || (token1.kind == TT_IN)) {
			ListIterator it2 = tokens.listIterator(it1.nextIndex());
			boolean bcond = true;
			Token token2 = null;
			if (token1.kind == NOT) {
			    it2.next();
			    if (it2.hasNext()) {
				token2 = (Token) it2.next();
				if (token2.kind == TT_IN) {
				    bcond = false;
				}
			    } else {
				bcond = false;
			    }
			}
			if (bcond && it2.hasNext()){
				token2 = (Token) it2.next();
			    if (token2.kind != LPAREN) {
				bcond = false;
			    }
			}
			while (bcond && it2.hasNext()){
				token2 = (Token) it2.next();
			    if (token2.kind == RPAREN) {
				break;
			    }
			    if ((token2.kind != COMMA) && !isConstant(token2.kind)) {
					bcond = false;
					break;
				}
			}
			if (bcond) {
			    if (it2.hasNext()) {
					it = tokens.listIterator(it2.nextIndex());
					continue;
				}
				break;
			}
		    }
		    // constant enclosed in parentheses
		    if (token1.kind == RPAREN) {
			ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
			if (it2.hasPrevious()) {
			    Token token2 = (Token) it2.previous();
				if (token2.kind == MINUS && it2.hasPrevious()) {	// skip over the sign
					token2 = (Token) it2.previous();
				}
			    if (token2.kind == LPAREN) {
				if (it2.hasPrevious())
				    token2 = (Token) it2.previous();
				// After these keywords, for example "TOP (10)", the constant stays literal and the
				// scan resumes after ')'.
				if ( (token2.kind == TOP) ||
				     (token2.kind == TT_SELECT) ||
				     (token2.kind == TT_LIKE) ||
				     (token2.kind == TT_WHERE) ||
				     (token2.kind == ON) ||
				     (token2.kind == AND) ||
				     (token2.kind == OR) ||
				     (token2.kind == NOT) ||
				     (token2.kind == BETWEEN) ||
				     (token2.kind == STARTSWITH) ||
				     (token2.kind == TT_CASE) ||
				     (token2.kind == TT_WHEN) ||
				     (token2.kind == TT_ELSE) ) {
					it = tokens.listIterator(it1.nextIndex());	// Fall through
					continue;
				}
				// The ID clause reduces to the token before '(' not being an identifier, so
				// function-style calls and the listed functions are excluded. In that case, a
				// following comparison with a constant, as in "(5) = 3", keeps both constants
				// literal.
				if ( (token2.kind != TT_IN) &&
				     (token2.kind != TT_CONTAINS) &&
				     (token2.kind != TT_SQLUPPER) &&
				     (token2.kind != TT_CONTAINSTERM) &&
				     ((token2.kind != ID) ||
				      (delimId && token2.kind != DOUBLE_QUOTE_STRING_LITERAL && token2.kind != ID)) &&
				     it1.hasNext()) {
				    ListIterator it3 = tokens.listIterator(it1.nextIndex());
				    Token token3 = (Token) it3.next();
				    if (((token3.kind == NE) ||
					 (token3.kind == GE) ||
					 (token3.kind == LE) ||
					 (token3.kind == GT) ||
					 (token3.kind == LT) ||
					 (token3.kind == EQ)) &&
					it3.hasNext()) {
					token3 = (Token) it3.next();
					if (isConstant(token3.kind)) {
					    it = tokens.listIterator(it3.nextIndex());
					    continue;
					}
				    }
				    it = tokens.listIterator(it1.nextIndex());
				    continue;
				}
			    }
			}
		    }

			// Every remaining non-NULL constant becomes a 'c' parameter, and its format is chosen
			// by its kind.
			if (token.kind != TT_NULL) {
			    char type = 'c';
			    it1 = tokens.listIterator(it.nextIndex() - 2);
			    ListIterator it2 = tokens.listIterator(it.nextIndex());
			    if (token.kind == STRING_LITERAL || token.kind == SINGLE_QOUTE_STRING_LITERAL
				    || token.kind == STRING_LITERAL_REQ_PROCESS
				    || token.kind == DOUBLE_QUOTE_STRING_LITERAL)
			    {
				// String constants get a size class from their length: below 32 gives format CAST_CHAR32,
				// below 128 gives CAST_CHAR128, below 512 gives CAST_CHAR512, and anything else gives CAST_CHAR. For example, a
				// 40-character literal gets format CAST_CHAR128.
				if (token.getLength() < 32) {
				    token.format = Token.CAST_CHAR32;
				} else if (token.getLength() < 128) {
				    token.format = Token.CAST_CHAR128;
				} else if (token.getLength() < 512) {
				    token.format = Token.CAST_CHAR512;
				} else {
				    token.format = Token.CAST_CHAR;
				}
			    }
			    // numeric processing
			    if (token.kind == INTEGER_LITERAL) {
				// Integer and floating literals get numeric formats; other constant kinds keep the
				// format the token already had.
				token.format = Token.CAST_INT;
			    }
			    if(token.kind == FLOATING_POINT_LITERAL) {
				    token.format = Token.CAST_NUM;
			    }
			    token.isParam = true;
			    token.paramType = type;
			    continue;
			}
			// The token just before the NULL is examined. After IS or NOT the NULL stays literal;
			// otherwise, as in "SET x = NULL" outside SELECT, it becomes a parameter whose value
			// is null.
			it1 = tokens.listIterator(it.nextIndex() - 2);
			token1 = (Token) it1.next();
			if(token1.kind != TT_IS && token1.kind != NOT) {
				token.isParam = true;
				token.paramType = 'c';
			}
			continue;
		}
		else {
		    // A constant that ends the statement becomes a parameter unless IS or NOT precedes it.
		    // No format is assigned here, unlike the branch above.
		    ListIterator it1 = tokens.listIterator(it.nextIndex() - 2);
		    Token token1 = (Token) it1.next();

		    if(token1.kind != TT_IS && token1.kind != NOT) {
			token.isParam = true;
			token.paramType = 'c';
		    }
		}
	}


	// The output pass writes each token separated by spaces, replacing marked tokens with
	// placeholders.
	it = tokens.listIterator();
	while (it.hasNext()) {
	    Token token = (Token) it.next();

	    // negative constant parameter
	    if (token.kind == MINUS && it.hasNext()) {
	    	ListIterator it1 = tokens.listIterator(it.nextIndex());
	    	Token token1 = (Token) it1.next();
	    	if((token1.isParam == true) &&
	    		(token1.paramType == 'c') && it.hasPrevious()) {
	    		ListIterator it2 = tokens.listIterator(it.previousIndex());
	    		Token token2 = (Token) it2.previous();
	    		if(token2.kind == COMMA || token2.kind == LPAREN) {
	    			token = (Token) it.next(); // the token we are negating
	    			addParam('c', Util.negate(getValue(token)));
	    			appendQParamToOut(token1.kind); // append TDS format character if any
	    			paraminfo.set(token.paramType);
	    			paraminfo.set(token.format);
	    			continue;
	    		}
	    	}
	    }

	    // Each marked token adds its type and then its format to paraminfo, in placeholder order.
	    if (token.isParam) {
			addQParam(token.paramType, token);
			paraminfo.set(token.paramType);
			paraminfo.set(token.format);
			continue;
	    }
	    // Unmatched quotes are reported with the token's column; marked tokens never reach this
	    // check.
	    if (token.kind == BAD_SINGLE_QOUTE_STRING_LITERAL)
		    throw new SQLException("unmatched single quote in position " + token.beginColumn);
	    if (token.kind == BAD_DOUBLE_QUOTE_STRING_LITERAL)
		    throw new SQLException("unmatched double quote in position " + token.beginColumn);
	    out(token);
	    // For example, with addRowID set to 1, "SELECT a FROM t" becomes "SELECT %ID , a FROM t".
	    if (token.kind == TT_SELECT)
		    appendRowId();
	    if (token.kind == TT_ORDER)
		    appendIdAdded();
    	}
    }


    public static void main(String[] args) {
    }


    /**
     * Resets the preparser state.
     */
    public static void initResult()
    {
    	// execParams, paraminfo, parsed, delimId and addRowID are not changed here.
    	StaticStringBuffer.clear();
    	optionName = null;
    	optionValue = null;
    	statementType = UNKNOWN;
    	parameters = null;
		paramCount = 0;
		orderEncountered = false;
    }

	/**
	 * Retrieves the parameter info.
	 */
		public static SysList getParamInfo() { return paraminfo; };

	/**
	 * Read by isConstant during parsing, so it must be set before parse to affect the result.
	 */
	public static void setDelimId(boolean val)
	{
		delimId = val;
	}

	public static void setAddRowID(int val)
	{
		addRowID = val;
	}

    public static int getStatementType() {
	return statementType;
    }

    public static String getOptionName() {
	return optionName;
    }

    public static String getOptionValue() {
	return optionValue;
    }

    /**
     * Counts the current list rather than paramCount, so it returns 0 once getParameters has
     * handed the list out.
     */
    public static int getParamCount() {
	if (parameters == null)
	    return 0;
	return parameters.size();
    }

    /**
     * Hands the list to the caller and clears the field, so a second call returns null.
     */
    public static List getParameters() {
	List ret = parameters;
	parameters = null;
	return ret;
    }

	/**
	 * Hands the list over and clears the field; a second call returns null.
	 */
	public static ArrayList<ExecParameter> getexecParams() {
    	ArrayList<ExecParameter> ret = execParams;
		execParams = null;
		return ret;
    }

	public static boolean isParsed() {
	return parsed;
    }

    public static String getOutput() {
    	return StaticStringBuffer.getString();
    }

    /**
     * A space is added only between pieces, never before the first; outNoSpace joins pieces
     * directly.
     */
    private static void out(String str) {
	if (!StaticStringBuffer.isEmpty())
		StaticStringBuffer.append(' ');
	StaticStringBuffer.append(str);
    }

    private static void out(Token t) {
	if (!StaticStringBuffer.isEmpty())
		StaticStringBuffer.append(' ');
	StaticStringBuffer.append(t);
    }

    private static void outNoSpace(Token t) {
	StaticStringBuffer.append(t);
    }

    private static void clearBuffer() {
        StaticStringBuffer.clear();
    }

    /**
     * The list is created on the first call, and paramCount advances with each value so that the
     * placeholder written next carries its number.
     */
    private static void addParam(char type, Object value)
    {
	if(parameters == null)
	    parameters = new ArrayList<Parameter>();
	parameters.add(new Parameter(type, value));
	paramCount++;
    }

    private static void addQParam(char type, Token t)
    {
	// The value is recorded before the placeholder is written, so the placeholder number equals
	// the parameter's 1-based position.
	addParam(type, getValue( t));
	appendQParamToOut(t.kind);
    }


	/**
	 * Appends a :%qpar(n) placeholder to the output buffer, wrapped in
	 * ODBC {t ...}, {d ...} or {ts ...} braces for time, date and
	 * timestamp literals.
	 */
	 private static void appendQParamToOut(int kind) {
		if(kind == TIME_LITERAL)            // ODBC { t '...' }
			StaticStringBuffer.append(" {t ");
		if(kind == DATE_LITERAL)
			StaticStringBuffer.append(" {d ");
		if(kind == TS_LITERAL)
			StaticStringBuffer.append(" {ts ");
		StaticStringBuffer.append(" :%qpar(");
		// For example, a date literal as the third parameter writes " {d  :%qpar(3)}".
		if (paramCount < PLACEHOLDER_NUMBERS.length)
		    StaticStringBuffer.append(PLACEHOLDER_NUMBERS[paramCount]);
		else
		    StaticStringBuffer.append(String.valueOf(paramCount));
		StaticStringBuffer.append(')');
		if(kind == TIME_LITERAL || kind == DATE_LITERAL || kind == TS_LITERAL)  // cause odbc syntax
			StaticStringBuffer.append("}");
	}

    /**
     * Converts a token to its parameter value. Date and time kinds use their TDS value, NULL gives
     * null, strings are unquoted, and other kinds give their text.
     */
    private static Object getValue(Token t)
    {
    	if(t == null)
    		return null;
	switch(t.kind) {
	case TS_LITERAL:
	case DATE_LITERAL:
	case TIME_LITERAL:
	    return t.getTDSValue();
	case TT_NULL:
	    return null;
	case QMARK:
	    return "?";
	case STRING_LITERAL:
	case DOUBLE_QUOTE_STRING_LITERAL:
	    return t.toStringUnQuoted();
	case STRING_LITERAL_REQ_PROCESS:
	    return replaceDoubleQuotes(t.toStringUnQuoted());
	case INTEGER_LITERAL: {
	    String str = t.toString();
	    // Texts longer than 11 characters stay strings. Shorter ones lose a leading '+' and become
	    // Integer when they fit; "3000000000" overflows, so its text is returned instead.
	    if(str.length() > 11)
	    	return str;
	    try {
	    	if(str.charAt(0) == '+')
	    		str = str.substring(1);
		return Integer.valueOf(str);
	    }
	    catch(NumberFormatException x) {

	    }
	    return str;
	}
	case FLOATING_POINT_LITERAL:
	    return t.toCanonizedFloatingPointString();
	default:
	    return t.toString();
	}
    }

    /**
     * Collapses each pair of single quotes into one, so "it''s" becomes "it's".
     */
    private static String replaceDoubleQuotes(String str) {
	StringBuffer sb = new StringBuffer(str.length());
	for(int i = 0; i < str.length(); i++) {

	    char c = str.charAt(i);
	    if(c == '\'' && str.charAt(i + 1) == '\'')
		i++;

	    sb.append(c);
	}
	return sb.toString();
    }

	private static void addCParam(Token t)
	{
        // After orderEncountered, the constant is written as plain text; otherwise it becomes a
        // 'c' placeholder.
        if(orderEncountered)  out(t);
            else addQParam('c', t);
    }

    private static void appendRowId()
    {
        // Add %ID to the select list when requested
        if(addRowID != 0 )  out("%ID ,");
    }

    private static void appendIdAdded()
    {
        if(addRowID == 2 )  out("%IDADDED ");
    }




    /**
     * True for comparison, arithmetic and logical operator kinds.
     */
    public static boolean isOp(int kind)
    {
	switch(kind) {
	case EQUAL:
	case GT:
	case LT:
	case PLUS:
	case MINUS:
	case STAR:
	case SLASH:
	case BSLASH:
	case LE:
	case EG:
	case NE:
	case SC_OR:
	case OR:
	case AND:
	case NOT:
	case NOT_AMP:
	case NOT_BANG:
	case NOT_LB:
	case NOT_RB:
	case NOT_GT:
	case NOT_EQ:
	case GE:
	    return true;
	}
	return false;
    }

    public static boolean isConstant(int kind)
    {
	// With delimId set, double-quoted strings are identifiers and never count as constants.
	if(delimId && kind == DOUBLE_QUOTE_STRING_LITERAL)
	    return false;
	switch(kind) {
	case STRING_LITERAL:
	case STRING_LITERAL_REQ_PROCESS:
	case INTEGER_LITERAL:
	case DECIMAL_LITERAL:
	case FLOATING_POINT_LITERAL:
	case POSITIVE_FLOATING_POINT_LITERAL:
	case EXPONENT:
	case SINGLE_QOUTE_STRING_LITERAL:
	case SINGLE_QOUTE_STRING_LITERAL_W_DQ:
	case DOUBLE_QUOTE_EMPTY_STRING:
	case TS_LITERAL:
	case DATE_LITERAL:
	case TIME_LITERAL:
	case DOUBLE_QUOTE_STRING_LITERAL:
	    return true;
	}
	return false;
    }

  private static void ProcessDoubleQuotedString(Token t)
  {
    // With delimId set, the string is written as text; otherwise it goes through addCParam.
    if(delimId)
      out(t);
    else
      addCParam(t);
  }

  /**
   * Always throws, so the call never returns normally.
   */
  private static void stop() throws StopException {
  	throw new StopException();
  }


  /**
   * A ParseException subtype that adds no state of its own.
   */
  public static class StopException extends ParseException {
  }
}
