/*
 * Writes IData as the tagged XML shown below and reads it back with StAX. encode and encodePairs
 * drive an XmlOut, which walks values recursively and keeps two identity maps: records on the
 * current path, to reject cycles, and, with object ids on, records already written, so that they
 * can be emitted as references. read drives an XmlIn, which maps each element tag back to a value
 * and keeps an id table for resolving references. The pretty, useOIDs and useXMLHeader flags are
 * read while writing, so they take effect only if set before encode. kind and escape are shared
 * helpers for array type names and text escaping.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * The XML form of IData, used by the configuration files, package manifests and node files:
 * <pre>
 * &lt;IDataXMLCoder version="1.0"&gt;
 *   &lt;record javaclass="com.wm.util.Values"&gt;
 *     &lt;value name="k"&gt;text&lt;/value&gt;
 *     &lt;number name="n" type="java.lang.Integer"&gt;1&lt;/number&gt;
 *     &lt;boolean name="b"&gt;true&lt;/boolean&gt;
 *     &lt;null name="z"/&gt;
 *     &lt;record name="r" javaclass="com.wm.util.Values"&gt;...&lt;/record&gt;
 *     &lt;array name="a" type="value" depth="1" javaclass="java.lang.String"&gt;&lt;value&gt;x&lt;/value&gt;&lt;/array&gt;
 *     &lt;object name="o" javaclass="java.util.Date"&gt;base64 of the serialized object&lt;/object&gt;
 *   &lt;/record&gt;
 * &lt;/IDataXMLCoder&gt;
 * </pre>
 * Records carry the class of a codable object, which is rebuilt when read. With object ids on, a
 * record met again is written as a reference to its first writing. Reading accepts the pairs
 * either in one unnamed record or straight under the root element, as XMLCoder writes them.
 */
public class IDataXMLCoder extends IDataCoder {

    private static final String ROOT = "IDataXMLCoder";

    /**
     * When true, every element goes on its own line, indented two spaces per level.
     */
    boolean pretty = true;
    /**
     * Off by default, so shared records are written out in full at each place they occur.
     */
    boolean useOIDs;
    boolean useXMLHeader = true;

    public IDataXMLCoder() {
    }

    public IDataXMLCoder(boolean pretty) {
        this.pretty = pretty;
    }

    /** Sets the loader for the classes that coded data names. */
    public static void setClassLoader(ClassLoader cl) {
        CoderObjects.setClassLoader(cl);
    }

    public void setPretty(boolean pretty) {
        this.pretty = pretty;
    }

    /** With object ids, a record held in several places is written once and read back as one object. */
    public void setUseOIDs(boolean useOIDs) {
        this.useOIDs = useOIDs;
    }

    public void setUseXMLHeader(boolean useXMLHeader) {
        this.useXMLHeader = useXMLHeader;
    }

    @Override
    public void encode(OutputStream os, IData data) throws IOException {
        // The writer uses UTF-8 to match the declared header; the flush at the end pushes out its
        // buffered characters, and the stream itself is left open for the caller.
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        XmlOut out = new XmlOut(w);
        out.header(ROOT, "1.0");
        // The whole data is written as one unnamed record at depth 1, which read unwraps again.
        out.value(null, data, 1);
        out.end(ROOT, 0);
        w.flush();
    }

    @Override
    public IData decode(InputStream is) throws IOException {
        return read(is);
    }

