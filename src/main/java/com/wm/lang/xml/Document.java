/*
 * Reads a whole XML stream into a string, picks its charset, and parses it in one pass into a tree
 * of Node elements rooted at the document itself. parse walks the string with a pointer to the
 * current element: a start tag adds a child and, unless it is self-closing, makes that child
 * current; an end tag returns to the parent; decoded text is appended to the current element and
 * all its ancestors. Comments, processing instructions and declarations are skipped. Each element
 * records the offsets of its source span so Node can cut it out later, and malformed markup raises
 * WattException with the offset.
 */
package com.wm.lang.xml;

import com.wm.lang.widl.WattException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed XML document. Its element children, attributes and text are read
 * through {@link Node}; each element keeps the span of its source text.
 */
public class Document extends Node {
  /**
   * Decoded text that every srcStart and srcEnd offset points into; Node.getSource cuts from it,
   * so it must not change after parse.
   */
  String source;
  String url;

  /**
   * Matches only a declaration at the very start of the trimmed head: <?xml version="1.0"
   * encoding="ISO-8859-1"?> yields ISO-8859-1.
   */
  private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

  public Document(InputStream in, String url, String encoding, boolean keepWhitespace) throws WattException {
    this(in, url, encoding, keepWhitespace, false);
  }

  public Document(InputStream in, String url, String encoding, boolean keepWhitespace, boolean namespaces)
      throws WattException {
    // Set before parse so every Node it creates takes this document from its parent.
    this.document = this;
    this.url = url;
    byte[] bytes;
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // Reads until read returns 0 or -1.
      for (int n; (n = in.read(b)) > 0;)
        buf.write(b, 0, n);
      bytes = buf.toByteArray();
    } catch (IOException e) {
      throw new WattException(e.toString(), e);
    }
    // ISO-8859-1 maps each byte to one char, so the ASCII declaration can be read before the real
    // charset is known; only the first 200 bytes are searched.
    String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
    // Order of choice: the caller's encoding, then UTF-16 detected from the first two bytes, then
    // the declaration, then UTF-8.
    if (encoding == null)
      encoding = byteOrder(bytes);
    if (encoding == null) {
      Matcher m = ENCODING.matcher(head.trim());
      encoding = m.find() ? m.group(1) : "UTF-8";
    }
    source = new String(bytes, Charset.forName(encoding));
    // A byte order mark decodes to U+FEFF and is dropped so that the text starts with markup.
    if (source.startsWith("\uFEFF"))
      source = source.substring(1);
    parse(keepWhitespace);
  }

  /** The UTF-16 a byte order mark or a first "<" names; null for neither. */
  private static String byteOrder(byte[] b) {
    // Input shorter than two bytes leaves both values at -1 and gives null.
    int b0 = b.length > 1 ? b[0] & 0xFF : -1, b1 = b.length > 1 ? b[1] & 0xFF : -1;
    // Example: bytes 00 3C, a "<" in big-endian UTF-16 without a mark, give UTF-16BE.
    if (b0 == 0xFE && b1 == 0xFF || b0 == 0 && b1 == '<')
      return "UTF-16BE";
    if (b0 == 0xFF && b1 == 0xFE || b0 == '<' && b1 == 0)
      return "UTF-16LE";
    return null;
  }

  /**
   * Parses text that is already decoded: there is no charset step, the URL stays null and
   * whitespace-only text is dropped.
   */
  public Document(String xml) throws WattException {
    this.document = this;
    source = xml;
    parse(false);
  }

  public String getURL() {
    return url;
  }

  /** The first element of the document. */
  public Node getRootElement() {
    // Children hold only elements, because text goes into the text buffers, so the first child is
    // the root element; null when there is none.
    return children.isEmpty() ? null : children.get(0);
  }

  private void parse(boolean keepWhitespace) throws WattException {
    String s = source;
    // i is the scan position; cur is the element that new children and text attach to, starting at
    // the document.
    int i = 0, n = s.length();
    Node cur = this;
    srcStart = 0;
    while (i < n) {
      char c = s.charAt(i);
      // A text run goes up to the next "<" or the end; entities are decoded, and a whitespace-only
      // run such as the newline and indent between tags is dropped unless keepWhitespace is set.
      if (c != '<') {
        int j = s.indexOf('<', i);
        if (j < 0)
          j = n;
        String t = decode(s.substring(i, j));
        if (keepWhitespace || t.trim().length() > 0)
          appendText(cur, t);
        i = j;
        continue;
      }
      if (s.startsWith("<!--", i)) {
        i = skipTo(s, i, "-->");
      } else if (s.startsWith("<![CDATA[", i)) {
        int j = s.indexOf("]]>", i);
        if (j < 0)
          throw error("unterminated CDATA", i);
        // CDATA content is appended raw, without entity decoding; i + 9 skips "<![CDATA[".
        appendText(cur, s.substring(i + 9, j));
        i = j + 3;
      } else if (s.startsWith("<?", i)) {
        i = skipTo(s, i, "?>");
      } else if (s.startsWith("<!", i)) {
        // Covers DOCTYPE and similar markup; skipDeclaration steps over an internal subset in
        // brackets.
        i = skipDeclaration(s, i);
      } else if (s.startsWith("</", i)) {
        int j = s.indexOf('>', i);
        if (j < 0)
          throw error("unterminated end tag", i);
        String name = s.substring(i + 2, j).trim();
        // The end tag must match the current element's name exactly, prefix included; an end tag
        // at top level or a mismatched name throws.
        if (cur == this || !name.equals(cur.name))
          throw error("unexpected end tag </" + name + ">", i);
        // Set just past ">", so the span includes the end tag.
        cur.srcEnd = j + 1;
        cur = cur.parent;
        i = j + 1;
      } else {
        int j = i + 1;
        // The name runs until whitespace, ">" or "/".
        while (j < n && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '>' && s.charAt(j) != '/')
          j++;
        // The Node constructor takes cur as parent and copies cur's document.
        Node e = new Node(s.substring(i + 1, j), cur);
        e.srcStart = i;
        cur.children.add(e);
        // attributes
        while (true) {
          while (j < n && Character.isWhitespace(s.charAt(j)))
            j++;
          if (j >= n)
            throw error("unterminated start tag", i);
          // A plain ">" makes the new element current, so its content nests inside it.
          if (s.charAt(j) == '>') {
            cur = e;
            j++;
            break;
          }
          // "/>" closes the element at once, so cur is not changed.
          if (s.startsWith("/>", j)) {
            e.srcEnd = j + 2;
            j += 2;
            break;
          }
          // The attribute name is everything up to the next "=", trimmed, and the value must be
          // quoted: a = 'x' gives name "a" and value "x". A repeated name overwrites the earlier
          // value in the map.
          int eq = s.indexOf('=', j);
          if (eq < 0)
            throw error("bad attribute", j);
          String an = s.substring(j, eq).trim();
          int q = eq + 1;
          while (q < n && Character.isWhitespace(s.charAt(q)))
            q++;
          char quote = q < n ? s.charAt(q) : 0;
          if (quote != '"' && quote != '\'')
            throw error("unquoted attribute " + an, q);
          int qe = s.indexOf(quote, q + 1);
          if (qe < 0)
            throw error("unterminated attribute " + an, q);
          e.attributes.put(an, decode(s.substring(q + 1, qe)));
          j = qe + 1;
        }
        i = j;
      }
    }
    // Input that ends with an element still open throws, naming the innermost open element.
    if (cur != this)
      throw error("element <" + cur.name + "> is not closed", n);
    // The document's own span covers the whole source.
    srcEnd = n;
  }

  /**
   * ownText gets the text of the current element only; text gets it for that element and every
   * ancestor, so getText on any element returns all descendant text in document order without
   * walking the tree.
   */
  private static void appendText(Node cur, String t) {
    cur.ownText.append(t);
    for (Node p = cur; p != null; p = p.parent)
      p.text.append(t);
  }

  /**
   * Returns the position just past the terminator.
   */
  private int skipTo(String s, int i, String end) throws WattException {
    int j = s.indexOf(end, i);
    if (j < 0)
      throw error("unterminated markup", i);
    return j + end.length();
  }

  /**
   * Counts brackets so a ">" inside an internal subset does not end the declaration: <!DOCTYPE a
   * [<!ENTITY x "y">]> ends at the last ">".
   */
  private int skipDeclaration(String s, int i) throws WattException {
    int depth = 0;
    for (int j = i; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '[')
        depth++;
      else if (c == ']')
        depth--;
      else if (c == '>' && depth == 0)
        return j + 1;
    }
    throw error("unterminated declaration", i);
  }

  private WattException error(String msg, int pos) {
    // The message is prefixed with the URL when there is one.
    return new WattException((url == null ? "" : url + ": ") + msg + " at offset " + pos);
  }

  /**
   * Handles only the five predefined entities and numeric references; anything else is kept as
   * written. Example: "a&lt;b&#65;" gives "a<bA", and an "&" with no later ";" is kept.
   */
  static String decode(String t) {
    if (t.indexOf('&') < 0)
      return t;
    StringBuilder b = new StringBuilder(t.length());
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      int semi;
      // semi > i means a ";" follows the "&".
      if (c == '&' && (semi = t.indexOf(';', i)) > i) {
        String ent = t.substring(i + 1, semi);
        String r = null;
        if (ent.equals("lt")) r = "<";
        else if (ent.equals("gt")) r = ">";
        else if (ent.equals("amp")) r = "&";
        else if (ent.equals("quot")) r = "\"";
        else if (ent.equals("apos")) r = "'";
        else if (ent.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
        else if (ent.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
        if (r != null) {
          b.append(r);
          i = semi;
          continue;
        }
      }
      b.append(c);
    }
    return b.toString();
  }
}
