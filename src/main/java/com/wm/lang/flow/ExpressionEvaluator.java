/*
 * Parses and evaluates a condition in one pass with a recursive-descent reader over a token list.
 * tokenize splits the text first; then or, and, not and comparison call down in order of binding,
 * so "and" binds tighter than "or". value turns each operand into a pipeline value, literal text
 * or the NULL marker, and compare decides between numeric and text order. The token position p is
 * the only state shared by these methods, and every method advances it as it consumes tokens.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the conditions of flows against a pipeline: %path% reads a field
 * ("/" steps into documents), "text", 'text', numbers, $null, true and false
 * are values; ==, !=, <, >, <=, >= compare (as numbers when both sides are
 * numbers); and/&&, or/||, not/! and parentheses combine. A lone value is true
 * when it is present and not "false".
 */
public class ExpressionEvaluator {
  /**
   * The tokens from tokenize, read left to right through p.
   */
  private final List<String> toks;
  private final IData data;
  /**
   * The index of the next unread token. Each parse method leaves it just past what it consumed.
   */
  private int p;

  /**
   * Stands for a missing field or $null. It is kept apart from text, so an absent field never
   * equals the literal 'null'.
   */
  private static final Object NULL = new Object();

  private ExpressionEvaluator(String expr, IData data) throws MalformedExpressionException {
    this.toks = tokenize(expr);
    this.data = data;
  }

  public static boolean evalToBoolean(String expr, IData data, Object context) throws MalformedExpressionException {
    if (expr == null || expr.trim().length() == 0)
      throw new MalformedExpressionException("empty expression");
    ExpressionEvaluator ev = new ExpressionEvaluator(expr, data);
    boolean r = ev.or();
    // Leftover tokens mean the text was not one expression. Example: "1 2" parses "1" and then
    // fails on "2".
    if (ev.p != ev.toks.size())
      throw new MalformedExpressionException("unexpected '" + ev.toks.get(ev.p) + "' in " + expr);
    return r;
  }

  private boolean or() throws MalformedExpressionException {
    boolean r = and();
    // The non-short-circuit | runs and() first, so the right operand's tokens are always consumed;
    // with || the parser would stop partway once r was true.
    while (accept("or") || accept("||"))
      r = and() | r;
    return r;
  }

  private boolean and() throws MalformedExpressionException {
    boolean r = not();
    while (accept("and") || accept("&&"))
      r = not() & r;
    return r;
  }

  private boolean not() throws MalformedExpressionException {
    // A not applies to the whole comparison after it: "not %a% == 1" means not (%a% == 1).
    // Repeated nots nest.
    if (accept("not") || accept("!"))
      return !not();
    return comparison();
  }

  private boolean comparison() throws MalformedExpressionException {
    // A parenthesised group is a full or-expression and is returned as it stands; no comparison
    // operator is read after it.
    if (accept("(")) {
      boolean r = or();
      if (!accept(")"))
        throw new MalformedExpressionException("missing )");
      return r;
    }
    Object left = value();
    // Peeking without advancing leaves a missing operator for the caller, which then treats the
    // value as a lone condition.
    String op = p < toks.size() ? toks.get(p) : null;
    if (op != null && (op.equals("==") || op.equals("=") || op.equals("!=") || op.equals("<") || op.equals(">")
        || op.equals("<=") || op.equals(">="))) {
      p++;
      Object right = value();
      return compare(left, op, right);
    }
    // A lone value is false only for NULL or for "false" in any case, so "0" and "" count as true.
    return left != NULL && !"false".equalsIgnoreCase(String.valueOf(left));
  }

  private Object value() throws MalformedExpressionException {
    if (p >= toks.size())
      throw new MalformedExpressionException("value expected");
    String t = toks.get(p++);
    if (t.startsWith("%")) {
      // The surrounding percent signs are stripped and the rest read as a path through the
      // pipeline; a null result becomes NULL.
      Object v = PipelinePath.parse(t.substring(1, t.length() - 1)).get(data);
      return v == null ? NULL : v;
    }
    if (t.startsWith("\"") || t.startsWith("'"))
      return t.substring(1, t.length() - 1);
    if (t.equals("$null"))
      return NULL;
    // Numbers stay text here and become numeric only in compare; a lone "-" is rejected, while
    // "-5" passes.
    if (Character.isDigit(t.charAt(0)) || (t.charAt(0) == '-' && t.length() > 1))
      return t;
    // true, false and $null match only in lower case, although keywords such as AND and NOT are
    // accepted in any case.
    if (t.equals("true") || t.equals("false"))
      return t;
    throw new MalformedExpressionException("unexpected '" + t + "'");
  }

  private static boolean compare(Object l, String op, Object r) {
    if (l == NULL || r == NULL) {
      boolean same = l == r;
      // NULL only equals NULL. "==" and "=" need both sides NULL, "!=" needs exactly one, and
      // ordering operators are always false: %missing% <= 1 is false.
      return op.equals("!=") ? !same : (op.startsWith("=") && same);
    }
    int c;
    // Example: %count% > 10 with count "9" compares 9.0 with 10.0 and gives false, where text
    // order would have put "9" after "10".
    Double ln = number(l), rn = number(r);
    if (ln != null && rn != null)
      c = ln.compareTo(rn);
    else
      c = String.valueOf(l).compareTo(String.valueOf(r));
    switch (op) {
    case "==": case "=": return c == 0;
    case "!=": return c != 0;
    case "<": return c < 0;
    case ">": return c > 0;
    case "<=": return c <= 0;
    default: return c >= 0;
    }
  }

  private static Double number(Object o) {
    try {
      return Double.valueOf(String.valueOf(o).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private boolean accept(String t) {
    // equalsIgnoreCase makes "AND", "Or" and "NOT" work like their lower-case forms.
    if (p < toks.size() && toks.get(p).equalsIgnoreCase(t)) {
      p++;
      return true;
    }
    return false;
  }

  private static List<String> tokenize(String s) throws MalformedExpressionException {
    List<String> out = new ArrayList<String>();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '%' || c == '"' || c == '\'') {
        // A path or quoted text runs to the next copy of the same character, with no escapes, so a
        // quote cannot appear inside quotes of its own kind.
        int j = s.indexOf(c, i + 1);
        if (j < 0)
          throw new MalformedExpressionException("unterminated " + c + " in " + s);
        out.add(s.substring(i, j + 1));
        i = j + 1;
      } else if ("()".indexOf(c) >= 0) {
        out.add(String.valueOf(c));
        i++;
      } else if ("=!<>&|".indexOf(c) >= 0) {
        int j = i + 1;
        // One following '=', '&' or '|' joins the operator, which gives "==", "!=", "<=", ">=",
        // "&&" and "||" as single tokens; a lone "!" stays the not operator.
        if (j < s.length() && "=&|".indexOf(s.charAt(j)) >= 0)
          j++;
        out.add(s.substring(i, j));
        i = j;
      } else {
        int j = i;
        // A word runs until whitespace or any operator, parenthesis, percent or quote character,
        // so "%a%==1" needs no spaces.
        while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=!<>&|%\"'".indexOf(s.charAt(j)) < 0)
          j++;
        out.add(s.substring(i, j));
        i = j;
      }
    }
    return out;
  }
}