    /** Writes the pairs straight under a root element; XMLCoder's form. */
    void encodePairs(OutputStream os, IData data, String root, String version) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        XmlOut out = new XmlOut(w);
        out.header(root, version);
        out.pairs(data, 1);
        out.end(root, 0);
        w.flush();
    }

    /** Reads either form into a Values. */
    static Values read(InputStream is) throws IOException {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // DTDs and external entities are turned off, so the parser neither fetches nor expands
        // them.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            XMLStreamReader r = f.createXMLStreamReader(is);
            try {
                // Skips the prolog, comments and processing instructions up to the root start
                // element; the root's name and version are never checked.
                while (r.hasNext() && r.next() != XMLStreamReader.START_ELEMENT) {
                    // skip the prolog
                }
                if (!r.isStartElement()) {
                    throw new IOException("No XML data");
                }
                Values top = new Values();
                new XmlIn(r).pairs(top);
                // An encode result holds a single unnamed record under the root, and that record
                // itself is returned; the XMLCoder form returns all the pairs. A pairs document
                // whose only pair is an unnamed record is unwrapped the same way.
                if (top.size() == 1 && top.getValueKeys()[0] == null && top.get(null) instanceof Values) {
                    return (Values) top.get(null);
                }
                return top;
            } finally {
                r.close();
            }
        } catch (XMLStreamException e) {
            // XML syntax errors surface as IOException with the parser error kept as the cause.
            throw new IOException("Invalid XML data: " + e.getMessage(), e);
        }
    }

    /** Writes values as XML elements. */
    private final class XmlOut {

        private final Writer w;
        /**
         * Maps each record written so far to its id; it is filled only when useOIDs is on.
         * Identity keys give equal but distinct records separate ids.
         */
        private final Map<Object, Integer> ids = new IdentityHashMap<>();
        /**
         * Holds the records on the current write path, so a record met again inside itself is
         * detected as a cycle.
         */
        private final Map<Object, Object> open = new IdentityHashMap<>();

        XmlOut(Writer w) {
            this.w = w;
        }

        void header(String root, String version) throws IOException {
            if (useXMLHeader) {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
            }
            w.write("<" + root + " version=\"" + version + "\">");
        }

        void end(String tag, int depth) throws IOException {
            indent(depth);
            w.write("</" + tag + ">");
            // Only the root end tag, at depth 0, gets a trailing newline.
            if (depth == 0 && pretty) {
                w.write("\n");
            }
        }

        private void indent(int depth) throws IOException {
            if (pretty) {
                w.write("\n");
                for (int i = 0; i < depth; i++) {
                    w.write("  ");
                }
            }
        }

        void pairs(IData data, int depth) throws IOException {
            IDataCursor c = data.getCursor();
            while (c.next()) {
                value(c.getKey(), c.getValue(), depth);
            }
            c.destroy();
        }

        /**
         * attrs alternates names and values; only the values are escaped, and an odd trailing
         * entry is ignored by the i + 1 bound.
         */
        private void start(String tag, String name, int depth, String... attrs) throws IOException {
            indent(depth);
            w.write("<" + tag);
            if (name != null) {
                w.write(" name=\"" + escape(name) + "\"");
            }
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                w.write(" " + attrs[i] + "=\"" + escape(attrs[i + 1]) + "\"");
            }
        }

        private void text(String tag, String name, String text, int depth, String... attrs) throws IOException {
            start(tag, name, depth, attrs);
            w.write(">" + escape(text) + "</" + tag + ">");
        }

        /** Writes one value; a value of no known kind that cannot be serialized is left out. */
        void value(String name, Object v, int depth) throws IOException {
            if (v == null) {
                start("null", name, depth);
                w.write("/>");
            } else if (v instanceof String) {
                text("value", name, (String) v, depth);
            } else if (v instanceof Number) {
                // The type attribute keeps the concrete class, so an Integer and a Long read back
                // as themselves.
                text("number", name, v.toString(), depth, "type", v.getClass().getName());
            } else if (v instanceof Boolean) {
                text("boolean", name, v.toString(), depth);
            } else if (CoderObjects.isRecord(v)) {
                record(name, v, depth);
            } else if (v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
                array(name, v, depth);
            } else {
                // serializeToText yields null for a value it cannot code; a named value is then
                // dropped, while an unnamed array slot writes a null element, so a three-element
                // array with an uncodable middle item reads back with null in the middle.
                String coded = CoderObjects.serializeToText(v);
                if (coded != null) {
                    text("object", name, coded, depth, "javaclass", v.getClass().getName());
                } else if (name == null) {
                    value(null, null, depth);
                }
            }
        }

        private void record(String name, Object v, int depth) throws IOException {
            // A record found here was already written with an id, which happens only with useOIDs
            // on, so only a reference with no content is written.
            Integer id = ids.get(v);
            if (id != null) {
                start("record", name, depth, "ref", id.toString());
                w.write("/>");
                return;
            }
            // put returns the earlier entry when v is already on the path, which means a cycle;
            // with useOIDs on the ids check above catches it first, because the id is stored
            // before the children are written.
            if (open.put(v, v) != null) {
                throw new InvalidDatatypeException("Data refers to itself; it can be coded only with object ids");
            }
            if (useOIDs) {
                // Ids are numbered from 1 in the order the records are first written.
                id = ids.size() + 1;
                ids.put(v, id);
                start("record", name, depth, "javaclass", CoderObjects.recordClass(v), "id", id.toString());
            } else {
                start("record", name, depth, "javaclass", CoderObjects.recordClass(v));
            }
            w.write(">");
            pairs(CoderObjects.recordData(v), depth + 1);
            end("record", depth);
            // Removed once written, so without object ids the same record may still appear again
            // in a sibling position, written out in full each time.
            open.remove(v);
        }

        private void array(String name, Object v, int depth) throws IOException {
            Class<?> inner = v.getClass();
            int dims = 0;
            // Counts the nested object-array levels: String[][] gives depth 2 and javaclass
            // String, while int[][] stops at int[], with depth 1 and type "object".
            while (inner.isArray() && !inner.getComponentType().isPrimitive()) {
                inner = inner.getComponentType();
                dims++;
            }
            start("array", name, depth, "type", kind(inner), "depth", Integer.toString(dims),
                    "javaclass", inner.getName());
            w.write(">");
            for (int i = 0; i < Array.getLength(v); i++) {
                // Elements are written unnamed, one level deeper.
                value(null, Array.get(v, i), depth + 1);
            }
            end("array", depth);
        }
    }

    /** The array type name for an element class. */
    static String kind(Class<?> c) {
        // The tag name here lets read choose an element class through defaultClass when javaclass
        // is missing.
        if (c == String.class) {
            return "value";
        }
        if (Number.class.isAssignableFrom(c)) {
            return "number";
        }
        if (c == Boolean.class) {
            return "boolean";
        }
        if (IData.class.isAssignableFrom(c) || Codable.class.isAssignableFrom(c)
                || IDataCodable.class.isAssignableFrom(c) || ValuesCodable.class.isAssignableFrom(c)) {
            return "record";
        }
        return "object";
    }

    static String escape(String s) {
        // The builder is created only at the first character that needs escaping, so a string with
        // none is returned unchanged; "a<b" becomes "a&lt;b". A carriage return is written as a
        // character reference because XML parsers would otherwise normalize it to a newline.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String rep = ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '"' ? "&quot;"
                    : ch == '\r' ? "&#13;" : null;
            if (rep != null && sb == null) {
                sb = new StringBuilder(s.substring(0, i));
            }
            if (sb != null) {
                sb.append(rep != null ? rep : String.valueOf(ch));
            }
        }
        return sb == null ? s : sb.toString();
    }

    /** Reads the elements back into values. */
    private static final class XmlIn {

        /** Stands for an element of no known kind, which is skipped. */
        private static final Object SKIP = new Object();

        private final XMLStreamReader r;
        /**
         * Maps each id attribute to the object read for it, for later ref attributes to resolve.
         */
        private final Map<String, Object> ids = new HashMap<>();

        XmlIn(XMLStreamReader r) {
            this.r = r;
        }

        /** Reads the child elements of the current element as pairs, up to its end. */
        void pairs(Values target) throws XMLStreamException, IOException {
            IDataCursor c = target.getCursor();
            // Starting from the end, each pair is inserted after those already in the target, in
            // document order.
            c.last();
            // nextTag skips whitespace and comments and returns END_ELEMENT at the parent's end
            // tag, which ends the loop; stray text between elements makes it throw.
            while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                // The name is taken before element() moves the reader on; an element without one
                // gives a null key.
                String name = r.getAttributeValue(null, "name");
                Object v = element();
                if (v != SKIP) {
                    c.insertAfter(name, v);
                }
            }
            c.destroy();
        }

        private Object element() throws XMLStreamException, IOException {
            String tag = r.getLocalName();
            switch (tag) {
                case "value":
                    return r.getElementText();
                case "null":
                    // Consumes up to the end tag, so the caller's nextTag continues at the next
                    // sibling.
                    r.getElementText();
                    return null;
                case "number":
                    String type = r.getAttributeValue(null, "type");
                    return CoderObjects.number(type, r.getElementText());
                case "boolean":
                    // Anything other than "true", in any case, reads as false.
                    return Boolean.valueOf(r.getElementText().trim());
                case "object":
                    return CoderObjects.deserializeText(r.getElementText());
                case "record":
                    return record();
                case "array":
                    return array();
                default:
                    skip();
                    return SKIP;
            }
        }

        private Object record() throws XMLStreamException, IOException {
            String ref = r.getAttributeValue(null, "ref");
            // The referenced id must have been read earlier in the document; the element's own
            // content is discarded.
            if (ref != null) {
                r.getElementText();
                if (!ids.containsKey(ref)) {
                    throw new InvalidDatatypeException("Unknown record reference " + ref);
                }
                return ids.get(ref);
            }
            String id = r.getAttributeValue(null, "id");
            String cls = r.getAttributeValue(null, "javaclass");
            Values v = new Values();
            if (id != null) {
                // The Values is registered before its children are read, so a reference inside the
                // record resolves to it; after the rebuild, later references get the rebuilt
                // object instead.
                ids.put(id, v);
            }
            pairs(v);
            Object o = CoderObjects.fromRecord(cls, v);
            if (id != null) {
                ids.put(id, o);
            }
            return o;
        }

        private Object array() throws XMLStreamException, IOException {
            String type = r.getAttributeValue(null, "type");
            String depth = r.getAttributeValue(null, "depth");
            String cls = r.getAttributeValue(null, "javaclass");
            Class<?> inner;
            try {
                // A class that cannot be loaded falls back to Object, so the elements are still
                // kept.
                inner = cls != null ? CoderObjects.load(cls) : defaultClass(type);
            } catch (ClassNotFoundException e) {
                inner = Object.class;
            }
            // A missing depth means 1; depth 2 with javaclass String gives component String[] and
            // so a String[][] result.
            int dims = depth == null ? 1 : Integer.parseInt(depth.trim());
            Class<?> component = inner;
            for (int i = 1; i < dims; i++) {
                component = Array.newInstance(component, 0).getClass();
            }
            ArrayList<Object> items = new ArrayList<>();
            while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                Object v = element();
                if (v != SKIP) {
                    items.add(v);
                }
            }
            Object a = Array.newInstance(component, items.size());
            for (int i = 0; i < items.size(); i++) {
                Object v = items.get(i);
                // Every non-null element must fit the component type; for example, javaclass
                // Integer with a value element inside throws.
                if (v != null && !component.isInstance(v)) {
                    throw new InvalidDatatypeException("Array of " + component.getName() + " holds a "
                            + v.getClass().getName());
                }
                Array.set(a, i, v);
            }
            return a;
        }

        /**
         * Used only when the array element has no javaclass attribute.
         */
        private static Class<?> defaultClass(String type) {
            if ("value".equals(type)) {
                return String.class;
            }
            if ("record".equals(type)) {
                return Values.class;
            }
            if ("boolean".equals(type)) {
                return Boolean.class;
            }
            return "number".equals(type) ? Number.class : Object.class;
        }

        private void skip() throws XMLStreamException {
            // Called while on the unknown element's start tag; it reads on to the matching end
            // tag, counting nested elements so that their end tags do not stop it early.
            int level = 1;
            while (level > 0) {
                int e = r.next();
                if (e == XMLStreamReader.START_ELEMENT) {
                    level++;
                } else if (e == XMLStreamReader.END_ELEMENT) {
                    level--;
                }
            }
        }
    }
}
