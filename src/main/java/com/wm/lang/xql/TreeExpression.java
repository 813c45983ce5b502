/*
 * Splits a WQL path into dot-separated steps once, then evaluates it against a Node by passing a
 * working list of results through each step in order. Each step is applied to every value in the
 * list and their results are joined, so the list can widen (NAME[]) or narrow (NAME[i],
 * attributes), and evaluation stops as soon as the list is empty. Only elements can be stepped
 * through: text, source and attribute strings may come only from the last step. The three getters
 * differ only in how much of the final list they return and whether an element becomes its text.
 */
package com.wm.lang.xql;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query over a parsed XML tree. Only the WQL form is known: steps joined by
 * ".", where "doc" is the document, "NAME[i]" the i-th child element of that
 * name ("A|B[]" all children named A or B, in document order; a leading "~"
 * is allowed), "text" the element's text, "src" its source (optionally cut by
 * a pattern "['*>&</X>*']" where "*" skips, "&" captures and the rest must
 * match), "ttype" its name, and a last bare NAME the attribute of that name.
 */
public class TreeExpression {
  private final String query;
  /**
   * Steps in query order, each keeping its bracket part.
   */
  private final List<String> steps = new ArrayList<String>();

  private TreeExpression(String query) {
    this.query = query;
    // The "~" is dropped and has no other effect.
    String q = query.startsWith("~") ? query.substring(1) : query;
    int depth = 0, start = 0;
    // Only dots at bracket depth 0 split steps: "doc.types[0].schema[].targetNamespace" gives four
    // steps.
    for (int i = 0; i < q.length(); i++) {
      char c = q.charAt(i);
      if (c == '[')
        depth++;
      else if (c == ']')
        depth--;
      else if (c == '.' && depth == 0) {
        steps.add(q.substring(start, i));
        start = i + 1;
      }
    }
    steps.add(q.substring(start));
  }

  public static TreeExpression create(String language, String query, Values nsDecls) throws WattException {
    // The language name is compared ignoring case.
    if (!"WQL".equalsIgnoreCase(language))
      throw new WattException("unsupported query language " + language);
    if (query == null || query.length() == 0)
      throw new WattException("empty query");
    return new TreeExpression(query);
  }

  /** The first value the query selects: a node or a string; null when nothing matches. */
  public Object getNode(Object root) throws WattException {
    List<Object> r = eval(root);
    return r.isEmpty() ? null : r.get(0);
  }

  /** Everything the query selects, or null when nothing matches. */
  public Object[] getNodeArray(Object root) throws WattException {
    List<Object> r = eval(root);
    return r.isEmpty() ? null : r.toArray();
  }

  /** The first selected value as a string: text for an element; null when nothing matches. */
  public String getString(Object root) throws WattException {
    Object o = getNode(root);
    if (o == null)
      return null;
    return o instanceof Node ? ((Node) o).getText() : o.toString();
  }

  private List<Object> eval(Object root) throws WattException {
    List<Object> cur = new ArrayList<Object>();
    // A null root leaves the list empty, so every getter returns null.
    if (root != null)
      cur.add(root);
    for (int s = 0; s < steps.size() && !cur.isEmpty(); s++) {
      String step = steps.get(s);
      boolean last = s == steps.size() - 1;
      List<Object> next = new ArrayList<Object>();
      for (Object o : cur) {
        // A string result followed by another step throws; for example "text.x" fails at "x".
        if (!(o instanceof Node))
          throw new WattException("query " + query + " goes below a value");
        next.addAll(step((Node) o, step, last));
      }
      cur = next;
    }
    return cur;
  }

  private List<Object> step(Node n, String step, boolean last) throws WattException {
    int b = step.indexOf('[');
    String name = b < 0 ? step : step.substring(0, b);
    // The bracket text lies between the first "[" and the last "]".
    String bracket = b < 0 ? null : step.substring(b + 1, step.lastIndexOf(']'));
    // "doc" jumps to the document from any node.
    if (name.equals("doc"))
      return Collections.<Object>singletonList(n.getDocument());
    if (name.equals("text"))
      return Collections.<Object>singletonList(n.getText());
    // The document has no local name, so "ttype" on it yields nothing.
    if (name.equals("ttype"))
      return n.getLocalName() == null ? Collections.emptyList() : Collections.<Object>singletonList(n.getLocalName());
    if (name.equals("src")) {
      String src = n.getSource();
      // The bracket keeps its quotes, so it needs at least two characters, and the quotes are
      // stripped before cut: src['*>&</a>*'].
      if (bracket != null && bracket.length() > 1)
        src = cut(src, bracket.substring(1, bracket.length() - 1));
      return src == null ? Collections.emptyList() : Collections.<Object>singletonList(src);
    }
    // A bare name in the last step reads that attribute; a missing attribute yields nothing.
    if (bracket == null && last) {
      String v = n.getAttribute(name);
      return v == null ? Collections.emptyList() : Collections.<Object>singletonList(v);
    }
    // Alternatives are split on "|".
    List<Node> kids = n.getChildElements(name.split("\\|"));
    // A bare name before the last step, or NAME[], selects all matching children.
    if (bracket == null || bracket.length() == 0)
      return new ArrayList<Object>(kids);
    int i;
    try {
      i = Integer.parseInt(bracket.trim());
    } catch (NumberFormatException e) {
      throw new WattException("bad index in query " + query);
    }
    // The index counts from zero among the matching children; one past the end yields nothing.
    return i < kids.size() ? Collections.<Object>singletonList(kids.get(i)) : Collections.emptyList();
  }

  /** Matches the pattern against the text and returns what "&" captured, or null. */
  static String cut(String text, String pattern) {
    if (text == null)
      return null;
    String[] res = new String[1];
    return match(text, 0, pattern, 0, res) ? res[0] : null;
  }

  private static boolean match(String t, int ti, String p, int pi, String[] res) {
    // When the pattern is used up, the match succeeds only if the text is used up as well.
    if (pi == p.length())
      return ti == t.length();
    char c = p.charAt(pi);
    if (c == '*' || c == '&') {
      // Tries the shortest span first, so "*" and "&" take as little as still lets the rest match.
      for (int k = ti; k <= t.length(); k++) {
        if (match(t, k, p, pi + 1, res)) {
          // Written after the inner match succeeds, so with more than one "&" the leftmost capture
          // is written last and kept.
          if (c == '&')
            res[0] = t.substring(ti, k);
          return true;
        }
      }
      return false;
    }
    // The literal run up to the next wildcard must appear exactly at ti.
    int e = pi;
    while (e < p.length() && p.charAt(e) != '*' && p.charAt(e) != '&')
      e++;
    String lit = p.substring(pi, e);
    return t.startsWith(lit, ti) && match(t, ti + lit.length(), p, e, res);
  }
}
