/*
 * Parses a template file into a tree of Nodes and renders that tree against a stack of IData
 * scopes into a string, which reportIData encodes in the template's charset. getRoot parses the
 * file once per Reporter, or reuses a tree that addRootTokenToCache stored for the same canonical
 * path and modification time. Rendering looks names up from the innermost scope outward. Loop,
 * scope and invoke push scopes for their bodies, and each element a loop visits is passed down as
 * the current item for a bare %value%. An %include% renders another file of the same folder
 * through a new Reporter with the same charset, locale and namespace.
 */
package com.wm.util.template;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fills a template (an output template of a service, or a .dsp page) with the values of a
 * pipeline. Tags are enclosed in '%':
 * <ul>
 * <li>%value name% writes a value ("a/b" names b in the document a; a bare %value% the current
 * item of a loop), with encode(html|xml|url|javascript|none) and null('text') options;</li>
 * <li>%loop name% ... %endloop% repeats for each element of a list (or each field of a document
 * with -struct), with $index and %value $key%;</li>
 * <li>%ifvar name% ... %else% ... %endif% (or %endifvar%), with equals('text') and
 * vequals(other) tests and -notempty / -isnull;</li>
 * <li>%scope name% ... %endscope% looks values up in a document;</li>
 * <li>%invoke folder:service% ... %onerror% ... %endinvoke% runs a service with the current
 * values as input and fills the body with its output;</li>
 * <li>%include file% inserts another template of the same folder; %comment% ... %endcomment% is
 * dropped; %nl% writes a line break.</li>
 * </ul>
 * A '%' that does not start a tag is written as it is.
 */
public class Reporter extends Coder {

	/**
	 * Shared by every Reporter and keyed by canonical path. It is filled only by
	 * addRootTokenToCache, and an entry is used only while the file's modification time still
	 * equals the stored one.
	 */
	private static final Map<String, CachedTemplate> cache = new ConcurrentHashMap<>();

	private final String name;
	private final File dir;
	private final Charset charset;
	private final Locale locale;
	private Namespace namespace;
	/**
	 * Parsed once and then kept for the life of this Reporter, even if the file changes
	 * afterwards.
	 */
	private List<Node> root;

	public Reporter(String name, File dir, String encoding) {
		this(name, dir, encoding, null, false);
	}

	public Reporter(String name, File dir, String encoding, Locale locale) {
		this(name, dir, encoding, locale, false);
	}

	public Reporter(String name, String encoding, File dir, Locale locale) {
		this(name, dir, encoding, locale, false);
	}

	public Reporter(String name, File dir, String encoding, Locale locale, boolean dsp) {
		this.name = name;
		this.dir = dir;
		this.charset = charsetOf(encoding);
		this.locale = locale;
	}

	/**
	 * A null name, or one that Charset rejects as illegal or unsupported, gives UTF-8; "UTF8" in
	 * any letter case is mapped to "UTF-8" first.
	 */
	private static Charset charsetOf(String encoding) {
		if (encoding == null) {
			return StandardCharsets.UTF_8;
		}
		String e = encoding.equalsIgnoreCase("UTF8") ? "UTF-8" : encoding;
		try {
			return Charset.forName(e);
		} catch (RuntimeException ex) {
			return StandardCharsets.UTF_8;
		}
	}

	public void setNamespace(Namespace ns) {
		namespace = ns;
	}

