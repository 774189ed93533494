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
 * Preparser that keeps all of its state in static fields, so one parse's results are read back
 * through the static getters before the next parse starts; concurrent callers share the same
 * state.
 */
public class PreparserA implements StatementTypes, CacheSqlPreParserConstants  {


    // For detection of %EXEC:
    private static ArrayList<ExecParameter> execParams = null;

    /**
     * Cached decimal strings for placeholder numbers 0..20; appendQParamToOut falls back to
     * String.valueOf for larger counts, so the table length only affects speed.
     */
    private static final String[] intValue = { "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
            "18", "19", "20" };

    private static boolean delimId;
    private static int addRowID;
    private static int statementType;

    private static String optionName;
    private static String optionValue;

    private static boolean parsed;


    private static ArrayList<Parameter> parameters;
    private static SysList paraminfo;


    private static int paramCount = 0;

    private static boolean orderEncountered = false;





    /**
     * Detects a %EXEC-style statement and fills execParams with its declared parameters. Returns
     * true only when at least one parameter was recorded, so a statement with none falls through
     * to parseCall.
     */
    public static boolean parseExec(ArrayList tokens, boolean debug) {
        // Cleared first because getexecParams hands the list off and a failed earlier attempt may
        // have left a partial list behind.
        execParams = null;
        clearBuffer();
        ListIterator it_h;
        Token token;
        it_h = tokens.listIterator(); // first token
        token = (Token) it_h.next();
        // An opening '{' is skipped so that the escaped and unescaped forms are handled alike.
        if (token.kind == 98) { // '{'
	    if(!it_h.hasNext()) return false;  // premature end
	    token = (Token) it_h.next(); // second token
        }

        if (token.kind == 56 || token.kind == 57) {
        } else
            return false;

        // Set before the remaining checks, so a later false return still leaves statementType at
        // 5; parse resets nothing between this and parseCall.
        statementType = 5;

        if(!it_h.hasNext()) return false;  // premature end

	token = (Token) it_h.next();
	// These kinds make the statement something other than an exec, so it is handed back to the
	// general parser.
	if(token.kind == 23 || token.kind == 24 || token.kind == 26) {
		return false;
	}
	boolean bHasRet = false;
	// A leading return-value marker turns this into statementType 6 and records the return slot as
	// the first parameter, with ioType 1, before '=' is required.
	if (token.kind == 102) {
		statementType = 6;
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
		if(token.kind != 80) {return false; } // "=" is not there, error
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
	}



	// The procedure name is written without separators; the kind-77 loop below joins qualified
	// name pieces the same way.
	outNoSpace(token); // append the first token

	if(!it_h.hasNext()) {
		  return true;
	}
	token = (Token) it_h.next();
	while(token.kind == 77) {
		outNoSpace(token);
		if(!it_h.hasNext()) break;
		token = (Token) it_h.next();
		if(token.kind == 124) {
			outNoSpace(token);
			if(!it_h.hasNext()) {
				return true;
			}
			token = (Token) it_h.next();
		}
	}

	// begin actual parse
	if(token.kind == 101) {
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
		if(!it_h.hasNext()) return true;
		token = (Token) it_h.next();
	}



	if(token.kind == 96) {
		// continue to param declarations
		if(!it_h.hasNext()) return false;  // premature end
		token = (Token) it_h.next();
	}
	ExecParameter ep = null;
	// Each pass handles one parameter declaration. Modifiers that come before a name change the
	// previous ep, which is only added to execParams when the next name appears or the loop ends.
	while(true) {
		if(token.kind == 59 || token.kind == 58) {
			if (ep != null) {
				ep.ioType = 2;
				// Mode 5, set from a constant or null default, takes precedence, so an output
				// marker seen afterwards does not downgrade it to 4.
				if(ep.mode != 5)
					ep.mode = 4;
			}
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 0) {
			if (ep != null) {
				ep.isDefault = true;
				ep.mode = 6;
			}
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 96) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 99) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 78) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 63) {
			if(!it_h.hasNext()) break;
			token = (Token) it_h.next();
		}
		if(token.kind == 102) {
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
			if(token.kind != 80) return false;
			if(!it_h.hasNext()) return false; // prem. end
			token = (Token) it_h.next(); // value
			// A '?' default leaves ep.mode unchanged and only marks constantType 3.
			if(token.kind == 67) { // '?'
				ep.constantType = 3;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
			if(isConstant(token.kind)) {
				ep.value = getValue(token);
				ep.constantType = 1;
				ep.mode = 5;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
			if(token.kind == 20) {
				ep.constantType = 2;
				ep.mode = 5;
				if(!it_h.hasNext()) break;
				token = (Token) it_h.next();
				continue;
			}
		}
		if(!it_h.hasNext()) break;
		token = (Token) it_h.next();
	}
	// The last pending parameter is flushed here. execParams is non-null at this point because ep
	// is only created after the list is allocated.
	if(ep != null) {
		execParams.add(ep);
	}
	if(execParams != null) return true;
	return false;
    }

    /**
     * Recognises CALL-style statements, including "? = call", writes the procedure name to the
     * buffer and collects arguments into parameters. It assumes the token list has at least two
     * tokens, because some next() calls are unguarded.
     */
    public static boolean parseCall(ArrayList<Token> tokens, boolean debug) {
        clearBuffer();
        ListIterator it_h;
        Token token;

        it_h = tokens.listIterator(); // first token
        token = (Token) it_h.next();
        if (token.kind == 98) { // '{'
	    token = (Token) it_h.next(); // second token
        }

        if (token.kind == 18 || token.kind == 56 || token.kind == 57) {
	    statementType = 5;
	    token = (Token) it_h.next();
        } else {
            if (token.kind == 67) { // ? = call
                Token tokenq = token;
                if (!it_h.hasNext()) return false;
		token = (Token) it_h.next(); // second t
		if (token.kind != 80) return false;
		token = (Token) it_h.next(); // third t
		if (token.kind == 18) // if call is present take the token after it
			token = (Token)it_h.next();

		statementType = 6;
		// The return placeholder is added before any argument so that it becomes parameter 0.
		addParam('?', getValue(tokenq));
            } else
                return false;
        }
        if (token.kind == 23 || token.kind == 24 || token.kind == 26)
            return false;

        // copy directly to output until a parameter appears
        while (!isConstant(token.kind) && token.kind != 96 && token.kind != 99) {
            outNoSpace(token);
            if (it_h.hasNext())
                token = (Token) it_h.next();
            else
                break;
        }

        // Steps past the '(' or ',' that stopped the copy loop. A constant is kept because it is
        // already the first argument.
        if (!isConstant(token.kind) && it_h.hasNext()) {
            token = (Token) it_h.next();
        }

        // Iterate through pars and add to parameters
        while (true) {
            // On ')', a preceding ',' or '(' means an empty trailing argument, so a default
            // placeholder is added; for example, "p(a,)" gives a and then 'd'.
            if (token.kind == 97) {
                // an omitted last parameter is passed as default
                ListIterator it1 = tokens.listIterator(it_h.nextIndex() - 1);
                if (it1.hasPrevious()) {
                    Token token1 = (Token) it1.previous();
                    if (token1.kind == 78 || token1.kind == 96) {
                        addParam('d', "");
                    }
                }
                return true;
            }
            // Running out of tokens in the middle of the list is treated as success with whatever
            // was gathered so far.
            if (!it_h.hasNext() && !isConstant(token.kind))
                return true; // unexpected end of list
            if (token.kind == 78) {
                // e.g. call proc(a, b, c, ,f, 4)
                addParam('d', "");
                token = (Token) it_h.next();
                continue;
            }
            if (token.kind == 67) {
                addParam('?', "?");
            }
            else if (isConstant(token.kind)) {
                ListIterator it1 = tokens.listIterator(it_h.nextIndex() - 1);
                if(it1.hasPrevious()) {
                    Token token1 = (Token) it1.previous();
                    // A minus sign just before the constant is folded into its value, so "-5" is
                    // passed as one negated constant.
                    if(token1.kind == 69) {
                        addParam('c', Util.negate(getValue(token)));
                    }
                    else {
                        addParam('c', getValue(token));
                    }
                }
            }

            if (!it_h.hasNext()) break; // normal end
            token = (Token) it_h.next();
            if (token.kind == 78 && it_h.hasNext()) {
                token = (Token) it_h.next();
            }
        }
        return true;
    }


    /**
     * Entry point. It rewrites buf into the static output buffer, replacing '?' markers and
     * literal constants with numbered :%qpar(n) placeholders and recording each one in parameters
     * and paraminfo.
     */
    public static void parse(String buf, boolean debug) throws SQLException {


	StaticStringBuffer.clear();
	parsed = true;
	statementType = 0;
	paramCount = 0;
	if (paraminfo == null)
		paraminfo = new SysList();
	else
		paraminfo.clearList();



	ArrayList<Token> tokens = CacheSqlPreparserTokenList.createList(buf);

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
        // With fewer than two tokens the text is passed through unchanged, which also keeps
        // parseExec and parseCall from calling next() on an empty list.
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
        // The token removed here is the kind that parseExec and parseCall accept as an exec or
        // call keyword, so it is dropped before the statement type is classified.
        if (head.kind == 57 || head.kind == 56) {
            tokens.remove(0);
            it_h = tokens.listIterator();
            head = (Token) it_h.next();
        }
	if(head.kind == 98) {
		throw new SQLException("'{' encountered at the beginning of the statement", "37000", 37000);
	}

        // DDL and similar statements are sent as written and never have constants turned into
        // parameters.
        if (head.kind == 31 || head.kind == 22
                || head.kind == 32 || head.kind == 53
                || head.kind == 54 || head.kind == 52) {
            statementType = 10;
            if(debug) {
                System.out.print("DDL_OTHER;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
            return;
	}
        else if (head.kind == 21 || head.kind == 19) {
            statementType = 9;
            if(debug) {
                System.out.print("DDL_ALTER_DROP;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
	    return;
        }
        else if (head.kind == 60) {
            statementType = 15;
            if(debug) {
                System.out.print("STMT_USE;  no preparsing is needed");
                System.out.println();
            }
	    out(buf);
            return;
        }
        else if (head.kind == 17) {
            // Only an exact five-token form sets one of the types 11 to 14; any other statement
            // with this head becomes 10. Nothing is written to the buffer on this path.
            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                Token token = (Token) it.next();
                token = (Token) it.next();
                if (token.kind == 30) {
                    token = (Token) it.next();
                    if (token.kind == 39) {
                        token = (Token) it.next();
                        if (token.kind == 40) {
                            token = (Token) it.next();
                            if (token.kind == 41) {
                                statementType = 13;
                            }
                            else if (token.kind == 42) {
                                statementType = 14;
                            }
                        }
                    }
                }
            }
            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                Token token = (Token) it.next();
                token = (Token) it.next();
                if (token.kind == 30) {
                    token = (Token) it.next();
                    if (token.kind == 51) {
                        token = (Token) it.next();
                        if (token.kind == 40) {
                            token = (Token) it.next();
                            if (token.kind == 41) {
                                statementType = 12;
                            }
                            else if (token.kind == 42) {
                                statementType = 11;
                            }
                        }
                    }
                }
            }
            if (statementType == 0) {
                statementType = 10;
            }
            return;
        }
	int UndefCount = 0;
	if (head.kind == 23) {
			statementType = 1;
	}
	else
	if (head.kind == 24) {
			statementType = 2;
	}
        else
	if (head.kind == 25) {
			statementType = 2;
	}
	else
	if (head.kind == 26) {
			statementType = 4;
	}
	else
	if (head.kind == 18) {
			statementType = 5;
	}
	else
	if (head.kind == 98) {
			ListIterator it = tokens.listIterator();
			Token token = (Token) it.next();
			token = (Token) it.next();
			if (token.kind == 18) {
				statementType = 5;
            }
	}
        boolean bSelList = false;
	boolean bOrder = false;
        if (statementType == 1) {
            bSelList = true;
        }

	int ord = 0;   // numeration of the parameters in the original sql stmt
	boolean boundParse = false;


	// First pass: marks the tokens that will become parameters. Constants that follow patterns
	// such as "name ( const" or "op const", or that sit inside a constant list, are skipped by
	// moving the iterator past them and are left as literal text.
	ListIterator it = tokens.listIterator();
	while (it.hasNext()) {
		Token token = (Token) it.next();
		// '?' markers are always parameters, in source order.
		if (token.kind == 67) {
			ord++;
			token.isParam = true;
			token.paramType = '?';
			continue;  // do not out '?'
		}

		if (token.kind == 27) {
			bSelList = false;
			continue;
		}
		if (token.kind == 62) {
			bOrder = true;
			continue;
		}

		if (token.kind == 117)
			continue;
		// The skip applies to non-constants and to kind-105 tokens after the order marker. The
		// kind-20 token is the exception, which is still examined except in statementType 1.
		if (!isConstant(token.kind) ||
				(bOrder && token.kind == 105))
			if(token.kind != 20 || statementType == 1)
				continue;

		if (it.hasNext()) {
			ListIterator it1 = tokens.listIterator(it.nextIndex());
			Token token1 = (Token) it1.next();

			if (token1.kind == 15 && it1.hasNext()) {
				token1 = (Token) it1.next();
				if (token1.kind == 89 && it1.hasNext()) {
					token1 = (Token) it1.next();
					if (token1.kind == 20 || isConstant(token1.kind)) {
						if (!it1.hasNext())
							break;
						it = tokens.listIterator(it1.nextIndex());
						continue;
					}
				}
			}

			if (isOp(token1.kind) &&
				((token1.kind == 85) ||
					(token1.kind == 100) ||
					(token1.kind == 83) ||
					(token1.kind == 64) ||
					(token1.kind == 65) ||
					(token1.kind == 80)
					) &&
					it1.hasNext()) {
		    		token1 = (Token) it1.next();
		    		if ((token1.kind == 20) || isConstant(token1.kind)) {
					if (!it1.hasNext())
						break;
					it = tokens.listIterator(it1.nextIndex());
					continue;
		    		}
			}

		    //check for the pattern ( CONST [ , CONST ]* )
		    if ((token1.kind == 89) || (token1.kind == 13)) {
			ListIterator it2 = tokens.listIterator(it1.nextIndex());
			boolean bcond = true;
			Token token2 = null;
			if (token1.kind == 89) {
			    it2.next();
			    if (it2.hasNext()) {
				token2 = (Token) it2.next();
				if (token2.kind == 13) {
				    bcond = false;
				}
			    } else {
				bcond = false;
			    }
			}
			if (bcond && it2.hasNext()){
				token2 = (Token) it2.next();
			    if (token2.kind != 96) {
				bcond = false;
			    }
			}
			while (bcond && it2.hasNext()){
				token2 = (Token) it2.next();
			    if (token2.kind == 97) {
				break;
			    }
			    if ((token2.kind != 78) && !isConstant(token2.kind)) {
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
		    if (token1.kind == 97) {
			ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
			if (it2.hasPrevious()) {
			    Token token2 = (Token) it2.previous();
				if (token2.kind == 69 && it2.hasPrevious()) {	// skip over the sign
					token2 = (Token) it2.previous();
				}
			    if (token2.kind == 96) {
				if (it2.hasPrevious())
				    token2 = (Token) it2.previous();
				if ( (token2.kind == 44) ||
				     (token2.kind == 23) ||
				     (token2.kind == 35) ||
				     (token2.kind == 28) ||
				     (token2.kind == 43) ||
				     (token2.kind == 88) ||
				     (token2.kind == 87) ||
				     (token2.kind == 89) ||
				     (token2.kind == 45) ||
				     (token2.kind == 50) ||
				     (token2.kind == 46) ||
				     (token2.kind == 47) ||
				     (token2.kind == 49) ) {
					it = tokens.listIterator(it1.nextIndex());	// Fall through
					continue;
				}
				if ( (token2.kind != 13) &&
				     (token2.kind != 36) &&
				     (token2.kind != 38) &&
				     (token2.kind != 37) &&
				     ((token2.kind != 124) ||
				      (delimId && token2.kind != 122 && token2.kind != 124)) &&
				     it1.hasNext()) {
				    ListIterator it3 = tokens.listIterator(it1.nextIndex());
				    Token token3 = (Token) it3.next();
				    if (((token3.kind == 85) ||
					 (token3.kind == 100) ||
					 (token3.kind == 83) ||
					 (token3.kind == 64) ||
					 (token3.kind == 65) ||
					 (token3.kind == 80)) &&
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

			if (token.kind != 20) {
			    char type = 'c';
			    it1 = tokens.listIterator(it.nextIndex() - 2);
			    ListIterator it2 = tokens.listIterator(it.nextIndex());
			    if (token.kind == 103 || token.kind == 110
				    || token.kind == 104
				    || token.kind == 122)
			    {
				// String constants get a size class from their length: below 32 gives format 1,
				// below 128 gives 2, below 512 gives 3, and anything else gives 4. For example, a
				// 40-character literal gets format 2.
				if (token.getLength() < 32) {
				    token.format = 1;
				} else if (token.getLength() < 128) {
				    token.format = 2;
				} else if (token.getLength() < 512) {
				    token.format = 3;
				} else {
				    token.format = 4;
				}
			    }
			    // numeric processing
			    if (token.kind == 105) {
				token.format = 10;
			    }
			    if(token.kind == 107) {
				    token.format = 11;
			    }
			    token.isParam = true;
			    token.paramType = type;
			    continue;
			}
			it1 = tokens.listIterator(it.nextIndex() - 2);
			token1 = (Token) it1.next();
			if(token1.kind != 15 && token1.kind != 89) {
				token.isParam = true;
				token.paramType = 'c';
			}
			continue;
		}
		else {
		    ListIterator it1 = tokens.listIterator(it.nextIndex() - 2);
		    Token token1 = (Token) it1.next();

		    if(token1.kind != 15 && token1.kind != 89) {
			token.isParam = true;
			token.paramType = 'c';
		    }
		}
	}


	// Second pass: emits the output. Marked tokens become placeholders and every other token is
	// copied with a single space between tokens.
	it = tokens.listIterator();
	while (it.hasNext()) {
	    Token token = (Token) it.next();

	    // negative constant parameter
	    if (token.kind == 69 && it.hasNext()) {
	    	ListIterator it1 = tokens.listIterator(it.nextIndex());
	    	Token token1 = (Token) it1.next();
	    	if((token1.isParam == true) &&
	    		(token1.paramType == 'c') && it.hasPrevious()) {
	    		ListIterator it2 = tokens.listIterator(it.previousIndex());
	    		Token token2 = (Token) it2.previous();
	    		if(token2.kind == 78 || token2.kind == 96) {
	    			token = (Token) it.next(); // the token we are negating
	    			addParam('c', Util.negate(getValue(token)));
	    			appendQParamToOut(token1.kind); // append TDS format character if any
	    			paraminfo.set(token.paramType);
	    			paraminfo.set(token.format);
	    			continue;
	    		}
	    	}
	    }

	    if (token.isParam) {
			addQParam(token.paramType, token);
			paraminfo.set(token.paramType);
			paraminfo.set(token.format);
			continue;
	    }
	    if (token.kind == 112)
		    throw new SQLException("unmatched single quote in position " + token.beginColumn);
	    if (token.kind == 123)
		    throw new SQLException("unmatched double quote in position " + token.beginColumn);
	    out(token);
	    // The %ID and %IDADDED text is only added when setAddRowID was given a nonzero value, 2 in
	    // the case of %IDADDED.
	    if (token.kind == 23)
		    appendRowId();
	    if (token.kind == 62)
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
    	StaticStringBuffer.clear();
    	optionName = null;
    	optionValue = null;
    	statementType = 0;
    	parameters = null;
		paramCount = 0;
		orderEncountered = false;
    }

	/**
	 * Retrieves the parameter info.
	 */
		public static SysList getParamInfo() { return paraminfo; };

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

    public static int getParamCount() {
	if (parameters == null)
	    return 0;
	return parameters.size();
    }

    /**
     * Hands the list over and clears it, so a second call returns null until another parameter is
     * added.
     */
    public static List getParameters() {
	List ret = parameters;
	parameters = null;
	return ret;
    }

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

    private static void addParam(char type, Object value)
    {
	if(parameters == null)
	    parameters = new ArrayList<Parameter>();
	parameters.add(new Parameter(type, value));
	paramCount++;
    }

    private static void addQParam(char type, Token t)
    {
	addParam(type, getValue( t));
	appendQParamToOut(t.kind);
    }


	/**
	 * Appends a :%qpar(n) placeholder to the output buffer, wrapped in
	 * ODBC {t ...}, {d ...} or {ts ...} braces for time, date and
	 * timestamp literals.
	 */
	 private static void appendQParamToOut(int kind) {
		if(kind == 116)            // ODBC { t '...' }
			StaticStringBuffer.append(" {t ");
		if(kind == 115)
			StaticStringBuffer.append(" {d ");
		if(kind == 114)
			StaticStringBuffer.append(" {ts ");
		// The number is paramCount after the increment in addParam, so placeholders are numbered
		// from 1 in the order they are emitted.
		StaticStringBuffer.append(" :%qpar(");
		if (paramCount < intValue.length)
		    StaticStringBuffer.append(intValue[paramCount]);
		else
		    StaticStringBuffer.append(String.valueOf(paramCount));
		StaticStringBuffer.append(')');
		if(kind == 116 || kind == 115 || kind == 114)  // cause odbc syntax
			StaticStringBuffer.append("}");
	}

    private static Object getValue(Token t)
    {
    	if(t == null)
    		return null;
	switch(t.kind) {
	case 114:
	case 115:
	case 116:
	    return t.getTDSValue();
	case 20:
	    return null;
	case 67:
	    return "?";
	case 103:
	case 122:
	    return t.toStringUnQuoted();
	case 104:
	    return replaceDoubleQuotes(t.toStringUnQuoted());
	case 105: {
	    String str = t.toString();
	    // Numbers longer than 11 characters are not passed to Integer.valueOf, which would
	    // overflow for them, and are returned as strings. Text that Integer rejects is also kept
	    // as a string.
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
	case 107:
	    return t.toCanonizedFloatingPointString();
	default:
	    return t.toString();
	}
    }

    /**
     * Collapses each doubled single quote into one. It reads the next character after every quote,
     * so input ending in a lone quote throws StringIndexOutOfBoundsException.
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




    public static boolean isOp(int kind)
    {
	switch(kind) {
	case 40:
	case 64:
	case 65:
	case 68:
	case 69:
	case 70:
	case 71:
	case 72:
	case 83:
	case 84:
	case 85:
	case 86:
	case 87:
	case 88:
	case 89:
	case 90:
	case 91:
	case 92:
	case 93:
	case 94:
	case 95:
	case 100:
	    return true;
	}
	return false;
    }

    public static boolean isConstant(int kind)
    {
	// When delimited identifiers are enabled, double-quoted tokens are names, not string
	// constants.
	if(delimId && kind == 122)
	    return false;
	switch(kind) {
	case 103:
	case 104:
	case 105:
	case 106:
	case 107:
	case 108:
	case 109:
	case 110:
	case 111:
	case 113:
	case 114:
	case 115:
	case 116:
	case 122:
	    return true;
	}
	return false;
    }

  private static void ProcessDoubleQuotedString(Token t)
  {
    if(delimId)
      out(t);
    else
      addCParam(t);
  }

  private static void stop() throws StopException {
  	throw new StopException();
  }


  public static class StopException extends ParseException {
  }
}
