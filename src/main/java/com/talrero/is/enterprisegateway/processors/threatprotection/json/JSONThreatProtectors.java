/*
 * Defines the JSON limit checks: string value length, field name length, nesting depth, and the
 * member counts of objects and arrays. The length checks look only at the current token. The depth
 * and count checks keep state across tokens, so each instance must see every token of a single
 * payload, in order, from the first.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtector;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The JSON limits, each checked at the parser's current token.
 */
public class JSONThreatProtectors
{
    public static class StringLengthProtector extends ThreatProtector<JsonParser>
    {
        public StringLengthProtector(Integer limit)
        {
            super("maxStringLength", limit);
        }

        public void inspect(JsonParser parser) throws Exception
        {
            // Counts the characters of the decoded string value.
            if (parser.currentToken() == JsonToken.VALUE_STRING)
                check(parser.getTextLength());
        }
    }

    public static class ObjectEntryNameLengthProtector extends ThreatProtector<JsonParser>
    {
        public ObjectEntryNameLengthProtector(Integer limit)
        {
            super("maxObjectEntryNameLength", limit);
        }

        public void inspect(JsonParser parser) throws Exception
        {
            // Counts the characters of the field name itself, not of its value.
            if (parser.currentToken() == JsonToken.FIELD_NAME)
                check(parser.getTextLength());
        }
    }

    public static class ContainerDepthProtector extends ThreatProtector<JsonParser>
    {
        private int depth = 0;

        public ContainerDepthProtector(Integer limit)
        {
            super("maxContainerDepth", limit);
        }

        public void inspect(JsonParser parser)
        {
            // Depth counts open containers. For {"a":[1]} the array brings it to 2, so a limit of
            // 1 refuses it.
            JsonToken token = parser.currentToken();
            if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY)
                check(++depth);
            else if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY)
                depth--;
        }
    }

    /** Counts the members of each open container; only the containers of one kind are checked. */
    abstract static class MemberCountProtector extends ThreatProtector<JsonParser>
    {
        /** One entry per open container: {1 for an object, 0 for an array; member count}. */
        private final Deque<int[]> open = new ArrayDeque<int[]>();

        /**
         * true for the object entry count, false for the array element count.
         */
        private final boolean objects;

        MemberCountProtector(String limitName, Integer limit, boolean objects)
        {
            super(limitName, limit);
            this.objects = objects;
        }

        public void inspect(JsonParser parser)
        {
            JsonToken token = parser.currentToken();
            if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY)
            {
                // A closing token always belongs to the container on top of the stack, so it is
                // popped before anything is counted.
                open.pop();
                return;
            }
            int[] top = open.peek();
            // Only the innermost open container counts, and only when it is of the checked kind.
            // In an object only FIELD_NAME counts, so a value is not counted a second time; in an
            // array every value or opening token counts. [1,[2,3]] gives the outer array 2
            // elements and the inner one 2.
            if (top != null && (top[0] == 1) == objects && (!objects || token == JsonToken.FIELD_NAME))
                check(++top[1]);
            // The push comes after the count, so a new container is first counted as a member of
            // its parent.
            if (token == JsonToken.START_OBJECT)
                open.push(new int[] { 1, 0 });
            else if (token == JsonToken.START_ARRAY)
                open.push(new int[] { 0, 0 });
        }
    }

    public static class ObjectEntryCountProtector extends MemberCountProtector
    {
        public ObjectEntryCountProtector(Integer limit)
        {
            // Passing true makes only objects checked, and only their field names counted.
            super("maxObjectEntryCount", limit, true);
        }
    }

    public static class ArrayElementCountProtector extends MemberCountProtector
    {
        public ArrayElementCountProtector(Integer limit)
        {
            // Passing false makes only arrays checked, with each value or nested container
            // counted.
            super("maxArrayElementCount", limit, false);
        }
    }
}