	/** The template filled with the values, in the template's encoding. */
	public byte[] reportIData(IData data) throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		List<IData> scopes = new ArrayList<>();
		// The pipeline is the outermost scope. A null pipeline becomes an empty document, so every
		// name is missing and the null(...) texts apply.
		scopes.add(data == null ? IDataFactory.create() : data);
		render(getRoot(), scopes, null, sb);
		// Characters the charset cannot encode are replaced by its default replacement bytes.
		return sb.toString().getBytes(charset);
	}

	public void reportToFile(File file, Values values) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(reportIData(values));
		}
	}

	/** Keeps the parsed page, so later requests for the same unchanged file use it. */
	public void addRootTokenToCache(File file) throws IOException {
		// Stores the tree with the file's current modification time, parsing first if this
		// Reporter has not yet done so.
		cache.put(file.getCanonicalPath(), new CachedTemplate(file.lastModified(), getRoot()));
	}

	@Override
	public void encode(OutputStream os, Values data) throws IOException {
		os.write(reportIData(data));
	}

	@Override
	public Values decode(InputStream is) throws IOException {
		throw new IOException("A template cannot be decoded");
	}

	private List<Node> getRoot() throws IOException {
		if (root == null) {
			File f = new File(dir, name);
			if (!f.exists()) {
				throw new FileNotFoundException(f.getPath());
			}
			// A cached tree is taken only when its stored time equals the file's current
			// lastModified; otherwise the file is parsed again.
			CachedTemplate c = cache.get(f.getCanonicalPath());
			root = c != null && c.modified == f.lastModified() ? c.root : parse(f);
		}
		return root;
	}

	private List<Node> parse(File f) throws IOException {
		// The whole file is decoded with the template charset before parsing.
		String text = new String(Files.readAllBytes(f.toPath()), charset);
		return new Parser(text).parse(null);
	}

	// ---- template tree

	private static class CachedTemplate {
		final long modified;
		final List<Node> root;

		CachedTemplate(long modified, List<Node> root) {
			this.modified = modified;
			this.root = root;
		}
	}

	/**
	 * A text node keeps its literal in args; body holds the nested nodes, and alt holds the %else%
	 * or %onerror% branch.
	 */
	private static class Node {
		final String tag;
		final String args;
		List<Node> body = new ArrayList<>();
		List<Node> alt;

		Node(String tag, String args) {
			this.tag = tag;
			this.args = args;
		}
	}

	/**
	 * A tag matches a name only exactly or when followed by a space, so "endifvar" never matches
	 * "endif" and the order of this list does not matter.
	 */
	private static final String[] TAGS = {"value", "loop", "endloop", "ifvar", "else", "endif", "endifvar", "scope",
		"endscope", "invoke", "onerror", "endinvoke", "include", "comment", "endcomment", "nl"};

	private static class Parser {
		final String text;
		int pos;
		/**
		 * The end tag that closed the latest nested parse; ifvar and invoke read it to decide
		 * whether an alternative branch follows.
		 */
		String stoppedAt;

		Parser(String text) {
			this.text = text;
		}

		/** Parses until one of the end tags of the block; returns its nodes. */
		List<Node> parse(String[] ends) {
			List<Node> nodes = new ArrayList<>();
			StringBuilder lit = new StringBuilder();
			while (pos < text.length()) {
				int pct = text.indexOf('%', pos);
				if (pct < 0) {
					lit.append(text, pos, text.length());
					pos = text.length();
					break;
				}
				// Text between two '%' is a tag only when it starts with a known name; otherwise
				// only the first '%' becomes literal and the search resumes after it. In "100%
				// done %value x%", " done " is no tag, so "100%" stays text and "%value x%" is
				// parsed as a tag.
				int close = text.indexOf('%', pct + 1);
				String tag = close < 0 ? null : tagOf(text.substring(pct + 1, close));
				if (tag == null) {
					lit.append(text, pos, pct + 1);
					pos = pct + 1;
					continue;
				}
				lit.append(text, pos, pct);
				pos = close + 1;
				if (lit.length() > 0) {
					nodes.add(new Node("text", lit.toString()));
					lit.setLength(0);
				}
				String inner = text.substring(pct + 1, close).trim();
				// The arguments are whatever follows the name, e.g. "x encode(html)" for "%value x
				// encode(html)%".
				String args = inner.length() > tag.length() ? inner.substring(tag.length()).trim() : "";
				// An end tag the caller is waiting for ends this block without adding a node; pos
				// is already past it, so the caller resumes after it. An end tag that nothing
				// waits for becomes a node that renders nothing.
				if (ends != null && contains(ends, tag)) {
					stoppedAt = tag;
					return nodes;
				}
				Node n = new Node(tag, args);
				switch (tag) {
					case "loop":
						// Nested parses share pos; with no end tag, the body runs to the end of
						// the template.
						n.body = parse(new String[] {"endloop"});
						break;
					case "scope":
						n.body = parse(new String[] {"endscope"});
						break;
					case "comment":
						// A comment's content is skipped without parsing, up to the exact text
						// "%endcomment%". Without that text the rest of the template is dropped,
						// and in either case no node is added.
						int end = text.indexOf("%endcomment%", pos);
						pos = end < 0 ? text.length() : end + "%endcomment%".length();
						continue;
					case "ifvar":
						// The body ends at %else%, %endif% or %endifvar%; only %else% leads to
						// parsing an alternative, which runs up to either of the last two.
						n.body = parse(new String[] {"else", "endif", "endifvar"});
						if ("else".equals(stoppedAt)) {
							n.alt = parse(new String[] {"endif", "endifvar"});
						}
						break;
					case "invoke":
						n.body = parse(new String[] {"onerror", "endinvoke"});
						if ("onerror".equals(stoppedAt)) {
							n.alt = parse(new String[] {"endinvoke"});
						}
						break;
					default:
						break;
				}
				nodes.add(n);
			}
			if (lit.length() > 0) {
				nodes.add(new Node("text", lit.toString()));
			}
			return nodes;
		}

		private static String tagOf(String inner) {
			String s = inner.trim();
			// Text that spans a line break is never a tag, even when it starts with a tag name.
			if (s.isEmpty() || inner.indexOf('\n') >= 0) {
				return null;
			}
			for (String t : TAGS) {
				if (s.equals(t) || s.startsWith(t + " ")) {
					return t;
				}
			}
			return null;
		}

		private static boolean contains(String[] a, String s) {
			for (String x : a) {
				if (x.equals(s)) {
					return true;
				}
			}
			return false;
		}
	}

	// ---- rendering

	private void render(List<Node> nodes, List<IData> scopes, Object current, StringBuilder out) throws IOException {
		for (Node n : nodes) {
			switch (n.tag) {
				case "text":
					out.append(n.args);
					break;
				case "nl":
					out.append('\n');
					break;
				case "value":
					renderValue(n.args, scopes, current, out);
					break;
				case "loop":
					renderLoop(n, scopes, out);
					break;
				case "ifvar":
					// A false test without %else% writes nothing.
					render(test(n.args, scopes, current) ? n.body : (n.alt == null ? List.of() : n.alt), scopes, current, out);
					break;
				case "scope": {
					// Only a document is pushed; when the name is missing or is not a document,
					// the body sees the unchanged scopes.
					Object v = lookup(firstWord(n.args), scopes);
					List<IData> inner = new ArrayList<>(scopes);
					if (v instanceof IData) {
						inner.add((IData) v);
					}
					render(n.body, inner, current, out);
					break;
				}
				case "invoke":
					renderInvoke(n, scopes, current, out);
					break;
				case "include": {
					// The included file is rendered with this template's scopes and current item,
					// and is parsed again for each inclusion unless it is cached.
					Reporter r = new Reporter(firstWord(n.args), dir, charset.name(), locale);
					r.setNamespace(namespace);
					render(r.getRoot(), scopes, current, out);
					break;
				}
				default:
					break;
			}
		}
	}

	private static String firstWord(String args) {
		String a = args.trim();
		int sp = a.indexOf(' ');
		return sp < 0 ? a : a.substring(0, sp);
	}

	private void renderValue(String args, List<IData> scopes, Object current, StringBuilder out) {
		String a = args.trim();
		// A bare %value%, or one that starts with an option, writes the current loop item instead
		// of looking up a name.
		String nm = a.isEmpty() || a.startsWith("encode(") || a.startsWith("null(") ? null : firstWord(a);
		Object v = nm == null ? current : lookup(nm, scopes);
		String s;
		// A missing value or a document writes the null(...) text, or nothing when no such text is
		// given.
		if (v == null || v instanceof IData) {
			s = option(a, "null");
			if (s == null) {
				s = "";
			}
		} else {
			// Arrays are joined with commas, so {"a", "b"} writes "a,b"; other values use
			// String.valueOf.
			s = v instanceof Object[] ? String.join(",", toStrings((Object[]) v)) : String.valueOf(v);
		}
		// The null(...) text is encoded like any other value.
		out.append(encode(s, option(a, "encode")));
	}

	private static String[] toStrings(Object[] a) {
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			s[i] = String.valueOf(a[i]);
		}
		return s;
	}

	/** The argument of name(...) among the tag's options, without its quotes. */
	private static String option(String args, String name) {
		int i = args.indexOf(name + "(");
		while (i > 0 && Character.isLetter(args.charAt(i - 1))) { // "equals(" within "vequals(" is another option
			i = args.indexOf(name + "(", i + 1);
		}
		if (i < 0) {
			return null;
		}
		// Without a closing ')' the argument runs to the end of the tag. Quotes are dropped when
		// the argument starts with one, so null('n/a') gives n/a.
		int end = args.indexOf(')', i);
		String v = args.substring(i + name.length() + 1, end < 0 ? args.length() : end).trim();
		if (v.length() >= 2 && (v.charAt(0) == '\'' || v.charAt(0) == '"')) {
			v = v.substring(1, v.length() - 1);
		}
		return v;
	}

	private static String encode(String s, String how) {
		// A missing or unknown encoding writes the text unchanged; html and xml both use
		// EncUtil.filterHTML.
		if (how == null || how.equalsIgnoreCase("none")) {
			return s;
		}
		switch (how.toLowerCase()) {
			case "html":
			case "xml":
				return EncUtil.filterHTML(s);
			case "url":
				// Form encoding in UTF-8, so a space becomes '+'.
				return URLEncoder.encode(s, StandardCharsets.UTF_8);
			case "javascript":
				// Backslashes are doubled first so that the backslashes added for quotes and line
				// breaks are not doubled again; '<' becomes \x3c.
				return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n")
						.replace("\r", "\\r").replace("<", "\\x3c");
			default:
				return s;
		}
	}

	private void renderLoop(Node n, List<IData> scopes, StringBuilder out) throws IOException {
		String a = n.args.trim();
		// The -struct flag counts wherever it appears; the last word that is not a flag is the
		// name that is looked up.
		boolean struct = a.contains("-struct");
		String nm = null;
		for (String w : a.split("\\s+")) {
			if (!w.startsWith("-") && !w.isEmpty()) {
				nm = w;
			}
		}
		Object v = nm == null ? null : lookup(nm, scopes);
		// With -struct, each field gives a scope with $key and $index. The field value is only the
		// current item, so the fields of a document-valued field are not found by bare names.
		if (struct && v instanceof IData) {
			IDataCursor c = ((IData) v).getCursor();
			int i = 0;
			while (c.next()) {
				IData item = IDataFactory.create(new Object[][] {{"$key", c.getKey()}, {"$index", String.valueOf(i++)}});
				List<IData> inner = new ArrayList<>(scopes);
				inner.add(item);
				render(n.body, inner, c.getValue(), out);
			}
			c.destroy();
			return;
		}
		if (v instanceof Table) { // a table loops over its rows, each a document of its columns
			Object[] rows = new Object[((Table) v).getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = ((Table) v).getRow(i);
			}
			v = rows;
		}
		// A missing name, a single value, or a document without -struct renders the body zero
		// times.
		if (!(v instanceof Object[])) {
			return;
		}
		Object[] items = (Object[]) v;
		for (int i = 0; i < items.length; i++) {
			List<IData> inner = new ArrayList<>(scopes);
			// $index counts from "0". A document element is pushed as well, so its fields are
			// found by name, and the element itself is the current item.
			inner.add(IDataFactory.create(new Object[][] {{"$index", String.valueOf(i)}}));
			if (items[i] instanceof IData) {
				inner.add((IData) items[i]);
			}
			render(n.body, inner, items[i], out);
		}
	}

	/**
	 * Only the first option found decides, in the order equals, vequals, -isnull, -notempty, then
	 * plain presence. equals compares String.valueOf, so an Integer 5 passes equals('5').
	 */
	private boolean test(String args, List<IData> scopes, Object current) {
		String a = args.trim();
		String nm = firstWord(a);
		Object v = lookup(nm, scopes);
		String eq = option(a, "equals");
		if (eq != null) {
			return v != null && String.valueOf(v).equals(eq);
		}
		String veq = option(a, "vequals");
		if (veq != null) {
			// The vequals argument is a name that is looked up like the tested one; both values
			// must be present.
			Object other = lookup(veq, scopes);
			return v != null && other != null && String.valueOf(v).equals(String.valueOf(other));
		}
		if (a.contains("-isnull")) {
			return v == null;
		}
		if (a.contains("-notempty")) {
			// An empty string or an empty array counts as empty; an empty document does not.
			return v != null && !(v instanceof String && ((String) v).isEmpty())
					&& !(v instanceof Object[] && ((Object[]) v).length == 0);
		}
		return v != null;
	}

	private void renderInvoke(Node n, List<IData> scopes, Object current, StringBuilder out) throws IOException {
		String svc = firstWord(n.args);
		IData in = IDataFactory.create();
		IDataCursor ic = in.getCursor();
		// Scopes are merged outermost first, so an inner value replaces an outer one with the same
		// key while keeping that key's first position.
		for (IData d : scopes) {
			IDataCursor c = d.getCursor();
			while (c.next()) {
				if (ic.first(c.getKey())) {
					ic.setValue(c.getValue());
				} else {
					ic.last();
					ic.insertAfter(c.getKey(), c.getValue());
				}
			}
			c.destroy();
		}
		ic.destroy();
		List<IData> inner = new ArrayList<>(scopes);
		try {
			IData result = Service.doInvoke(NSName.create(svc), in);
			// The service output, or the merged input when the service returns null, becomes the
			// innermost scope of the body.
			inner.add(result == null ? in : result);
			render(n.body, inner, current, out);
		} catch (Exception e) {
			inner.add(IDataFactory.create(new Object[][] {{"errorMessage", e.getLocalizedMessage()},
				{"errorClass", e.getClass().getName()}, {"error", String.valueOf(e)}}));
			if (n.alt != null) {
				render(n.alt, inner, current, out);
			}
		}
	}

	/** The value of a name ("a/b" names b in document a), from the innermost scope out. */
	private static Object lookup(String path, List<IData> scopes) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		String[] parts = path.split("/");
		// The innermost scope that holds the first segment decides. With {a:{b:1}} outside and
		// {a:"x"} inside, "a/b" gives null, because "x" is not a document and the outer a is never
		// tried.
		for (int i = scopes.size() - 1; i >= 0; i--) {
			Object v = get(scopes.get(i), parts[0]);
			if (v != null) {
				for (int j = 1; j < parts.length && v != null; j++) {
					v = v instanceof IData ? get((IData) v, parts[j]) : null;
				}
				return v;
			}
		}
		return null;
	}

	private static Object get(IData d, String key) {
		// The cursor is destroyed even when the lookup throws.
		IDataCursor c = d.getCursor();
		try {
			return c.first(key) ? c.getValue() : null;
		} finally {
			c.destroy();
		}
	}
}
