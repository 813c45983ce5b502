/*
 * Records a join trigger condition: its name, its service, the joined document types and how they
 * combine, given as one of the constants below.
 */
package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * A trigger condition that joins several documents (all, any or only one of them) before the
 * service runs.
 */
public class JoinCondition implements ICondition {

    /** Join types: all documents, only one of them, any of them. */
    public static final int AND = 1;
    public static final int XOR = 2;
    public static final int OR = 3;

    private final String name;
    private final NSName serviceName;
    private final String[] documents;
    private final int joinType;

    public JoinCondition(String name, NSName serviceName, String[] documents) {
        // The three-argument form uses AND.
        this(name, serviceName, documents, AND);
    }

    public JoinCondition(String name, NSName serviceName, String[] documents, int joinType) {
        this.name = name;
        this.serviceName = serviceName;
        this.documents = documents;
        // Stored as given; nothing checks that it is one of the constants.
        this.joinType = joinType;
    }

    public int getJoinType() {
        return joinType;
    }

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
        // Builds new pairs on every call, each with both filters null, because a join condition
        // holds only type names; a null array gives an empty list.
        List<MessageTypeFilterPair> pairs = new ArrayList<>();
        for (String type : documents == null ? new String[0] : documents) {
            pairs.add(new MessageTypeFilterPair(type, null, null));
        }
        return pairs;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "join";
    }

    public NSName getServiceName() {
        return serviceName;
    }

    /** The document types joined by the condition. */
    public String[] getDocumentArray() {
        // Returns the array held by the condition, not a copy, so writing to it changes the
        // condition.
        return documents;
    }
}
