/*
 * Holds the checkers for the XML limits, each fed one StAX event at a time. Most extend
 * EventLengthProtector, which passes only events of its one type to checkEvent; checkEvent then
 * hands a length or count to check together with the limit given at construction.
 * NodeDepthProtector and ChildCountProtector keep counters instead, and these are right only if
 * they see every START_ELEMENT and END_ELEMENT of a document, in order.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection.xml;

import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtector;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * The XML limits, each checked at the reader's current event.
 */
public class XMLThreatProtectors
{
    /** Checks a length of the current event of one type. */
    abstract static class EventLengthProtector extends ThreatProtector<XMLStreamReader>
    {
        /**
         * The XMLStreamConstants event type this checker reacts to; events of every other type
         * pass through untouched.
         */
        private final int event;

        EventLengthProtector(String limitName, Integer limit, int event)
        {
            super(limitName, limit);
            this.event = event;
        }

        abstract void checkEvent(XMLStreamReader r);

        public void inspect(XMLStreamReader r)
        {
            if (r.getEventType() == event)
                checkEvent(r);
        }
    }

    public static class ElementNameProtector extends EventLengthProtector
    {
        public ElementNameProtector(Integer limit) { super("maxElementNameLength", limit, XMLStreamConstants.START_ELEMENT); }

        /**
         * Only the local name is measured, without its prefix: for <ns:order> the length is 5.
         */
        void checkEvent(XMLStreamReader r) { check(r.getLocalName().length()); }
    }

    public static class AttributeNameProtector extends EventLengthProtector
    {
        public AttributeNameProtector(Integer limit) { super("maxAttributeNameLength", limit, XMLStreamConstants.START_ELEMENT); }

        void checkEvent(XMLStreamReader r)
        {
            // Each attribute name is checked on its own, so one long name fails even when the rest
            // are short. Local names only: x:id counts as 2.
            for (int i = 0; i < r.getAttributeCount(); i++)
                check(r.getAttributeLocalName(i).length());
        }
    }

    public static class AttributeValueLengthProtector extends EventLengthProtector
    {
        public AttributeValueLengthProtector(Integer limit) { super("maxAttributeValueLength", limit, XMLStreamConstants.START_ELEMENT); }

        void checkEvent(XMLStreamReader r)
        {
            // Each value is checked on its own; the combined length of all values on an element is
            // not limited here.
            for (int i = 0; i < r.getAttributeCount(); i++)
                check(r.getAttributeValue(i).length());
        }
    }

    public static class NamespacePrefixProtector extends EventLengthProtector
    {
        public NamespacePrefixProtector(Integer limit) { super("maxNamespacePrefixLength", limit, XMLStreamConstants.START_ELEMENT); }

        void checkEvent(XMLStreamReader r)
        {
            for (int i = 0; i < r.getNamespaceCount(); i++)
                check(r.getNamespacePrefix(i) == null ? 0 : r.getNamespacePrefix(i).length());
        }
    }

    public static class NamespaceURIProtector extends EventLengthProtector
    {
        public NamespaceURIProtector(Integer limit) { super("maxNamespaceURILength", limit, XMLStreamConstants.START_ELEMENT); }

        void checkEvent(XMLStreamReader r)
        {
            for (int i = 0; i < r.getNamespaceCount(); i++)
                check(r.getNamespaceURI(i) == null ? 0 : r.getNamespaceURI(i).length());
        }
    }

    public static class AttributeCountProtector extends EventLengthProtector
    {
        public AttributeCountProtector(Integer limit) { super("maxAttributeCountPerElement", limit, XMLStreamConstants.START_ELEMENT); }

        /**
         * In a namespace-aware reader, xmlns declarations are reported as namespaces rather than
         * attributes, so they are not counted here.
         */
        void checkEvent(XMLStreamReader r) { check(r.getAttributeCount()); }
    }

    public static class NamespaceCountProtector extends EventLengthProtector
    {
        public NamespaceCountProtector(Integer limit) { super("maxNamespaceCountPerElement", limit, XMLStreamConstants.START_ELEMENT); }

        /**
         * Counts only the declarations made on this element, not those it inherits from its
         * ancestors.
         */
        void checkEvent(XMLStreamReader r) { check(r.getNamespaceCount()); }
    }

    public static class TextLengthProtector extends EventLengthProtector
    {
        public TextLengthProtector(Integer limit) { super("maxTextLength", limit, XMLStreamConstants.CHARACTERS); }

        /**
         * The factory does not enable coalescing, so one run of text may arrive as several
         * CHARACTERS events. Each piece is checked on its own.
         */
        void checkEvent(XMLStreamReader r) { check(r.getTextLength()); }
    }

    public static class CommentLengthProtector extends EventLengthProtector
    {
        public CommentLengthProtector(Integer limit) { super("maxCommentLength", limit, XMLStreamConstants.COMMENT); }

        /**
         * On a COMMENT event, getTextLength gives the length of the comment body without <!-- and
         * -->.
         */
        void checkEvent(XMLStreamReader r) { check(r.getTextLength()); }
    }

    public static class PITargetLengthProtector extends EventLengthProtector
    {
        public PITargetLengthProtector(Integer limit) { super("maxPITargetLength", limit, XMLStreamConstants.PROCESSING_INSTRUCTION); }

        /**
         * For <?xml-stylesheet href="a"?> the target is xml-stylesheet, which has length 14.
         */
        void checkEvent(XMLStreamReader r) { check(r.getPITarget().length()); }
    }

    public static class PIDataLengthProtector extends EventLengthProtector
    {
        public PIDataLengthProtector(Integer limit) { super("maxPIDataLength", limit, XMLStreamConstants.PROCESSING_INSTRUCTION); }

        /**
         * A processing instruction with only a target, such as <?go?>, may report null data; that
         * is counted as 0.
         */
        void checkEvent(XMLStreamReader r) { check(r.getPIData() == null ? 0 : r.getPIData().length()); }
    }

    public static class NodeDepthProtector extends ThreatProtector<XMLStreamReader>
    {
        /**
         * Number of elements open at the current event; it is 0 outside the root.
         */
        private int depth = 0;

        public NodeDepthProtector(Integer limit) { super("maxNodeDepth", limit); }

        public void inspect(XMLStreamReader r)
        {
            if (r.getEventType() == XMLStreamConstants.START_ELEMENT)
                check(++depth);
            else if (r.getEventType() == XMLStreamConstants.END_ELEMENT)
                depth--;
        }
    }

    /** Counts the child elements of each open element. */
    public static class ChildCountProtector extends ThreatProtector<XMLStreamReader>
    {
        /**
         * One counter per open element, with the innermost on top. Each counter is a one-slot
         * array so the top count can be raised in place without popping it.
         */
        private final Deque<int[]> open = new ArrayDeque<int[]>();

        public ChildCountProtector(Integer limit) { super("maxChildCount", limit); }

        public void inspect(XMLStreamReader r)
        {
            if (r.getEventType() == XMLStreamConstants.START_ELEMENT)
            {
                // The root has no parent and is never counted. In <r><x/><y/></r>, x raises r's
                // count to 1 and y raises it to 2; check receives each new total, so only element
                // children are counted, never text or comments.
                if (!open.isEmpty())
                    check(++open.peek()[0]);
                open.push(new int[1]);
            }
            else if (r.getEventType() == XMLStreamConstants.END_ELEMENT)
                open.pop();
        }
    }
}
